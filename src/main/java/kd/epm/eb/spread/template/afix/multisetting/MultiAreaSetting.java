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

    private String areaRange;
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private ISheet areaSheet;
    private int floatOnWhere = -1;
    private List<FloatInfo> floatInfos = new ArrayList<>();
    private Map<String, List<PropertyObj>> dimPropertys;

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    @Override
    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    @JSONField(serialize = false)
    public String getAreaRangeStart() {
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

    /**
     * 区域的一段浮动：浮动行列的分区
     */
    public static class FloatInfo {

        private RowColPartition partition;

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }
    }
}
