/*
 * Runs one SQL statement per batch of IN-clause values, each batch padded to the same number of
 * placeholders.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;

/**
 * 分批执行带IN参数的SQL
 */
public class SqlBatchUtils {

    /** maxSize个参数占位符 */
    public static String getBatchParamsSql(int maxSize) {
        // The SQL given to executeBatch should hold exactly this many placeholders for the same
        // maxSize.
        return String.join(",", Collections.nCopies(maxSize, "?"));
    }

    /** 按maxSize个参数一批执行，不足一批时以最后一个参数补齐占位符 */
    public static void executeBatch(String sql, List<Object> params, int maxSize) {
        for (int start = 0; start < params.size(); start += maxSize) {
            // A copy of the slice is taken so the padding never writes into the caller's list.
            List<Object> batch = new ArrayList<>(params.subList(start, Math.min(start + maxSize, params.size())));
            // Repeating the last value keeps the count fixed without adding a new value: with
            // maxSize 3, [a,b,c,d] runs as [a,b,c] then [d,d,d]. An empty list runs nothing.
            Object last = batch.get(batch.size() - 1);
            while (batch.size() < maxSize) {
                batch.add(last);
            }
            DB.execute(BgFormConstant.DBROUTE, sql, batch.toArray());
        }
    }
}
