/*
 * Converts between dimension members and view members in both directions without persisting
 * anything. buildViewMemberByOldMember copies a member's identity and tree attributes into a
 * DimensionViewMember placed under a given parent in a view. buiDimMember turns a view member back
 * into a new DynamicObject built from the context's member model. The class is a singleton with no
 * state.
 */
package kd.epm.eb.olap.service.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * 视图成员与维度成员之间的转换
 */
public class ViewMemberManager {
    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    /**
     * 以维度成员在视图中建视图成员；作为视图根时编码为 成员编码_视图编码
     */
    public DimensionViewMember buildViewMemberByOldMember(DynamicObject member, Long viewId, Long parentId, boolean isRoot, String viewNumber) {
        DimensionViewMember viewMember = new DimensionViewMember();
        // Both id and memberId take the member's id, so the view member reuses the member's id.
        viewMember.setId(member.getLong("id"));
        viewMember.setMemberId(member.getLong("id"));
        viewMember.setView(viewId);
        viewMember.setParentId(parentId);
        viewMember.setDimension(member.getLong("dimension.id"));
        viewMember.setModel(member.getLong("model.id"));
        // A root gets the view suffix: member ALL in view V1 becomes ALL_V1, while showNumber
        // keeps ALL. longNumber is set to this same number, not to a path.
        String number = isRoot ? member.getString("number") + "_" + viewNumber : member.getString("number");
        viewMember.setNumber(number);
        viewMember.setShowNumber(member.getString("number"));
        viewMember.setLongNumber(number);
        // A root is forced to level 1 and to non-leaf, whatever the member's own level and isleaf
        // values are.
        viewMember.setLevel(isRoot ? 1 : member.getInt("level"));
        // The name is stored under the single GLang key, taken as text via String.valueOf, so a
        // null name becomes the text "null".
        viewMember.setName(LocaleString.fromMap(java.util.Map.of("GLang", String.valueOf(member.get("name")))));
        viewMember.setIsLeaf(!isRoot && member.getBoolean("isleaf"));
        viewMember.setAggoprt(member.getString("aggoprt"));
        // New view members start with status C, enabled, with the PRESET source.
        viewMember.setStatus("C");
        viewMember.setEnable("1");
        viewMember.setDisable("0");
        viewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
        return viewMember;
    }

    /** 视图成员对应的维度成员（成员ID、编码、名称取自视图成员），挂在维度下，不写入 */
    public DynamicObject buiDimMember(DimensionViewMember viewMember, SaveMemberContext context) {
        // The member model from the context is passed straight to the constructor. The object is
        // only filled, never saved here.
        DynamicObject member = new DynamicObject(context.getMemberModel());
        member.set("id", viewMember.getMemberId());
        member.set("number", viewMember.getNumber());
        member.set("shownumber", viewMember.getShowNumber());
        // A null name stays null; otherwise the name's locale value is used.
        member.set("name", viewMember.getName() == null ? null : viewMember.getName().getLocaleValue());
        member.set("dseq", viewMember.getDseq());
        member.set("isleaf", viewMember.isLeaf());
        member.set("aggoprt", viewMember.getAggoprt());
        member.set("status", viewMember.getStatus());
        return member;
    }
}
