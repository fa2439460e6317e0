// Stand-in of the host platform (kd.bos): the rows of an entry, or the rows a query returns. Rows added
// to an entry get a 1-based "seq".
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        renumber();
        return added;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        boolean added = super.addAll(rows);
        renumber();
        return added;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject removed = super.remove(index);
        renumber();
        return removed;
    }

    /** Keeps each row's 1-based seq in step with its place. */
    public void renumber() {
        if (parent == null || type == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            DynamicObject row = get(i);
            if (type.getProperty("seq") != null) {
                row.set("seq", i + 1);
            }
        }
    }
}
