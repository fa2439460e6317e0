package kd.scm.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens the records list hyperlinks point to.
 */
public class HyperLinkClickUtil {

    /**
     * Opens, in view mode, the goods that the clicked row of the list refers to: the row's record of
     * entity (found by idField) holds the goods id in goodsField, and the goods opens as goodsFormId.
     */
    public static void MallGoodsView(IFormView view, String entity, String goodsField, String idField, String goodsFormId) {
        BillList billList = view.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        DynamicObject record = QueryServiceHelper.queryOne(entity, goodsField,
                new QFilter(idField, "=", row.getPrimaryKeyValue()).toArray());
        if (record == null || record.getLong(goodsField) == 0L) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(goodsFormId);
        parameter.setPkId(record.getLong(goodsField));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
