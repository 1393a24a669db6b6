// Stand-in for the host platform's database layer: the one embedded H2 data store behind the SQL and ORM helpers.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the H2 database named by the system property {@code kd.bos.db.url} (in memory by default), creates it from
 * {@code schema.sql} on first use, and hands out the thread's transaction connection or a fresh auto-commit one.
 */
public final class H2Store {
    private static final String DEFAULT_URL = "jdbc:h2:mem:eb";
    private static String openedUrl;
    private static Connection keepAlive;
    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();

    private H2Store() {
    }

    public static synchronized String url() {
        String url = System.getProperty("kd.bos.db.url", DEFAULT_URL);
        if (!url.equals(openedUrl)) {
            open(url);
        }
        return url;
    }

    private static void open(String url) {
        try {
            Connection conn = DriverManager.getConnection(url, "sa", "");
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_schema = 'PUBLIC'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    st.execute(readSchema());
                }
            }
            if (keepAlive != null) {
                keepAlive.close();
            }
            keepAlive = conn;
            openedUrl = url;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + url, e);
        }
    }

    private static String readSchema() {
        try (InputStream in = H2Store.class.getResourceAsStream("/schema.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's transaction, or null. */
    public static Connection txConnection() {
        return TX_CONNECTION.get();
    }

    public static void bindTxConnection(Connection conn) {
        if (conn == null) {
            TX_CONNECTION.remove();
        } else {
            TX_CONNECTION.set(conn);
        }
    }

    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(url(), "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    /** Runs the work on the thread's transaction connection, or on a fresh auto-commit connection. */
    public static <T> T run(SqlWork<T> work) {
        Connection tx = txConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = newConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return readAll(rs);
            }
        });
    }

    public static int update(String sql, Object... params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp) && !(p instanceof java.sql.Date)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    /** Rows with lower-case column labels. */
    public static List<Map<String, Object>> readAll(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof java.sql.Clob) {
                    value = rs.getString(i);
                }
                row.put(md.getColumnLabel(i).toLowerCase(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Column name (lower case) to SQL type name of a table, empty when there is no such table. */
    public static Map<String, String> columns(String table) {
        List<Map<String, Object>> rows = query("select column_name, data_type from information_schema.columns "
                + "where table_schema = 'PUBLIC' and table_name = ? order by ordinal_position", table.toUpperCase());
        Map<String, String> cols = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            cols.put(((String) row.get("column_name")).toLowerCase(), (String) row.get("data_type"));
        }
        return cols;
    }
}
