/*
 * Builds and shows the form parameters that open one budget report instance (an eb_reportprocess
 * record). It opens either in a preparation or task-execution form, or in the preparation
 * workbench. openReoprt passes the caller's page id and the instance pojo to
 * getReportOpenFormShowParameter, which picks a task or report-scheme source from the instance's
 * quotes, rewrites the pojo to match, calls setFormId for existence and permission checks, and
 * then writes the custom parameters. openReoprtOnWorkBench and
 * getOpenReportOnWorkBenchFormParameter instead prefer the task quote with the latest assign time
 * and target the workbench form. fillRelationGraphWorkbenchParam derives the model and business
 * model from request parameters, lets a caller-supplied matcher find the instance, and fills the
 * same workbench parameters through fillWorkbenchFormParameter. Failures on missing data or
 * permission surface as KDBizException with localized messages.
 */
package kd.epm.eb.business.report.relquery;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.xk.XKMerge;

import org.jetbrains.annotations.NotNull;

public class ReportOpenUtils {
    private static final Log log = LogFactory.getLog(ReportOpenUtils.class);

    /**
     * Builds the parameter from the view's page id, shows it, and returns the new page id. It
     * returns null without showing anything when the builder returns null, which happens for a
     * null pojo or an empty or unknown process type; business exceptions from the builder
     * propagate to the caller.
     */
    public static String openReoprt(IFormView view , ReportProcessPojo pojo , Map<String,String> dimensionAndMemberNumberMap,String openSourceParam,String floatRows,FormShowParameter formShowParameter) {

        FormShowParameter form = getReportOpenFormShowParameter(view.getPageId(), pojo, dimensionAndMemberNumberMap, openSourceParam, floatRows, formShowParameter);
        if(form == null){
            return null;
        }
        view.showForm(form);
        return  form.getPageId();
    }

