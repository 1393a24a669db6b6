/*
 * Lists bill status codes, each constant carrying a one-letter code read through getNumber.
 */
package kd.epm.eb.common.centralapproval;

/**
 * 审批单保存时的单据状态
 */
public enum AppBillStatusEnum {
    /** 暂存 */
    STORAGE("A");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
