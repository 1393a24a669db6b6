// Stand-in for the host platform's query filter: conditions joined with AND, tested in Java on the rows read
// from the data store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row matches; the resolver reads a property path of the row. */
    public boolean test(Function<String, Object> resolver) {
        if (!testSelf(resolver.apply(property))) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(resolver)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? actual == null : compare(actual, value) == 0;
            case "!=":
            case "<>":
                return value == null ? actual != null : actual == null || compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            // Only the operators listed above are tested here; any other, such as like, throws
            // UnsupportedOperationException in this stub, whereas the host platform's filter
            // accepts it.
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private boolean contains(Object actual) {
        for (Object one : values(value)) {
            if (actual != null && one != null && compare(actual, one) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return List.of(value);
    }

    /** Orders two stored or given values: numbers by value, dates by time, the rest as text; nulls first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The property paths this filter and its nested filters test. */
    public void collectProperties(java.util.Collection<String> into) {
        into.add(property);
        ands.forEach(f -> f.collectProperties(into));
    }

    /** The filters joined to this one; deep also lists those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> nests = new ArrayList<>();
        for (QFilter f : ands) {
            nests.add(new QFilterNest(this, f));
            if (deep) {
                nests.addAll(f.getNests(true));
            }
        }
        return nests;
    }

    /** One filter joined to another. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter owner;
        private final QFilter filter;

        QFilterNest(QFilter owner, QFilter filter) {
            this.owner = owner;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void remove() {
            owner.ands.remove(filter);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
