/*
 * Finds a message worth showing for an exception.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 异常的提示信息
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** 异常及其原因中第一个有信息的，都没有时为异常的类名 */
    public static String getMessage(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                return t.getMessage();
            }
        }
        // For example, a RuntimeException with no message and no cause gives
        // "java.lang.RuntimeException". A null argument gives an empty string.
        return throwable == null ? "" : throwable.getClass().getName();
    }
}
