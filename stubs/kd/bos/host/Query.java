// Stand-in of the host platform (kd.bos): runs queries on the in-memory store. A query that selects or
// filters on an entry field ("spuskumapentry.id") is joined with that entry: one result row per entry
// row, and a record without rows still gives one row with empty entry fields. Selected basedata comes
// back as its primary key, an empty one read through its id ("goods.id") as 0; "path alias" renames a
// column.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** One record joined with one row of the entry the query reads (or none). */
    private static final class Joined {
        final DynamicObject record;
        final String entry;
        final DynamicObject row;

        Joined(DynamicObject record, String entry, DynamicObject row) {
            this.record = record;
            this.entry = entry;
            this.row = row;
        }

        Object read(String path) {
            if (entry != null && path.toLowerCase().startsWith(entry + ".")) {
                return row == null ? null : emptyRefAsZero(path, row.get(path.substring(entry.length() + 1)));
            }
            return emptyRefAsZero(path, record.get(path));
        }

        /** An empty basedata reference read through its id ("goods.id") is 0, as its column holds. */
        private static Object emptyRefAsZero(String path, Object value) {
            return value == null && path.toLowerCase().endsWith(".id") ? Long.valueOf(0L) : value;
        }
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Metadata.get(entity).getType();
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        paths.addAll(filterPaths(filters));
        String entry = joinedEntry(type, paths);

        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String[] column : columns) {
            rowType.addProperty(new DynamicProperty(column[1], Kind.RAW, null, null, "text"));
        }
        List<Joined> rows = new ArrayList<>();
        for (DynamicObject record : Store.get().all(entity)) {
            for (Joined joined : join(record, entry)) {
                if (test(joined, filters)) {
                    rows.add(joined);
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Joined joined : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(rowType);
            for (String[] column : columns) {
                Object value = joined.read(column[0]);
                out.set(column[1], value instanceof DynamicObjectCollection ? null : Values.plain(value));
            }
            result.add(out);
        }
        return result;
    }

    /** The records of the entity that meet the filters (an entry filter needs one matching row). */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.get(entity).getType();
        String entry = joinedEntry(type, filterPaths(filters));
        List<Joined> matched = new ArrayList<>();
        for (DynamicObject record : Store.get().all(entity)) {
            for (Joined joined : join(record, entry)) {
                if (test(joined, filters)) {
                    matched.add(new Joined(record, null, null));
                    break;
                }
            }
        }
        sort(matched, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        matched.forEach(j -> result.add(j.record));
        return result;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        return paths;
    }

    private static String joinedEntry(DynamicObjectType type, List<String> paths) {
        Set<String> heads = new LinkedHashSet<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0) {
                heads.add(path.substring(0, dot).toLowerCase());
            }
        }
        for (String head : heads) {
            DynamicProperty p = type.getProperty(head);
            if (p != null && p.getKind() == Kind.ENTRY) {
                return head;
            }
        }
        return null;
    }

    private static List<Joined> join(DynamicObject record, String entry) {
        List<Joined> joined = new ArrayList<>();
        if (entry != null) {
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                joined.add(new Joined(record, entry, row));
            }
        }
        if (joined.isEmpty()) {
            joined.add(new Joined(record, entry, null));
        }
        return joined;
    }

    private static boolean test(Joined joined, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(joined::read)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Joined> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Joined> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Joined> one = (a, b) -> {
                Object x = Values.plain(a.read(path));
                Object y = Values.plain(b.read(path));
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Values.compare(x, y);
            };
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }
}
