/*
 * Immutable description of one import column: its key, title, spreadsheet position, position in
 * the database row and whether it must be filled.
 */
package kd.epm.eb.business.billimpexp;

/**
 * 导入表的列：标题、在表格中的列号、在数据行（表字段）中的位置，-1表示不在其中
 */
public class Column {
    private final String key;
    private final String name;
    /**
     * Position in the spreadsheet row, used by ExcelRow.getValue(Column).
     */
    private final int index;
    /**
     * Assigned by Table.addColumn in the order database columns are added, or -1 when the column
     * is not a database column.
     */
    private final int dbColIndex;
    private final boolean mustInput;

    public Column(String key, String name, int index, int dbColIndex, boolean mustInput) {
        this.key = key;
        this.name = name;
        this.index = index;
        this.dbColIndex = dbColIndex;
        this.mustInput = mustInput;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getDbColIndex() {
        return dbColIndex;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
