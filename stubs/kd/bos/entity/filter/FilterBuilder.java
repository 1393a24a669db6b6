// Stand-in for the host platform's filter builder: turns a filter condition on an entity into a query filter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Joins the rows with AND; a row on a field the entity lacks is refused. */
    public void buildFilter() {
        filter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String head = row.getFieldName().split("\\.")[0];
            if (entityType != null && !entityType.getProperties().containsKey(head)) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? one : filter.and(one);
        }
    }

    public FilterObject getFilterObject() {
        return new FilterObject();
    }

    /** The built filter. */
    public class FilterObject {
        public FilterResult getFilterResult() {
            return new FilterResult();
        }
    }

    /** The filter as a query filter. */
    public class FilterResult {
        public QFilter getQFilter() {
            return filter;
        }
    }
}
