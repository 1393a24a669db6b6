/*
 * Describes an import target table: its name, its columns in the order they were added, and a
 * counter that gives database columns consecutive positions.
 */
package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 导入表：数据库表名及其列
 */
public class Table {
    private final String tableName;
    private final Map<String, Column> columns = new LinkedHashMap<>(16);
    /**
     * Next database position to hand out, which is also the number of database columns added so
     * far.
     */
    private int dbColumnCount;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    /** 列按加入顺序；表格列号小于0的列只在数据行中，表字段名为key时才占数据行的位置 */
    public Table addColumn(String key, String name, int index, boolean dbColumn, boolean mustInput) {
        // Only database columns move the counter. Adding a (database), b (not database) and c
        // (database) gives a position 0, b -1, c 1, and a count of 2. Adding an existing key again
        // replaces its column but still uses up a new position.
        columns.put(key, new Column(key, name, index, dbColumn ? dbColumnCount++ : -1, mustInput));
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }

    public Column getColumn(String key) {
        return columns.get(key);
    }

    public int getDbColumnCount() {
        return dbColumnCount;
    }
}
