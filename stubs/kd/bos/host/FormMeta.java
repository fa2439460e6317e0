// Stand-in of the host platform (kd.bos): the metadata of one form and its entity, read from
// src/main/resources/metadata/<id>.json. The plainest form that lets the platform run a form:
//   "kind":        "bill" (default; its data is stored) or "dynamic" (a dialog whose data is not stored)
//   "plugins":     plug-in classes of the bill or dialog, "listPlugins": those of its list
//   "fields":      name -> text | boolean | decimal | integer | long | date | combo | picture | amount
//                  | <entity id> (basedata) | { ...fields of an entry, nested for a sub-entry }
//   "listFields":  fields of the list's own model (its filter panel)
//   "listEntry":   the entry a list shows one row per (its rows carry entry primary keys)
//   "tree":        { "entity": group entity of the list's tree, "field": list field the tree filters }
//   "controls":    key -> tree | richtext | billlist, for controls that are not fields
//   "operations":  key -> type[:entry], type one of save submit unsubmit audit unaudit delete refresh new
//                  close newentry deleteentry donothing; undeclared keys run as the type of that name
//   "items":       toolbar item -> operation it runs after its click events
//   "newRows":     entry -> number of blank rows a new bill starts with (before afterCreateNewData)
//   "opPlugins":   operation type -> operation plug-in classes, run on its records once they are saved
// A file {"alias": "<id>"} makes a second name for the same entity and records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FormMeta {
    final String id;
    final boolean dynamic;
    final DynamicObjectType type;
    final DynamicObjectType listType;
    final List<String> plugins = new ArrayList<>();
    final List<String> listPlugins = new ArrayList<>();
    final String listEntry;
    final String treeEntity;
    final String treeField;
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, String> operations = new LinkedHashMap<>();
    final Map<String, String> items = new LinkedHashMap<>();
    final Map<String, String> newRows = new LinkedHashMap<>();
    final Map<String, List<String>> opPlugins = new LinkedHashMap<>();

    FormMeta(String id, boolean dynamic, DynamicObjectType type, DynamicObjectType listType, String listEntry,
            String treeEntity, String treeField) {
        this.id = id;
        this.dynamic = dynamic;
        this.type = type;
        this.listType = listType;
        this.listEntry = listEntry;
        this.treeEntity = treeEntity;
        this.treeField = treeField;
    }

    public String getId() {
        return id;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public boolean hasForm() {
        return !plugins.isEmpty();
    }

    public boolean hasList() {
        return !listPlugins.isEmpty();
    }

    /** The operation type and entry of an operation key: {type, entry or null}. */
    String[] operation(String key) {
        String spec = operations.getOrDefault(key, key);
        int colon = spec.indexOf(':');
        return colon < 0 ? new String[]{spec, null} : new String[]{spec.substring(0, colon), spec.substring(colon + 1)};
    }
}
