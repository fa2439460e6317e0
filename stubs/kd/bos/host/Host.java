// Stand-in of the host platform (kd.bos): the start. It opens a form by its id as the platform does:
// it reads the form's metadata, makes its view and model, creates the plug-in classes the metadata
// names and runs initialize, registerListener, preOpenForm (a cancel stops the opening and keeps its
// message), then afterCreateNewData, or afterLoadData when a pk id is given, then afterBindData; a list
// also gets its tree events and setFilter. A form the metadata holds no plug-ins for is not opened:
// the opener only records the request. Open forms are reachable by their page id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class Host {

    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();

    private Host() {
    }

    /** Empties the store and closes every form: a fresh platform. */
    public static synchronized void reset() {
        VIEWS.clear();
        Store.get().clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        RequestContext.get().setTenantId("tenant");
    }

    /** Saves a new record of the entity with the given field, value pairs, and returns it. */
    public static DynamicObject insert(String entity, Object... fieldValues) {
        DynamicObject record = new DynamicObject(Metadata.get(entity).getType());
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        Store.get().save(record);
        return record;
    }

    /** Opens a new bill (or dialog) of the form. */
    public static FormView open(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens the stored record of a bill form for editing. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(pkId);
        return open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        return (ListView) open(parameter, null);
    }

    /** Opens a form as a show parameter describes it. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /**
     * Makes a list view of the entity with the given plug-in itself attached, and runs its events
     * from registerListener on, without preOpenForm.
     */
    public static ListView attachList(String formId, AbstractFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        FormMeta meta = Metadata.get(formId);
        ListView view = new ListView(meta, parameter, null, listType(meta));
        view.plugins.add(plugin);
        plugin.setView(view);
        return (ListView) start(view, false);
    }

    /**
     * Imports one row into a bill form: a new bill gets beforeImportData; a refused row keeps the
     * cancel message and is not saved; otherwise its values are set and the bill is saved.
     */
    public static FormView importRow(String formId, Map<String, Object> row) {
        FormView view = open(formId);
        BeforeImportDataEventArgs event = new BeforeImportDataEventArgs(row);
        view.fire(p -> p.beforeImportData(event));
        if (event.isCancel()) {
            view.cancelMessage = event.getCancelMessage();
            return view;
        }
        DynamicObjectType type = view.getModel().getDataEntityType();
        row.forEach((field, value) -> {
            if (type.getProperty(field) != null) {
                view.getModel().setValue(field, value);
            }
        });
        view.invokeOperation("save");
        return view;
    }

    /** The records a lookup (or list) shown with this parameter offers: its entity's records that meet its filters. */
    public static List<DynamicObject> lookupRecords(ListShowParameter lookup) {
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.add(lookup.getListFilterParameter().getFilter());
        return Query.records(lookup.getBillFormId(), filters.toArray(new QFilter[0]), "id");
    }

    /** The rows a user picks in a lookup of the entity, as the lookup returns them: key and name. */
    public static ListSelectedRowCollection pick(String entity, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = Store.get().load(entity, pk);
            row.setName(record == null ? null : record.getString("name"));
            rows.add(row);
        }
        return rows;
    }

    static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    static synchronized void closed(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    private static DynamicObjectType listType(FormMeta meta) {
        return meta.listType != null ? meta.listType : new DynamicObjectType(meta.id + "_list", null);
    }

    /** Opens the form for real when this project holds it; otherwise returns null. */
    static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        if (list && ((ListShowParameter) parameter).isLookUp()) {
            return null;
        }
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormMeta meta = Metadata.find(formId);
        if (meta == null || (list ? !meta.hasList() : !meta.hasForm())) {
            return null;
        }
        FormView view = list ? new ListView(meta, parameter, parent, listType(meta))
                : new FormView(meta, parameter, parent, meta.type);
        for (String className : list ? meta.listPlugins : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        return start(view, true);
    }

    private static FormView start(FormView view, boolean preOpen) {
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (preOpen) {
            PreOpenFormEventArgs event = new PreOpenFormEventArgs(view);
            view.fire(p -> p.preOpenForm(event));
            if (event.isCancel()) {
                view.cancelMessage = event.getCancelMessage();
                return view;
            }
        }
        synchronized (Host.class) {
            VIEWS.put(view.getPageId(), view);
        }
        if (view instanceof ListView) {
            ((ListView) view).open();
        } else {
            Object pk = view.parameter instanceof BillShowParameter ? ((BillShowParameter) view.parameter).getPkId() : null;
            DynamicObject stored = Values.toLong(pk) == 0L ? null : Store.get().load(view.meta.id, pk);
            if (stored != null) {
                view.model.setDataEntity(stored);
                view.fire(p -> p.afterLoadData(new EventObject(view)));
            } else {
                view.addNewRows(view.model.getDataEntity());
                view.fire(p -> p.afterCreateNewData(new EventObject(view)));
            }
        }
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }
}
