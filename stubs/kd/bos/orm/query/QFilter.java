// Stand-in of the host platform (kd.bos): a query condition. and/or add to this filter itself and are
// applied left to right. test() evaluates it against a record through a value reader.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Values;

/**
 * Keeps one comparison and a list of and/or filters, and test() folds them one by one with no
 * precedence, so a.or(b).and(c) reads as (a or b) and c. A null value under = or != tests for
 * blankness. like turns % and _ into regex wildcards. An ordering operator with a null on either
 * side is false.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).properties());
        }
        return paths;
    }

    /** Whether the record whose values the reader gives meets this filter. */
    public boolean test(Function<String, Object> reader) {
        boolean result = testSelf(reader.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? Values.isBlank(Values.plain(actual)) : Values.same(actual, value);
            case "!=":
            case "<>":
                return value == null ? !Values.isBlank(Values.plain(actual)) : !Values.same(actual, value);
            case "in":
                return items().stream().anyMatch(item -> Values.same(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> Values.same(actual, item));
            case "is null":
                return Values.isBlank(Values.plain(actual));
            case "is not null":
                return !Values.isBlank(Values.plain(actual));
            case "like":
                return actual != null && actual.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                Integer c = Values.compare(actual, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare operator " + cp);
                }
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
