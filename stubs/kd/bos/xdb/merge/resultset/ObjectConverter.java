// Stand-in for the host platform's value converter: turns a stored value into the asked type.
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == String.class) {
            return text;
        }
        if (type == Long.class) {
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }
        if (type == Integer.class) {
            return text.isEmpty() ? null : new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
    }
}
