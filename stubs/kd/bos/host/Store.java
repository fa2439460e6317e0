// Stand-in of the host platform (kd.bos): the in-memory database. One table per entity (an alias shares
// its target's table); records are kept as copies, basedata as primary keys, and every read hands out a
// fresh copy, so a record changes only when it is saved.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;

public final class Store {

    private static final Store STORE = new Store();

    private final Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static Store get() {
        return STORE;
    }

    public synchronized void clear() {
        tables.clear();
        ids.set(1_000_000L);
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** Gives the record and its entry rows an id where they have none. */
    public void assignIds(DynamicObject object) {
        if (Values.toLong(object.getPkValue()) == 0L) {
            object.set("id", newId());
        }
        for (DynamicProperty p : object.getDataEntityType().getProperties()) {
            if (p.getKind() == Kind.ENTRY) {
                for (DynamicObject row : object.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Metadata.get(entity).getId(), k -> new LinkedHashMap<>());
    }

    /** Saves the records (ids are given to new ones) and returns their primary keys. */
    public synchronized List<Object> save(DynamicObject... objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : objects) {
            assignIds(object);
            table(object.getDataEntityType().getName()).put(Values.toLong(object.getPkValue()),
                    copy(object, Metadata.get(object.getDataEntityType().getName()).getType()));
            pks.add(object.getPkValue());
        }
        return pks;
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.toLong(pk)) != null;
    }

    /** A fresh copy of the record, or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(Values.toLong(pk));
        return stored == null ? null : copy(stored, Metadata.get(entity).getType());
    }

    /** A basedata reference as read through a record: the referenced record, or null. */
    public DynamicObject resolve(String entity, Long pk) {
        return Metadata.find(entity) == null ? null : load(entity, pk);
    }

    /** Fresh copies of every record of the entity, in the order they were first saved. */
    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        DynamicObjectType type = Metadata.get(entity).getType();
        for (DynamicObject stored : table(entity).values()) {
            copies.add(copy(stored, type));
        }
        return copies;
    }

    /** A deep copy of the record as the given type: entries copied row by row, basedata by key. */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        copyInto(source, target);
        return target;
    }

    private static void copyInto(DynamicObject source, DynamicObject target) {
        for (DynamicProperty p : target.getDataEntityType().getProperties()) {
            if (!source.containsProperty(p.getName())) {
                continue;
            }
            Object raw = source.getRaw(p.getName());
            if (p.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (Collection<DynamicObject>) raw) {
                    DynamicObject copy = new DynamicObject(p.getEntryType());
                    copyInto(row, copy);
                    rows.add(copy);
                }
            } else if (p.getKind() == Kind.BASEDATA) {
                target.set(p.getName() + "_id", Values.plain(raw));
            } else {
                target.set(p.getName(), raw);
            }
        }
    }
}
