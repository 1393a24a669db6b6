/*
 * Two permission groups; each DimMembPermRecord stores one of them as its permGroup.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 成员权限分组：数据权限、管理权限
 */
public enum PermGroupEnum {
    DATA,
    MANAGER
}
