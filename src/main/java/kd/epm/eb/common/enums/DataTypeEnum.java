/*
 * Maps stored measure data type codes "1" to "7" to constants. The lookup never returns null.
 */
package kd.epm.eb.common.enums;

/**
 * 度量的数据类型，序号同度量成员的数据类型（MetricDataTypeEnum），另有枚举类型
 */
public enum DataTypeEnum {
    /** 金额 */
    CURRENCY("1"),
    /** 非金额数值 */
    NONMONETARY("2"),
    /** 文本 */
    TXT("3"),
    /** 日期 */
    DATETP("4"),
    /** 差额 */
    DIFF("5"),
    /** 比率 */
    RATE("6"),
    /** 枚举 */
    ENUMTP("7");

    private final String oIndex;

    DataTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }

    /** 未知类型为金额 */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum type : values()) {
            if (type.oIndex.equals(index)) {
                return type;
            }
        }
        // Any unmatched code, such as "9" or null, gives CURRENCY, so callers cannot tell an
        // unknown code from a real amount type.
        return CURRENCY;
    }
}
