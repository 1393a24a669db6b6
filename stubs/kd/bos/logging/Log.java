// Stand-in for the host platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    /** Logs the message with its {} placeholders filled. */
    void info(String format, Object... args);

    void error(String msg, Throwable t);

    /** Logs the message with its {} placeholders filled; a trailing Throwable is logged with its stack. */
    void error(String format, Object... args);

    void error(Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void debug(String format, Object... args);

    void debug(Throwable t);

    boolean isDebugEnabled();
}
