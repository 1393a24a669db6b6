/*
 * Concrete partition setting in which both lists start empty; each setter replaces its list
 * outright.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

public class PartitionSetting implements IPartitionSetting {

    /**
     * A partition's position is the index used in row view keys, so reordering the list moves
     * views between partitions.
     */
    private List<RowColPartition> rowPartition = new ArrayList<>();
    private List<RowColPartition> colPartition = new ArrayList<>();

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }
}
