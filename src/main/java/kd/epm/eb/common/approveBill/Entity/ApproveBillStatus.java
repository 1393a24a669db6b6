/*
 * Maps the approval bill statuses used here to the one-letter codes stored in the billstatus
 * field, which getNumber returns.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单的单据状态（billstatus）
 */
public enum ApproveBillStatus {
    /** 暂存 */
    SAVE("A"),
    /** 驳回 */
    REJECT("D");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
