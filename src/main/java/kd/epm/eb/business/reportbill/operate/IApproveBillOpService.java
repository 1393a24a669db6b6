/*
 * Contract for creating approval bills in bulk from submission objects and then submitting them by
 * id, as two separate calls.
 */
package kd.epm.eb.business.reportbill.operate;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.reportbill.bo.ApproveBillSubmitBO;

public interface IApproveBillOpService {

    /**
     * 批量保存审批单
     * @return 保存后的审批单
     */
    DynamicObject[] saveBills(List<ApproveBillSubmitBO> submitBOList);

    /**
     * 批量提交审批单
     */
    void submitBills(Set<Long> billIds);

}
