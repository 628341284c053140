/*
 * Stand-in for the platform's query filter, evaluated in memory by test(record): "property cp value"
 * with nested and/or filters combined left to right. Dotted properties walk through references
 * (to the stored record) and entry rows (true when any row matches).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.store.MemoryStore;

/**
 * Both sides of a comparison go through plain and compare, so a reference is matched by its id and
 * a missing value sorts before any other. compare reads text as a number only when the other side
 * is a Number: "10" against 9 compares as 10 > 9, while "10" against "9" compares as text and
 * comes out smaller. Nests are applied left to right with no grouping, so a.or(b).and(c) is tested
 * as (a || b) && c. The platform hands filters to a database query; this stub instead tests them
 * against records of the in-memory store.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp.trim();
        this.value = value;
        this.expressValue = expressValue;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(false, filter));
        return this;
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

    public boolean isExpressValue() {
        return expressValue;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the record meets this filter and its nests. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (QFilterNest nest : nests) {
            result = nest.isAnd() ? result && nest.getFilter().test(record) : result || nest.getFilter().test(record);
        }
        return result;
    }

    /** True when the record meets every filter of the array (null entries are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        if ("1".equals(property) && "1".equals(String.valueOf(value))) {
            return "=".equals(cp);
        }
        List<Object> lefts = valuesOf(record, property);
        if (lefts.isEmpty()) {
            lefts = Collections.singletonList(null);
        }
        for (Object left : lefts) {
            Object right = expressValue ? firstValueOf(record, String.valueOf(value)) : value;
            if (matches(left, right)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object left, Object right) {
        String op = cp.toLowerCase(Locale.ROOT);
        left = plain(left);
        switch (op) {
            case "=":
                return compare(left, plain(right)) == 0;
            case "!=":
            case "<>":
                return compare(left, plain(right)) != 0;
            case ">":
                return left != null && compare(left, plain(right)) > 0;
            case ">=":
                return left != null && compare(left, plain(right)) >= 0;
            case "<":
                return left != null && compare(left, plain(right)) < 0;
            case "<=":
                return left != null && compare(left, plain(right)) <= 0;
            case "in":
                return inValues(left, right);
            case "not in":
                return !inValues(left, right);
            case "like":
                return left != null && like(left.toString(), String.valueOf(right));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(right));
            case "is null":
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static boolean inValues(Object left, Object right) {
        Collection<?> values;
        if (right instanceof Collection) {
            values = (Collection<?>) right;
        } else if (right != null && right.getClass().isArray()) {
            values = arrayToList(right);
        } else {
            values = Collections.singletonList(right);
        }
        for (Object candidate : values) {
            if (compare(left, plain(candidate)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The value as compared: a record's id, a multi-language text's current text, null for QEmptyValue. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof QEmptyValue) {
            return null;
        }
        return value;
    }

    /** Orders two plain values: numbers by value, booleans against "1"/"0", dates by time, else as text; null first. */
    public static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null && right == null ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(truth(left), truth(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
            return l.compareTo(r);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first value the dotted path reaches from the record (see valuesOf), or null. */
    public static Object firstValueOf(DynamicObject record, String path) {
        List<Object> values = valuesOf(record, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Every value the dotted path reaches from the record: through references and all entry rows. */
    public static List<Object> valuesOf(DynamicObject record, String path) {
        if (record == null) {
            return Collections.emptyList();
        }
        if (record.getValues().containsKey(path)) {
            return Collections.singletonList(record.getValues().get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = record.get(head);
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObject) {
            DynamicObject ref = MemoryStore.resolve((DynamicObject) value);
            return "id".equals(rest) ? Collections.singletonList(ref.getPkValue()) : valuesOf(ref, rest);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                values.addAll(valuesOf(row, rest));
            }
            return values;
        }
        return value == null ? Collections.emptyList() : Arrays.asList((Object) null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (QFilterNest nest : nests) {
            sb.append(nest.isAnd() ? " AND " : " OR ").append(nest.getFilter());
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
