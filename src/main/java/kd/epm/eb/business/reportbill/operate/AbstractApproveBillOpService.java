/*
 * Builds approval bills of the form "eb_approvebill" from submission objects, saves them as one
 * batch, and separately runs the form's "submit" operation on stored bill ids. saveBills first
 * calls the setOtherFieldValue hook over the whole list, then builds one bill per submission,
 * filling the head and then the entry rows, and saves all bills in a single call inside a new
 * transaction. Subclasses override the three protected hooks. Because the head and entry setters
 * read fields the first hook may fill, that hook must run before any bill is built. Both public
 * methods report failure as a KDBizException with a localized message.
 */
package kd.epm.eb.business.reportbill.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportbill.bo.ApproveBillSubmitBO;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Default implementation: setOtherFieldValue does nothing here, while the head and entry setters
 * supply the common field mapping that subclasses extend by calling super.
 */
public class AbstractApproveBillOpService implements IApproveBillOpService {

    /**
     * Protected and static, so subclasses log through this same logger.
     */
    protected static final Log log = LogFactory.getLog(AbstractApproveBillOpService.class);

    @Override
    public DynamicObject[] saveBills(List<ApproveBillSubmitBO> submitBOList) {
        // An empty input is rejected before any hook runs or any bill object is created.
        if (CollectionUtils.isEmpty(submitBOList)) {
            log.error("saveBills submitBOList is empty.");
            throw new KDBizException(ResManager.loadKDString("提交参数为空。",
                    "AbstractApproveBillOpService_0",
                    "epm-eb-business", new Object[0]));
        }
        // Runs once for the whole list before the loop, so values a subclass adds to the
        // submissions are already present when setBillHeadValue and setBillEntryValue read them.
        setOtherFieldValue(submitBOList);
        List<DynamicObject> approveBillList = new ArrayList<>(submitBOList.size());
        for (ApproveBillSubmitBO submitBO : submitBOList) {
            // Each submission gives exactly one new bill, kept in input order.
            DynamicObject approveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
            // 主表
            setBillHeadValue(approveBill, submitBO);
            // 分录
            setBillEntryValue(approveBill, submitBO);

            approveBillList.add(approveBill);
        }
        // 保存
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The returned array is what the interface documents as the saved bills.
                return SaveServiceHelper.save(approveBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // The transaction is marked for rollback before rethrowing so that no part of the
                // batch is committed. The original exception is only logged, and the caller gets a
                // generic save-failed message.
                tx.markRollback();
                log.error("saveBills error ： " + e);
                throw new KDBizException(ResManager.loadKDString("保存失败。",
                        "AbstractApproveBillOpService_3",
                        "epm-eb-business", new Object[0]));
            }
        }
    }

    @Override
    public void submitBills(Set<Long> billIds) {
        // Empty id sets are rejected before the operation service is called.
        if (CollectionUtils.isEmpty(billIds)) {
            log.error("submitBills billIds is empty.");
            throw new KDBizException(ResManager.loadKDString("单据id为空。",
                    "AbstractApproveBillOpService_1",
                    "epm-eb-business", new Object[0]));
        }
        // 提交
        final String OPERATE_SUBMIT = "submit";
        final String FORM_APPROVE_BILL = "eb_approvebill";
        // The submit operation runs once for all ids with default options. Its result, not an
        // exception, tells whether it succeeded.
        final OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_SUBMIT,
                FORM_APPROVE_BILL, billIds.toArray(), OperateOption.create());
        if (!operationResult.isSuccess()) {
            // The failure detail placed into the localized "%1" message comes from
            // extractErrorMessage.
            String errorMsg = extractErrorMessage(operationResult);
            throw new KDBizException(ResManager.loadResFormat("提交失败: %1。",
                    "AbstractApproveBillOpService_2",
                    "epm-eb-business", new Object[]{errorMsg}));
        }
    }

    /**
     * 设置其他字段值
     */
    protected void setOtherFieldValue(List<ApproveBillSubmitBO> submitBOList) {

    }

    /**
     * 设置主表字段值
     */
    protected void setBillHeadValue(DynamicObject approveBill, ApproveBillSubmitBO submitDto) {
        // 模型
        approveBill.set("modelid", submitDto.getModelId());

        // 业务模型
        approveBill.set("bizmodelid", submitDto.getBizModelId());

        // 业务主体
        approveBill.set("eborgid", submitDto.getSubmitOrgId());

        // 组织视图
        approveBill.set("orgviewid", submitDto.getSubmitOrgViewId());

        // 报表期间
        approveBill.set("dim_period", submitDto.getPeriodId());

        // 数据类型
        approveBill.set("dim_datatype", submitDto.getDatatypeId());

        // 版本
        approveBill.set("dim_version", submitDto.getVersionId());

        // 数据来源
        approveBill.set("source", submitDto.getSourceId());

        // 申报处理方式
        approveBill.set("rptprocesstype", submitDto.getRptProcessType());

        // 审批类型
        approveBill.set("approvetype", submitDto.getApproveTypeId());

        // 提交类型
        approveBill.set("committype", submitDto.getCommitType());

        // 选择组织
        approveBill.set("selectorg", submitDto.getSelectOrgId());

        // 组织主数据存在值
        approveBill.set("eborgmasterid", submitDto.getOrgMasterId());

        // 创建人
        approveBill.set("createrid", UserUtils.getUserId());

        // 创建时间
        approveBill.set("createdate", TimeServiceHelper.now());

        // 修改人
        approveBill.set("modifier", UserUtils.getUserId());

        // 修改时间
        approveBill.set("modifydate", TimeServiceHelper.now());

        // 当前处理人
        approveBill.set("handler", UserUtils.getUserId());

        // 单据处理时间
        approveBill.set("dealdate", TimeServiceHelper.now());

        // 提交信息
        approveBill.set("approveinfo", submitDto.getSubmitInfo());

        // 单据状态
        approveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());

        // 申报组织所在公司
        approveBill.set("createorgid", submitDto.getCreateOrgId());

        // 部门
        approveBill.set("department", submitDto.getDepartmentId());

        // 岗位
        approveBill.set("position", submitDto.getPosition());

        // 单据类型
        approveBill.set("billtype", "2");

        // 编码
        approveBill.set("billno", CodeRuleUtil.getCodeRuleNumber("eb_approvebill", approveBill));
    }

    /**
     * 设置分录值
     */
    protected void setBillEntryValue(DynamicObject approveBill, ApproveBillSubmitBO submitDto) {
        // 填报模板
        DynamicObjectCollection entryColl = approveBill.getDynamicObjectCollection("entryentity");
        // Adds one entry row per template id in the order given. Duplicate ids are not merged, so
        // they produce duplicate rows.
        for (Long templateId : submitDto.getTemplateIds()) {
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid", templateId);
        }

        // 托管组织
        Long bailOrgId = submitDto.getBailOrgId();
        // The bail-organization entry gets at most one row, and only when the submission carries
        // an id that IDUtils accepts as set.
        if (IDUtils.isNotNull(bailOrgId)) {
            DynamicObjectCollection bailOrgColl = approveBill.getDynamicObjectCollection("entryentity_bailorg");
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org", bailOrgId);
        }
    }

    /**
     * 解析错误信息
     */
    private String extractErrorMessage(OperationResult operationResult) {
        // Starts from the operation's overall message and replaces it with a more specific one
        // only when validation detail exists.
        String errorMsg = operationResult.getMessage();
        ValidateResultCollection resultCollection = operationResult.getValidateResult();
        if (resultCollection != null) {
            List<ValidateResult> validateResults = resultCollection.getValidateErrors();
            if (CollectionUtils.isNotEmpty(validateResults)) {
                // Only the first error of the first failed validation is used. With two validation
                // results holding three errors in total, the message is the first error of the
                // first result.
                List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfoList)) {
                    errorMsg = errorInfoList.get(0).getMessage();
                }
            }
        }
        // If there is no validation error list or it is empty, the operation's own message is
        // returned unchanged.
        return errorMsg;
    }

}
