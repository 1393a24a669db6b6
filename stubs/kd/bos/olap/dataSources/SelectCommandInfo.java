// Stand-in for the host platform's OLAP select command: the dimensions and measures to read and the members to keep.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectCommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();

    public SelectCommandInfo addDims(String... dimensions) {
        dims.addAll(Arrays.asList(dimensions));
        return this;
    }

    public SelectCommandInfo addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
        return this;
    }

    public SelectCommandInfo addFilter(String dimension, String... members) {
        filters.computeIfAbsent(dimension, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
        return this;
    }

    /** Reads stored values only; this server computes no dynamic values, so all it answers is stored. */
    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
    }

    List<String> getDims() {
        return dims;
    }

    List<String> getMeasures() {
        return measures;
    }

    Map<String, Set<String>> getFilters() {
        return filters;
    }

    public String[] getDimArray() {
        return dims.toArray(new String[0]);
    }

    public java.util.Map<String, Set<String>> getFilterMap() {
        return filters;
    }
}
