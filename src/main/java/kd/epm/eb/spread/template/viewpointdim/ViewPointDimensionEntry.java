package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * Mutable implementation of the viewpoint entry. Both fields start null and are set only through
 * the plain setters, so getDimension and getMember return null until the matching setter has run.
 */
public class ViewPointDimensionEntry implements IViewPointDimensionEntry {

    private IDimension dimension;
    private IDimensionMember member;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
