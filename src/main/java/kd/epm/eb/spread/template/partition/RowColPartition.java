/*
 * Holds one row or column partition as two lists: the dimension entries and the metric members.
 * Both lists start empty. Each setter stores the list it is given, not a copy, so later changes
 * the caller makes to that list show here, and passing null replaces the empty default.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * 行或列的一个分区：各维度的成员，及度量维度成员
 */
public class RowColPartition {

    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }
}
