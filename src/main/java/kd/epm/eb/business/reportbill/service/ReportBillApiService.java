/*
 * Submits budget reports for a list of template numbers and records one outcome row per rejected
 * template or report and per submitted template. submitReports runs four stages in order: resolve
 * templates, find report-process rows, run examine checks, then save and submit approve bills.
 * Each stage appends records to one shared list, and the submit template id set in the context is
 * replaced by getReportIds and then shrunk by examineReports, so the stages cannot be reordered.
 * Each early return and the normal end persist the list; an exception reaching the outer catch is
 * only logged and the gathered records are not saved.
 */
package kd.epm.eb.business.reportbill.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckService;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.reportbill.bo.ReportSubmitRecordBO;
import kd.epm.eb.business.reportbill.context.ReportBillSubmitContext;
import kd.epm.eb.business.reportbill.factory.ReportBillServiceFactory;
import kd.epm.eb.business.reportbill.helper.ReportBillServiceHelper;
import kd.epm.eb.business.reportbill.operate.IApproveBillOpService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-call state besides the shared logger, so the single instance is reused across
 * submissions.
 */
public class ReportBillApiService {
    private static final Log log = LogFactory.getLog(ReportBillApiService.class);

    /**
     * The nested holder class is loaded on the first getInstance call, and the JVM's
     * class-initialization rules make that lazy creation thread-safe without locking.
     */
    private static class MsReportBillServiceHolder {
        private static final ReportBillApiService INSTANCE = new ReportBillApiService();
    }

    public static ReportBillApiService getInstance() {
        return MsReportBillServiceHolder.INSTANCE;
    }


    /**
     * 提交报表，并保存每个模板的提交记录
     */
    public void submitReports(@NotNull ReportBillSubmitContext context) {
        try {
            // Shared outcome list; every stage below appends failure or success records to it, and
            // saveSubmitRecord writes them all at once.
            List<ReportSubmitRecordBO> submitRecords = new ArrayList<>(16);

            // 获取报表模板信息
            Map<Long, String> templateMap = getTemplateMap(context, submitRecords);
            // An empty map means every requested template was missing or read-only, and
            // getTemplateMap has already recorded why for each.
            if (CollectionUtils.isEmpty(templateMap)) {
                log.info("submitReports#templateMap is empty.");
                saveSubmitRecord(submitRecords);
                return;
            }

            // 获取待提交的报表id
            List<Long> reportIds = getReportIds(context, submitRecords, templateMap);
            // Empty when no report rows matched or none were in a submittable state; the reasons
            // are already in submitRecords.
            if (CollectionUtils.isEmpty(reportIds)) {
                log.info("submitReports#reportIds is empty.");
                saveSubmitRecord(submitRecords);
                return;
            }

            // 校验报表
            examineReports(context, submitRecords, reportIds, templateMap);
            // examineReports removes failing templates from the context set, so this reads the set
            // after the checks, not the one getReportIds built.
            if (CollectionUtils.isEmpty(context.getSubmitTemplateIds())) {
                log.info("submitReports#submitTemplateIds is empty.");
                saveSubmitRecord(submitRecords);
                return;
            }

            // 生成上报单据
            createApproveBill(context, submitRecords, templateMap);
            saveSubmitRecord(submitRecords);
        } catch (Exception ex) {
            log.error("submitReports error", ex);
        }
    }

