/*
 * Maps each approval-bill split kind to the one-digit string code returned by getNumber, from "0"
 * for an ordinary submission to "3" for a rejection bill.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单的拆分类型
 */
public enum CentralBillType {
    /** 普通提报 */
    Normal("0"),
    /** 拆分出子单的主单 */
    Main("1"),
    /** 拆分出的子单 */
    Child("2"),
    /** 驳回审批单 */
    Reject("3");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
