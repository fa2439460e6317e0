/*
 * Builds show parameters for three kinds of form: a bill in a given status, a dynamic form with a
 * chosen show type, and the bos_list list of an entity in a new main tab. Each builder sets the
 * form and open style, then ends in fill, which attaches custom parameters and a close callback.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Builds the show parameters of bills, dialogs and lists.
 */
public class BillFormUtil {

    /** A bill in the given status; a pk id of 0 opens no stored record. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            long pkId, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        // A zero id is kept off the parameter instead of being set as pk 0.
        if (pkId != 0L) {
            parameter.setPkId(pkId);
        }
        fill(parameter, params, closeCallBack);
        return parameter;
    }

    /** A dialog form. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        fill(parameter, params, closeCallBack);
        return parameter;
    }

    /** The list of an entity in a new tab. */
    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        // The form shown is always bos_list; the formId argument is passed as the bill form id, so
        // it names the entity listed, not the form opened.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fill(parameter, params, closeCallBack);
        return parameter;
    }

    /**
     * A null params map or null callback is skipped, so the parameter keeps its own default
     * instead of being set to null.
     */
    private static void fill(FormShowParameter parameter, Map<String, Object> params, CloseCallBack closeCallBack) {
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
    }
}
