// Stand-in of the host platform (kd.bos): a record of an entity type. Values are read and written by
// property name (ignoring case), dotted paths go through basedata references ("goods.status"), a
// basedata property also answers to "<name>_id" with its primary key, and basedata given by id is
// looked up in the in-memory store when it is first read. A new record's text fields hold "", as the
// platform's do.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {

    /** A basedata value known only by its primary key until it is read. */
    private static final class Ref {
        private final Long pk;

        private Ref(Long pk) {
            this.pk = pk;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            String key = p.getName().toLowerCase();
            switch (p.getKind()) {
                case ENTRY:
                    values.put(key, new DynamicObjectCollection(p.getEntryType(), this));
                    break;
                case TEXT:
                    values.put(key, "");
                    break;
                case BOOLEAN:
                    values.put(key, Boolean.FALSE);
                    break;
                case DECIMAL:
                    values.put(key, BigDecimal.ZERO);
                    break;
                case LONG:
                    values.put(key, 0L);
                    break;
                case INTEGER:
                    values.put(key, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || basedataOfId(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        DynamicProperty basedata = basedataOfId(name);
        if (basedata != null) {
            Object raw = values.get(basedata.getName().toLowerCase());
            return raw == null ? 0L : raw instanceof Ref ? ((Ref) raw).pk : ((DynamicObject) raw).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty basedata = basedataOfId(name);
            if (basedata == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            property = basedata;
            value = Values.isBlank(value) || Values.toLong(value) == 0L ? null : new Ref(Values.toLong(value));
            values.put(property.getName().toLowerCase(), value);
            return;
        }
        values.put(property.getName().toLowerCase(), convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return Values.toLong(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty basedataOfId(String name) {
        if (!name.toLowerCase().endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p != null && p.getKind() == Kind.BASEDATA ? p : null;
    }

    private Object read(DynamicProperty property) {
        String key = property.getName().toLowerCase();
        Object value = values.get(key);
        if (value instanceof Ref) {
            DynamicObject resolved = Store.get().resolve(property.getRefEntity(), ((Ref) value).pk);
            if (resolved == null) {
                return null;
            }
            values.put(key, resolved);
            return resolved;
        }
        return value;
    }

    private Object convert(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case TEXT:
                // A text field set to null holds "", as the platform's does.
                return value == null ? "" : value instanceof DynamicObject
                        ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case BOOLEAN:
                return Values.toBoolean(value);
            case DECIMAL:
                return Values.toDecimal(value);
            case INTEGER:
                return Values.toLong(value).intValue();
            case LONG:
                return Values.toLong(value);
            case DATE:
                return Values.toDate(value);
            case BASEDATA:
                if (value instanceof DynamicObject) {
                    return value;
                }
                return Values.isBlank(value) || Values.toLong(value) == 0L ? null : new Ref(Values.toLong(value));
            case ENTRY:
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(property.getName().toLowerCase());
                rows.clear();
                if (value != null) {
                    rows.addAll((java.util.Collection<DynamicObject>) value);
                }
                return rows;
            default:
                return value;
        }
    }

    /** The raw value: a basedata reference not yet read comes back as its primary key. */
    public Object getRaw(String name) {
        Object value = values.get(name.toLowerCase());
        return value instanceof Ref ? ((Ref) value).pk : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
