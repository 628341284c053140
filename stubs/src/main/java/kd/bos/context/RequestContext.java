/* Stand-in for the platform's request context: who runs the request; set by whoever plays the host (the example, a test). */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Each thread starts with a fixed context (user and org 1, user "admin", language zh_CN, a random
 * session id), not one taken from a signed-in session as on the platform.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String accountId = "1";
    private String tenantId = "tenant";
    private Lang lang = Lang.zh_CN;
    private String globalSessionId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getTraceId() {
        return globalSessionId;
    }
}
