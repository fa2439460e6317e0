// Stand-in of the host platform (kd.bos): the data model of an open form. setValue fires
// propertyChanged on the form's plug-ins when the value changes; adding and deleting entry rows fire
// afterAddRow and beforeDeleteRow. Basedata given by id is read from the store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;

public class DataModel implements IDataModel {

    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    DataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here: the whole record, entries included, is always
     * returned, unlike the platform, where the argument says whether entry rows are to be
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The entry type that holds the field, or null for a header field. */
    private DynamicObjectType owner(String name) {
        DynamicObjectType owner = type.findOwner(name);
        if (owner == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        return owner.getParent() == null ? null : owner;
    }

    private static String baseName(DynamicObjectType type, String name) {
        if (type.findProperty(name) == null && name.toLowerCase().endsWith("_id")) {
            return name.substring(0, name.length() - 3);
        }
        return name;
    }

    /** The rows of an entry: a top entry's rows, or a sub-entry's rows under the given parent row. */
    private DynamicObjectCollection rows(DynamicObjectType entryType, int parentRow) {
        DynamicObjectType parent = entryType.getParent();
        if (parent.getParent() == null) {
            return data.getDynamicObjectCollection(entryType.getName());
        }
        DynamicObjectCollection parentRows = rows(parent, -1);
        int index = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent.getName());
        if (index < 0 || index >= parentRows.size()) {
            return new DynamicObjectCollection(entryType, null);
        }
        return parentRows.get(index).getDynamicObjectCollection(entryType.getName());
    }

    /** The record a field is read from or written to; null when the entry has no such row. */
    private DynamicObject target(String name, int rowIndex, int parentRow) {
        DynamicObjectType owner = owner(baseName(type, name));
        if (owner == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(owner, parentRow);
        int index = rowIndex >= 0 ? rowIndex : currentRow(owner.getName(), rows.size());
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    private int currentRow(String entryKey, int size) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        if (row == null) {
            row = size > 0 ? 0 : -1;
        }
        return Math.min(row, size - 1);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicProperty property = type.findProperty(name);
        if (property != null && property.getKind() == Kind.ENTRY) {
            return rows(property.getEntryType(), rowIndex);
        }
        DynamicObject target = target(name, rowIndex, -1);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String fieldName = baseName(type, name);
        DynamicProperty property = type.findProperty(fieldName);
        DynamicObject target = target(fieldName, rowIndex, parentRowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException("No row " + rowIndex + " for field " + name);
        }
        if (property.getKind() == Kind.BASEDATA && !(value instanceof DynamicObject)) {
            value = Values.isBlank(value) || Values.toLong(value) == 0L ? null
                    : Store.get().resolve(property.getRefEntity(), Values.toLong(value));
        }
        Object oldValue = target.get(fieldName);
        target.set(fieldName, value);
        Object newValue = target.get(fieldName);
        if (!Values.same(oldValue, newValue)) {
            int row = owner(fieldName) == null ? 0 : rowOf(target);
            ChangeData change = new ChangeData(row, oldValue, newValue);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change})));
        }
    }

    private static int rowOf(DynamicObject row) {
        return row.getInt("seq") - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryType(entryKey), -1);
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicProperty property = type.findProperty(entryKey);
        if (property == null || property.getKind() != Kind.ENTRY) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no entry " + entryKey);
        }
        return property.getEntryType();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey, getEntryEntity(entryKey).size());
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, getEntryEntity(entryKey).size(), count);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
        return insertRows(entryKey, Math.min(rowIndex + 1, getEntryEntity(entryKey).size()), count);
    }

    private int[] insertRows(String entryKey, int at, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = at + i;
        }
        setEntryCurrentRowIndex(entryKey, at + count - 1);
        // The args are built empty, so a plug-in learns neither the entry nor the new rows, unlike
        // the platform, whose afterAddRow args name the entry and carry the added rows.
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs()));
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        // Only beforeDeleteRow is fired, with empty args. No afterDeleteRow follows the removal,
        // unlike the platform, which fires it once rows are deleted.
        view.fire(p -> p.beforeDeleteRow(new BeforeDeleteRowEventArgs()));
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> doomed = new ArrayList<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size()) {
                doomed.add(rows.get(index));
            }
        }
        rows.removeIf(doomed::contains);
        rows.renumber();
        ((EntryGrid) view.getControl(entryKey)).selectRows();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }
}
