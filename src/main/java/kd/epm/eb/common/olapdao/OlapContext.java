/*
 * Keeps the analysis context and the save-data context per thread, so a value set on one thread is
 * seen only by later calls on that same thread. On pooled threads, every setAnalysisContext needs
 * a matching clearAnalysisContext so a later task does not inherit the context.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的多维读写上下文：设置了分析上下文时，数据集的读写落在其分析立方体（沙盘）中
 */
public class OlapContext {

    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS_CONTEXT.set(context);
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    /**
     * Uses remove rather than set(null), which drops the thread's entry entirely.
     */
    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }

    /** 当前线程下一次写数的上下文 */
    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }
}
