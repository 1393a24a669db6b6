/*
 * Holds the fact table column name for the money measure, which getField returns.
 */
package kd.epm.eb.common.enums;

/**
 * 事实表的字段：金额度量
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
