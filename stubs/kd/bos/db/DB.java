// Stand-in for the host platform's SQL helper, working on the H2 data store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The algoKey and route arguments are ignored in this stub, so every query in this class runs
     * on the one H2 store, whereas on the host platform the route chooses which database the SQL
     * goes to.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.of(spellAsWritten(sql, H2Store.query(sql, params)));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** Field names as the SQL text spells them (the data store reports them in one case). */
    private static List<Map<String, Object>> spellAsWritten(String sql, List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return rows;
        }
        Map<String, String> names = new HashMap<>();
        for (String label : rows.get(0).keySet()) {
            Matcher m = Pattern.compile("\\b" + Pattern.quote(label) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql);
            names.put(label, m.find() ? m.group() : label);
        }
        List<Map<String, Object>> spelled = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new LinkedHashMap<>();
            row.forEach((k, v) -> copy.put(names.get(k), v));
            spelled.add(copy);
        }
        return spelled;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        H2Store.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = H2Store.update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !H2Store.columns(table).isEmpty();
    }

    /** The column names of a table in the data store, lower case. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        return new ArrayList<>(H2Store.columns(table).keySet());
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

    /** Runs a query and hands its result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Store.run(conn -> {
            try (java.sql.PreparedStatement ps = H2Store.prepare(conn, sql, params); java.sql.ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
