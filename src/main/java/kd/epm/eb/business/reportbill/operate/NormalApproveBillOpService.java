/*
 * Normal-submission variant. Before bills are built, it stamps every submission with the current
 * user's department, position and company, and with a bail-organization id looked up per model,
 * organization and view. When the head is filled, it adds the Normal split type and a sort value.
 * The entry rows use the inherited logic, which turns the bail-organization id into a row.
 */
package kd.epm.eb.business.reportbill.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.reportbill.bo.ApproveBillSubmitBO;
import kd.epm.eb.business.reportbill.helper.ReportBillServiceHelper;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 普通提报
 */
public class NormalApproveBillOpService extends AbstractApproveBillOpService {

    /**
     * Calls super first so any base enrichment still runs. User info is set before bail
     * organizations, and the two steps write different fields.
     */
    @Override
    protected void setOtherFieldValue(List<ApproveBillSubmitBO> submitBOList) {
        super.setOtherFieldValue(submitBOList);
        // 用户信息
        setUserInfo(submitBOList);

        // 托管组织
        setBailOrgIds(submitBOList);
    }

    @Override
    protected void setBillHeadValue(DynamicObject approveBill, ApproveBillSubmitBO submitBO) {
        // Calls the base mapping first, so setSortVal runs after every common head field,
        // including the organization, is already on the bill.
        super.setBillHeadValue(approveBill, submitBO);
        // 单据拆分类型
        approveBill.set("splitbilltype", CentralBillType.Normal.getNumber());

        // 根据单据组织产生单据排序规则
        ApproveBillHelper.setSortVal(approveBill);
    }

    private void setBailOrgIds(List<ApproveBillSubmitBO> submitBOList) {
        // 托管组织Id
        Map<String, Long> bailOrgIdMap = new HashMap<>(16);
        for (ApproveBillSubmitBO billSubmitBO : submitBOList) {
            String key = billSubmitBO.getModelId() + "!"
                    + billSubmitBO.getSubmitOrgId() + "!" + billSubmitBO.getSubmitOrgViewId();
            // Uses containsKey rather than a null check, so a null lookup result is also cached
            // and not queried again.
            if (bailOrgIdMap.containsKey(key)) {
                billSubmitBO.setBailOrgId(bailOrgIdMap.get(key));
                continue;
            }
            Long bailOrgId = ReportBillServiceHelper.getBailOrgId(billSubmitBO.getModelId(),
                    billSubmitBO.getSubmitOrgId(), billSubmitBO.getSubmitOrgViewId());
            bailOrgIdMap.put(key, bailOrgId);

            billSubmitBO.setBailOrgId(bailOrgId);
        }
    }

    private void setUserInfo(List<ApproveBillSubmitBO> submitBOList) {
        // The user is loaded once per batch, so every submission in the list receives the same
        // department, position and company.
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(UserUtils.getUserId(), "bos_user");
        Map<String, Object> userInfoMap = BasicInfoHelper.setFormInfo(null,null, true,userObject);
        // If no user information comes back, the submissions are left unchanged, and the head
        // setter then writes whatever values they already held.
        if (CollectionUtils.isEmpty(userInfoMap)) {
            return;
        }

        Object departmentObj = userInfoMap.get("department");
        Object positionObj = userInfoMap.get("position");
        Object companyObj = userInfoMap.get("company");

        for (ApproveBillSubmitBO billSubmitBO : submitBOList) {
            // 部门
            if (departmentObj instanceof DynamicObject) {
                billSubmitBO.setDepartmentId(((DynamicObject)departmentObj).getLong("id"));
            }

            // 岗位
            if (positionObj!= null) {
                // The position is stored as the text form of whatever object the map held.
                billSubmitBO.setPosition(positionObj.toString());
            }

            // 公司（申报组织所在公司）
            if (companyObj instanceof Map) {
                // The company id is converted through IDUtils.toLong because the map value's type
                // is not fixed.
                billSubmitBO.setCreateOrgId(IDUtils.toLong(((Map<?, ?>) companyObj).get("id")));
            }
        }
    }

}
