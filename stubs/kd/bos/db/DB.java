// Stand-in for the host platform's SQL helper, working on the H2 data store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.of(H2Store.query(sql, params));
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Store.update(sql, params);
    }

    /** The columns of a table in the data store, with their SQL type names. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        for (Map.Entry<String, String> col : H2Store.columns(table).entrySet()) {
            fields.add(new FieldInfo(col.getKey(), col.getValue()));
        }
        return fields;
    }
}
