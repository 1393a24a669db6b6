/*
 * Read-only view of a dynamic report's data area; AreaRangeEntry returns its own lists, so changes
 * to them go into the model.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * 动态报表的数据区域：行维度、列维度及行列表头
 */
public interface IAreaRangeEntry {

    List<IDimension> getRowdimensions();

    List<IDimension> getColdimensions();

    List<IHeaderInfo> getRowHeaders();

    List<IHeaderInfo> getColHeaders();
}
