/*
 * Collects QFilter conditions in adding order and hands them out as an array for query calls; add
 * and and are the same operation and return this for chaining.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件构建
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        // A new array is returned each time, so later additions do not change arrays already
        // handed out.
        return filters.toArray(new QFilter[0]);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    /**
     * Adds a separate filter exactly like add; how the filters combine is left to the receiver of
     * the array.
     */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFilter[] toArrays() {
        return toArray();
    }
}
