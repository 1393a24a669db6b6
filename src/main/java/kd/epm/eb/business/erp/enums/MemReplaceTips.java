/*
 * Maps each tip to a localized message through ResManager.loadKDString, with its own resource key
 * in epm-eb-business.
 */
package kd.epm.eb.business.erp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分发时成员范围替换的提示
 */
public enum MemReplaceTips {
    /** 范围与下发的成员无交集，不下发 */
    NO_INTERSECT,
    /** 替换并排除后没有有效成员 */
    NO_VALID,
    /** 同一成员既被选择又被排除 */
    EXIST_CONFLICT;

    public String getName() {
        switch (this) {
            case NO_INTERSECT:
                return ResManager.loadKDString("成员范围与下发的成员无交集。", "MemReplaceTips_0", "epm-eb-business");
            case NO_VALID:
                return ResManager.loadKDString("成员范围替换后无有效成员。", "MemReplaceTips_1", "epm-eb-business");
            // default covers EXIST_CONFLICT, and would also cover any constant added later without
            // its own case.
            default:
                return ResManager.loadKDString("成员范围替换后存在冲突。", "MemReplaceTips_2", "epm-eb-business");
        }
    }
}
