/*
 * Builds the check ranges used to examine reports. For each request entry it works out the org
 * view from the scheme assignment or the task list and loads the report process rows. For each row
 * it gets the template model, expands the members the template references (children included) with
 * the report's entity as the entity system variable, and narrows them to page members.
 * ReportRangeUtils then turns these into one ReportCheckRange per report. Template models are kept
 * in a map for the length of one call, so each template is loaded and initialized once;
 * parseRptExamineScope does the same for a single report described by a spread manager.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ReportRangeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ExamineCheckRangeUtils {
	private static final Log log = LogFactory.getLog(ExamineCheckRangeUtils.class);

	/**
	 * Returns an empty list, never null, when args is null, has no reports or has a null model.
	 * Entries or rows that cannot be resolved are skipped rather than failing the whole call.
	 */
	public static List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args) {
		List<ReportCheckRange> result = new ArrayList<>(16);
		log.info("getReportCheckRange:{}", JSONObject.toJSONString(args));
		if (args == null || CollectionUtils.isEmpty(args.getReportList()) || IDUtils.isNull(args.getModel()))
			return result;

		Long modelId = args.getModel();
		Map<Long, ITemplateModel> templateModelsMap = new HashMap<>(16);
		Set<Long> templateIds = new HashSet<>(16);
		// Both caches are fetched once per call and shared by every entry and report, since all of
		// them belong to the same model.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

		for (SchemeOrTaskReqeust request : args.getReportList()) {
			Integer processType = request.getReportProcessType();
			Long taskProcessId = request.getTaskProcessId();
			Long approveBillId = request.getApproveBillId();
			List<Long> reportIds = request.getReportProcessId();

			// An entry needs report ids, a non-empty task process id and a process type; otherwise
			// it contributes nothing.
			if (CollectionUtils.isEmpty(reportIds) || (taskProcessId == null) || IDUtils.isEmptyLong(taskProcessId)
					|| processType == null)
				continue;
			ProcessTypeEnum processTypeEnum = ProcessTypeEnum.getProcessTypeByIndex(processType);

			// An unknown process type index is treated as REPORT, so its org view is then read
			// from eb_schemeassign.
			if (processTypeEnum == null) {
				processTypeEnum = ProcessTypeEnum.REPORT;
			}

			// Stays 0 when the assignment, its scheme, the task list or its org view cannot be
			// loaded; that 0 is then used for the member lookup and the system variable view map.
			Long orgViewId = 0L;
			// For REPORT the task process id is a scheme assignment id and the org view comes
			// through its scheme; for other types it is a task list id with its own org view.
			if (ProcessTypeEnum.REPORT == processTypeEnum) {
				DynamicObject reportAssign = BusinessDataServiceHelper.loadSingle(taskProcessId,
						"eb_schemeassign");
				if (reportAssign != null) {
					DynamicObject scheme = reportAssign.getDynamicObject("scheme");
					if (scheme != null) {
						orgViewId = scheme.getLong("orgview.id");
					}
				}
			} else {
				DynamicObject taskList = BusinessDataServiceHelper.loadSingle(taskProcessId,
						"eb_tasklist");
				if (taskList != null) {
					DynamicObject orgview = taskList.getDynamicObject("orgview");
					if (orgview != null) {
						orgViewId = orgview.getLong("id");
					}
				}
			}

			// Variable values are loaded once per entry and reused for every report row of that
			// entry.
			Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType, modelId,
					taskProcessId);

			String selectFields = "id,template.id,entity.id,period.id,datatype.id,version.id";
			// One query per entry fetches all of its report rows, with only the ids needed to
			// build the range.
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_reportprocess",
					selectFields, new QFilter[] { new QFilter("id", "in", reportIds) });
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (dynamicObject == null) {
					continue;
				}
				long reportProcessId = dynamicObject.getLong("id");
				long templateId = dynamicObject.getLong("template.id");
				if (IDUtils.isNull(templateId)) {
					continue;
				}
				ITemplateModel templateModel;
				// templateIds and templateModelsMap are updated together. A template whose model
				// could not be loaded is not recorded, so later rows with the same template try to
				// load it again.
				if (templateIds.contains(templateId)) {
					templateModel = templateModelsMap.get(templateId);
				} else {
					Pair<ITemplateModel, String> pair = TemplateModelHelper
							.getTemplateModel(String.valueOf(templateId));
					if (pair == null) {
						continue;
					} else {
						templateModel = pair.getLeft();
						// Initialization runs once, right after loading and before members are
						// retrieved, so cached models are never initialized twice.
						templateModel.initDimensionViewsFromDataSet();

						templateModelsMap.put(templateId, templateModel);
						templateIds.add(templateId);
					}
				}

				Long reportOrgId = dynamicObject.getLong("entity.id");
				Long reportPeriodId = dynamicObject.getLong("period.id");
				Long reportDatatypeId = dynamicObject.getLong("datatype.id");
				Long reportVersionId = dynamicObject.getLong("version.id");
				// The entity member is looked up in the resolved org view. Its number becomes the
				// entity system variable value, so entity-relative references in the template
				// resolve against this report's org.
				Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId,
						reportOrgId);
				Map<String, String> sysVarValueMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(),
						orgMember.getNumber());
				Map<String, Long> sysVarViewMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(),
						orgViewId);

				Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(
						modelCacheHelper.getModelobj().getId(), memberPropCache, varValues, sysVarValueMap,
						sysVarViewMap);
				// Narrows the expanded members to this report's entity, period, data type and
				// version to get the page dimension members.
				Map<String, Collection<String>> pageDims = ReportRangeUtils.getPageMems(orgViewId, reportOrgId,
						reportPeriodId, reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems,
						templateModel);

				// No spread manager exists here, so null is passed; the process type is passed as
				// the enum's number.
				ReportCheckRange reportCheckRange = ReportRangeUtils.getReportRangeForExamineInList(modelId,
						templateModel, processTypeEnum.getNumber(), taskProcessId, reportProcessId, orgViewId,
						reportOrgId, reportPeriodId, varValues, allDimMems, pageDims, null);
				if (reportCheckRange == null) {
					continue;
				}

				// The approve bill id is only set when the entry carries one.
				if (approveBillId != null) {
					reportCheckRange.setApproveBillId(approveBillId);
				}

				result.add(reportCheckRange);
			}
		}
		return result;
	}

	/**
	 * Single-report form: the process type and task process id come from the spread manager, which
	 * is also passed on. Returns an immutable empty list when no range is built, otherwise a
	 * one-element mutable list.
	 */
	public static List<ReportCheckRange> parseRptExamineScope(Long reportPeriodId, Long reportDatatypeId,
			Long reportVersionId, Long orgViewId, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
			Long currentSubmitEntityId, Long reportProcessId, Map<String, Map<String, String>> varValues,
			ITemplateModel templateModel, IEbSpreadManager spreadManager) {

		Long modelId = modelCacheHelper.getModelobj().getId();
		String processType = spreadManager.getProcessType();
		Long taskProcessId = spreadManager.getProcessId();

		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId,
				currentSubmitEntityId);
		Map<String, String> sysVarValueMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(),
				orgMember.getNumber());
		Map<String, Long> sysVarViewMap = ImmutableMap.of(SysDimensionEnum.Entity.getNumber(), orgViewId);
		Map<String, Collection<String>> allDimMems = templateModel
				.retrieveQuoteMembersWithChildren(modelCacheHelper.getModelobj().getId(), memberPropCache, varValues,
						sysVarValueMap, sysVarViewMap);
		Map<String, Collection<String>> pageDims = ReportRangeUtils.getPageMems(orgViewId, currentSubmitEntityId,
				reportPeriodId, reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems, templateModel);

		ReportCheckRange reportCheckRange = ReportRangeUtils.getReportRangeForExamineInList(modelId, templateModel,
				processType, taskProcessId, reportProcessId, orgViewId, currentSubmitEntityId, reportPeriodId, varValues,
				allDimMems, pageDims, spreadManager);
		if (reportCheckRange == null) {
			return Collections.emptyList();
		}

		return Lists.newArrayList(reportCheckRange);
	}

}
