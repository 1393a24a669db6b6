/*
 * Holds a view group's ID, number, name and default view, fixed at construction, together with a
 * mutable list of the group's view IDs.
 */
package kd.epm.eb.common.dimension.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 视图组及其视图
 */
public class DimViewGroup {
    private final Long id;
    private final String number;
    private final String name;
    private final Long defaultViewId;
    /**
     * Starts empty with room for four. getViewIds returns this live list, so callers add the
     * group's views directly to it.
     */
    private final List<Long> viewIds = new ArrayList<>(4);

    public DimViewGroup(Long id, String number, String name, Long defaultViewId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.defaultViewId = defaultViewId;
    }

    public Long getId() {
        return id;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }

    public Long getDefaultViewId() {
        return defaultViewId;
    }
}
