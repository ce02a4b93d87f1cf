// Stand-in for the platform class kd.bos.context.RequestContext: the request's context, bound to the thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String traceId;
    private String accountId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
