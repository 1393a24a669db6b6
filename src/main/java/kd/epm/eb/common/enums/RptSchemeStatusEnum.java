/*
 * Only the disabled state exists, and getNumber returns its stored code "2".
 */
package kd.epm.eb.common.enums;

/**
 * 编制方案状态
 */
public enum RptSchemeStatusEnum {
    /** 禁用 */
    DISABLE("2");

    private final String number;

    RptSchemeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
