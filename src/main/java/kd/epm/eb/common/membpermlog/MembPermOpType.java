/*
 * Operation types for member permission logs; only import is defined.
 */
package kd.epm.eb.common.membpermlog;

/**
 * 成员权限日志的操作类型
 */
public enum MembPermOpType {
    IMPORT
}
