/*
 * Forward-only cursor over a cell set: next advances the row, and getString and getBigDecimal read
 * the current row by dimension or measure name.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CellSet;

/**
 * 多维查询的结果：逐行读所选维度的成员与度量值
 */
public class MDResultSet implements AutoCloseable {
    private final CellSet cellSet;
    private final List<String> dims;
    /**
     * Starts before the first row, so next must be called before any getter.
     */
    private int row = -1;

    public MDResultSet(CellSet cellSet, String[] dims) {
        this.cellSet = cellSet;
        this.dims = Arrays.asList(dims);
    }

    public boolean next() {
        return ++row < cellSet.getRowCount();
    }

    public String getString(String dimNumber) {
        // The member column is the dimension's position in the constructor's list; a name not in
        // that list gives -1 and the array access throws.
        return cellSet.getMembers(row)[dims.indexOf(dimNumber)];
    }

    public BigDecimal getBigDecimal(String measure) {
        Object value = cellSet.getValue(row, measure);
        // Parsed through toString; a null cell stays null.
        return value == null ? null : new BigDecimal(value.toString());
    }

    @Override
    public void close() {
    }
}
