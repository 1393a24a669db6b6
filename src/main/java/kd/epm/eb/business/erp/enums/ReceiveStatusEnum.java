/*
 * Codes are the strings "0" and "1", so stored values compare against getCode, not the ordinal.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 接收数据的状态：初始化（刚收到），已保存（接收页上确认过）
 */
public enum ReceiveStatusEnum {
    INIT("0"),
    SAVED("1");

    private final String code;

    ReceiveStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
