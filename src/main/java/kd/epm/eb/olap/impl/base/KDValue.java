package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 单元格的值：数值、文本或日期（OA日期数）
 */
public class KDValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    public Object getValue() {
        return value;
    }

    /** 数值，非数值为空 */
    public BigDecimal getDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