    /**
     * Saves approve bills built from the context, submits them as one batch through the Normal
     * central bill service, then writes a success record per surviving template carrying its bill
     * number. If anything throws, every template still in the submit set gets a failure record
     * instead.
     */
    private void createApproveBill(ReportBillSubmitContext context, List<ReportSubmitRecordBO> submitRecords, Map<Long, String> templateMap) {
        try {
            // 保存审批单据
            List<DynamicObject> approveBillList = ReportBillServiceHelper.saveApproveBills(context);
            Set<Long> billIds = approveBillList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

            // 提交单据
            IApproveBillOpService approveBillOpService = ReportBillServiceFactory.getInstance(CentralBillType.Normal.getNumber());
            approveBillOpService.submitBills(billIds);

            // 构建模板id和单据编号的映射关系
            Map<Long, String> templateId2BillMap = new HashMap<>(16);
            // Maps each bill entry row's template id to that bill's number; if two bills listed
            // the same template, the later bill's number would win.
            for (DynamicObject approveBill : approveBillList) {
                String billNo = approveBill.getString("billno");
                DynamicObjectCollection tempList = approveBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject temp : tempList) {
                    templateId2BillMap.put(temp.getLong("tempid.id"), billNo);
                }
            }

            // 构建每个模板的提交结果
            for (Long templateId : context.getSubmitTemplateIds()) {
                ReportSubmitRecordBO submitRecordBO = new ReportSubmitRecordBO();
                submitRecordBO.setSubmitResult(true);
                submitRecordBO.setSubmitMessage(ResManager.loadKDString("提交成功。", "ReportBillApiService_3",
                        "epm-eb-business", new Object[0]));
                submitRecordBO.setTemplateNumber(templateMap.get(templateId));
                // A template absent from every bill's entry rows gets a null bill number here.
                submitRecordBO.setBillNumber(templateId2BillMap.get(templateId));
                submitRecordBO.setReportState(BgTaskStateEnum.UNDERWAY.getNumber());

                buildReportSubmitRecordBO(submitRecordBO, context);
                submitRecords.add(submitRecordBO);
            }
        } catch (Exception ex) {
            log.error("createApproveBill error", ex);
            // Messages are cut to 1000 characters before being stored as the record's submit
            // message.
            String errorMsg = truncateErrorMsg(ex.getMessage());
            for (Long templateId : context.getSubmitTemplateIds()) {
                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, templateMap.get(templateId), errorMsg);
                submitRecords.add(submitRecordBO);
            }
        }
    }

    /**
     * Runs a simple examine check on each request built for the given reports. A check passes when
     * it returns no report or the result is Pass or NoExamine; otherwise, or when the check
     * throws, the template is dropped from the context's submit set and a failure record is added.
     */
    private void examineReports(ReportBillSubmitContext context, List<ReportSubmitRecordBO> submitRecordList, List<Long> reportIds, Map<Long, String> templateMap) {
        ExamineCheckService examineCheckService = ExamineServiceImpl.getInstance();
        List<SingleExamineCheckRequest> examineCheckRequestList = examineCheckService.buildCheckRequest(context.getModelId(),
                context.getSchemeAssignId(), ProcessTypeEnum.REPORT, reportIds);
        Set<Long> removeTemplateIds = new HashSet<>();
        for (SingleExamineCheckRequest checkRequest : examineCheckRequestList) {
            try {
                ExamineCheckReport checkReport = examineCheckService.simpleCheck(checkRequest);
                // A null report counts as a pass, which is why checkReport is only dereferenced
                // after this test fails.
                boolean checkPass = (checkReport == null) || checkReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.Pass
                        || checkReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine;
                if (!checkPass) {
                    removeTemplateIds.add(checkReport.getTemplateId());
                    ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, templateMap.get(checkReport.getTemplateId()),
                            ResManager.loadKDString("勾稽检查不通过。", "ReportBillApiService_0", "epm-eb-business", new Object[0]));
                    submitRecordBO.setReportId(checkReport.getReportProcessId());
                    submitRecordList.add(submitRecordBO);
                }
            } catch (Exception ex) {
                log.error("simpleCheck error", ex);
                String errorMsg = truncateErrorMsg(ex.getMessage());

                // On an exception no check report exists, so the template id comes from the
                // request's check range and no report id is set on the record.
                Long templateId = checkRequest.getReportCheckRange().getTemplateId();
                removeTemplateIds.add(templateId);

                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, templateMap.get(templateId), errorMsg);
                submitRecordList.add(submitRecordBO);
            }
        }

        // Templates are collected first and removed after the loop so the context set is changed
        // only once.
        if (!removeTemplateIds.isEmpty()) {
            context.getSubmitTemplateIds().removeAll(removeTemplateIds);
        }
    }

    /**
     * Queries report-process rows matching the context's model, submit org, period, version and
     * data type for the resolved templates. Only rows in UNPREPARED, TEMPSAVE or INCOMPLETE state
     * are submittable; other rows get an "already submitted or audited" failure record with their
     * report id.
     */
    private List<Long> getReportIds(ReportBillSubmitContext context, List<ReportSubmitRecordBO> submitRecordList, Map<Long, String> templateMap) {
        // 获取报表信息
        QFilter reportFilter = new QFilter("model", "=", context.getModelId());
        reportFilter.and("entity", "=", context.getSubmitOrgId());
        reportFilter.and("period", "=", context.getPeriodId());
        reportFilter.and("version", "=", context.getVersionId());
        reportFilter.and("datatype", "=", context.getDatatypeId());
        reportFilter.and("template", "in", templateMap.keySet());
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,template.id,template.number,status", reportFilter.toArray());

        List<Long> reportIds = new ArrayList<>(16);
        // With no rows at all, every resolved template gets a "report does not exist" record, and
        // the context's submit set is left untouched.
        if (CollectionUtils.isEmpty(reportList)) {
            for (Map.Entry<Long, String> entry : templateMap.entrySet()) {
                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, entry.getValue(),
                        ResManager.loadKDString("报表不存在。", "ReportBillApiService_4", "epm-eb-business", new Object[0]));
                submitRecordList.add(submitRecordBO);
            }

            return reportIds;
        }

        // 筛选满足提交条件的报表
        Set<Long> submitTemplateIds = new HashSet<>(16);
        for (DynamicObject reportObj : reportList) {
            String reportState = reportObj.getString("status");
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(reportState) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportState)
                    || BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportState)) {
                reportIds.add(reportObj.getLong("id"));
                submitTemplateIds.add(reportObj.getLong("template.id"));
            } else {
                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, reportObj.getString("template.number"),
                        ResManager.loadKDString("报表已提交或已审核。", "ReportBillApiService_1", "epm-eb-business", new Object[0]));
                submitRecordBO.setReportId(reportObj.getLong("id"));
                submitRecordList.add(submitRecordBO);
            }
        }
        // Replaces the context's set with templates that own at least one submittable report. A
        // template with one submittable and one already submitted report is both kept here and
        // given a failure record.
        context.setSubmitTemplateIds(submitTemplateIds);
        return reportIds;
    }

    /**
     * Looks up the requested template numbers within the model. Read-only templates are rejected
     * as analysis templates; the rest go into an id-to-number map. For example, request [A, B, C]
     * where A is editable, B read-only and C absent gives {idA: A} plus failure records for B and
     * C.
     */
    private Map<Long, String> getTemplateMap(ReportBillSubmitContext context, List<ReportSubmitRecordBO> submitRecordList) {
        // 获取模板信息
        List<String> templateNumbers = context.getTemplateNumbers();
        QFilter filter = new QFilter("model", "=", context.getModelId());
        filter.and("number", "in", templateNumbers);
        DynamicObjectCollection templateList = QueryServiceHelper.query("eb_templateentity",
                "id,number,isreadonly", filter.toArray());

        // 筛选待提交的模板
        Map<Long, String> templateMap = new HashMap<>(16);
        Set<String> existTemplateNumbers = new HashSet<>(16);
        for (DynamicObject templateObj : templateList) {
            String templateNumber = templateObj.getString("number");
            existTemplateNumbers.add(templateNumber);

            boolean isReadOnly = templateObj.getBoolean("isreadonly");
            if (isReadOnly) {
                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, templateNumber,
                        ResManager.loadKDString("分析模板的报表不允许提交。", "CommitCommandCommon_6", "epm-eb-formplugin", new Object[0]));
                submitRecordList.add(submitRecordBO);
            } else {
                templateMap.put(templateObj.getLong("id"), templateNumber);
            }
        }

        // 找出不存在的模板
        for (String templateNumber : templateNumbers) {
            if (!existTemplateNumbers.contains(templateNumber)) {
                ReportSubmitRecordBO submitRecordBO = buildFailRecord(context, templateNumber,
                        ResManager.loadKDString("模板不存在。", "ReportBillApiService_2", "epm-eb-business", new Object[0]));
                submitRecordList.add(submitRecordBO);
            }
        }
        return templateMap;
    }

    /**
     * Report id and bill number stay unset here; callers set the report id only when they know the
     * report-process row.
     */
    private ReportSubmitRecordBO buildFailRecord(ReportBillSubmitContext context, String templateNumber, String message) {
        ReportSubmitRecordBO submitRecordBO = new ReportSubmitRecordBO();
        submitRecordBO.setSubmitResult(false);
        submitRecordBO.setSubmitMessage(message);
        submitRecordBO.setTemplateNumber(templateNumber);
        buildReportSubmitRecordBO(submitRecordBO, context);
        return submitRecordBO;
    }

    /**
     * Null or short messages pass through unchanged; a 1500-character message becomes its first
     * 1000 characters.
     */
    private String truncateErrorMsg(String errorMsg) {
        if (StringUtils.isNotEmpty(errorMsg) && errorMsg.length() > 1000) {
            return errorMsg.substring(0, 1000);
        }
        return errorMsg;
    }

    /**
     * Stamps every record with the batch, scheme, org, period, version and data type numbers from
     * the context so rows of one submission can be grouped.
     */
    private void buildReportSubmitRecordBO(ReportSubmitRecordBO submitRecordBO, ReportBillSubmitContext context) {
        submitRecordBO.setBatchNo(context.getBatchNo());
        submitRecordBO.setSchemeNumber(context.getSchemeNumber());
        submitRecordBO.setSubmitOrgNumber(context.getSubmitOrgNumber());
        submitRecordBO.setPeriodNumber(context.getPeriodNumber());
        submitRecordBO.setVersionNumber(context.getVersionNumber());
        submitRecordBO.setDateTypeNumber(context.getDataTypeNumber());
    }


    private void saveSubmitRecord(List<ReportSubmitRecordBO> submitRecordList) {
        if (CollectionUtils.isEmpty(submitRecordList)) {
            return;
        }

        // User and time are read once so every row from one call shares the same submitter and
        // submit date.
        Long userId = UserUtils.getUserId();
        Date curDate = TimeServiceHelper.now();
        List<DynamicObject> reportSubmitRecords = new ArrayList<>(submitRecordList.size());

        // Ids are allocated in one call and used by index, so pkIds[i] pairs with the i-th record.
        long[] pkIds = DB.genGlobalLongIds(submitRecordList.size());
        for (int i = 0; i < submitRecordList.size(); i++) {
            ReportSubmitRecordBO submitRecordBO = submitRecordList.get(i);
            DynamicObject reportSubmitRecord = BusinessDataServiceHelper.newDynamicObject("eb_rptsubmitrecord");
            reportSubmitRecord.set("id", pkIds[i]);
            reportSubmitRecord.set("batchno", submitRecordBO.getBatchNo());
            // The boolean result is stored as the string 1 for success and 0 for failure.
            reportSubmitRecord.set("submitresult", submitRecordBO.isSubmitResult() ? "1" : "0");
            reportSubmitRecord.set("submitmsg", submitRecordBO.getSubmitMessage());
            reportSubmitRecord.set("reportid", submitRecordBO.getReportId());
            reportSubmitRecord.set("billnumber", submitRecordBO.getBillNumber());
            reportSubmitRecord.set("templatenumber", submitRecordBO.getTemplateNumber());
            reportSubmitRecord.set("orgnumber", submitRecordBO.getSubmitOrgNumber());
            reportSubmitRecord.set("periodnumber", submitRecordBO.getPeriodNumber());
            reportSubmitRecord.set("versionnumber", submitRecordBO.getVersionNumber());
            reportSubmitRecord.set("datatypenumber", submitRecordBO.getDateTypeNumber());
            reportSubmitRecord.set("schemenumber", submitRecordBO.getSchemeNumber());
            reportSubmitRecord.set("reportstate", submitRecordBO.getReportState());
            reportSubmitRecord.set("submituser", userId);
            reportSubmitRecord.set("submitdate", curDate);
            reportSubmitRecords.add(reportSubmitRecord);
        }
        // All rows are written in a single save call rather than one call per record.
        SaveServiceHelper.save(reportSubmitRecords.toArray(new DynamicObject[0]));
    }
}
