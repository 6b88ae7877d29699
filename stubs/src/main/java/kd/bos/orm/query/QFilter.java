/*
 * Stand-in for the platform's QFilter: property path, compare operator, value, and further
 * filters joined with "and". Operators: =, !=, <, in, not in.
 * A reference compares by its id; numbers compare by value; null counts as 0 beside a number.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** Every property path this filter and its "and" parts read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (QFilter f : ands) {
            list.addAll(f.properties());
        }
        return list;
    }

    public boolean test(Function<String, Object> resolver) {
        if (!compare(resolver.apply(property))) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(resolver)) {
                return false;
            }
        }
        return true;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "<":
                return order(actual, value) < 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            default:
                // Operators other than these five, such as >, >= or like, which the platform's
                // QFilter accepts, throw here, and only once test reaches this filter, since the
                // constructor never checks cp.
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        String sa = a == null ? "" : a.toString();
        String sb = b == null ? "" : b.toString();
        return sa.equals(sb);
    }

    /** Orders two values: numbers by value, dates by time, the rest as text. */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da == null ? (db == null ? 0 : -1) : db == null ? 1 : da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        String sa = a == null ? "" : a.toString();
        String sb = b == null ? "" : b.toString();
        return sa.compareTo(sb);
    }

    private static BigDecimal number(Object v) {
        try {
            return DynamicObject.toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
