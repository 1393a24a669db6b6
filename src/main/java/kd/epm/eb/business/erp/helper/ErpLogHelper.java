/*
 * Writes one info line, the tag followed by the message text, through a single class-wide logger;
 * the supplier is invoked on every call.
 */
package kd.epm.eb.business.erp.helper;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ERP日志：消息仅在输出时生成
 */
public class ErpLogHelper {

    private static final Log log = LogFactory.getLog(ErpLogHelper.class);

    public static void log(String tag, Supplier<String> message) {
        log.info("{}: {}", tag, message.get());
    }
}
