/*
 * Builds the preset members of a new dimension view. Every member of the dimension whose number is
 * in the preset number set for that dimension becomes a leaf one level below the view root, except
 * the member that carries the dimension's own number. Each new view member gets a fresh id from
 * DB.genGlobalLongId and copies its number, name and aggregation type from the dimension member.
 * The list is only returned, and the caller decides what to do with it.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * 视图成员的辅助方法
 */
public class ViewMemberHelper {

    /**
     * 新视图的预置成员：维度中编码为预置编码（维度自身编码除外）的成员，各作为视图根的下级，新的视图成员ID
     */
    public static List<DimensionViewMember> getPersetMembers(Dimension dimension, Long viewId, Long modelId, String rootNumber,
                                                             Long rootViewMemberId, Long rootMemberId, DynamicObject newView) {
        List<DimensionViewMember> result = new ArrayList<>(8);
        Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(dimension.getNumber());
        // A null preset set gives an empty list, not an error, so a dimension without presets adds
        // no members to the view.
        if (presetNumbers == null) {
            return result;
        }
        int dseq = 1;
        for (Member member : dimension.getAllMembers()) {
            // A member whose number equals the dimension number is skipped even when it is in the
            // preset set, so it never becomes a child of the root.
            if (!presetNumbers.contains(member.getNumber()) || dimension.getNumber().equals(member.getNumber())) {
                continue;
            }
            DimensionViewMember viewMember = new DimensionViewMember();
            viewMember.setViewMemberId(DB.genGlobalLongId());
            viewMember.setMemberId(member.getId());
            viewMember.setNumber(member.getNumber());
            viewMember.setShowNumber(member.getNumber());
            viewMember.setName(new LocaleString(member.getName()));
            viewMember.setView(viewId);
            viewMember.setModel(modelId);
            viewMember.setDimension(dimension.getId());
            viewMember.setParentId(rootViewMemberId);
            // Level 2 and the root as parent place every preset member directly under the root.
            // For example, root number "Account" and member "A01" give the long number
            // "Account!A01".
            viewMember.setLevel(2);
            viewMember.setLongNumber(rootNumber + "!" + member.getNumber());
            // dseq counts only the members that are kept, so the sequence runs 1, 2, 3 in the
            // order getAllMembers returns them, with no gaps left by skipped members.
            viewMember.setDseq(dseq++);
            viewMember.setIsLeaf(true);
            viewMember.setAggoprt(member.getAggType());
            viewMember.setStatus("C");
            viewMember.setEnable("1");
            viewMember.setDisable("0");
            viewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
            result.add(viewMember);
        }
        return result;
    }
}
