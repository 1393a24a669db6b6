// Stand-in for the host platform's request context: the current user, org, tenant and language, per thread, with
// defaults for a local run.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * These are fixed local defaults in this stub; on the platform they come from the signed-in
     * session of the request.
     */
    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "local";
    private String accountId = "local";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    private String traceId = java.util.UUID.randomUUID().toString();
    private String loginIP = "127.0.0.1";

    /** The id of this request's log trail. */
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** The tenant's code; on this machine the tenant is known by its id. */
    public String getTenantCode() {
        return tenantId;
    }

    /** The id of the user's session across the host's services. */
    public String getGlobalSessionId() {
        return traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }
}
