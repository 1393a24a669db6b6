/*
 * Rewrites a template model's dimension members in place during distribution. Each single member
 * or member range met while the template is parsed is passed to the snapshot service's
 * member-range replace service, together with the view recorded for its dimension and the selected
 * view members. The result is then written back into the same member object or list. The view
 * callback fills dimViews, so it must run for a dimension before that dimension's members are
 * parsed, or the replacement uses view 0.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dis.SchemeDisTemplateCreateSnapshotService;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 分发模板时，把模板中各维度的成员范围替换为下发的视图成员（直接改写模板模型）
 */
public class SchemeDisTemplateReplace implements IErpSchemeTemplateParser {

    private final SchemeDisTemplateCreateSnapshotService service;
    private final SimpleObject templateInfo;
    /** 维度编码 -> 模板中该维度的视图 */
    private final Map<String, Long> dimViews = new HashMap<>(16);

    public SchemeDisTemplateReplace(SchemeDisTemplateCreateSnapshotService service, ITemplateModel templateModel) {
        this.service = service;
        BgTemplate template = templateModel.getTemplateBaseInfo();
        // Null when the model has no base info; it is then passed to every replace call as is.
        this.templateInfo = template == null ? null : new SimpleObject(template.getId(), template.getName(), template.getNumber());
    }

    /** 单个成员（视点、页面、固定区域的成员）：替换为范围内下发的第一个成员，无可替换时保留原成员 */
    @Override
    public boolean parse(RangeF7PropertyCataEnum cat, TemplateAreaEnum area, String areaIndex, String dimNumber,
                         IDimensionMember member, int orderIndex, String templateType) {
        List<IDimensionMember> replaced = replace(dimNumber, Collections.singletonList(member));
        if (replaced == null || replaced.isEmpty()) {
            return false;
        }
        // Only the first replacement is used. Its id, number, long number and scope are copied
        // onto the original object, so the template keeps the same member instance.
        IDimensionMember first = replaced.get(0);
        member.setId(first.getId());
        member.setNumber(first.getNumber());
        member.setLongNumber(first.getLongNumber());
        member.setScope(first.getScope());
        return true;
    }

    /** 成员范围列表：替换后的范围写回同一列表 */
    @Override
    @SuppressWarnings("unchecked")
    public void parse(TemplateAreaEnum area, String areaIndex, String dimNumber, List<? extends IDimensionMember> members,
                      int orderIndex, String templateType) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // The replace call gets a copy, so clearing the caller's list below cannot empty the
        // replace call's input.
        List<IDimensionMember> replaced = replace(dimNumber, new ArrayList<>(members));
        // A null result leaves the list untouched, while an empty result clears it.
        if (replaced == null) {
            return;
        }
        // The unchecked cast means the caller's list must accept any IDimensionMember, because
        // every replaced member is written back into it.
        List<IDimensionMember> list = (List<IDimensionMember>) members;
        list.clear();
        list.addAll(replaced);
    }

    @Override
    public void parse(String dimKey, String dimNumber, Long viewId) {
        dimViews.put(dimNumber, viewId);
    }

    private List<IDimensionMember> replace(String dimNumber, List<IDimensionMember> members) {
        Long viewId = dimViews.getOrDefault(dimNumber, 0L);
        return service.getMemberRangeDtoReplaceService().replace(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateInfo,
                dimNumber, viewId, members, ErpCommonHelper.getSelectedViewMemberSet(
                        service.getDisSchemeContext().getSelectedViewMemberMap(), dimNumber, viewId));
    }
}
