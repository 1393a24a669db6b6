/*
 * Only the fixed-report template type exists, and getNumber returns its stored code "2".
 */
package kd.epm.eb.common.enums;

/**
 * 预算模板的类型
 */
public enum BgTemplateTypeEnum {
    /** 固定报表 */
    EBFIX("2");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
