package kd.epm.eb.common.reportprocess.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 审批单的辅助方法
 */
public class ApproveBillHelper {

    private ApproveBillHelper() {
    }

    /** 单据按组织排序：排序值为提报组织在组织视图中的长编码，上级组织的单据排在下级之前 */
    public static void setSortVal(DynamicObject approveBill) {
        Member org = ModelCacheContext.getOrCreate(id(approveBill.get("modelid"))).getMember(SysDimensionEnum.Entity.getNumber(),
                id(approveBill.get("orgviewid")), id(approveBill.get("eborgid")));
        approveBill.set("sortval", org == null ? "" : org.getLongNumber());
    }

    private static Long id(Object value) {
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : (Long) value;
    }
}