    /**
     * The pojo is mutated here: its reportOrTaskId and process type may be replaced by whichever
     * source is actually found, and setFormId and the parameter code below read the rewritten
     * values. When formShowParameter is supplied it is filled in place and returned; otherwise a
     * new one is created.
     */
    public static FormShowParameter getReportOpenFormShowParameter(String pageId , ReportProcessPojo pojo , Map<String,String> dimensionAndMemberNumberMap,String openSourceParam,String floatRows,FormShowParameter formShowParameter){

        if (pageId == null || pojo == null){
            log.error("view :{}  ,pojo:{}",pageId,pojo);
            return null;
        }
        log.info("pojo :{} , dimensionAndMemberNumberMap:{}", JSONObject.toJSONString(pojo), dimensionAndMemberNumberMap);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pojo.getReportProcessIdLong(), "eb_reportprocess");
        // The process type string must be non-null at this point because equals is called on it
        // before any other check.
        boolean isFromTask = pojo.getReportProcessTypeString().equals(ProcessTypeEnum.TASK.getNumber()) ;
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1", "epm-eb-formplugin"));
        }
        long modelId = dynamicObject.getLong("model.id");
        // Quotes come back grouped by process type, so each branch below looks up its own type and
        // falls back to the other type when that set is empty.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(dynamicObject.getLong("id"), modelId);
        if(quotes == null){
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
        }

        //是否找到了引用，如果目标类型没有找到，就改为其它来源类型再找一次。改对应的pojo，后面拼参数都跟着变化。
        if(isFromTask){
            // findQuote ends true only when a usable source was chosen; if it stays false, the
            // exception below stops the open.
            boolean findQuote = true;
            Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
            if (CollectionUtils.isEmpty(reportProcessQuotes)) {
                findQuote = false;
            }

            if(findQuote) {
                // The requested task id is kept when it is among the task quotes; otherwise the
                // first quote in the set's iteration order replaces it. For example, a pojo asking
                // for task 10 with quotes for tasks 20 and 30 ends up pointing at 20 or 30, not
                // 10.
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getReportOrTaskIdLong().equals(pojo.getReportOrTaskIdLong())).findFirst();
                if (!first.isPresent()) {
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getReportOrTaskIdLong());
                }
            } else {
                //如果没有找到任务。找到编制方案。
                log.info("没有找到任务找编制方案看能否找到引用");
                // Falls back to report-scheme quotes; the quote's sourceId becomes the scheme id
                // and the type switches to REPORT, so setFormId picks the preparation form and the
                // non-task parameters are written below.
                reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
                if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getSourceId());
                    pojo.setReportProcessTypeString(ProcessTypeEnum.REPORT.getNumber());
                    isFromTask=false;
                    findQuote=true;
                }
            }

            if(!findQuote){
                throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
            }
        }else {
            boolean findQuote = true;
            Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
            if (CollectionUtils.isEmpty(reportProcessQuotes)) {
                findQuote = false;
            }

            if(findQuote) {
                //查询sourceId2 是否是真的在用。如果不在用，就随便找一个。
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("scheme", "=", pojo.getReportOrTaskIdLong());
                DynamicObjectCollection schemeAssigns = QueryServiceHelper.query("eb_schemeassign", "id", new QFilter[]{qFilter});
                if(CollectionUtils.isEmpty(schemeAssigns)){
                    findQuote=false;
                }


                if (findQuote) {
                    // If no quote's sourceId2 matches a current assignment id, the pojo's scheme
                    // is replaced by the first quote's sourceId, the same fallback used when the
                    // scheme has no assignments at all.
                    Set<Long> idSet = schemeAssigns.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                    Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> idSet.contains(x.getSourceId2())).findFirst();
                    if (!first.isPresent()) {
                        ReportProcessQuote next = reportProcessQuotes.iterator().next();
                        pojo.setReportOrTaskIdLong(next.getSourceId());
                    }
                }   else{
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getSourceId());
                    findQuote=true;
                }
            } else {
                //如果没有找到编制方案。找任务。
                reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
                log.info("没有找到方案找任务看能否找到引用");
                if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getReportOrTaskIdLong());
                    pojo.setReportProcessTypeString(ProcessTypeEnum.TASK.getNumber());
                    isFromTask=true;
                    findQuote=true;
                }
            }

            if(!findQuote){
                throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
            }
        }



        // setFormId returns true to signal that the open should be abandoned (empty or unknown
        // type); it also throws for missing data or denied permission, so nothing past this point
        // runs in those cases.
        FormShowParameter formShowParameter1 = formShowParameter == null ? new FormShowParameter() :formShowParameter;
        if (setFormId(modelId, pojo, dynamicObject, formShowParameter1)) {return null;}


        formShowParameter1.setCustomParam("modelid", modelId);
        formShowParameter1.setCustomParam("tabkey", "tab_myreport");
        formShowParameter1.setCustomParam("relationGraph", "1");
        formShowParameter1.setCustomParam("model", String.valueOf(modelId));
        formShowParameter1.setCustomParam("openSourceParam", openSourceParam);
        // 浮动行
        if(floatRows != null){
            // The key carries the process id so float-row data for different report instances
            // never shares one custom parameter.
            formShowParameter1.setCustomParam("reportfloatrows"+pojo.getReportProcessIdLong(), floatRows);
        }

        if (isFromTask) {
            // Task processes are matched on task, organization and template of the instance; the
            // full id list is passed as JSON, and an empty result yields an empty list and no
            // taskListId, since only the first row supplies the task list id.
            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            qFilter.and("template", "=", dynamicObject.getLong("template.id"));
            DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess", "id,task.tasklist.id", qFilter.toArray());
            List<Long> taskProcessIdList = taskProcesses.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            formShowParameter1.setCustomParam("taskProcessIds", SerializationUtils.toJsonString(taskProcessIdList));
            if (taskProcesses.size() > 0) {
                formShowParameter1.setCustomParam("taskListId", taskProcesses.get(0).getString("task.tasklist.id"));
            }

            formShowParameter1.setCustomParam("orgid", String.valueOf(dynamicObject.getLong("entity.id")));
            // The template id from the pojo takes precedence; the instance record's template is
            // used only when the pojo carries none.
            if (pojo.getTemplatePojo() != null) {
                formShowParameter1.setCustomParam("templateId", String.valueOf(pojo.getTemplatePojo().getTemplateIdLong()));
            } else {
                formShowParameter1.setCustomParam("templateId", String.valueOf(dynamicObject.getLong("template.id")));
            }
            formShowParameter1.setCaption(ResManager.loadKDString("我执行的任务", "ReportOpenUtil_5", "epm-eb-formplugin"));
        } else {
            // For a report-scheme source the scheme id (possibly rewritten above) is passed as the
            // source.
            formShowParameter1.setCustomParam("source", pojo.getReportOrTaskIdLong());
            formShowParameter1.setCaption(ResManager.loadKDString("报表编制列表", "ReportOpenUtil_6", "epm-eb-formplugin"));
        }
        String pageKeyString = null;
        if (dimensionAndMemberNumberMap != null) {
            // The member map is passed as JSON so the opened form can position on the same
            // dimension members.
            formShowParameter1.setCustomParam("relationGraphMemberMap", SerializationUtils.toJsonString(dimensionAndMemberNumberMap));

            //为了不重复打开
            pageKeyString = pageId + dimensionAndMemberNumberMap.hashCode() + pojo.getReportProcessIdLong();
            formShowParameter1.setPageId(pageKeyString);

        } else {
            Long reportProcessIdLong = pojo.getReportProcessIdLong();
            // Without a member map the current time is appended, so every open gets a distinct
            // page id and a new tab.
            pageKeyString = pageId + reportProcessIdLong + System.currentTimeMillis();
            formShowParameter1.setPageId(pageKeyString);


        }
        formShowParameter1.setCustomParam("BILL_ORGID",dynamicObject.getLong("entity.id"));
        // The process id is passed as a one-element JSON list.
        formShowParameter1.setCustomParam("BILL_PROCESSID", SerializationUtils.toJsonString(Collections.singletonList(pojo.getReportProcessIdLong())));
        formShowParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return formShowParameter1;
    }


    /**
     * Returns true to make the caller abort, after logging, when the process type is empty or
     * unknown; returns false after setting the form id. REPORT requires an assignment for the
     * scheme, template permission and organization permission. TASK requires a task process for
     * the task and organization, and requires the current user to be an executor or supervisor.
     * Each failed requirement throws instead of returning.
     */
    private static boolean setFormId(Long modelId, ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter1) {
        long templateid = dynamicObject.getLong("template.id");
        long entityId = dynamicObject.getLong("entity.id");
        // The user id comes from the request context; it is used for the template permission check
        // and compared with the executor and supervisor ids.
        Long userId = getUserId();
        String reportProcessTypeString = pojo.getReportProcessTypeString();

        if(StringUtils.isEmpty(reportProcessTypeString)){
            log.error("报表类型为空");
            return true;
        }

        String formId = null;
        if (reportProcessTypeString.equals(ProcessTypeEnum.REPORT.getNumber())) {
            formId = "bgm_rptpreparation";
            // This existence check filters on the scheme id only, not on the model.
            QFilter qFilter = new QFilter("scheme", "=", pojo.getReportOrTaskIdLong());
            boolean exists = QueryServiceHelper.exists("eb_schemeassign", qFilter.toArray());
            if(!exists){
                throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1", "epm-eb-formplugin"));
            }
            if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(modelId, userId, templateid,entityId, pojo.getReportOrTaskIdLong())) {
                throw new KDBizException( ResManager.loadKDString("用户没有对应预算模板的操作权限。", "ReportOpenUtil_0", "epm-eb-formplugin"));
            }

            if(!checkUserHasOrgPerm(templateid,modelId,entityId)){
                throw new KDBizException(ResManager.loadKDString("用户没有报表编制组织的权限。", "ReportOpenUtil_2", "epm-eb-formplugin"));
            }

        } else if (reportProcessTypeString.equals(ProcessTypeEnum.TASK.getNumber())) {
            formId = "eb_executetask";
            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            boolean exists = QueryServiceHelper.exists("eb_taskprocess", qFilter.toArray());
            if(!exists){
                throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1", "epm-eb-formplugin"));
            }

            // checkDispatchUser may also write the role parameter onto formShowParameter1 as a
            // side effect, so it must run against the same parameter object the caller returns.
            if(!checkDispatchUser(pojo, dynamicObject, formShowParameter1)){
                throw new KDBizException(ResManager.loadKDString("当前用户不是任务执行人或监督人。", "ReportOpenUtil_3", "epm-eb-formplugin"));
            };


        } else {
            log.error("报表类型不存在：{}", reportProcessTypeString);
            return true;

        }
        formShowParameter1.setFormId(formId);
        return false;
    }

    public static String openReoprtOnWorkBench(IFormView view, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap){
        // A null view yields null before any lookup; a null pojo is handled by the builder, which
        // also returns null.
        if(view == null){
            log.error("view:{}",view);
            return null;
        }
        FormShowParameter formShowParameter = getOpenReportOnWorkBenchFormParameter(view.getPageId(),pojo, dimensionAndMemberNumberMap, null);
        if(formShowParameter!=null){
            // The new-tab style is applied using the app id of the calling view's own show
            // parameter before showing.
            XKMerge.setMainNewTabPage(view,formShowParameter,view.getFormShowParameter().getAppId());
            view.showForm(formShowParameter);
            return formShowParameter.getPageId();
        }
        return null;
    }

    /**
     * Unlike getReportOpenFormShowParameter, this neither mutates the pojo nor enforces executor
     * or supervisor membership. It picks the source quote by assign time and targets the workbench
     * form. A null pojo returns null, and a missing instance, a denied workbench view permission
     * or a missing quote throws.
     */
    public static FormShowParameter getOpenReportOnWorkBenchFormParameter(String pageId, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap, FormShowParameter formShowParameter1){
        if(pojo ==null ){
            log.error("pojo:{}", pojo);
            return null;
        }
        log.info("pojo :{} , dimensionAndMemberNumberMap:{}", JSONObject.toJSONString(pojo), dimensionAndMemberNumberMap);

        // The existence check runs first so a deleted instance gives the business message instead
        // of a null record from loadSingle.
        boolean b = QueryServiceHelper.exists("eb_reportprocess", pojo.getReportProcessIdLong());
        if(!b){
            throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1", "epm-eb-formplugin"));
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pojo.getReportProcessIdLong(),"eb_reportprocess");
        long modelId = dynamicObject.getLong("model.id");

        /* 查询权限 */
        int permission  = checkHasViewItemPermission(modelId,"bgm_workbench","47150e89000000ac");
        // Only a permission result of exactly 1 lets the open continue; any other value is treated
        // as no view permission.
        if(permission != 1) {
            throw new KDBizException(ResManager.loadKDString("暂无编制工作台的查看权限。", "ReportOpenUtil_7", "epm-eb-formplugin"));
        }


        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(Collections.singleton(dynamicObject.getLong("id")), modelId,false);
        if(quotes == null){
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
        }
        //优先取任务。

        Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
        ReportProcessQuote reportProcessQuote = null;
        if(reportProcessQuotes != null){
            // Task quotes win when present; among them the one with the latest assign time is
            // taken. Every assign time must be non-null for this natural-order comparison.
            // Example: task quotes assigned at t1 and t2 with t2 later yield the t2 quote.
            Optional<ReportProcessQuote> max = reportProcessQuotes.stream().max(Comparator.comparing(ReportProcessQuote::getAssignTime));
            if(max.isPresent()){
                reportProcessQuote = max.get();
            }
        }

        if(reportProcessQuote==null) {
            // Report-scheme quotes are consulted only when no task quote was found, again taking
            // the latest assignment.
            reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
            if(reportProcessQuotes != null){
                Optional<ReportProcessQuote> max = reportProcessQuotes.stream().max(Comparator.comparing(ReportProcessQuote::getAssignTime));
                if(max.isPresent()){
                    reportProcessQuote = max.get();
                }
            }
        }
        if(reportProcessQuote == null){
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
        }


        long templateid = dynamicObject.getLong("template.id");
        long entityId = dynamicObject.getLong("entity.id");

        //如果是编制方案，需要校验模板和组织权限。
        if (reportProcessQuote.getProcessTypeEnum() == ProcessTypeEnum.REPORT) {
            if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(modelId, UserUtils.getUserId(), templateid,entityId, reportProcessQuote.getSourceId())) {
                throw new KDBizException( ResManager.loadKDString("用户没有对应预算模板的操作权限。", "ReportOpenUtil_0", "epm-eb-formplugin"));
            }

            if(!checkUserHasOrgPerm(templateid,modelId,entityId)){
                throw new KDBizException(ResManager.loadKDString("用户没有报表编制组织的权限。", "ReportOpenUtil_2", "epm-eb-formplugin"));
            }
        }

        // A supplied parameter object is filled in place; otherwise a new one is created.
        FormShowParameter formShowParameter = formShowParameter1 == null ? new FormShowParameter() : formShowParameter1;
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bgm_workbench");
        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));


        ReportEntryDto reportEntryDto = new ReportEntryDto();
        reportEntryDto.setReportProcessId(pojo.getReportProcessIdLong());
        reportEntryDto.setTemplateId(templateid);
        reportEntryDto.setTemplateNumber(dynamicObject.getString("template.number"));
        reportEntryDto.setTemplateName(dynamicObject.getString("template.name"));
        reportEntryDto.setTemplateType(dynamicObject.getString("template.templatetype"));
        reportEntryDto.setTemplateCategory(dynamicObject.getLong("template.templatecatalog.id"));
        reportEntryDto.setEntityName(dynamicObject.getString("entity.name"));
        reportEntryDto.setEntityNumber(dynamicObject.getString("entity.number"));
        reportEntryDto.setModelId(modelId);
        reportEntryDto.setModelNumber(dynamicObject.getString("model.number"));
        reportEntryDto.setModelName(dynamicObject.getString("model.name"));
        // The status is forced to READONLY so the workbench opens the report for viewing, while
        // actualStatus and statusName keep the instance's real state for display.
        reportEntryDto.setStatus(BgTaskStateEnum.READONLY.getNumber());
        String actualStatus = dynamicObject.getString("status");
        reportEntryDto.setActualStatus(actualStatus);
        reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(actualStatus));
        reportEntryDto.setPeriodName(dynamicObject.getString("period.name"));
        reportEntryDto.setVersionName(dynamicObject.getString("version.name"));
        reportEntryDto.setDatatypeName(dynamicObject.getString("datatype.name"));

        ProcessTypeEnum processTypeEnum = reportProcessQuote.getProcessTypeEnum();
        reportEntryDto.setProcessType(processTypeEnum);
        // For a task quote, sourceId is written as the task package, the quote's task id as the
        // task, and sourceId2 as the task process. For a scheme quote, sourceId and sourceId2
        // become the scheme and the assigned scheme.
        if(processTypeEnum == ProcessTypeEnum.TASK){
            reportEntryDto.setTaskPkgId(reportProcessQuote.getSourceId());
            reportEntryDto.setTaskId(reportProcessQuote.getReportOrTaskIdLong());
            reportEntryDto.setTaskProcessId(reportProcessQuote.getSourceId2());
        }else {
            //其它类型给方案id
            reportEntryDto.setSchemeId(reportProcessQuote.getSourceId());
            reportEntryDto.setAssignSchemeId(reportProcessQuote.getSourceId2());
        }

        // The DTO travels as a Base64 serialized object, so the receiving form must deserialize it
        // with the same ReportEntryDto class.
        formShowParameter.setCustomParam("ReportEntryDto", SerializationUtils.serializeToBase64(reportEntryDto));
        Long reportProcessIdLong = pojo.getReportProcessIdLong();
        formShowParameter.setCustomParam("report_processid",  reportProcessIdLong);
        // The quote's sourceId3 is passed as the organization view of the opened range.
        formShowParameter.setCustomParam("rangeorgview",  reportProcessQuote.getSourceId3());


        String pageKeyString = null;
        // Page id rules match the other builder: the member-map form repeats for identical
        // requests, and the timestamp form is unique per open.
        if (dimensionAndMemberNumberMap != null) {
            formShowParameter.setCustomParam("relationGraphMemberMap", SerializationUtils.toJsonString(dimensionAndMemberNumberMap));

            //为了不重复打开
            pageKeyString = pageId + dimensionAndMemberNumberMap.hashCode() + pojo.getReportProcessIdLong();
            formShowParameter.setPageId(pageKeyString);

        } else {
            pageKeyString = pageId + reportProcessIdLong + System.currentTimeMillis();
            formShowParameter.setPageId(pageKeyString);
        }
        formShowParameter.setPageId(pageKeyString);
        return formShowParameter;
    }


    /**
     * 根据反查请求参数补全报表工作台打开所需的自定义参数。
     * @param formShowParameter 反查组件传入的反查表单参数
     * @param reportMatcher 入参：ReportOrTaskPojo表示反查条件（包含体系ID、业务模型ID、报表类型），Map<String,String>为维度编码到成员编码的映射；
     *                      取返回的List中的第一个；
     */
    public static void fillRelationGraphWorkbenchParam(FormShowParameter formShowParameter,
                                                       BiFunction<ReportOrTaskPojo, Map<String, String>, List<ReportProcessPojo>> reportMatcher){
        // The model is located by its shownumber field; both a missing record and a null id are
        // reported as an unknown model number.
        String modelNumber = (String) formShowParameter.getCustomParam("modelNumber");
        if (org.apache.commons.lang3.StringUtils.isBlank(modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不可为空。", "ReportOpenUtil_open_report_1", "epm-eb-business"));
        }

        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到体系编码对应的体系：%1。",
                    "ReportOpenUtil_open_report_2", "epm-eb-business", modelNumber));
        }
        Long modelId = modelObj.getLong("id");
        if(IDUtils.isNull(modelId)){
            throw new KDBizException(ResManager.loadResFormat("未找到体系编码对应的体系：%1。",
                    "ReportOpenUtil_open_report_2", "epm-eb-business", modelNumber));
        }

        String dimMembersJson = (String) formShowParameter.getCustomParam("dimMembers");
        if (org.apache.commons.lang3.StringUtils.isBlank(dimMembersJson)) {
            throw new KDBizException(ResManager.loadKDString("维度成员组合不可为空。", "ReportOpenUtil_open_report_3", "epm-eb-business"));
        }

        Map<String, String> dimensionAndMemberNumberMap;
        try {
            // The dimension-member JSON must be a flat object of dimension number to member
            // number; any parse failure is logged with the raw JSON and rethrown as a business
            // message.
            dimensionAndMemberNumberMap = JsonUtils.readValue(dimMembersJson, new TypeReference<HashMap<String, String>>() { });
        } catch (Exception e) {
            log.error("Json parse failed for dimMembersJson: {}", dimMembersJson, e);
            throw new KDBizException(ResManager.loadKDString("维度成员组合解析失败。", "ReportOpenUtil_open_report_4", "epm-eb-business"));
        }
        if (dimensionAndMemberNumberMap == null || dimensionAndMemberNumberMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度成员组合为空。", "ReportOpenUtil_open_report_5", "epm-eb-business"));
        }
        log.info("fillRelationGraphWorkbenchParam: modelNumber={}, modelId={}, dimMembers={}", modelNumber, modelId, dimMembersJson);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // The entity member is only required to be present here; it is not resolved against the
        // model until fillWorkbenchFormParameter builds default values.
        String entityNumber = dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());
        if (org.apache.commons.lang3.StringUtils.isBlank(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度成员组合中必须包含组织维度成员。", "ReportOpenUtil_open_report_6", "epm-eb-business"));
        }

        String accountNumber = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (org.apache.commons.lang3.StringUtils.isBlank(accountNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度成员组合中必须包含科目维度成员。", "ReportOpenUtil_open_report_7", "epm-eb-business"));
        }
        // The account member determines the business model: it is resolved in the model cache, and
        // its id is mapped to a business model through the dataset service. A member unknown to
        // the model or without a business model stops the open.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        if (accountMember == null) {
            throw new KDBizException(ResManager.loadKDString("未找到科目维度成员，无法确定业务模型。", "ReportOpenUtil_open_report_8", "epm-eb-business"));
        }
        Long businessModelId = DatasetServiceHelper.getInstance().queryBizModelByAccountId(accountMember.getId());
        if(IDUtils.isNull(businessModelId)){
            throw new KDBizException(ResManager.loadKDString("未找到科目对应的业务模型，无法确定业务模型ID。", "ReportOpenUtil_open_report_9", "epm-eb-business"));
        }

        // The matcher receives a REPORT-type query for this model and business model together with
        // the member map; only the first returned instance is used, so the matcher's ordering
        // decides which instance opens.
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(modelId);
        reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.getNumber());
        reportOrTaskPojo.setBusinessModelIdLong(businessModelId);
        List<ReportProcessPojo> matchedReportProcessList =
                reportMatcher.apply(reportOrTaskPojo, dimensionAndMemberNumberMap);
        if(matchedReportProcessList == null || matchedReportProcessList.isEmpty() ){
            throw new KDBizException(ResManager.loadKDString("未找到匹配的报表实例，请检查维度成员组合是否正确。", "ReportOpenUtil_open_report_10", "epm-eb-business"));
        }

        ReportProcessPojo reportProcessPojo = matchedReportProcessList.get(0);
        Long reportProcessId = reportProcessPojo.getReportProcessIdLong();
        log.info("fillRelationGraphWorkbenchParam found reportProcessId={}", reportProcessId);
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(Collections.singleton(reportProcessId), modelId, false);
        // An empty map is rejected here as well as null, because the type lookups below would
        // otherwise find nothing and give the same message later.
        if (quotes == null || quotes.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "ReportOpenUtil_open_report_11", "epm-eb-business"));
        }

        ReportProcessQuote reportProcessQuote = null;
        Set<ReportProcessQuote> taskQuotes = quotes.get(ProcessTypeEnum.TASK);
        if (taskQuotes != null && !taskQuotes.isEmpty()) {
            // Same rule as the workbench builder: the latest-assigned task quote first, the latest
            // report-scheme quote otherwise; orElse covers sets that turn out empty.
            reportProcessQuote = taskQuotes.stream()
                    .max(Comparator.comparing(ReportProcessQuote::getAssignTime))
                    .orElse(null);
        }
        if (reportProcessQuote == null) {
            Set<ReportProcessQuote> reportQuotes = quotes.get(ProcessTypeEnum.REPORT);
            if (reportQuotes != null && !reportQuotes.isEmpty()) {
                reportProcessQuote = reportQuotes.stream()
                        .max(Comparator.comparing(ReportProcessQuote::getAssignTime))
                        .orElse(null);
            }
        }
        if (reportProcessQuote == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "ReportOpenUtil_open_report_11", "epm-eb-business"));
        }

        fillWorkbenchFormParameter(formShowParameter, reportProcessPojo, reportProcessQuote,
                dimensionAndMemberNumberMap, modelId, businessModelId);
    }

    /**
     * Writes the workbench range and entry parameters for the matched instance onto the caller's
     * parameter object. Dimension ids and names come from the pojo's member list, and the
     * organization view comes from the quote's sourceId3.
     */
    private static void fillWorkbenchFormParameter(FormShowParameter formShowParameter,
                                                   ReportProcessPojo reportProcessPojo,
                                                   ReportProcessQuote reportProcessQuote,
                                                   Map<String, String> dimensionAndMemberNumberMap,
                                                   Long modelId,
                                                   Long businessModelId) {
        Long reportProcessId = reportProcessPojo.getReportProcessIdLong();
        Long templateId = reportProcessPojo.getTemplatePojo() != null ? reportProcessPojo.getTemplatePojo().getTemplateIdLong() : null;
        Long orgViewId = reportProcessQuote.getSourceId3();

        Long versionId = null;
        Long dataTypeId = null;
        Long periodId = null;
        Long entityId = null;
        if (reportProcessPojo.getMemberPojoList() != null) {
            // Members are classified by dimension number; a later member of the same dimension
            // overwrites an earlier one, and a dimension absent from the list leaves its range
            // parameter null.
            for (MemberPojo memberPojo : reportProcessPojo.getMemberPojoList()) {
                String dimNumber = memberPojo.getDimensionPojo() != null ? memberPojo.getDimensionPojo().getDimensionNumberString() : null;
                if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    versionId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    dataTypeId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    periodId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    entityId = memberPojo.getMemberIdLong();
                }
            }
        }

        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));
        formShowParameter.setCustomParam("rangebizmodel", businessModelId);
        formShowParameter.setCustomParam("rangeversion", versionId);
        formShowParameter.setCustomParam("rangedatatype", dataTypeId);
        formShowParameter.setCustomParam("rangeperiod", periodId);
        formShowParameter.setCustomParam("rangeorgview", orgViewId);
        // The entity member id is passed as the node to select on opening.
        formShowParameter.setCustomParam("currentNodeIdCache", entityId);
        formShowParameter.setCustomParam("relationGraphMemberMap", SerializationUtils.toJsonString(dimensionAndMemberNumberMap));

        Map<String, Long> defaultDimMemberMap = new HashMap<>();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Each requested dimension-member pair is resolved to a member id; pairs unknown to the
        // model are skipped silently. Example: {"Entity":"E01","Account":"A1"} with only E01 found
        // gives {"Entity": id of E01}.
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            Member member = modelCache.getMember(entry.getKey(), entry.getValue());
            if (member != null) {
                defaultDimMemberMap.put(entry.getKey(), member.getId());
            }
        }
        // The default-value parameter is written only when at least one member resolved, so the
        // receiving form sees it absent rather than empty.
        if (!defaultDimMemberMap.isEmpty()) {
            formShowParameter.setCustomParam("defalutValue", SerializationUtils.toJsonString(defaultDimMemberMap));
        }
        Long templateCategoryId = null;
        // The template category is read from the template record restricted to this model; it
        // stays null when the pojo has no template or the template is not in the model.
        if(IDUtils.isNotNull(templateId)){
            DynamicObject templateObj = QueryServiceHelper.queryOne("eb_templateentity", "id,templatecatalog.id",
                    new QFilter[]{new QFilter("id", "=", templateId),
                            new QFilter("model", "=", modelId)});
            if(templateObj != null){
                templateCategoryId = templateObj.getLong("templatecatalog.id");
            }
        }

        ReportEntryDto reportEntryDto = new ReportEntryDto();
        reportEntryDto.setReportProcessId(reportProcessId);
        reportEntryDto.setTemplateId(templateId);
        reportEntryDto.setTemplateCategory(templateCategoryId);
        reportEntryDto.setTemplateNumber(reportProcessPojo.getTemplatePojo() != null ? reportProcessPojo.getTemplatePojo().getTemplateNumberString() : null);
        reportEntryDto.setTemplateName(reportProcessPojo.getTemplatePojo() != null ? reportProcessPojo.getTemplatePojo().getTemplateNameString() : null);
        // The status is forced to READONLY here too, and its display name is derived from that
        // same forced status rather than from the instance's real state.
        reportEntryDto.setStatus(BgTaskStateEnum.READONLY.getNumber());
        reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(BgTaskStateEnum.READONLY.getNumber()));
        if (reportProcessPojo.getMemberPojoList() != null) {
            // Member display names are taken for period, version, data type and entity; as above,
            // a repeated dimension keeps the last name seen.
            reportProcessPojo.getMemberPojoList().forEach(memberPojo1 -> {
                String dimNumber1 = memberPojo1.getDimensionPojo() != null ? memberPojo1.getDimensionPojo().getDimensionNumberString() : null;
                String memberName = memberPojo1.getMemberNameString();
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber1)) {
                    reportEntryDto.setPeriodName(memberName);
                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber1)) {
                    reportEntryDto.setVersionName(memberName);
                } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber1)) {
                    reportEntryDto.setDatatypeName(memberName);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber1)) {
                    reportEntryDto.setEntityName(memberName);
                }
            });
        }

        ProcessTypeEnum processTypeEnum = reportProcessQuote.getProcessTypeEnum();
        reportEntryDto.setProcessType(processTypeEnum);
        // The same id mapping as the workbench builder applies: a task quote fills task package,
        // task and task process, and any other type fills scheme and assigned scheme.
        if (processTypeEnum == ProcessTypeEnum.TASK) {
            reportEntryDto.setTaskPkgId(reportProcessQuote.getSourceId());
            reportEntryDto.setTaskId(reportProcessQuote.getReportOrTaskIdLong());
            reportEntryDto.setTaskProcessId(reportProcessQuote.getSourceId2());
        } else {
            reportEntryDto.setSchemeId(reportProcessQuote.getSourceId());
            reportEntryDto.setAssignSchemeId(reportProcessQuote.getSourceId2());
        }
        formShowParameter.setCustomParam("ReportEntryDto", SerializationUtils.serializeToBase64(reportEntryDto));
        formShowParameter.setCustomParam("report_processid", reportProcessId);
        log.info("fillWorkbenchFormParameter: reportProcessId={}, orgViewId={}, templateId={}",
                reportProcessId, orgViewId, templateId);
    }

    /**
     * 查询/检查功能项权限
     */
    public static int checkHasViewItemPermission(@NotNull Long modelId,  @NotNull String entityName, @NotNull  String itemName) {
        // Checks the current user's right to a function item of the given entity within the BGMD
        // application of this model; callers treat a return value of 1 as granted.
        return FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGMD.getAppnum()).getId(), entityName, itemName);

    }

    private static boolean checkUserHasOrgPerm(Long templateId ,Long modelId,Long entityId){
        // A model manager passes without any organization lookup.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if(modelManager){
            return true;
        }
        String selectFields = "id,dataset.businessmodel_id";
        // The template must exist to find its business model; a missing template means no
        // organization permission.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", "=", templateId).toArray());
        if (dynamicObject == null) return false;
        Set<Long> hasPerm = getHasOrgPerm(dynamicObject.getLong("dataset.businessmodel_id"), modelId);
        if (hasPerm.size() == 0) return false;
        // The instance's organization must be among the entity members the user can read in any of
        // the business model's entity views.
        return hasPerm.contains(entityId);
    }

    private static Set<Long> getHasOrgPerm(Long bizModelId, Long modelId){

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Entity views are taken from the view group bound to this business model; with none, the
        // result is an immutable empty set.
        List<Long> viewList = modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
        if (CollectionUtils.isEmpty(viewList)) {
            return Collections.emptySet();
        }
        Set<Long> set = new HashSet<>(16);
        for (Long viewId : viewList) {
            // Readable entity member ids are collected per view and merged, so permission in any
            // one view is enough.
            Set<Long> entity = DimMembPermHelper.getReadPermMembIds("Entity", modelId,
                    bizModelId, viewId, true);
            if (CollectionUtils.isNotEmpty(entity)) {
                set.addAll(entity);
            }
        }

        return set;
    }


    /**
     * Loads the supervisors and executors of the task processes for the pojo's task and the
     * instance's organization, then requires the current user to be one of them. A user who is
     * only a supervisor also gets the supervisor role and caption on the parameter.
     */
    private static boolean checkDispatchUser(ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter1){
        Set<Long> executeSet = new HashSet<>(16);
        Set<Long> supervisorSet = new HashSet<>(16);
        // Both joins are left joins, so a row may lack a supervisor or an executor; getLong reads
        // such a SQL NULL as 0, which then sits in the set.
        StringBuilder stringBuilder = new StringBuilder("select  ts.fsupervisorid,te.fbasedataid")
                .append(" from t_eb_taskprocess tp")
                .append(" left join t_eb_taskprosupervisor ts on ts.fid = tp.fid")
                .append(" left join t_eb_taskproces_executors te on tp .fid  = te.fid where tp.ftaskid = ? and tp.forgid = ? ");
        //监督人、当前执行人
        DB.query(DBRoute.of("epm"), stringBuilder.toString(), new Object[]{pojo.getReportOrTaskIdLong(), dynamicObject.getLong("entity.id")}, rs -> {
            // Every row adds both columns, so the sets hold the union over all matching task
            // processes.
            while (rs.next()) {
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fbasedataid"));
            }
            //只是监督人而不是执行人时，以监督人身份打开，标题为我监督的任务。
            if (supervisorSet.contains(getUserId()) && ! executeSet.contains(getUserId())) {
                formShowParameter1.setCustomParam("role", "supervisor");
                formShowParameter1.setCaption(ResManager.loadKDString("我监督的任务", "ReportOpenUtil_4", "epm-eb-formplugin"));
            }
            //当前登录人须是执行人或监督人。
            return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
        });
        // The answer is recomputed from the sets filled inside the callback instead of taking the
        // callback's own return value.
        return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
    }



    private static Long getUserId() {
        RequestContext requestContext = RequestContext.getOrCreate();
        // The request context's user id is converted with IDUtils.toLong so it compares with the
        // Long ids read from the database.
        Long userId = IDUtils.toLong(requestContext.getUserId());
        return  userId;
    }

}
