// Stand-in of the host platform (kd.bos): an open form. It makes its plug-ins, runs their events and
// operations, and keeps what it showed (notices, messages, confirms, forms shown) so a caller can read
// it. A save or submit of a bill fails while a header field a plug-in made must-input is blank.
// The methods below "caller actions" do what a user does on the form; a business error
// (KDBizException) that reaches one of them is shown as an error notice, as the platform shows it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * Holds an open form's model, plug-ins, controls and page cache in memory, and records what a page
 * would display instead of drawing it. Notices, confirms and shown forms go into public lists that
 * a caller reads back, and the visible and enabled flags go into maps keyed by the lower-cased
 * control key. getControl makes each control on first use: the metadata's control kind picks the
 * control class, and otherwise the field's property does. Caller actions wrap their work in act,
 * whose depth counter lets a KDBizException from a nested action pass up and turns only the
 * outermost one into an error notice.
 */
public class FormView implements IFormView {

    /** A notification or message the form showed: kind is error, tip, success or message. */
    public static final class Notice {
        public final String kind;
        public final String text;
        public final String detail;

        Notice(String kind, String text, String detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text + (detail == null ? "" : " / " + detail);
        }
    }

    /** A confirm the form showed, waiting for (or given) an answer. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttonNames;
        public MessageBoxResult answer;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
                Map<Integer, String> buttonNames) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.buttonNames = buttonNames;
        }

        @Override
        public String toString() {
            return "confirm " + listener.getCallBackId() + ": " + message;
        }
    }

    /** A form this form showed; view is set when the form is held here and opened for real. */
    public static final class ShownForm {
        public final FormShowParameter parameter;
        public FormView view;

        ShownForm(FormShowParameter parameter) {
            this.parameter = parameter;
        }

        public String getFormId() {
            return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                    ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        }

        public Map<String, Object> getCustomParams() {
            return parameter.getCustomParams();
        }

        @Override
        public String toString() {
            String status = parameter instanceof BillShowParameter
                    ? " " + ((BillShowParameter) parameter).getStatus() + " pk=" + ((BillShowParameter) parameter).getPkId() : "";
            CloseCallBack callBack = parameter.getCloseCallBack();
            return "form " + getFormId() + " (" + parameter.getFormId() + ")" + status + " params=" + parameter.getCustomParams()
                    + (callBack == null ? "" : " callback=" + callBack.getActionId());
        }
    }

    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    final FormMeta meta;
    final FormShowParameter parameter;
    final FormView parent;
    DataModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> rowEnabled = new HashMap<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<ShownForm> shownForms = new ArrayList<>();
    String cancelMessage;
    boolean closed;
    private boolean checkDataChange = true;
    private Object returnData;
    private int depth;

