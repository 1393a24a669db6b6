/*
 * Gates control logging on a system parameter and writes either into a LogStats collector or a
 * platform Log. The Supplier overloads build their text only when logging is on, so costly string
 * assembly is skipped otherwise.
 */
package kd.epm.eb.control.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 预算控制日志
 */
public class BgControlLogUtils {

    /** 是否记录控制明细日志（预算参数 bgcontrol_log = 1） */
    public static boolean isNeedLog() {
        // Only the value 1 turns logging on, and the parameter is read again on every call.
        return BgParamUtils.loadIntParam("bgcontrol_log", 0, 0, 1) == 1;
    }

    /** 控制日志中参数值的最大长度（预算参数 bgcontrol_log_maxlength，默认2000，0为不记） */
    public static int getLogMaxLength() {
        return BgParamUtils.loadIntParam("bgcontrol_log_maxlength", 2000, 0, Integer.MAX_VALUE);
    }

    public static void info(LogStats stats, boolean needLog, String text) {
        if (needLog) {
            stats.add(text);
        }
    }

    /** 需要时才生成日志文本 */
    public static void info(Log log, boolean needLog, Supplier<String> text) {
        if (needLog) {
            log.info(text.get());
        }
    }

    public static void infoThread(LogStats stats, boolean needLog, Supplier<String> text) {
        if (needLog) {
            stats.add(text.get());
        }
    }

    public static void finishInfo(LogStats stats, Log log) {
        // Re-reads the parameter instead of taking a flag, so the collected stats are written only
        // if logging is still on when the run finishes.
        if (isNeedLog()) {
            log.info(stats.toString());
        }
    }
}
