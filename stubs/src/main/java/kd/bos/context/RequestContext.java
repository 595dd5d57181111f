/*
 * Stand-in for the host's request context: the current user, kept per thread and handed to threads
 * started from it.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private static volatile long defaultUserId = 1L;

    private long currUserId;

    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.currUserId = defaultUserId;
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Part of the host stand-in: who uses the screen from now on. */
    public static void login(long userId) {
        defaultUserId = userId;
        get().currUserId = userId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTraceId() {
        return traceId;
    }

    /** Part of the host stand-in: each user action gets a new trace id. */
    public void newTrace() {
        traceId = UUID.randomUUID().toString();
    }
}
