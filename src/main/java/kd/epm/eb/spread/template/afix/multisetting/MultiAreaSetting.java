/*
 * Concrete fixed report area that fastjson fills from the template JSON and writes back through
 * its getters and setters. The header, viewpoint and float lists start empty, while dimPropertys,
 * rowdims and coldims start null. getAreaRangeStart is derived from the range and kept out of the
 * JSON. The nested FloatInfo stores its options as nullable wrappers and offers getters that apply
 * defaults, writing out only the values that were actually set.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting {

    /**
     * Range text such as "A1:D10"; null is allowed and gives a null start cell.
     */
    private String areaRange;
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private ISheet areaSheet;
    /**
     * -1 means the area does not float, both for a new area and for JSON without "floatOnWhere".
     */
    private int floatOnWhere = -1;
    private List<FloatInfo> floatInfos = new ArrayList<>();
    /**
     * Stays null until it is set; JSON without "dimPropertys" leaves it null.
     */
    private Map<String, List<PropertyObj>> dimPropertys;

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    @Override
    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }
    /**
     * Both lists stay null when the JSON lacks them, unlike the lists declared above.
     */
    private List<String> rowdims;
    private List<String> coldims;


    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    /**
     * Kept out of the JSON because it is always derived from areaRange.
     */
    @Override
    @JSONField(serialize = false)
    public String getAreaRangeStart() {
        // Takes the text before the first colon, so "B3:F20" gives "B3"; a range with no colon
        // returns the whole text.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public void setAreaViewpointmembentry(List<IViewPointDimensionEntry> areaViewpointmembentry) {
        this.areaViewpointmembentry = areaViewpointmembentry;
    }

    @Override
    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    @Override
    public ISheet getAreaSheet() {
        return areaSheet;
    }

    public void setAreaSheet(ISheet areaSheet) {
        this.areaSheet = areaSheet;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    /**
     * 区域的一段浮动：浮动行列的分区，取成员的范围（0 按层级，只取明细；1 所有下级）与是否滤掉无权的顶层成员
     */
    public static class FloatInfo {

        /**
         * The partition of the floating rows or columns; FixTemplateModel reads its row and column
         * dimension entries.
         */
        private RowColPartition partition;
        private Integer rangeType;
        private Boolean filterTopItems;

        /**
         * Getter with a default: a missing rangeType reads as 0. It is hidden from the JSON so
         * that only the raw value below is written.
         */
        @JSONField(serialize = false)
        public int getRangeType() {
            return rangeType == null ? 0 : rangeType;
        }

        /** 存储的范围，未设置时不写出 */
        @JSONField(name = "rangeType")
        public Integer getRangeTypeValue() {
            // Returning the raw value keeps an absent rangeType absent after a round trip instead
            // of turning it into 0.
            return rangeType;
        }

        /**
         * Takes an Integer so that a JSON null stays null.
         */
        public void setRangeType(Integer rangeType) {
            this.rangeType = rangeType;
        }

        @JSONField(serialize = false)
        public boolean isFilterTopItems() {
            // Null and false both read as false here.
            return Boolean.TRUE.equals(filterTopItems);
        }

        /**
         * Only this getter writes "filterTopItems", because isFilterTopItems is excluded; reading
         * goes through setFilterTopItems.
         */
        @JSONField(name = "filterTopItems")
        public Boolean getFilterTopItemsValue() {
            return filterTopItems;
        }

        public void setFilterTopItems(Boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }
    }
}
