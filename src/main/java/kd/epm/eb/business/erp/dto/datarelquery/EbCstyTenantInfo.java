/*
 * Tenant info that keeps its self flag, tenant code and account id in its own fields, overriding
 * the matching CstyTenantInfo getters, and adds a business model id. ErpDataRelQueryReportParam
 * holds an instance of it.
 */
package kd.epm.eb.business.erp.dto.datarelquery;

import java.io.Serializable;

import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

public class EbCstyTenantInfo extends CstyTenantInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isSelf;
    private String tenantCode;

    private String accountId;
    private Long bizModelId;

    /**
     * Returns the field set through setSelf, and the parent's version is not consulted; the tenant
     * code and account id getters follow the same pattern.
     */
    @Override
    public boolean isSelf() {
        return isSelf;
    }

    public void setSelf(boolean aSelf) {
        isSelf = aSelf;
    }

    @Override
    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
