/*
 * Each copy-scheme type holds its stored code, "1" or "2", which getValue returns.
 */
package kd.epm.eb.common.enums;

/**
 * 版本复制方案类型
 */
public enum SchemeTypeEnum {
    /** 数据复制 */
    DATA_COPY("1"),
    /** 数据生效 */
    DATA_VALIDATION("2");

    private final String value;

    SchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
