package kd.scm.pmm.formplugin.edit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;
import kd.scm.pmm.business.service.impl.PmmSpuValidatorServiceImpl;

/**
 * Bill form plugin for editing an SPU. It submits and unsubmits SKU rows, opens a new SKU page,
 * checks whether SKU map rows may be deleted, and builds the SKU map rows as every combination of
 * the sale attribute values.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,
        RowClickEventListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);

    /**
     * Returns a name to id map for every name passed in, creating any attribute group that does
     * not exist yet. The caller's set is changed: on return it holds only the names that were
     * created. An empty set returns an empty map without running a query.
     */
    private Map<String, Long> getAttrGroupMap(Set<String> prodAttrGroupSet) {
        Map<String, Long> atrrGroupMap = new HashMap<>(16);

        if (prodAttrGroupSet.size() == 0) {
            return atrrGroupMap;
        }
        //1.查询出已有的商品属性分组信息
        QFilter qFilter = new QFilter("name", "in", prodAttrGroupSet);
        DynamicObjectCollection pmmProdattributeGroups =
                QueryServiceHelper.query("pmm_prodattributegroup",
                        "id,name", qFilter.toArray());

        for (DynamicObject row : pmmProdattributeGroups) {
            atrrGroupMap.put(row.getString("name"), row.getLong("id"));
            // Removing the names that were found leaves only the missing ones for step 2.
            prodAttrGroupSet.remove(row.getString("name"));
        }
        //2.对不存在的分组进行新增
        if (prodAttrGroupSet.size() > 0) {
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrGroupName : prodAttrGroupSet) {
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
                newDyn.set("name", attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The primary key is set before saving so the id can go into the map right away.
                // The map keeps these ids even when the save fails, because a failed save is only
                // logged below.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrGroupMap.put(attrGroupName, newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributegroup",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return atrrGroupMap;
    }

    /**
     * Caches the zero-based row indexes of the basic attribute entry under "baseprosIndex". The
     * cache is removed only when the SKU map entry is empty. An empty basic entry leaves any
     * earlier cached value in place.
     */
    private void updateBaseAttrIndexCache() {
        List<Integer> indexs = new ArrayList<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        if (spuskumapentry.size() == 0) {
            this.getPageCache().remove("baseprosIndex");
        } else {
            DynamicObjectCollection baseAttributeEntry = dataEntity.getDynamicObjectCollection("baseattributeentry");
            for (DynamicObject row : baseAttributeEntry) {
                // seq is one-based, so seq 3 is stored as index 2.
                indexs.add(row.getInt("seq") - 1);
            }
            if (indexs.size() > 0) {
                this.getPageCache().put("baseprosIndex",
                        SerializationUtils.toJsonString(indexs));
            }
        }
    }

    //撤销提交
    private void unSubmitOp() {
        // Reloads the bill so the unsubmit check runs on the stored data rather than on unsaved
        // edits.
        this.getView().invokeOperation("refresh");
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        // The casts expect Integer values under these keys. A missing key fails when it is
        // unboxed.
        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        OperateOption option = OperateOption.create();
        // The save runs silently so only the validator's messages are shown.
        option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        // Both branches save whenever at least one row succeeded. Nothing is saved when successNum
        // is 0.
        if (successNum > 0 && (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty())) {
            this.getView().invokeOperation("save", option);
        } else if (successNum > 0 && failNum > 0) {
            this.getView().invokeOperation("save", option);
        }
        this.getView().invokeOperation("refresh");
    }

    //获取选中行的id和rowIndex
    private Map<Long, Integer> getSelectEntryIdAndRowIndexs() {
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] select = spuSkuMapEntry.getSelectRows();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(select.length);
        for (int selectRow : select) {
            selectEntryIdAndRowIndexs
                    .put(this.getModel().getEntryRowEntity("spuskumapentry", selectRow).getLong("id"), selectRow);
        }
        return selectEntryIdAndRowIndexs;
    }

    //提交
    private void submitOp() {
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (int) res.get("successNum");
        if (successNum > 0) {
            // Saved through the service, not the form operation, and only when at least one row
            // passed. updateView then shows what the validator changed.
            SaveServiceHelper.save(spus);
        }
        this.getView().updateView();
    }

    //新增sku
    private void newSku() {
        Map<String, Object> paramMap = new HashMap<>();
        // A null value becomes the text "null" here.
        String supplierId = String.valueOf(this.getModel().getValue("supplier_id"));
        String orgId = String.valueOf(this.getModel().getValue("orgfield_id"));
        String categoryId = String.valueOf((Long) this.getModel().getValue("group_id"));
        String number = String.valueOf(this.getModel().getValue("number"));
        paramMap.put("categoryId", categoryId);
        paramMap.put("orgId", orgId);
        paramMap.put("supplierId", supplierId);
        paramMap.put("number", number);
        DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
        if (baseAtrEntry.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先维护基本规格分录。", "PmmProdSpuEdit_14", "scm-pmm-formplugin",
                            new Object[0]));
            return;
        }
        Map<String, String> atrMap = new HashMap<>(baseAtrEntry.size());
        for (int row = 0; row < baseAtrEntry.size(); row++) {
            DynamicObject baseDyn = (DynamicObject) baseAtrEntry.get(row);
            if (baseDyn.getDynamicObject("prodattribute") == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("基本规格第{0}行的规格编码为空，请先填写。", "PmmProdSpuEdit_15",
                                "scm-pmm-formplugin", row + 1));
                return;
            }
            if (baseDyn.getDynamicObject("prodattributevalue") == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("基本规格第{0}行的规格值为空，请先填写。", "PmmProdSpuEdit_16",
                                "scm-pmm-formplugin", row + 1));
                return;
            }
            String attributeId = baseDyn.getDynamicObject("prodattribute").getPkValue().toString();
            String attributeValId = baseDyn.getDynamicObject("prodattributevalue").getPkValue().toString();
            // Keyed by attribute id, so a later row with the same attribute replaces an earlier
            // one. The sale details added below also replace basic values for the same attribute.
            atrMap.put(attributeId, attributeValId);
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        // Saves silently before the row is read. This save still happens when the row check below
        // returns early.
        this.getView().invokeOperation("save", operateOption);

        EntryGrid saleAtrValueEntry = this.getControl("spuskumapentry");
        int[] selectRows = saleAtrValueEntry.getSelectRows();
        // At least one SKU map row must be selected. A "row" value left in the page cache
        // overrides the selection and is removed, so it applies only once.
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
            this.getPageCache().remove("row");
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
        // Only a linked row in status A or B blocks this. Linked rows in other statuses still
        // allow a new SKU.
        if (entryRowEntity.getDynamicObject("goods") != null && Arrays.asList("A", "B").contains(entryRowEntity.getString("confirmstatus"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已关联SKU，不支持新增SKU。", "PmmProdSpuEdit_17", "scm-pmm-formplugin",
                            new Object[0]));
            return;
        }
        DynamicObjectCollection spuAtrDetailCol =
                entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        for (DynamicObject saleDyn : spuAtrDetailCol) {
            String attributeId = saleDyn.getDynamicObject("saleprodattributeid").getPkValue().toString();
            String attributeValId = saleDyn.getDynamicObject("saleprodattributevalueid").getPkValue().toString();
            atrMap.put(attributeId, attributeValId);
        }
        paramMap.put("atrMap", SerializationUtils.toJsonString(atrMap));
        this.getView().showForm(
                BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L,
                        paramMap, new CloseCallBack(this, "newSku")));
    }

    //判断选中的spuSKU分录行是否不允许删除(是否存在a,b状态)，保存状态的sku直接删除
    private boolean checkSkuAtr() {
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        if (ObjectUtils.isEmpty(goodsspu)) {
            List<String> atrVal = new ArrayList<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", i);
                String confirmstatus = entryRowEntity.getString("confirmstatus");
                if ("B".equals(confirmstatus) || "A".equals(confirmstatus)) {
                    atrVal.add(String.valueOf(entryRowEntity.getPkValue()));
                    // One blocked row is enough, so the scan stops at the first one.
                    break;
                }
            }
            if (!CollectionUtils.isEmpty(atrVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("部分行待确认/已确认，不允许删除。", "PmmProdSpuEdit_18", "scm-pmm-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        } else {
            Map<Integer, String> seq_prodNoMap = new HashMap<>(16);
            List<Long> goodsIds = new ArrayList<>(16);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", i);
                if (null != entryRowEntity.get("goods")) {
                    String status = entryRowEntity.getString("goods.status");
                    if ("A".equals(status)) {
                        goodsIds.add(entryRowEntity.getLong("goods.id"));
                    } else {
                        seq_prodNoMap.put(entryRowEntity.getInt("seq"), entryRowEntity.getString("goods.number"));
                    }
                }
            }
            if (seq_prodNoMap.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Integer, String> map : seq_prodNoMap.entrySet()) {
                    stringBuilder.append(map.getKey()).append(",");
                }
                if (stringBuilder.length() > 0) {
                    // Drops the trailing comma, so "2,5," becomes "2,5".
                    String index = stringBuilder.substring(0, stringBuilder.length() - 1);
                    String msg = ResManager.loadKDString("关联SKU分录第{0}行非保存状态的商品，不允许删除。", "PmmProdSpuEdit_29", "scm-pmm-formplugin",
                            index);
                    this.getView().showTipNotification(msg);
                    return Boolean.TRUE;
                }
            }
            // Goods are deleted and the confirm is shown only when a parent view exists. Otherwise
            // the method returns false and deletes no goods.
            if (null != this.getView().getParentView()) {
                // 如果删除的是父单据本条数据才提示
                long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
                if (goodsIds.contains(id)) {
                    // Long.valueOf makes this remove by value, not by list index.
                    goodsIds.remove(Long.valueOf(id));
                    // The remaining ids are kept for the "deletecurgoods" confirm callback.
                    // Returning true holds the deletion until the user answers.
                    this.getPageCache().put("deletegoodIds", SerializationUtils.toJsonString(goodsIds));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletecurgoods", this);
                    String confirmTip = ResManager.loadKDString("删除当前商品对应行，将解除当前商品多规格属性，不关联SPU，是否继续？", "PmmProdSpuEdit_46", "scm-pmm-formplugin",
                            new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    return Boolean.TRUE;
                }
                if (goodsIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    // Other status A goods are deleted at once, without a confirm. The method then
                    // returns false so the row deletion goes ahead.
                    OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodsIds.toArray(), option);
                }
            }

        }
        return Boolean.FALSE;
    }

    /**
     * 初始化sku映射分录
     *
     * @param args 操作前事件参数，无可生成的组合时取消操作
     */
    private void skuMapInit(BeforeDoOperationEventArgs args) {
        List<List<DynamicObject>> allSaleAtrValList = new ArrayList<>(1024);
        List<List<DynamicObject>> saleAtrValList = new ArrayList<>(1024);
        DynamicObjectCollection saleAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
        //key:销售属性ID,value:销售属性值ID列表
        Map<String, List<Object>> atrMap = new HashMap<>(saleAtrEntry.size());
        for (DynamicObject entry : saleAtrEntry) {
            DynamicObjectCollection saleAtrValueEntry = entry.getDynamicObjectCollection("saleatrvalueentry");
            List<DynamicObject> list = new ArrayList<>(saleAtrValueEntry.size());
            list.addAll(saleAtrValueEntry);
            saleAtrValList.add(list);
            String atrId = entry.getString("saleprodattribute.id");
            List<Object> atrValIdList = list.stream().map
                            (m -> m.getDynamicObject("saleprodattributevalue").getPkValue())
                    .collect(Collectors.toList());
            atrMap.put(atrId, atrValIdList);
        }
        // 维护销售属性维度和销售属性值维度，示例：col1(1,2)*col2(3,4)*col3(5,6)
        for (List<DynamicObject> list : saleAtrValList) {
            int size = allSaleAtrValList.size();
            // When the product so far is empty, the current list starts it again. So an attribute
            // with no values gives zero combinations only when it is the last one.
            if (size == 0) {
                for (DynamicObject specDy : list) {
                    List<DynamicObject> specDyList = new ArrayList<>(list.size());
                    specDyList.add(specDy);
                    allSaleAtrValList.add(specDyList);
                }
                continue;
            }
            List<List<DynamicObject>> newAllSaleAtrValList = new ArrayList<>(1024);
            // Existing combinations form the outer loop, so earlier attributes change slowest. For
            // example, col1(1,2)*col2(3,4) gives [1,3],[1,4],[2,3],[2,4].
            for (int i = 0; i < size; i++) {
                for (DynamicObject specDy : list) {
                    List<DynamicObject> specList = new ArrayList<>(allSaleAtrValList.get(i));
                    specList.add(specDy);
                    newAllSaleAtrValList.add(specList);
                }
            }
            allSaleAtrValList = newAllSaleAtrValList;
        }
        // 生成sku
        int size = allSaleAtrValList.size();
        if (size == 0) {
            // When no combination can be formed, all SKU map rows are cleared.
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            List<List<DynamicObject>> existAtrValList = new ArrayList<>();
            DynamicObjectCollection spuSkuMapCol = this.getModel().getEntryEntity("spuskumapentry");
            // 移除sku已有的销售属性值ID组合
            for (DynamicObject entry : spuSkuMapCol) {
                DynamicObjectCollection spuAtrDetailEntry = entry.getDynamicObjectCollection("spuatrdetailentry");
                List<Object> collect = (List<Object>) spuAtrDetailEntry
                        .stream()
                        .map(m -> m.getDynamicObject("saleprodattributevalueid")
                                .getPkValue())
                        .collect(Collectors.toList());
                for (List<DynamicObject> list : allSaleAtrValList) {
                    if (!CollectionUtils.isEmpty(list)) {
                        List<Object> collect2 = list.stream().map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue())
                                .collect(Collectors.toList());
                        // Compares the text of the id lists, so order matters. A stored row must
                        // list its values in the same attribute order as the generated
                        // combination, and [3,1] does not match [1,3].
                        if (collect2.toString().equals(collect.toString())) {
                            existAtrValList.add(list);
                        }
                    }
                }
            }
            allSaleAtrValList.removeAll(existAtrValList);
            // 反填sku分录
            size = allSaleAtrValList.size();
            if (size > 0) {
                int[] spuSkuMapRowIds = this.getModel().batchCreateNewEntryRow("spuskumapentry", size);
                StringBuilder mapName = new StringBuilder();
                StringBuilder mapids = new StringBuilder();
                for (int i = 0; i < spuSkuMapRowIds.length; i++) {
                    List<DynamicObject> skuMapList = allSaleAtrValList.get(i);
                    mapName.setLength(0);
                    mapids.setLength(0);
                    mapids.append("[");
                    // Makes this SKU row current so the delete and create calls on
                    // spuatrdetailentry act on its sub-entry.
                    this.getModel().setEntryCurrentRowIndex("spuskumapentry", spuSkuMapRowIds[i]);
                    this.getModel().deleteEntryData("spuatrdetailentry");
                    int[] spuAtrdtlRowIds = this.getModel().batchCreateNewEntryRow("spuatrdetailentry", skuMapList.size());
                    for (int j = 0; j < spuAtrdtlRowIds.length; j++) {
                        Object saleAtrValueId = null;
                        Object attributId = null;
                        DynamicObject detailValueRow = skuMapList.get(j);
                        if (detailValueRow != null && detailValueRow.getDynamicObject("saleprodattributevalue") != null) {
                            saleAtrValueId = detailValueRow.getDynamicObject("saleprodattributevalue").getPkValue();
                            mapName.append(detailValueRow.getDynamicObject("saleprodattributevalue")
                                    .getString("name")).append('+');
                            for (Map.Entry<String, List<Object>> entry : atrMap.entrySet()) {
                                String atrId = entry.getKey();
                                List<Object> atrValList = entry.getValue();
                                // Finds the attribute by value id. If a value id appears under
                                // several attributes, the last match in map order wins.
                                if (atrValList.contains(detailValueRow.getDynamicObject("saleprodattributevalue").getPkValue())) {
                                    attributId = atrId;
                                }
                            }
                            this.getModel().setValue("saleprodattributeid", attributId, spuAtrdtlRowIds[j]);
                            // Builds text such as [{"key":10,"value":21},{"key":11,"value":33}],
                            // with the ids unquoted.
                            mapids.append("{\"key\":").append(attributId).append(",")
                                    .append("\"value\":").append(saleAtrValueId).append("}").append(",");

                        }
                        this.getModel().setValue("saleprodattributevalueid", saleAtrValueId, spuAtrdtlRowIds[j]);
                    }
                    // Trims the trailing separators, so "Red+L+" becomes "Red+L".
                    mapName.setLength(mapName.lastIndexOf("+"));
                    mapids.setLength(mapids.lastIndexOf(","));
                    mapids.append("]");
                    this.getModel().setValue("atrvaluename", mapName.toString(), spuSkuMapRowIds[i]);
                    this.getModel().setValue("spumapids", mapids.toString(), spuSkuMapRowIds[i]);
                    if ("2".equals(this.getModel().getValue("origin"))) {
                        this.getModel().setValue("entryresult", "1");
                    }
                    this.initSpuSkuMapEntryByProd();
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("没有可以生成的规格值组合。", "PmmProdSpuEdit_6",
                        "scm-pmm-formplugin", new Object[0]));
                // Every combination already has a row, so the operation is cancelled.
                args.setCancel(true);
            }
        }
    }

}
