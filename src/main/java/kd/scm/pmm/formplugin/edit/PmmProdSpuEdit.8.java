package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 商品SPU编辑界面插件
 *
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        HyperLinkClickListener {

    /**
     * With a goodsspu parameter, Yes rewrites the existing SKU mapping rows in place, No drops the
     * values and relinks, and anything else restores the old text. Without it there are only two
     * outcomes: Yes drops and relinks, anything else restores.
     */
    private void doSaleProdAttrvalTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int salevalrowIndex = getCacheSaleValRowIndex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("goodsspu")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                updateSkuEntryBySaleAttrchanage();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                // 删除销售值属性
                deleteAtrVal();
                // 更新销售属性值
                updateSaleProdAttrValDynByText(salevalrowIndex);
            } else {
                revertOldValueText("saleprodattrvaluetext", salevalrowIndex);
            }
        } else {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 删除销售值属性
                deleteAtrVal();
                // 更新销售属性值
                updateSaleProdAttrValDynByText(salevalrowIndex);
            } else {
                revertOldValueText("saleprodattrvaluetext", salevalrowIndex);
            }
        }
    }

    private void updateSaleProdAttrValDynByText(int rowIndex) {
        int salerowIndex = getCacheSaleRowIndex();
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", rowIndex);
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", QCP.equals, String.valueOf(newValue));
            Object prodattributevaluetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(prodattributevaluetext)) {
                qFilter.and(new QFilter("group.name", QCP.equals, String.valueOf(prodattributevaluetext)));
            }
            DynamicObjectCollection pmmAtrrs =
                    QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            // When several values share the name, the first one returned is linked. When none
            // match, the typed text stays without a link.
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性值的时候会触发saleprodattrvaluetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                // The value row is addressed by its own index and by the parent sale attribute
                // row, because saleatrvalueentry sits under saleattributeentry.
                this.getModel().setValue("saleprodattributevalue", atrrId, rowIndex, salerowIndex);
            }
        }
    }

    private void doSaleProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int salerowIndex = getCacheSaleRowIndex();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Changing a sale attribute invalidates both its values and the SKU combinations built
            // from them, so both entries are cleared before relinking.
            this.getModel().deleteEntryData("spuskumapentry");
            this.getModel().deleteEntryData("saleatrvalueentry");
            updateSaleProdAttrDynByText(salerowIndex);
        } else {
            revertOldValueText("saleprodattributetext", salerowIndex);
        }
    }

    private void updateSaleProdAttrDynByText(int rowIndex) {
        // 更新销售属性
        Object newValue = this.getModel().getValue("saleprodattributetext", rowIndex);
        // 新值为空，直接返回
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("prodattributename.name", QCP.equals, String.valueOf(newValue));
            DynamicObject group = this.getModel().getDataEntity(true).getDynamicObject("group");
            if (null != group) {
                qFilter.and(new QFilter("group.id", QCP.equals, group.getLong("id")));
            }
            // Sale attributes are looked up with attributetype 2 and base attributes with 1. A
            // name that exists only under the other type finds nothing.
            qFilter.and(new QFilter("attributetype", QCP.equals, "2"));
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributegroup.name", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性的时候会触发saleprodattributetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("saleprodattribute", atrrId, rowIndex);
                // The group text is set to null, not to an empty string, when the matched
                // attribute has no group name.
                if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
                    this.getModel().setValue("saleprodattrgrouptext", pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
                } else {
                    this.getModel().setValue("saleprodattrgrouptext", null, rowIndex);
                }
            }
        }
    }

    private void doProdAttributeValueTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int baseIndex = getCacheBaseRowIndex();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The value is relinked first and the SKU mapping entry cleared afterwards. The sale
            // attribute path instead clears before relinking.
            updateProAttrValDynByText(baseIndex);
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            revertOldValueText("prodattributevaluetext", baseIndex);
        }
    }

    private void updateProAttrValDynByText(int rowIndex) {
        // 更新基础属性值
        Object newValue = this.getModel().getValue("prodattributevaluetext", rowIndex);
        Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
        // 新值为空，直接返回
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", QCP.equals, String.valueOf(newValue));
            if (!ObjectUtils.isEmpty(prodattributetext) && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                qFilter.and(new QFilter("group.name", QCP.equals, String.valueOf(prodattributetext).trim()));
            }
            DynamicObjectCollection pmmAtrrs =
                    QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性值的时候会触发prodattributevaluetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("prodattributevalue", atrrId, rowIndex);
            }
        }
    }

    private void doProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int baseIndex = getCacheBaseRowIndex();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 清空属性值与SKU映射关系
            this.getModel().deleteEntryData("spuskumapentry");
            // 更新基础属性
            updateProdAttrDynByText(baseIndex);
        } else {
            revertOldValueText("prodattributetext", baseIndex);
        }
    }

    private void updateProdAttrDynByText(int rowIndex) {
        // 更新基础属性
        Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
        // 新值为空，直接返回
        if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext))) {
            QFilter qFilter = new QFilter("prodattributename.name", QCP.equals, String.valueOf(prodattributetext));
            DynamicObject group = this.getModel().getDataEntity(true).getDynamicObject("group");
            if (null != group) {
                qFilter.and(new QFilter("group.id", QCP.equals, group.getLong("id")));
            }
            qFilter.and(new QFilter("attributetype", QCP.equals, "1"));
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributegroup.name", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性的时候会触发prodattributetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("prodattribute", atrrId, rowIndex);
                if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
                    this.getModel().setValue("prodattributegrouptext", pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
                } else {
                    this.getModel().setValue("prodattributegrouptext", null, rowIndex);
                }
            }
        }
    }

    /**
     * Restores the text cached before the edit. The ignore flag keeps this write from triggering
     * the confirm handling again.
     */
    private void revertOldValueText(String fieldName, int rowIndex) {
        String oldvaluetext = this.getPageCache().get("oldvaluetext");
        // 回写旧文本时不再触发文本变更处理
        this.getPageCache().put("ignoretextchange", "true");
        // An empty cached value clears the field instead of writing an empty string.
        if (StringUtils.isEmpty(oldvaluetext)) {
            this.getModel().setValue(fieldName, null, rowIndex);
        } else {
            this.getModel().setValue(fieldName, oldvaluetext, rowIndex);
        }
    }

    /**
     * Renames the selected sale attribute value inside every SKU mapping row that refers to it, or
     * removes those rows when the new text is empty. It then relinks the value and notifies the
     * parent view.
     */
    private void updateSkuEntryBySaleAttrchanage() {
        // 1、根据saleatrvalueentry销售属性值包含的哪些sku属性值，去修改相应spu属性映射实体
        // 2、更新界面数据并通知父界面。

        List<Long> deleteGoodsIds = new ArrayList<>(16);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        int salerowIndex = getCacheSaleRowIndex();
        int salevalrowIndex = getCacheSaleValRowIndex();
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", salevalrowIndex);
        long newAtrrId = 0L;
        // 根据新文本查询属性值
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", QCP.equals, String.valueOf(newValue));
            Object prodattributevaluetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(prodattributevaluetext)) {
                qFilter.and(new QFilter("group.name", QCP.equals, String.valueOf(prodattributevaluetext)));
            }
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                newAtrrId = pmmAtrrs.get(0).getLong("id");
            }
        }

        //销售属性值对象
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", salevalrowIndex);
        //修改前销售属性值Id
        long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
        if (atrValueId != 0) {
            List<Integer> delRow = new ArrayList<>();
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                int seq = dynamicObject.getInt("seq");
                // A row counts as affected when the text of its spumapids contains the old value
                // id.
                if (mapJson.contains(String.valueOf(atrValueId))) {
                    // spu属性根据销售属性修改而定
                    delRow.add(seq - 1);
                    // Goods are only queued for deletion when the row's goods has status A and the
                    // new text is empty, meaning the value is being removed rather than renamed.
                    if (null != dynamicObject.get("goods") && "A".equals(dynamicObject.getString("goods.status")) && (null == newValue || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
                        // 需要删除商品
                        deleteGoodsIds.add(dynamicObject.getLong("goods.id"));
                    }
                }
            }
            if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
                // Non-empty text that matches no stored value ends the method here. Rows, goods,
                // the linked value and the parent view are all left untouched.
                if (0L == newAtrrId) {
                    return;
                }
                Object attrValueName = String.valueOf(newValue).trim();
                for (Integer seq : delRow) {
                    Object spumapids = this.getModel().getValue("spumapids", seq);
                    // The old id is replaced by the new id in the mapping text. For example, with
                    // old id 101 and new id 307, each 101 in the text becomes 307.
                    String newSpuMapIds = String.valueOf(spumapids).replace(String.valueOf(atrValueId), String.valueOf(newAtrrId));
                    this.getModel().setValue("spumapids", newSpuMapIds, seq);
                    Object atrvaluename = this.getModel().getValue("atrvaluename", seq);
                    // Both atrvaluename and skuname are rewritten by replacing the old value's
                    // name with the trimmed new text.
                    String newAttrValeName = String.valueOf(atrvaluename).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    this.getModel().setValue("atrvaluename", newAttrValeName, seq);
                    Object skuName = this.getModel().getValue("skuname", seq);
                    String newSkuName = String.valueOf(skuName).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    this.getModel().setValue("skuname", newSkuName, seq);
                    // 属性明细
                    DynamicObjectCollection spuatrdetailentry = (DynamicObjectCollection) this.getModel().getValue("spuatrdetailentry", seq);
                    for (DynamicObject subRow : spuatrdetailentry) {
                        DynamicObject saleprodattributevalueid = subRow.getDynamicObject("saleprodattributevalueid");
                        if (atrValueId == saleprodattributevalueid.getLong("id")) {
                            // The subentry row index is its seq minus one, inside parent row seq.
                            // The value is set through the _id key, which takes the id directly.
                            this.getModel().setValue("saleprodattributevalueid_id", newAtrrId, subRow.getInt("seq") - 1, seq);
                        }
                    }
                }
            } else {
                // All matched rows are deleted in one call, using the indexes collected above.
                int[] seqs = delRow.stream().mapToInt(Integer::intValue).toArray();
                this.getModel().deleteEntryRows("spuskumapentry", seqs);
            }
        }
        // 删除商品，父界面当前商品不在删除之列
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()) {
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            // Long.valueOf makes this call remove the element equal to the id, not the element at
            // that position. The goods shown in the parent view is therefore never deleted from
            // here.
            deleteGoodsIds.remove(Long.valueOf(id));
            if (deleteGoodsIds.size() > 0) {
                OperateOption option = OperateOption.create();
                // Both switches are passed as strings to the delete operation on pmm_prodmanage.
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", deleteGoodsIds.toArray(), option);
            }
        }
        // The flag is set before relinking so the resulting text change is not handled as a new
        // user edit.
        this.getPageCache().put("ignoretextchange", "true");
        // A newAtrrId of 0 means no value was found or the text was empty, so the link is cleared.
        if (0L != newAtrrId) {
            this.getModel().setValue("saleprodattributevalue", newAtrrId, salevalrowIndex, salerowIndex);
        } else {
            this.getModel().setValue("saleprodattributevalue", null, salevalrowIndex, salerowIndex);
        }
        // Sends the changes to the parent view; this happens only when the early return above was
        // not taken.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Confirm and newSku both reload the form. The other action ids are the names of the text
        // fields whose selection dialog just closed.
        switch (actionId) {
            case "confirmActionId":
            case "newSku":
                // 新增SKU后，刷新界面
                this.getView().invokeOperation("refresh");
                break;
            //基础属性组
            case "prodattributegrouptext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributegrouptext");
                break;
            //基础属性
            case "prodattributetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributetext");
                break;
            //基础属性值
            case "prodattributevaluetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributevaluetext");
                break;
            //销售属性
            case "saleprodattributetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salerowIndex", "saleattributeentry", "saleprodattributetext");
                break;
            //销售属性组
            case "saleprodattrgrouptext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salerowIndex", "saleattributeentry", "saleprodattrgrouptext");
                break;
            //销售属性值
            case "saleprodattrvaluetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salevalrowIndex", "saleatrvalueentry", "saleprodattrvaluetext");
                break;
            default:
                break;
        }
    }

    /**
     * The target row index comes from the page cache key for that entry and falls back to row 0
     * when nothing is cached. A closed dialog without return data changes nothing.
     */
    private void dealBaseAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String indexCache, String entryKey, String fieldname) {
        if (null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String baseRowIndex = getPageCache().get(indexCache);
            if (StringUtils.isEmpty(baseRowIndex)) {
                baseRowIndex = "0";
            }
            int index = Integer.parseInt(baseRowIndex);
            // Attribute fields show the attribute name looked up by id. Group and value fields use
            // the display name of the selected row.
            if (fieldname.equals("prodattributetext") || fieldname.equals("saleprodattributetext")) {
                updateField(rows, index, entryKey, fieldname);
            } else {
                updateFieldValue(rows, index, entryKey, fieldname);
            }

        }
    }

    private void updateField(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        if (rows.size() > 1) {
            // Extra rows are added for every selection beyond the first, and selections are
            // written to consecutive rows from index. For example, three selections starting at
            // row 2 fill rows 2, 3 and 4.
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            Set<Long> idSet = new HashSet<>();
            Map<Object, String> id2ProdAtrNameMap = new HashMap<>(16);
            for (ListSelectedRow row : rows) {
                // Primary keys are cast to Long, so the selection list must return Long ids.
                idSet.add((Long) row.getPrimaryKeyValue());
            }
            QFilter qFilter = new QFilter("id", QCP.in, idSet);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributename.name", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                id2ProdAtrNameMap.put(dynamicObject.get("id"), dynamicObject.getString("prodattributename.name"));
            }
            for (ListSelectedRow row : rows) {
                // A selected id missing from the query result writes a null name to its row.
                String name = id2ProdAtrNameMap.get(row.getPrimaryKeyValue());
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            QFilter qFilter = new QFilter("id", QCP.equals, rows.get(0).getPrimaryKeyValue());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute", "prodattributename.name", qFilter.toArray());
            // A single selection assumes the query returns a row; get(0) throws when it returns
            // nothing.
            String name = dynamicObjectCollection.get(0).getString("prodattributename.name");
            this.getModel().setValue(fieldname, name, index);
        }
    }

    private void updateFieldValue(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        // 选择了行
        if (rows.size() > 1) {
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            String name = rows.get(0).getName();
            this.getModel().setValue(fieldname, name, index);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form skips the unsaved-changes check.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String fieldKey = arg0.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
        switch (fieldKey) {
            case "supplier": {
                // 只显示商城中已启用的供应商
                Set<Long> supIdList = getSupplierIds();
                QFilter filter = new QFilter("id", QCP.in, supIdList);
                showParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            }
            case "prodattribute":
                getAtrFilters(showParameter, fieldKey);
                break;
            case "prodattributevalue": {
                // The value list is filtered by the attribute read without a row index.
                DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
                getAtrValFilters(showParameter, arg0, prodAttribute);
                break;
            }
            case "saleprodattribute":
                getAtrFilters(showParameter, fieldKey);
                break;
            case "saleprodattributevalue": {
                DynamicObject prodAtribute = (DynamicObject) this.getModel().getValue("saleprodattribute");
                getAtrValFilters(showParameter, arg0, prodAtribute);
                break;
            }
            case "goods":
                getGoodsFilters(showParameter, arg0);
                break;
            case "orgfield":
                showOrgFrom(arg0);
                break;
            default:
                break;
        }
    }

    private Set<Long> getSupplierIds() {
        QFilter qFilter = new QFilter("mallstatus", QCP.equals, "B");
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection malSups = QueryServiceHelper.query("bd_malsupplier", "id", qFilter.toArray());
        Set<Long> supIds = new HashSet<>(16);
        for (DynamicObject row : malSups) {
            supIds.add(row.getLong("id"));
        }
        return supIds;
    }

    private void showOrgFrom(BeforeF7SelectEvent arg0) {
        ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_spu");
        // Existing list filters are dropped first, so the permission filter for pmm_spu is the
        // only one left on the organisation list.
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", QCP.in, userHasAllPurPermissionOrgs));
    }

}
