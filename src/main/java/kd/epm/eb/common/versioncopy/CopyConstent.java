package kd.epm.eb.common.versioncopy;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 版本复制的常量
 */
public class CopyConstent {

    /** 检查数据锁定的维度 */
    public static final String[] CHECK_LOCK_DIM = {SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber()};
}
