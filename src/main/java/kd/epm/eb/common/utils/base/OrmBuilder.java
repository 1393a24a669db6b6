/*
 * Maps rows of a table to objects by name. The table name comes from the class name and each
 * column to the field named without its first letter, then toRowList runs one select built from
 * the listed columns and the whereIn conditions. Call clazz, then field, then any number of
 * whereIn, then toRowList.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;

/**
 * 表行到对象的简单查询：类名 EbXxx 对应表 t_eb_xxx，列 fabc 写入字段 abc
 */
public class OrmBuilder<T> {

    private final Class<T> clazz;
    private String[] fields = new String[0];
    /**
     * Conditions accumulate across whereIn calls and are added to the select in toRowList.
     */
    private final SqlBuilder where = new SqlBuilder();

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    public OrmBuilder<T> field(String[] fields) {
        this.fields = fields;
        return this;
    }

    /**
     * The first condition opens with " where", later ones with " and"; values are passed as IN
     * parameters.
     */
    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        where.append(where.getSQL().isEmpty() ? " where" : " and");
        where.appendIn(column, values.toArray());
        return this;
    }

    private String tableName() {
        // The first two letters of the simple name are dropped: EbModelPerm becomes
        // t_eb_modelperm.
        return "t_eb_" + clazz.getSimpleName().substring(2).toLowerCase();
    }

    public List<T> toRowList() {
        SqlBuilder sql = new SqlBuilder().append("select " + String.join(",", Arrays.asList(fields)) + " from " + tableName());
        // Columns must be set with field before this call, since they form the select list.
        sql.appendSqlBuilder(where);
        List<T> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(OrmBuilder.class.getName(), DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : dataSet) {
                // The class needs a no-argument constructor.
                T obj = clazz.getDeclaredConstructor().newInstance();
                for (String column : fields) {
                    // A column such as fmodel is written to field model.
                    Field field = clazz.getDeclaredField(column.substring(1));
                    field.setAccessible(true);
                    Object value = row.get(column);
                    // Long fields get ObjUtils.getLong, so blank values become null; all other
                    // fields receive the value as text.
                    field.set(obj, field.getType() == Long.class ? ObjUtils.getLong(value) : ObjUtils.getString(value));
                }
                rows.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, keeping the cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }
}
