/*
 * Builds member ranges for a report. One method returns the page members keyed by dimension
 * number. The other builds the ReportCheckRange for examine checks, which merges the template's
 * dimension members with the page members.
 */
package kd.epm.eb.business.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 报表的成员范围
 */
public class ReportRangeUtils {

    private ReportRangeUtils() {
    }

    /**
     * 报表的页面成员：组织（在组织视图中）、期间、数据类型与版本取报表自身的成员，模板的其他页面维度取模板引用的成员
     */
    public static Map<String, Collection<String>> getPageMems(Long orgViewId, Long orgId, Long periodId, Long datatypeId,
            Long versionId, IModelCacheHelper modelCache, Map<String, Collection<String>> allDimMems, ITemplateModel templateModel) {
        // Insertion order is organization, then period, data type and version, then the template's
        // remaining page dimensions in template order.
        Map<String, Collection<String>> pageMems = new LinkedHashMap<>();
        // The organization is resolved in the given organization view, not in the view the
        // template records for that dimension.
        putMember(pageMems, modelCache, SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        Map<String, Long> views = templateModel.getDimemsionViews();
        // Period, data type and version are resolved in the view the template records for each of
        // those dimensions.
        for (Object[] dimMember : new Object[][] {{SysDimensionEnum.BudgetPeriod.getNumber(), periodId},
                {SysDimensionEnum.DataType.getNumber(), datatypeId}, {SysDimensionEnum.Version.getNumber(), versionId}}) {
            String dimNumber = (String) dimMember[0];
            putMember(pageMems, modelCache, dimNumber, views.get(dimNumber), (Long) dimMember[1]);
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            // A dimension already set keeps the report's own member. Any other page dimension
            // takes the template's collection only when allDimMems has it. For example, a null
            // versionId leaves Version unset, so a Version page dimension falls back to
            // allDimMems.
            if (!pageMems.containsKey(dimNumber) && allDimMems.containsKey(dimNumber)) {
                pageMems.put(dimNumber, allDimMems.get(dimNumber));
            }
        }
        return pageMems;
    }

    private static void putMember(Map<String, Collection<String>> pageMems, IModelCacheHelper modelCache, String dimNumber,
                                  Long viewId, Long memberId) {
        // A null id, or a member not found in the cache, adds nothing and leaves the dimension to
        // the fallback in getPageMems.
        Member member = IDUtils.isNull(memberId) ? null : modelCache.getMember(dimNumber, viewId, memberId);
        if (member != null) {
            pageMems.put(dimNumber, Collections.singletonList(member.getNumber()));
        }
    }

    /**
     * 报表的审核校验范围：模板引用的成员，页面成员取报表自身的；模板没有数据集或不引用任何成员时为空
     */
    public static ReportCheckRange getReportRangeForExamineInList(Long modelId, ITemplateModel templateModel, String processType,
            Long taskProcessId, Long reportProcessId, Long orgViewId, Long orgId, Long periodId,
            Map<String, Map<String, String>> varValues, Map<String, Collection<String>> allDimMems,
            Map<String, Collection<String>> pageDims, IEbSpreadManager spreadManager) {
        BgTemplate base = templateModel.getTemplateBaseInfo();
        // Without template info or a dataset there is no range, and callers get null.
        if (base == null || IDUtils.isNull(base.getDatasetID())) {
            return null;
        }
        // The copy leaves the caller's map unchanged. On a shared dimension, the page entry
        // replaces the template's collection.
        Map<String, Collection<String>> dimMembers = new LinkedHashMap<>(allDimMems);
        dimMembers.putAll(pageDims);
        // Null is returned when neither map has any dimension.
        if (dimMembers.isEmpty()) {
            return null;
        }
        ReportCheckRange range = new ReportCheckRange();
        range.setModelId(modelId);
        range.setTemplateId(base.getId());
        range.setDatasetId(base.getDatasetID());
        range.setProcessType(processType);
        range.setTaskProcessId(taskProcessId);
        range.setReportProcessId(reportProcessId);
        range.setOrgViewId(orgViewId);
        range.setOrgId(orgId);
        range.setPeriodId(periodId);
        range.setVarValues(varValues);
        range.setDimMembers(dimMembers);
        return range;
    }
}
