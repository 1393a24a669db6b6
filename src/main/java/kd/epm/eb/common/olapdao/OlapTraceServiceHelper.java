/*
 * Keeps a per-thread description of the current OLAP operation, which stays set on that thread
 * until it is replaced.
 */
package kd.epm.eb.common.olapdao;

/**
 * 多维读写的跟踪：当前线程的操作说明
 */
public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        TRACE_OP_INFO.set(opInfo);
    }

    public static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
