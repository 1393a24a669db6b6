/*
 * Describes a partition entry; FixTemplateModel walks these entries to collect float members per
 * dimension number.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 行列分区中的一个维度及其成员；快速新增时新成员挂在 defaultParentNum 下
 */
public interface IRowColDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();

    boolean isQuickAddNew();

    /** 维度在浮动分区中浮动 */
    boolean isFloat();

    String getDefaultParentNum();

    /**
     * This is the only setter on the interface, so code holding the interface can still change the
     * parent used for quick adds.
     */
    void setDefaultParentNum(String defaultParentNum);
}
