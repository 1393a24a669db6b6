/*
 * Mutable description of a multidimensional query, filled through the add methods and read by
 * OlapServiceHelper.queryData: the cube, the selected dimensions, the measures and the member
 * filters per dimension.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.Pair;

/**
 * 多维查询：立方体、所选维度与度量、按维度的成员过滤
 */
public class SQLBuilder {
    private final String cubeNumber;
    /**
     * Order is kept and duplicates are not removed; result columns follow this order.
     */
    private final List<String> selectFields = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<Pair<String, String[]>> filters = new ArrayList<>();

    public SQLBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void addSelectField(String dimNumber) {
        selectFields.add(dimNumber);
    }

    public void addFilter(String dimNumber, String[] members) {
        // Each call adds a separate filter, even for a dimension that already has one.
        filters.add(new Pair<>(dimNumber, members));
    }

    public void addMeasures(String measure) {
        measures.add(measure);
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    public List<Pair<String, String[]>> getFilters() {
        // Returns the live list, not a copy, unlike the array getters.
        return filters;
    }
}
