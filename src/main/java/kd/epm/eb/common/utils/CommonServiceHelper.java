/*
 * Helpers that turn a platform DataSet into a list of field-to-value maps, render an exception's
 * stack trace as text, and write a key-prefixed info log line; the methods are independent and
 * keep no state.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;

/**
 * 通用服务
 */
public class CommonServiceHelper {

    /**
     * 数据集转为行列表，每行为字段名到值的映射
     */
    public static List<Map<String, Object>> transDataSet(DataSet dataSet) {
        // An empty list is returned for a null data set, so callers can always iterate the result.
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (dataSet == null) {
            return result;
        }
        // Field names are read once from the row metadata and reused for every row.
        String[] fields = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // LinkedHashMap keeps the metadata field order in each row map; the loop consumes the
            // data set's rows.
            Map<String, Object> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            result.add(map);
        }
        return result;
    }

    /** 异常的堆栈文本 */
    public static String getStackTraceStr(Exception ex) {
        java.io.StringWriter writer = new java.io.StringWriter();
        ex.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }

    /** 按日志标识输出的诊断日志 */
    public static void handleLog(Log log, String key, String message) {
        log.info(key + ":" + message);
    }
}
