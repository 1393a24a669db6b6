/*
 * Concrete partition entry parsed from JSON, with members starting as an empty list. The float
 * flag is held as a nullable Boolean that isFloat reads as false when unset, and only the "float"
 * value getter writes it.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class RowColDimensionEntry implements IRowColDimensionEntry {

    /**
     * Dimension referenced by number; FixTemplateModel uses its number as the map key.
     */
    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();
    private boolean quickAddNew;
    private String defaultParentNum;
    /**
     * Null means not set. It is kept apart from false so that a round trip does not add the key.
     */
    private Boolean isFloat;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    @Override
    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    /**
     * Excluded from the JSON, because otherwise this getter and getFloatValue would both write the
     * "float" key.
     */
    @Override
    @JSONField(serialize = false)
    public boolean isFloat() {
        return Boolean.TRUE.equals(isFloat);
    }

    /** 存储的浮动标记，未设置时不写出 */
    @JSONField(name = "float")
    public Boolean getFloatValue() {
        return isFloat;
    }

    /**
     * Takes a Boolean so that a JSON null stays null rather than becoming false.
     */
    public void setFloat(Boolean isFloat) {
        this.isFloat = isFloat;
    }
}
