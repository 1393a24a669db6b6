// Stand-in for the maker's ERP exchange module: a data-receive scheme of the receiving tenant and its current run.
package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

public class McRecSchemeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long bizModelId;
    private Long srcBizModelId;
    private String config;
    private boolean iscData;
    private CstyTenantInfo tenantBean;
    private int totalCount;
    private int failCount;
    private McRecSchemeStatusEnum status;

    public McRecSchemeBean(Long id, Long modelId, Long bizModelId) {
        this.id = id;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /** The scheme's id; its rows stand in t_eb_erp&lt;id&gt;. */
    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** The sending tenant's business model. */
    public Long getSrcBizModelId() {
        return srcBizModelId;
    }

    public void setSrcBizModelId(Long srcBizModelId) {
        this.srcBizModelId = srcBizModelId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /** Whether the rows came through the exchange (each keeping its source row in fsrcid). */
    public boolean isIscData() {
        return iscData;
    }

    public void setIscData(boolean iscData) {
        this.iscData = iscData;
    }

    /** The sending tenant. */
    public CstyTenantInfo getTenantBean() {
        return tenantBean;
    }

    public void setTenantBean(CstyTenantInfo tenantBean) {
        this.tenantBean = tenantBean;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public McRecSchemeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(McRecSchemeStatusEnum status) {
        this.status = status;
    }
}
