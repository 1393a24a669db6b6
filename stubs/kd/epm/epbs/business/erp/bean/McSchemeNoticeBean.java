// Stand-in for the maker's ERP exchange module: the notice of a distribution batch to its target model.
package kd.epm.epbs.business.erp.bean;

public class McSchemeNoticeBean {
    private Long schemeId;
    private Long batchId;
    private String tenantinfo;
    private Long tarModelId;
    private Long tarBizModelId;

    public McSchemeNoticeBean(Long tarModelId, Long tarBizModelId) {
        this.tarModelId = tarModelId;
        this.tarBizModelId = tarBizModelId;
    }

    /** The notice of one batch of a scheme, sent from the tenant named by tenantinfo. */
    public McSchemeNoticeBean(Long schemeId, Long batchId, String tenantinfo, Long tarModelId, Long tarBizModelId) {
        this(tarModelId, tarBizModelId);
        this.schemeId = schemeId;
        this.batchId = batchId;
        this.tenantinfo = tenantinfo;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public String getTenantinfo() {
        return tenantinfo;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public Long getTarBizModelId() {
        return tarBizModelId;
    }
}
