// Stand-in of the host platform (kd.bos): an entity type (a form's main entity, one of its entries, or
// the ad-hoc type of query rows), read from the form metadata under src/main/resources/metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    /** How a property keeps its value. */
    public enum Kind { TEXT, BOOLEAN, DECIMAL, INTEGER, LONG, DATE, BASEDATA, ENTRY, RAW }

    public static class DynamicProperty implements IDataEntityProperty {
        private final String name;
        private final Kind kind;
        /** Entity a basedata property points to. */
        private final String refEntity;
        /** Row type of an entry property. */
        private final DynamicObjectType entryType;
        /** The control a form shows for it: text, combo, picture, amount, basedata, entry... */
        private final String control;

        public DynamicProperty(String name, Kind kind, String refEntity, DynamicObjectType entryType, String control) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entryType = entryType;
            this.control = control;
        }

        @Override
        public String getName() {
            return name;
        }

        public Kind getKind() {
            return kind;
        }

        public String getRefEntity() {
            return refEntity;
        }

        public DynamicObjectType getEntryType() {
            return entryType;
        }

        public String getControl() {
            return control;
        }
    }

    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(), property);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** The property of this type by name, ignoring case, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    /** The property by name in this type or any entry below it, or null. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicProperty p : properties.values()) {
            if (p.getKind() == Kind.ENTRY) {
                DynamicProperty found = p.getEntryType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The type that holds the property, searching this type and the entries below it, or null. */
    public DynamicObjectType findOwner(String name) {
        if (getProperty(name) != null) {
            return this;
        }
        for (DynamicProperty p : properties.values()) {
            if (p.getKind() == Kind.ENTRY) {
                DynamicObjectType owner = p.getEntryType().findOwner(name);
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }
}
