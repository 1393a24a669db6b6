package kd.epm.eb.common.permission.enums;

/**
 * 权限操作类型
 */
public enum PermOpType {
    /** 数据权限导入 */
    DATAPERMIMPORT,
    /** 管理权限导入 */
    MANAGERPERMIMPORT,
    /** 模板权限导入 */
    TEMPPERMIMPORT
}
