/*
 * Describes one fixed report area; fastjson reads and writes it as MultiAreaSetting.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;

import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 固定报表的一个区域设置。区域范围形如 "A1:D10"，其起始单元格（"A1"）是该区域维度视图的标记。
 */
public interface IMultiAreaSetting {

    /**
     * Full range text, for example "A1:D10"; getAreaRangeStart is derived from it and is not
     * stored.
     */
    String getAreaRange();

    /** 区域范围的起始单元格 */
    String getAreaRangeStart();

    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    List<IHeaderInfo> getRowHeaders();

    List<IHeaderInfo> getColHeaders();

    /**
     * Sheet holding the area's cells; FixTemplateModel reads each cell's "dimnumber" and "number"
     * user objects.
     */
    ISheet getAreaSheet();

    /** 浮动的位置，-1 表示区域不浮动 */
    int getFloatOnWhere();

    /**
     * Each float carries its own partition and range options.
     */
    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    /** 区域上显示的维度属性：维度编码 -> 属性 */
    Map<String, List<PropertyObj>> getDimPropertys();

    void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys);
    /** 区域的行维度编码 */
    List<String> getRowdims();

    /** 区域的列维度编码 */
    List<String> getColdims();
}
