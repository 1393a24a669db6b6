// Stand-in for the host platform's stored condition of a base-data value: it holds a filter condition.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
