package kd.bos.context;

import java.util.UUID;

/** Platform stand-in: the context of the request this thread serves; the gateway sets its user. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(0));
    private final long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * Fixed values in this stub; the platform's context gives the session's account, tenant and
     * org.
     */
    public String getAccountId() {
        return "1";
    }

    public String getTenantId() {
        return "aicc";
    }

    public long getOrgId() {
        return 1L;
    }

    public String getTraceId() {
        return traceId;
    }
}
