/*
 * Extends the dynamic model with a list of fixed report area settings, and the "areaRanges" key in
 * the JSON is what selects this class when parsing. retrieveRowColMembersWithScope finds one area
 * by its start cell and collects, per dimension number, the members placed in that area's sheet
 * cells and in its float partitions.
 */
package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 固定报表模型：视角、页面维度之外，按区域保存设置（区域视角、表头、表格单元格成员、浮动分区）
 */
public class FixTemplateModel extends DefaultTemplateModel {

    /**
     * Starts as an empty list so that a newly built model writes the "areaRanges" key and parses
     * back as FixTemplateModel.
     */
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    /**
     * 区域（按起始单元格）行列上的成员及其范围：表格单元格中的成员（仅本成员），浮动分区中的成员（其范围、类别、排除标记）。
     * 没有该区域时为空。
     */
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
        // Areas are matched on the start cell, so areaIndex "A1" finds the area "A1:D10"; if two
        // areas share a start cell, the first one wins.
        IMultiAreaSetting area = areaRanges.stream().filter(a -> areaIndex.equals(a.getAreaRangeStart())).findFirst().orElse(null);
        if (area == null) {
            return null;
        }
        // A LinkedHashMap keeps dimensions in the order first seen: sheet cells first, then
        // floats.
        Map<String, Collection<Member>> members = new LinkedHashMap<>();
        if (area.getAreaSheet() != null) {
            // A cell missing either the "dimnumber" or the "number" user object is skipped. Any
            // other cell becomes a number-only member with ONLY scope, since a cell holds exactly
            // one member.
            area.getAreaSheet().iteratorECells(cell -> {
                Object dimNumber = cell.getUserObject("dimnumber");
                Object number = cell.getUserObject("number");
                if (dimNumber != null && number != null) {
                    Member member = new Member(null, null, String.valueOf(number));
                    member.setRange(RangeEnum.ONLY.getIndex());
                    members.computeIfAbsent(String.valueOf(dimNumber), k -> new ArrayList<>()).add(member);
                }
            });
        }
        // Float members keep the template's id, name, long number, type, scope and exclude flag so
        // they can be expanded by scope. Duplicates are kept, so a member that appears in two
        // floats is added twice.
        area.getFloatInfos().forEach(floatInfo -> {
            for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                for (IDimensionMember dimMember : entry.getMembers()) {
                    Member member = new Member(dimMember.getId(), dimMember.getName(), dimMember.getNumber());
                    member.setLongNumber(dimMember.getLongNumber());
                    member.setType(dimMember.getType());
                    member.setRange(dimMember.getScope());
                    member.setExclude(dimMember.getIsExclude());
                    members.computeIfAbsent(entry.getDimension().getNumber(), k -> new ArrayList<>()).add(member);
                }
            }
        });
        return members;
    }
}
