/*
 * Read contract for the row and column partition lists of a dynamic report.
 */
package kd.epm.eb.spread.template.partition;

import java.util.List;

/**
 * 动态报表的分区设置：行分区与列分区，按顺序对应视图标记 r0、r1…与 c0、c1…
 */
public interface IPartitionSetting {

    List<RowColPartition> getRowPartition();

    List<RowColPartition> getColPartition();
}
