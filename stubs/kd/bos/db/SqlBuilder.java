// Stand-in for the host platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "prefix in (?, …)"; an empty list matches nothing. */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        if (values.length == 0) {
            sql.append(' ').append(prefix).append(" in (null)");
            return this;
        }
        sql.append(' ').append(prefix).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "prefix in (?, …)"; an empty list matches nothing. */
    public SqlBuilder appendIn(String prefix, List<?> values) {
        return appendIn(prefix, values.toArray());
    }

    /** Appends the other builder's text and parameters. */
    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.getSQL());
        params.addAll(Arrays.asList(other.getParams()));
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
