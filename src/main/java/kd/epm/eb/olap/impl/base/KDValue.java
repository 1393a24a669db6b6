/*
 * Serializable wrapper for a raw cell or property value of any type.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 多维请求与单元格的值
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

    public BigDecimal getDecimal() {
        // Parsed from toString, so a null value gives null and a non-numeric value throws
        // NumberFormatException.
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(value);
    }
}
