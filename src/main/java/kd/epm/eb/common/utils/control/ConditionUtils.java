/*
 * Builds platform filters from a bill type's metadata and a stored condition, and tests a QFilter
 * against bill values supplied in a map. run and QFilterEvaluator work together: the evaluator's
 * getValue is the property lookup the filter calls.
 */
package kd.epm.eb.common.utils.control;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 控制条件：把单据上的条件转为过滤，并按单据的值估值
 */
public class ConditionUtils {

    private static final ConditionUtils INSTANCE = new ConditionUtils();

    public static ConditionUtils get() {
        return INSTANCE;
    }

    public FilterBuilder getFilterBuilder(String billType, FilterCondition condition) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        // buildFilter runs here, so the builder is returned with its filter already built.
        builder.buildFilter();
        return builder;
    }

    /**
     * 按单据的值估算条件
     */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        // A missing filter means there is no condition, so the check passes.
        return filter == null || filter.test(evaluator::getValue);
    }

    /**
     * 条件估值时的单据值（属性名不分大小写）
     */
    public static class QFilterEvaluator {
        /**
         * Keys are found either in the filter's own spelling or in lower case.
         */
        private Map<String, Object> values;

        public void setValues(Map<String, Object> values) {
            this.values = values;
        }

        public Object getValue(String property) {
            if (values == null) {
                return null;
            }
            Object value = values.get(property);
            // Falls back to the lower-case key, for example "BillNo" and then "billno"; a null
            // stored under the exact key also triggers the fallback.
            return value != null ? value : values.get(property.toLowerCase());
        }
    }
}
