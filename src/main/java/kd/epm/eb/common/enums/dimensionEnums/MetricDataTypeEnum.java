/*
 * Maps stored measure data type codes "1" to "6" to constants. getByIndex never returns null.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量的数据类型
 */
public enum MetricDataTypeEnum {
    /** 金额 */
    CURRENCY("1"),
    /** 非金额数值 */
    NONMONETARY("2"),
    /** 文本 */
    TEXT("3"),
    /** 日期 */
    DATE("4"),
    /** 差额 */
    DIFF("5"),
    /** 比率 */
    RATE("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** 未知类型为金额 */
    public static MetricDataTypeEnum getByIndex(String index) {
        for (MetricDataTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        // Any unmatched code gives CURRENCY. For example, "7", which DataTypeEnum reads as ENUMTP,
        // becomes CURRENCY here.
        return CURRENCY;
    }
}
