// Stand-in for the maker's cross-tenant module: a tenant's description.
package kd.epm.epbs.common.openapi.csty;

public class CstyTenantInfo {
    private boolean self;
    private String tenantCode;
    private String accountId;

    public boolean isSelf() {
        return self;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }
}
