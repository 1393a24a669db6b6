/*
 * Concrete page dimension entry that fastjson fills from the JSON; members start as an empty list
 * and the dimension starts as null.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class PageDimensionEntry implements IPageDimensionEntry {

    private IDimension dimension;
    /**
     * Starts empty so members can be added without calling a setter; setMembers replaces the whole
     * list.
     */
    private List<IDimensionMember> members = new ArrayList<>();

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
}
