/*
 * Produces globally unique ids from the platform DB generator, as longs or as their decimal
 * strings.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * 全局ID生成
 */
public class GlobalIdUtil {

    public static Long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static String[] genStringIds(int count) {
        // One bulk request serves the whole batch, and each id is then rendered in decimal.
        long[] ids = DB.genGlobalLongIds(count);
        String[] stringIds = new String[count];
        for (int i = 0; i < count; i++) {
            stringIds[i] = String.valueOf(ids[i]);
        }
        return stringIds;
    }
}
