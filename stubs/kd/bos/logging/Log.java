// Stand-in for the host platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    /** Logs the message with its {} placeholders filled. */
    void info(String format, Object... args);

    void error(String msg, Throwable t);
}
