// Stand-in for the host platform's data set: the rows of one query, read once in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable, Iterator<Row>, Iterable<Row> {
    private final RowMeta rowMeta;
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.rowMeta = new RowMeta(fields.toArray(new String[0]));
        this.rows = new ArrayList<>(rows).iterator();
    }

    /** A data set of rows whose keys are the fields, in the order of the first row. */
    public static DataSet of(List<Map<String, Object>> rows) {
        List<String> fields = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet());
        return new DataSet(fields, rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(new LinkedHashMap<>(rows.next()));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Does nothing in this stub, whereas the platform's data set frees its query resources on
     * close.
     */
    @Override
    public void close() {
    }
}
