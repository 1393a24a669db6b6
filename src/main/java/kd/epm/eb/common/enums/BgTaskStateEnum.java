/*
 * Maps stored report-preparation state codes to constants and localized names. The number codes
 * are "readonly", "0", "1", "2" and "4", with no state for "3".
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表的编制状态
 */
public enum BgTaskStateEnum {
    /** 只读 */
    READONLY("readonly", "只读"),
    /** 未编制 */
    UNPREPARED("0", "未编制"),
    /** 暂存 */
    TEMPSAVE("1", "暂存"),
    /** 未完成 */
    INCOMPLETE("2", "未完成"),
    /** 审批中 */
    UNDERWAY("4", "审批中");

    private final String number;
    private final String name;

    BgTaskStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** 状态名称，未知编码为空 */
    public static String getNameByNumber(String number) {
        for (BgTaskStateEnum state : values()) {
            // The comparison is made on the constant's number, so a null or unknown code, such as
            // "3", reaches the end and returns null.
            if (state.number.equals(number)) {
                // The resource key uses the ordinal, not the number: TEMPSAVE, ordinal 2, looks up
                // "BgTaskStateEnum_2". Reordering or inserting constants therefore changes every
                // later key.
                return ResManager.loadKDString(state.name, "BgTaskStateEnum_" + state.ordinal(), "epm-eb-common");
            }
        }
        return null;
    }
}
