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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * 标准产品 编辑页面插件
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,RowClickEventListener, HyperLinkClickListener {

    /**
     * Fills the associated SKU rows from the parent goods form. It only runs when the form has a
     * parent view and was opened with the "goodsspu" parameter. Rows that already have goods are
     * left as they are.
     */
    private void initSpuSkuMapEntryByProd() {
        IFormView pView = getView().getParentView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (null == pView || null == customParams.get("goodsspu")) {
            return;
        }

        IDataModel pModel = pView.getModel();
        DynamicObjectCollection tarCols = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        IDataModel model = this.getModel();

        boolean isExistGoods = false;
        long goodsId = pModel.getDataEntity(true).getLong("id");

        DynamicObject curRow = null;
        // This looks for the row bound to the parent's goods id. Its pictures and rich text become
        // the template for rows with no goods. If no row matches, the values come from the parent
        // model and its rich-text editors instead.
        for (DynamicObject row : tarCols) {
            DynamicObject goods = row.getDynamicObject("goods");
            if (null != goods && goodsId == goods.getLong("id")) {
                curRow = row;
                break;
            }
        }

        for (DynamicObject row : tarCols) {
            // This turns the 1-based seq into the 0-based model index, e.g. seq 3 gives index 2.
            // It relies on seq matching the row's position in the collection.
            int index = row.getInt("seq") - 1;
            // Any row that already has goods sets isExistGoods, which stops the first row from
            // being bound to the parent goods below.
            if (null != model.getValue("goods", index)) {
                isExistGoods = true;
                continue;
            }
            // 默认商品名称=名称 + 规格值
            Object atrvaluename = this.getModel().getValue("atrvaluename", index);
            // The default SKU name is the product name, a space, then the spec values with "+"
            // turned into spaces. For example, name "Pen" with atrvaluename "Red+L" gives "Pen Red
            // L".
            model.setValue("skuname", this.getModel().getValue("name") + " " + String.valueOf(atrvaluename).replace("+"," "), index);

            // 子行全新建时，设置对应默认的[主显商品信息]字段值，信息取自于父行[商品信息]；
            model.setValue("taxprice", pModel.getValue("taxprice"), index);
            model.setValue("taxrateid", pModel.getValue("taxrateid"), index);
            model.setValue("price", pModel.getValue("price"), index);
            model.setValue("curr", pModel.getValue("curr"), index);
            model.setValue("taxtype", pModel.getValue("taxtype"), index);

            if (null != curRow) {
                model.setValue("thumbnail", curRow.getString("thumbnail"), index);
                model.setValue("picture1", curRow.getString("picture1"), index);
                model.setValue("picture2", curRow.getString("picture2"), index);
                model.setValue("picture3", curRow.getString("picture3"), index);
                model.setValue("picture4", curRow.getString("picture4"), index);
                model.setValue("content", curRow.getString("content"), index);
                model.setValue("content_tag", curRow.getString("content_tag"), index);
                model.setValue("specification", curRow.getString("specification"), index);
                model.setValue("specification_tag", curRow.getString("specification_tag"), index);
                model.setValue("packinglist", curRow.getString("packinglist"), index);
                model.setValue("guarantee", curRow.getString("guarantee"), index);
            } else {
                model.setValue("thumbnail", pModel.getValue("thumbnail"), index);
                model.setValue("picture1", pModel.getValue("picture1"), index);
                model.setValue("picture2", pModel.getValue("picture2"), index);
                model.setValue("picture3", pModel.getValue("picture3"), index);
                model.setValue("picture4", pModel.getValue("picture4"), index);
                // Description and specification are read as text from the parent's rich-text
                // controls. The same text goes into both the plain field and its _tag field.
                RichTextEditor contentCtl = (RichTextEditor) this.getView().getParentView().getControl("richtexteditorap");
                RichTextEditor specificationCtl = (RichTextEditor) this.getView().getParentView().getControl("richtexteditorap1");
                Object packinglist = pModel.getValue("packinglist");
                Object guarantee = pModel.getValue("guarantee");
                model.setValue("content", contentCtl.getText(), index);
                model.setValue("content_tag", contentCtl.getText(), index);
                model.setValue("specification", specificationCtl.getText(), index);
                model.setValue("specification_tag", specificationCtl.getText(), index);
                model.setValue("packinglist", packinglist, index);
                model.setValue("guarantee", guarantee, index);
            }
        }

        // This runs only when no row had goods and at least one row exists. Row 0 is then tied to
        // the parent. Goods are set only if the parent is already saved (id is not 0), and the SKU
        // number only if the parent number is not empty.
        if (!isExistGoods && tarCols.size() > 0) {
            DynamicObject dataEntity = pModel.getDataEntity(true);

            if (0L != pModel.getDataEntity(true).getLong("id")) {
                model.setValue("goods", pModel.getDataEntity(true), 0);
            }

            if (!ObjectUtils.isEmpty(pModel.getValue("number"))) {
                model.setValue("skunumber", pModel.getValue("number"), 0);
            }

            // Row 0 is locked unless the parent goods status is "A".
            if (!"A".equals(dataEntity.getString("status"))) {
                EntryGrid saleAtrEntryGrid = (EntryGrid) this.getControl("spuskumapentry");
                saleAtrEntryGrid.setRowLock(Boolean.TRUE, new int[]{0});
            }
        }
    }

    /**
     * This checks the specs and, when opened from goods, the parent's basic info. It then invokes
     * "save". It returns true only if that save succeeds.
     */
    private boolean dataCheck() {
        DynamicObjectCollection attributeCol = getModel().getEntryEntity("saleattributeentry");
        if(attributeCol==null||attributeCol.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先添加规格","PmmProdSpuEdit_19",
                    "scm-pmm-formplugin",new Object[0]));
            return false;
        }
        // 从商品打开时，校验基本信息必填项
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("goodsspu") && null != this.getView().getParentView()) {
            IDataModel skuModel = this.getView().getParentView().getModel();
            DynamicObject skuDataEntity = skuModel.getDataEntity();
            String name = skuDataEntity.getString("name");
            if (StringUtils.isEmpty(name)) {
                // On missing basic info, the parent gets the "mulmodelcache" flag and its
                // "mulmodel" switch is turned back off before the tip is shown.
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", false);
                String msg = ResManager.loadKDString("请录入基本信息：商品名称。", "PmmProdSpuEdit_51", "scm-pmm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return false;
            }

            DynamicObject supplier = skuDataEntity.getDynamicObject("supplier");
            if (null == supplier) {
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", false);
                String msg = ResManager.loadKDString("请录入基本信息：所属商家。", "PmmProdSpuEdit_52", "scm-pmm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return false;
            }

            DynamicObject createorg = skuDataEntity.getDynamicObject("createorg");
            if (null == createorg) {
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", false);
                String msg = ResManager.loadKDString("请录入基本信息：创建组织。", "PmmProdSpuEdit_53", "scm-pmm-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return false;
            }
        }

        for(int i=0; i<attributeCol.size(); i++) {
            // 保存数据前检查规格值的准确性，必填非空校验
            String saleprodattributetext = attributeCol.get(i).getString("saleprodattributetext").trim();
            if(StringUtils.isEmpty(saleprodattributetext.trim())) {
                // The row number shown is 1-based, e.g. i = 0 is shown as row 1.
                this.getView().showTipNotification(ResManager.loadKDString("第{0}行规格名称为空。","PmmProdSpuEdit_41", "scm-pmm-formplugin", new Object[] { i + 1 }));
                return false;
            }

            DynamicObjectCollection subRowObjs = attributeCol.get(i).getDynamicObjectCollection("saleatrvalueentry");
            if(subRowObjs==null||subRowObjs.size()==0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s请先添规格值。","PmmProdSpuEdit_21",
                        "scm-pmm-formplugin",new Object[0]),saleprodattributetext));
                return false;
            }
            for(int j=0; j<subRowObjs.size(); j++) {
                // 保存数据前检查规格值的准确性，必填非空校验
                String saleprodattrvaluetext = subRowObjs.get(j).getString("saleprodattrvaluetext").trim();
                if(StringUtils.isEmpty(saleprodattrvaluetext.trim())) {
                    // Here j + 1 counts rows inside the current spec's value entry, not across all
                    // specs.
                    this.getView().showTipNotification(ResManager.loadKDString("第{0}行规格值为空。","PmmProdSpuEdit_22",
                            "scm-pmm-formplugin",new Object[] { j + 1 }));
                    return false;
                }
            }
        }
        OperateOption option = OperateOption.create();

        // The save message is hidden when the form was opened from goods or the bill already has
        // an id. Only a new standalone bill keeps the default.
        if (null != customParams.get("goodsspu") || 0L != getModel().getDataEntity(true).getLong("id")) {
            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        }

        OperationResult operationResult = this.getView().invokeOperation("save", option);

        if (!operationResult.isSuccess()) {
            // Detailed errors are shown only when opened from goods. Otherwise the method just
            // returns false.
            if (null != customParams.get("goodsspu")) {
                String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
                if (errorInfoDetails.length() > 0) {
                    String msg = ResManager.loadKDString("自动生成失败", "PmmProdSpuEdit_44",
                            "scm-pmm-formplugin", new Object[0]);
                    this.getView().showMessage(msg, errorInfoDetails, MessageTypes.Default);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * 审核前校验
     */
    private boolean checkBeforeAudit() {
        // Disabled data ("enable" = "0") cannot be audited.
        if ("0".equals(getModel().getValue("enable"))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已禁用，不能审核。","PmmProdSpuEdit_1",
                    "scm-pmm-formplugin",new Object[0]));
            return false;
        }

        EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();

        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选关联SKU分录。","PmmProdSpuEdit_2",
                    "scm-pmm-formplugin",new Object[0]));
            return false;
        }

        // Selected rows in status "A" are collected by primary key. Every other selected row adds
        // one line to the message. The outcome is: all rejected means a failure dialog; a mix
        // means a confirm dialog; all accepted means the method returns true.
        List<String> entryIdList = new ArrayList<>(selectRows.length);
        StringBuilder sb = new StringBuilder();
        boolean hasMaintain = false;
        for (int i : selectRows ) {
            DynamicObject entry = getModel().getEntryRowEntity("spuskumapentry", i);
            if (!"A".equals(entry.getString("confirmstatus"))) {
                sb.append(ResManager.loadKDString("{0}：第{1}行分录确认状态不是待确认，不能审批。",
                        "PmmProdSpuEdit_3", "scm-pmm-formplugin",
                        new Object[] {getModel().getDataEntity().getString("number") , i + 1})).append("\n");
            } else {
                // 判断确认状态是待确认时，保存在缓存中
                if ("0".equals(entry.getString("entryresult"))) {
                    hasMaintain = true;
                }
                String entryId = String.valueOf(entry.getPkValue());
                entryIdList.add(entryId);
            }
        }
        // These values are kept in the page cache because the "auditCfm" confirm callback runs in
        // a later request, and auditResult reads them back from there.
        getPageCache().put("hasMaintain",String.valueOf(hasMaintain));
        getPageCache().put("entryIdList", String.join(",", entryIdList));

        if (sb.length() > 0 && entryIdList.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("审核失败", "PmmProdSpuEdit_4",
                            "scm-pmm-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
            return false;
        } else if (sb.length() > 0) {
            // 存在可以确认审核的情况，提示用户是否继续
            getView().showConfirm(ResManager.loadKDString("仅待确认的分录可以审核，请确认是否继续？","PmmProdSpuEdit_5",
                    "scm-pmm-formplugin",new Object[0]), String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("auditCfm"));
            // This returns false while the confirm dialog is open. Auditing continues only from
            // confirmCallBack when the user answers Yes.
            return false;
        }

        return true;
    }

    /**
     * 处理审核时用户是否继续的点击后逻辑
     */
    private void auditResult() {
        Map<String,Object> paramMap = new HashMap<>();
        String hasMaintain = getPageCache().get("hasMaintain");
        List<String> entryIds = StringConversionUtil.conversion(getPageCache().get("entryIdList"));
        String billid = String.valueOf(getModel().getDataEntity().getPkValue());
        paramMap.put("ids",billid);
        paramMap.put("entryIds", String.join(",",entryIds));

        // If no accepted row has entryresult "0", the pmm_spuauditcfm dialog opens with the bill
        // id and the cached entry ids. Otherwise the statuses are updated directly.
        if (!Boolean.parseBoolean(hasMaintain)) {
            getView().showForm(BillFormUtil.assembleShowDynamicFormParam(
                    "pmm_spuauditcfm", paramMap,
                    new CloseCallBack(getPluginName(), "confirmActionId"),
                    ShowType.Modal));
        } else {
            // 直接修改确认状态
            updateConfirmStatus();
        }

    }

    /**
     * 更新分录确定状态
     */
    private void updateConfirmStatus() {
        // This works from the grid's current selection, not the cached entryIdList.
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
        int[] select = spuSkuMapEntry.getSelectRows();
        Set<Integer> selectRows = new HashSet<>(select.length);
        for (int selectRow : select) {
            selectRows.add(selectRow);
        }
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        Set<Long> goodsIds = new HashSet<>(spuskumapentry.size());
        // Collection positions are matched against grid selection indices, so both must be in the
        // same order.
        for (int index = 0; index < spuskumapentry.size(); index++) {
            DynamicObject entry = spuskumapentry.get(index);
            if (selectRows.contains(index) && "A".equals(entry.getString("confirmstatus"))) {
                // A selected row in status "A" with result "1" becomes "B" and its goods receive
                // this bill's number as spunumber. Any other result becomes "D".
                if ("1".equals(entry.getString("entryresult"))) {
                    entry.set("confirmstatus", "B");
                    goodsIds.add(entry.getLong("goods_id"));
                } else {
                    entry.set("confirmstatus", "D");
                }
            } else if ("A".equals(entry.getString("confirmstatus"))) {
                // 分录确认状态为待确认，但是没有勾选时，需要清空确认结果。
                entry.set("entryresult"," ");
            }
        }
        // 保存
        SaveServiceHelper.save(new DynamicObject[] {getModel().getDataEntity(true)});
        // 更新视图
        getView().updateView();
        // 商品的标准产品号SPU赋值
        QFilter idFilter = new QFilter("id", "in", goodsIds);
        // Only goods from rows that became "B" are loaded and stamped with the bill number.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage",
                "id,spunumber", idFilter.toArray());
        for (DynamicObject prod : prods) {
            prod.set("spunumber", dynamicObject.getString("number"));
        }
        // 保存数据跟踪
        SRMStoreDataTraceHelper.saveStoreData(prods);
        this.getView().showSuccessNotification(ResManager.loadKDString("审批成功。","PmmProdSpuEdit_0",
                "scm-pmm-formplugin",new Object[0]));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // This dispatches on the callback id. Most branches act only on Yes, while the text,
        // goods-deletion and supplier handlers get every result.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("auditCfm".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            auditResult();
        }
        // 删除规格值分录
        if (StringUtils.equals("deleteentry_saleval",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // deleteAtrVal runs before the rows are removed, while the grid selection still points
            // at them.
            deleteAtrVal();
            EntryGrid grid = (EntryGrid)this.getView().getControl("saleatrvalueentry");
            getModel().deleteEntryRows("saleatrvalueentry",grid.getSelectRows());
        }
        // 新增规格：清空关联SKU分录
        if (StringUtils.equals("newentry_saleatr",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            // The SKU rows are cleared first, because a new spec changes the value combinations
            // they were built from.
            getModel().deleteEntryData("spuskumapentry");
            getView().invokeOperation("newentry_saleatr");

        }
        // 新增基本属性：清空基本属性分录
        if (StringUtils.equals("newentry",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            getModel().deleteEntryData("baseattributeentry");
            getView().invokeOperation("newentry");

        }
        // 点击删除按钮
        if (StringUtils.equals("deleteentry_saleatr",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            EntryGrid grid = (EntryGrid) this.getView().getControl("saleattributeentry");
            // Removing a spec also clears every associated SKU row.
            getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
            // 同时清空关联SKU分录
            getModel().deleteEntryData("spuskumapentry");
        }

        if (StringUtils.equals("prodattributetext",messageBoxClosedEvent.getCallBackId())) {
            doProdAttributeTextConfirmBack(messageBoxClosedEvent);
        }

        if (StringUtils.equals("prodattributevaluetext",messageBoxClosedEvent.getCallBackId())) {
            doProdAttributeValueTextConfirmBack(messageBoxClosedEvent);
        }

        if (StringUtils.equals("saleprodattributetext",messageBoxClosedEvent.getCallBackId())) {
            doSaleProdAttributeTextConfirmBack(messageBoxClosedEvent);
        }

        if (StringUtils.equals("saleprodattrvaluetext",messageBoxClosedEvent.getCallBackId())) {
            doSaleProdAttrvalTextConfirmBack(messageBoxClosedEvent);
        }

        if(StringUtils.equals("deletecurgoods", messageBoxClosedEvent.getCallBackId())) {
            doDeleteCurrGoodsConfirmBack(messageBoxClosedEvent);
        }

        if(StringUtils.equals("supplier", messageBoxClosedEvent.getCallBackId())) {
            doSupplierConfirmBack(messageBoxClosedEvent);
        }
    }

    /**
     * 处理所属商家修改后的确认弹窗逻辑
     * @param messageBoxClosedEvent 弹窗关闭后的事件
     */
    private void doSupplierConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes removes the associated SKU rows. Any other answer puts the previous supplier back.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteSpuMapBySupplierChange();// 执行关联SKU分录删除
        } else {
            String oldsupplier = getPageCache().get("oldsupplier");
            // 恢复原商家时忽略值变更处理
            getPageCache().put("ignoretextchange", "true");
            if (!StringUtils.isEmpty(oldsupplier)) {
                getModel().setValue("supplier", Long.parseLong(oldsupplier));
            } else {
                getModel().setValue("supplier", null);
            }
        }
    }

    /**
     * 处理删除商品弹窗逻辑
     * @param messageBoxClosedEvent 弹窗关闭后的事件
     */
    private void doDeleteCurrGoodsConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // This runs only on Yes and only when opened from goods.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
                IDataModel skuModel = this.getView().getParentView().getModel();
                // "ignoremsg" is set before the parent is changed. The parent's spunumber is
                // cleared and mulmodel turned off, the change is sent to the parent view, and the
                // parent is saved before any rows are deleted here.
                this.getPageCache().put("ignoremsg", "true");
                skuModel.setValue("mulmodel", false);
                skuModel.setValue("spunumber", null);
                this.getView().sendFormAction(this.getView().getParentView());
                SaveServiceHelper.save(new DynamicObject[] {skuModel.getDataEntity(true)});
                EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
                int[] selectRows= spuSkuMapEntry.getSelectRows();

                DynamicObject entryRowEntity;
                // 选中行中含当前商品时，先切换主显商品
                DynamicObject skuInfo = getView().getParentView().getModel().getDataEntity(true);
                long currGoodsId = skuInfo.getLong("id");

                // If a selected row holds the parent's current goods, switchGoods runs for it
                // first. Only the first such row is handled.
                for (int i : selectRows) {
                    entryRowEntity = getModel().getEntryRowEntity("spuskumapentry", i);
                    // 子行含有商品信息时且当前商品与要处理的子行同属一个商品
                    if (null != entryRowEntity.getDynamicObject("goods")
                            && currGoodsId == entryRowEntity.getLong("goods.id")) {
                        if (i >= 0) {
                            switchGoods(i, false, true);
                            break;
                        }
                    }
                }

                // The bill is saved right after deletion, so the removed rows are persisted
                // without the user pressing save.
                getModel().deleteEntryRows("spuskumapentry",selectRows);
                // 保存数据，针对分录删除时不再点保存直接删除的同步
                SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});

                // Goods ids are read from the "deletegoodIds" page cache as a JSON list. They are
                // deleted from pmm_prodmanage with "ishasright" set to true and "isStrict" set to
                // false.
                List<Long> goodsIds = SerializationUtils.fromJsonString(getPageCache().get("deletegoodIds"), List.class);
                if (goodsIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict" , String.valueOf(false));

                    OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodsIds.toArray(), option);
                }
            }
        }

    }

}
