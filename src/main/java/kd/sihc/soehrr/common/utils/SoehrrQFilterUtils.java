/*
 * Helpers for evaluating QFilter conditions in memory: the set of properties a filter tree reads,
 * and type-tolerant comparisons (numbers, dates, booleans and text) for =, >, <, like and in.
 * Extended by the row-condition evaluator of the quick-fill calculation.
 */
package kd.sihc.soehrr.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public class SoehrrQFilterUtils {

    /**
     * Every property the filter and its nested filters read, including the column named by an
     * expression value ("a = b" compares two columns).
     */
    public static Set<String> getQFilterFields(QFilter filter) {
        Set<String> fields = new LinkedHashSet<>();
        collectFields(filter, fields);
        return fields;
    }

    private static void collectFields(QFilter filter, Set<String> fields) {
        if (filter == null) {
            return;
        }
        if (filter.getProperty() != null && !isConstantCondition(filter)) {
            fields.add(filter.getProperty());
        }
        if (filter.isExpressValue() && filter.getValue() != null) {
            fields.add(String.valueOf(filter.getValue()));
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            collectFields(nest.getFilter(), fields);
        }
    }

    /** "1 = 1" style match-all conditions read no property. */
    private static boolean isConstantCondition(QFilter filter) {
        return "1".equals(filter.getProperty()) && "1".equals(String.valueOf(filter.getValue()));
    }

    public static boolean compareEquals(Object left, Object right) {
        Integer order = compare(left, right);
        return order != null && order == 0;
    }

    public static boolean compareLargeThan(Object left, Object right) {
        Integer order = compare(left, right);
        return order != null && order > 0;
    }

    public static boolean compareLessThan(Object left, Object right) {
        Integer order = compare(left, right);
        return order != null && order < 0;
    }

    /** SQL like: % any run of characters, _ one character; case-sensitive. */
    public static boolean compareLike(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(pattern).toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(value)).matches();
    }

    /** Whether the value equals one element of a collection, an array or a comma-separated text. */
    public static boolean compareIn(Object value, Object values) {
        Collection<?> candidates;
        if (values instanceof Collection) {
            candidates = (Collection<?>) values;
        } else if (values != null && values.getClass().isArray()) {
            Object[] boxed = new Object[java.lang.reflect.Array.getLength(values)];
            for (int i = 0; i < boxed.length; i++) {
                boxed[i] = java.lang.reflect.Array.get(values, i);
            }
            candidates = Arrays.asList(boxed);
        } else if (values instanceof String) {
            candidates = Arrays.asList(((String) values).split(","));
        } else {
            return compareEquals(value, values);
        }
        for (Object candidate : candidates) {
            if (compareEquals(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of two values: numerically when both read as numbers, by time for dates, else by text.
     * Null when either side is null.
     */
    private static Integer compare(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        BigDecimal leftNumber = toNumber(left);
        BigDecimal rightNumber = toNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return String.valueOf(left).trim().compareTo(String.valueOf(right).trim());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
