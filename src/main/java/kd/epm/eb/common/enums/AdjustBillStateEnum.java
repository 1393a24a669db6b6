/*
 * Each constant carries the one-letter code stored for that bill state, and getShortNumber returns
 * it for comparison with stored values.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单状态：短编码为单据状态字段（billstatus）的值
 */
public enum AdjustBillStateEnum {
    /** 暂存 */
    SAVE("A"),
    /** 审核不通过 */
    NOPASS("D");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
