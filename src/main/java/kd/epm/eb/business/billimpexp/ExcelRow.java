/*
 * Holds one spreadsheet row's index and cell texts, with range-checked access by position or by
 * Column.
 */
package kd.epm.eb.business.billimpexp;

/**
 * 表格中的一行：行号（从0起）与各单元格文本
 */
public class ExcelRow {
    private final int rowIndex;
    private final String[] values;

    public ExcelRow(int rowIndex, String[] values) {
        this.rowIndex = rowIndex;
        this.values = values;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String[] getValues() {
        return values;
    }

    /** 超出行的列为null */
    public String getValue(int index) {
        // A negative or too-large index gives null; for example, index 5 on a three-cell row.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public String getValue(Column column) {
        // A null column also gives null, so a Table.getColumn result for a missing key can be
        // passed straight in.
        return column == null ? null : getValue(column.getIndex());
    }
}