    FormView(FormMeta meta, FormShowParameter parameter, FormView parent, DynamicObjectType modelType) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new DataModel(this, modelType);
    }

    /** Runs an event on every plug-in of the form, in the order the metadata names them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Runs a caller action; a business error ending it is shown as the platform shows it. */
    protected void act(Runnable action) {
        depth++;
        try {
            action.run();
        } catch (KDBizException e) {
            if (depth > 1) {
                throw e;
            }
            notices.add(new Notice("error", e.getMessage(), null));
        } finally {
            depth--;
        }
    }

    /** The message that stopped the opening (preOpenForm or import), or null. */
    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether closing the form checked for unsaved changes (a plug-in may turn the check off in beforeClosed). */
    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public String getFormId() {
        return meta.id;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control control = newControl(k);
            control.setKey(key);
            control.setView(this);
            return control;
        });
    }

    protected Control newControl(String key) {
        String kind = meta.controls.get(key);
        if ("tree".equals(kind)) {
            return new TreeView();
        }
        if ("richtext".equals(kind)) {
            return new RichTextEditor();
        }
        if ("billlist".equals(kind)) {
            return new BillList();
        }
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        if (property == null) {
            return new Control();
        }
        switch (property.getControl()) {
            case "basedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "picture":
                return new PictureEdit();
            case "amount":
            case "decimal":
                return new AmountEdit();
            case "entry":
                return new EntryGrid();
            case "text":
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }

    // ---- what the form shows ----

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message, null));
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice("success", message, null));
    }

    @Override
    public void showMessage(String message) {
        notices.add(new Notice("message", message, null));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notices.add(new Notice("message", message, detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirms.add(new Confirm(message, detail, options, listener, buttonNames));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key.toLowerCase(), visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnabled.put(key.toLowerCase() + "#" + rowIndex, enable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key, int rowIndex) {
        return rowEnabled.getOrDefault(key.toLowerCase() + "#" + rowIndex, isEnabled(key));
    }

    public boolean isMustInput(String key) {
        Control control = getControl(key);
        return control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
    }

    /**
     * Empty in this stub, which has no page: nothing is sent to a client, whereas the platform's
     * updateView pushes the model's current values to the page so it redraws them.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        ShownForm shown = new ShownForm(parameter);
        shownForms.add(shown);
        shown.view = Host.open(parameter, this);
    }

    /** The data the form hands to its opener when it closes. */
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        checkDataChange = event.isCheckDataChange();
        closed = true;
        Host.closed(this);
        if (parent != null) {
            parent.callBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /** Tells the plug-in named by a close callback that the form it showed has closed. */
    void callBack(CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        fire(p -> {
            boolean named = callBack.getPlugin() != null ? callBack.getPlugin() == p
                    : callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName());
            if (named) {
                p.closedCallBack(event);
            }
        });
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        String[] operation = meta.operation(operateKey);
        OperationResult result = execute(operation[0], operation[1], operate.getOption());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** Runs the operation itself, once beforeDoOperation let it through. */
    protected OperationResult execute(String type, String entry, OperateOption option) {
        switch (type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                if (meta.dynamic) {
                    return new OperationResult();
                }
                if ("save".equals(type) || "submit".equals(type)) {
                    OperationResult blank = mustInputErrors();
                    if (!blank.isSuccess()) {
                        return blank;
                    }
                }
                return Operations.execute(type, meta.id, new Object[]{model.getDataEntity()}, option);
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                DynamicObject stored = Values.toLong(pk) == 0L ? null : Store.get().load(meta.id, pk);
                if (stored != null) {
                    model.setDataEntity(stored);
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                }
                return new OperationResult();
            case "new":
                model.setDataEntity(new DynamicObject(model.getDataEntityType()));
                addNewRows(model.getDataEntity());
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                return new OperationResult();
            case "copy":
                DynamicObject copy = Store.copy(model.getDataEntity(), model.getDataEntityType());
                clearIds(copy);
                model.setDataEntity(copy);
                fire(p -> p.afterCopyData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(entry);
                return new OperationResult();
            case "deleteentry":
                EntryGrid grid = getControl(entry);
                model.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows();
                return new OperationResult();
            default:
                return new OperationResult();
        }
    }

    /** Adds the blank entry rows the metadata gives a new bill. */
    void addNewRows(DynamicObject record) {
        meta.newRows.forEach((entry, count) -> {
            for (int i = 0; i < Integer.parseInt(count); i++) {
                record.getDynamicObjectCollection(entry).addNew();
            }
        });
    }

    /** A blank header field whose editor a plug-in made must-input fails the save or submit. */
    private OperationResult mustInputErrors() {
        OperationResult result = new OperationResult();
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            Control control = controls.get(p.getName().toLowerCase());
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()
                    && Values.isBlank(model.getDataEntity().get(p.getName()))) {
                result.addError(ResManager.loadKDString("“{0}”不能为空。", "FormView_0", "bos-host", p.getName()));
            }
        }
        return result;
    }

    private static void clearIds(DynamicObject record) {
        record.set("id", 0L);
        for (DynamicProperty p : record.getDataEntityType().getProperties()) {
            if (p.getKind() == DynamicObjectType.Kind.ENTRY) {
                record.getDynamicObjectCollection(p.getName()).forEach(FormView::clearIds);
            }
        }
    }

    // ---- caller actions: what a user does on the form ----

    /** Runs an operation as a user's click on its button does. */
    public OperationResult run(String operateKey) {
        OperationResult[] result = {null};
        act(() -> result[0] = invokeOperation(operateKey));
        return result[0];
    }

    /** Clicks a toolbar item: beforeItemClick, itemClick, then the operation the item is bound to. */
    public void clickItem(String itemKey) {
        act(() -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
            String operation = meta.items.get(itemKey);
            if (operation != null) {
                invokeOperation(operation);
            }
        });
    }

    /** Clicks a button, or the button of a text field. */
    public void clickButton(String key) {
        act(() -> {
            Control control = getControl(key);
            control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
        });
    }

    /** Ticks rows of an entry grid. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows);
    }

    /** Clicks a row of an entry grid: it becomes the entry's current and selected row. */
    public void clickRow(String entryKey, int row) {
        act(() -> {
            EntryGrid grid = getControl(entryKey);
            if (row >= 0) {
                model.setEntryCurrentRowIndex(entryKey, row);
                grid.selectRows(row);
            }
            grid.getRowClickListeners().forEach(l -> l.entryRowClick(new RowClickEvent(grid, row)));
        });
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public void clickHyperLink(String entryKey, String fieldName, int row) {
        act(() -> {
            EntryGrid grid = getControl(entryKey);
            grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row)));
        });
    }

    /** Puts the input focus on a control. */
    public void focus(String key) {
        act(() -> {
            Control control = getControl(key);
            if (control instanceof RichTextEditor) {
                ((RichTextEditor) control).getInputFocusListeners().forEach(l -> l.inputFocus(new FireFocusEvent(control)));
            }
        });
    }

    /**
     * Opens the lookup of a basedata field at a row (-1 for a header field). The BeforeF7Select
     * listeners run first; the lookup's parameter, with its filters, is returned, or null when a
     * listener cancelled it.
     */
    public ListShowParameter openLookup(String fieldKey, int row) {
        DynamicProperty property = model.getDataEntityType().findProperty(fieldKey);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(property.getRefEntity());
        lookup.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, lookup, row, "click");
        BasedataEdit edit = getControl(fieldKey);
        boolean[] cancelled = {false};
        act(() -> {
            for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
                listener.beforeF7Select(event);
            }
            cancelled[0] = event.isCancel();
        });
        if (cancelled[0]) {
            return null;
        }
        shownForms.add(new ShownForm(lookup));
        return lookup;
    }

    /** Answers the last confirm that waits for an answer. */
    public void answer(MessageBoxResult result) {
        Confirm confirm = null;
        for (int i = confirms.size() - 1; i >= 0 && confirm == null; i--) {
            if (confirms.get(i).answer == null) {
                confirm = confirms.get(i);
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("No confirm is waiting for an answer");
        }
        confirm.answer = result;
        Confirm answered = confirm;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, answered.listener.getCallBackId(), result);
        act(() -> fire(p -> {
            if (answered.listener.getPlugin() == null || answered.listener.getPlugin() == p) {
                p.confirmCallBack(event);
            }
        }));
    }

    /** Closes a form this form showed, handing its return data back to the opener. */
    public void closeShown(ShownForm shown, Object returnData) {
        act(() -> {
            if (shown.view != null) {
                shown.view.returnDataToParent(returnData);
                shown.view.close();
            } else {
                callBack(shown.parameter.getCloseCallBack(), returnData);
            }
        });
    }

    /** The last form this form showed, or null. */
    public ShownForm lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** The last notice, or null. */
    public Notice lastNotice() {
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }

    /** The last confirm, or null. */
    public Confirm lastConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    /** The tree control of a list, for lists. */
    TreeView treeView() {
        return getControl("treeview");
    }

    BillShowParameter billParameter(OperationStatus status, Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setStatus(status);
        bill.setPkId(pk);
        return bill;
    }
}
