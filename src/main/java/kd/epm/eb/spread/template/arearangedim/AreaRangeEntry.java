/*
 * Holds a dynamic report's data area: row and column dimensions plus row and column headers, kept
 * as mutable lists that fastjson fills through the setters when an IAreaRangeEntry is parsed.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public class AreaRangeEntry implements IAreaRangeEntry {

    /**
     * The lists start empty, so getters do not return null unless a setter has put null.
     */
    private List<IDimension> rowdimensions = new ArrayList<>();
    private List<IDimension> coldimensions = new ArrayList<>();
    /**
     * Headers can be property headers as well as dimension headers, as described in IHeaderInfo.
     */
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();

    @Override
    public List<IDimension> getRowdimensions() {
        return rowdimensions;
    }

    public void setRowdimensions(List<IDimension> rowdimensions) {
        this.rowdimensions = rowdimensions;
    }

    @Override
    public List<IDimension> getColdimensions() {
        return coldimensions;
    }

    public void setColdimensions(List<IDimension> coldimensions) {
        this.coldimensions = coldimensions;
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
}
