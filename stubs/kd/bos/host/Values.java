// Stand-in of the host platform (kd.bos): the value conversions that the platform's data layer makes.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Coerces loosely typed field values: basedata becomes its primary key, null becomes 0 for toLong
 * but null for toDecimal, and toDate throws on anything but a date or a number. compare orders
 * values like a database column. Text against a number compares as numbers, so compare("10", 9)
 * gives 1. Two strings compare as text, so compare("10", "9") gives a negative number.
 */
public final class Values {

    private Values() {
    }

    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    /**
     * Compares two values the way a database column does: numbers by value, booleans against
     * "1"/"0" and true/false, basedata by primary key, anything else as text. Returns null when the
     * two cannot be ordered (one of them is null).
     */
    public static Integer compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        BigDecimal l = numberOrNull(left);
        BigDecimal r = numberOrNull(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().compareTo(right.toString());
    }

    public static boolean same(Object left, Object right) {
        if (plain(left) == null && plain(right) == null) {
            return true;
        }
        Integer c = compare(left, right);
        return c != null && c == 0;
    }

    /** A basedata value as its primary key, a character as text, anything else as it is. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal numberOrNull(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
