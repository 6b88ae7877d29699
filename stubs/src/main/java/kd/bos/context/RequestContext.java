/*
 * Stand-in for the platform's sign-in RequestContext: the current user is a setting
 * (system property kd.user, default 1), as the launcher's user is.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user", 1L);
    }
}
