// Stand-in for the host platform's OLAP compute command: the members to work on, per dimension, and the expressions
// to compute over the main measure.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComputingCommandInfo {
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private String mainMeaName;
    private String traceId;

    public void addFilter(String dimension, String... members) {
        filters.computeIfAbsent(dimension, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
    }

    public Map<String, Set<String>> getFilters() {
        return filters;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        return "ComputingCommandInfo{filters=" + filters + ", expressions=" + expressionItems + ", measure=" + mainMeaName + "}";
    }
}
