/*
 * Stamps a computing command with a trace id. When the argument is null, it falls back to the
 * current request's trace id; any non-null argument is used as given.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.ComputingCommandInfo;

/**
 * 多维命令的跟踪信息
 */
public class ShrekIdCodeUtils {

    /** 命令带上跟踪号，未给出时取当前请求的跟踪号 */
    public static void setTraceInfo(ComputingCommandInfo command, String traceId) {
        command.setTraceId(traceId != null ? traceId : RequestContext.get().getTraceId());
    }
}
