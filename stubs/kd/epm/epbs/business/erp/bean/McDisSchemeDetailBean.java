// Stand-in for the maker's ERP exchange module: one detail (business object) of a distribution scheme's snapshot.
package kd.epm.epbs.business.erp.bean;

public class McDisSchemeDetailBean {
    private Long schemeId;
    private String strategyNum;
    private String entityNumber;
    private Long bizId;
    private String config;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
