package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * 处理属性名称文本框改变的事件
     *
     * @param e
     * @param rowIndex
     */
    private void doProdArributeTextChange(PropertyChangedArgs e, int rowIndex) {
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");


        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        //判断名称是否重复
            for (DynamicObject row : baseattributeentry) {
                // seq is 1-based and rowIndex is 0-based. The edited row is skipped so it never
                // matches itself.
                int index = row.getInt("seq") - 1;
                if (index == rowIndex) {
                    continue;
                }
                String tarProdattributetext = row.getString("prodattributetext");
                if (null != newValue
                        && !StringUtils.isEmpty(tarProdattributetext)
                        && tarProdattributetext.equals(String.valueOf(newValue).trim())) {
                    String msg = ResManager.loadKDString("基本规格第{0}行存在重复的规格名称，请修改。", "PmmProdSpuEdit_47", "scm-pmm-formplugin", new Object[]{row.getInt("seq")});
                    this.getView().showErrorNotification(msg);
                    // The flag is stored before the old value is written back, so the change event
                    // raised by that write can be recognised.
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
            }

            // A base spec name that equals any sale spec name is also rejected, and the base field
            // is restored.
            for (DynamicObject row : saleattributeentry) {
                // Sale spec names are trimmed before comparing. Base spec names are compared
                // untrimmed against the trimmed new value.
                String saleprodattributetext = row.getString("saleprodattributetext").trim();
                if (null != newValue
                        && !StringUtils.isEmpty(saleprodattributetext)
                        && saleprodattributetext.equals(String.valueOf(newValue).trim())) {
                    String msg = ResManager.loadKDString("销售规格第{0}行存在重复的规格名称，请修改。", "PmmProdSpuEdit_48", "scm-pmm-formplugin", new Object[]{row.getInt("seq")});
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
            }

        // Without "goodsspu", existing SKU rows require confirmation first, and the listener uses
        // fieldName as its callback id. The old text is cached as "oldvaluetext", with an empty
        // string when the old value was empty. With no SKU rows, or when opened with "goodsspu",
        // the update applies at once.
        if (null == customParams.get("goodsspu")) {
            if (spuskumapentry.size() > 0) {    // 如果有sku，先确认是否清除SKU分录数据
                if (ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())) {
                    this.getPageCache().put("oldvaluetext", "");
                } else {
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = ResManager.loadKDString("修改基本规格的规格编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "PmmProdSpuEdit_26", "scm-pmm-formplugin", new Object[]{});
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                updateProdAttrDynByText(rowIndex);
            }
        } else {
            updateProdAttrDynByText(rowIndex);
        }

    }

    /**
     * 更新卡片相关内容.
     *
     * @param fieldName - 字段名称.
     * @param rowIndex  - 行索引.
     */
    private void updatePictureSkuPage(String fieldName, int rowIndex) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only when opened from a goods page: the row's value is copied to the parent's header
        // field of the same name. sendFormAction then pushes the parent's changes to its client.
        if (null != customParams.get("goodsspu")) {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                IDataModel skuModel = parentView.getModel();
                skuModel.setValue(fieldName, getModel().getValue(fieldName, rowIndex));
                this.getView().sendFormAction(parentView);
            }
        }
    }


    private void doGoodsChange(PropertyChangedArgs e, int rowIndex) {
        Object goods = this.getModel().getValue("goods", rowIndex);
        if (null == goods) {
            this.getModel().setValue("skuname", null, rowIndex);
            this.getModel().setValue("skunumber", null, rowIndex);
            // Prices are reset to zero rather than null.
            this.getModel().setValue("taxprice", BigDecimal.ZERO, rowIndex);
            this.getModel().setValue("taxrateid", null, rowIndex);
            this.getModel().setValue("price", BigDecimal.ZERO, rowIndex);
            this.getModel().setValue("thumbnail", null, rowIndex);
            this.getModel().setValue("picture1", null, rowIndex);
            this.getModel().setValue("picture2", null, rowIndex);
            this.getModel().setValue("picture3", null, rowIndex);
            this.getModel().setValue("picture4", null, rowIndex);
            this.getModel().setValue("curr", null, rowIndex);
            this.getModel().setValue("taxtype", null, rowIndex);
            this.getModel().setValue("entryresult", null, rowIndex);
            // Both branches reset the confirmation result and set confirmstatus to "C", so any
            // goods change needs reconfirming.
            this.getModel().setValue("confirmstatus", "C", rowIndex);

            // The previously linked goods is detached from this SPU, and the change is written to
            // the database immediately, not with this bill's save.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (null != oldValue) {
                DynamicObject oldGoods = (DynamicObject) oldValue;
                clearSkuSpu(oldGoods);
            }


        } else {
            // All SKU columns are copied from the selected goods record.
            DynamicObject goodsDyn = (DynamicObject) this.getModel().getValue("goods", rowIndex);
            this.getModel().setValue("skuname", goodsDyn.getString("name"), rowIndex);
            this.getModel().setValue("skunumber", goodsDyn.getString("number"), rowIndex);
            this.getModel().setValue("taxprice", goodsDyn.getBigDecimal("taxprice"), rowIndex);
            this.getModel().setValue("taxrateid", goodsDyn.getDynamicObject("taxrateid"), rowIndex);
            this.getModel().setValue("price", goodsDyn.getBigDecimal("price"), rowIndex);
            this.getModel().setValue("thumbnail", goodsDyn.getString("thumbnail"), rowIndex);
            this.getModel().setValue("picture1", goodsDyn.getString("picture1"), rowIndex);
            this.getModel().setValue("picture2", goodsDyn.getString("picture2"), rowIndex);
            this.getModel().setValue("picture3", goodsDyn.getString("picture3"), rowIndex);
            this.getModel().setValue("picture4", goodsDyn.getString("picture4"), rowIndex);
            this.getModel().setValue("curr", goodsDyn.getDynamicObject("curr"), rowIndex);
            this.getModel().setValue("taxtype", goodsDyn.getString("taxtype"), rowIndex);
            this.getModel().setValue("entryresult", null, rowIndex);
            this.getModel().setValue("confirmstatus", "C", rowIndex);

        }

    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

    }


    /**
     * Loads pmm_prodmanage records whose id equals the old goods id, clears spunumber, sets
     * mulmodel to false, and saves only when a record was found.
     */
    private void clearSkuSpu(DynamicObject oldGoods) {
        QFilter qFilter = new QFilter("id", "=", oldGoods.getLong("id"));
        String seletors = "spunumber,mulmodel";
        DynamicObject[] skus = BusinessDataServiceHelper.load("pmm_prodmanage", seletors, qFilter.toArray());
        for (DynamicObject sku : skus) {
            sku.set("spunumber", null);
            sku.set("mulmodel", false);
        }

        if (skus.length > 0) {
            SaveServiceHelper.save(skus);
        }

    }


    //是否已经含税金额计算价格。
    private boolean flag = false;

    /**
     * Tax type "1" uses calPrice(taxPrice, rate). Any other value, including null, uses
     * calPriceIsPriceInTax(rate, taxPrice). Note the two calls take their arguments in different
     * orders. A missing tax price or tax rate counts as zero.
     */
    public void calPriceByTaxPrice(IDataModel model, int rowIndex) {
        String taxType = (String) model.getValue("taxtype", rowIndex);
        BigDecimal taxPrice = null == model.getValue("taxprice", rowIndex) ? ZERO : (BigDecimal) model.getValue("taxprice", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        // The scale comes from the header currency's price precision, not from the row's curr
        // field.
        int scale = getPricePrecision(model);
        BigDecimal price = BigDecimal.ZERO;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // The flag is set before the write, because setValue raises a change event for the written
        // field.
        flag = true;
        model.setValue("price", price, rowIndex);
    }

    private void calTaxPriceByPrice(IDataModel model, int rowIndex) {
        BigDecimal price = null == model.getValue("price", rowIndex) ? ZERO : (BigDecimal) model.getValue("price", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        int scale = getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        flag = true;
        model.setValue("taxprice", taxPrice, rowIndex);
    }


    /**
     * 取得单价的精确度.
     *
     * @param datamodel
     * @return 币别的单价精度，无币别时为6
     */
    protected int getPricePrecision(final IDataModel datamodel) {
        // Without a header currency, 6 decimals are used.
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            final DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // String.valueOf turns a null status into "null", which matches no branch below.
        String status = String.valueOf(this.getModel().getValue("status"));
        // 不可用状态,不能做任何操作
        if ("E".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }

        // Status "A" is also covered by the A/C/D block below, which re-enables more controls.
        if ("A".equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"fs_baseinfo", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr", "bar_submit", "specadv1", "specadv"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
        }

        if ("A".equals(status) || "C".equals(status) || "D".equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "bar_submit", "bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
        }
        // Only status "B" leaves "void" to setBtnEnableByStatus. Every other status hides it.
        if ("B".equals(status)) {
            setBtnEnableByStatus();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"void"});
        }


        // SKU的确认状态为A时，勾选确认

        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        // Rows whose confirmstatus is "A" show the confirm result ticked. The value is set on the
        // entity directly, so updateView is needed to refresh the grid.
        for (DynamicObject entry : spuskumapentry) {
            if ("A".equals(entry.getString("confirmstatus"))) {
                entry.set("entryresult", "1");
            }
        }
        this.getView().updateView("spuskumapentry");


        // 按来源设置按钮和字段状态
        Object origin = this.getModel().getValue("origin");
        // Origin "2" keeps the editing toolbars and hides audit. Every other origin hides the
        // editing toolbars and makes entryresult mandatory.
        if ("2".equals(origin)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryresult", "note"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit", "bar_disable", "bar_delete", "void"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"basetoolbarap", "saletoolbar", "salevartoolbar", "sputoolbarap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});

            ComboEdit entryResultEdit = (ComboEdit) this.getControl("entryresult");
            entryResultEdit.setMustInput(true);

        }

        //有商品信息
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "goodsspu" in the custom params means the page was opened from a goods page. The SKU
        // price and picture columns are shown only then.
        if (null != customParams.get("goodsspu")) {
            setProsStatusBySku();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"skunumber", "skuname", "taxprice", "taxrateid", "taxrate", "price", "thumbnail", "picture1", "picture2", "picture3", "picture4"});
        }
        // 隐藏不显示的字段
        this.getView().setVisible(Boolean.FALSE, new String[]{"content", "specification", "packinglist", "guarantee"});

    }


    private void setProsStatusBySku() {
        //有商品信息
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        this.getView().setVisible(Boolean.TRUE, new String[]{"skunumber", "skuname", "taxprice", "taxrateid", "taxrate", "price", "thumbnail", "picture1", "picture2", "picture3", "picture4"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap", "titleapanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"goodsname", "confirmstatus", "entryresult", "note", "goods"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr"});
        boolean isExistGoods = false;
        // 已经关联上SKU的，SKU编码字段不可编辑
        for (DynamicObject row : spuskumapentry) {
            // A row already linked to goods cannot have its SKU number edited. seq - 1 converts to
            // the row index.
            if (null != row.get("goods")) {
                isExistGoods = true;
                this.getView().setEnable(Boolean.FALSE, (row.getInt("seq") - 1), new String[]{"skunumber"});
            }
        }
        // 存在已关联商品时，父页面的多规格字段不可编辑
        if (isExistGoods && null != this.getView().getParentView()) {
            this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"mulmodel"});
            this.getView().sendFormAction(this.getView().getParentView());
        }

        setBaseProsBySku();
        setSaleProsBySku();
        setMustInpurBySKu();
    }

    /**
     * These four SKU fields are mandatory only in the goods-page mode.
     */
    private void setMustInpurBySKu() {
        TextEdit skunameEdit = (TextEdit) this.getControl("skuname");
        skunameEdit.setMustInput(true);
        AmountEdit taxpriceEdit = (AmountEdit) this.getControl("taxprice");
        taxpriceEdit.setMustInput(true);
        PictureEdit thumbnailEdit = (PictureEdit) this.getControl("thumbnail");
        thumbnailEdit.setMustInput(true);
        TextEdit skunumber = (TextEdit) this.getControl("skunumber");
        skunumber.setMustInput(true);

    }

    /**
     * 根据已关联的SKU，设置销售规格分录锁定状态.
     */
    private void setSaleProsBySku() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dynamicObject.getDynamicObjectCollection("saleattributeentry");
        // Maps each sale attribute id to its 0-based row index. Rows without an attribute are left
        // out and get no lock change.
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }
        // With no sale attributes set, lock states are left as they are.
        if (saleAtrMap.size() > 0) {
            Set<Integer> lockIndexs = new HashSet<>(16);
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // This is a substring test on the spumapids text. A sale spec row is locked
                    // when its attribute id appears anywhere in any SKU row's spumapids.
                    if (spuMapIds.contains(map.getKey())) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }

            // Rows not matched are unlocked explicitly, because row lock state is not reset
            // between calls.
            Set<Integer> nolockIndexs = new HashSet<>(16);
            for (DynamicObject row : saleattributeentry) {
                int index = row.getInt("seq") - 1;
                if (!lockIndexs.contains(index)) {
                    nolockIndexs.add(index);
                }
            }

            EntryGrid saleAtrEntryGrid = (EntryGrid) this.getControl("saleattributeentry");
            if (lockIndexs.size() > 0) {
                int[] lockRowIndexs = lockIndexs.stream().mapToInt(Integer::intValue).toArray();
                saleAtrEntryGrid.setRowLock(Boolean.TRUE, lockRowIndexs);
            }
            if (nolockIndexs.size() > 0) {
                int[] lockRowIndexs = nolockIndexs.stream().mapToInt(Integer::intValue).toArray();
                saleAtrEntryGrid.setRowLock(Boolean.FALSE, lockRowIndexs);
            }

        }
    }

    /**
     * The first call that finds SKU rows records the indexes of every base spec row present at
     * that moment in the page cache under "baseprosIndex". Later calls reuse that list, so base
     * rows added afterwards stay unlocked. With no cached list and no SKU rows it returns without
     * changing any lock.
     */
    private void setBaseProsBySku() {
        // 存在SKU分录时锁定基本规格分录行，锁定的行号缓存在页面缓存中
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        String baseProsIndex = this.getPageCache().get("baseprosIndex");
        List<Integer> indexs = new ArrayList<>(16);
        EntryGrid baseAttribueEntry = (EntryGrid) this.getControl("baseattributeentry");
        if (StringUtils.isEmpty(baseProsIndex)) {
            DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
            if (spuskumapentry.size() == 0) {
                return;
            } else {
                DynamicObjectCollection baseAttributeEntry = dynamicObject.getDynamicObjectCollection("baseattributeentry");
                for (DynamicObject row : baseAttributeEntry) {
                    indexs.add(row.getInt("seq") - 1);
                }
                if (indexs.size() > 0) {
                    this.getPageCache().put("baseprosIndex", SerializationUtils.toJsonString(indexs));
                }
            }
        } else {
            indexs = (List<Integer>) SerializationUtils.fromJsonString(baseProsIndex, List.class);
        }
        if (indexs.size() > 0) {
            int[] lockRowIndexs = indexs.stream().mapToInt(Integer::intValue).toArray();
            baseAttribueEntry.setRowLock(Boolean.TRUE, lockRowIndexs);

            // 不在锁定行号中的基本规格行解除锁定
            DynamicObjectCollection baseAttributeEntry = dynamicObject.getDynamicObjectCollection("baseattributeentry");
            List<Integer> noLockIndex = new ArrayList<>(16);
            for (DynamicObject row : baseAttributeEntry) {
                Integer seqIndex = row.getInt("seq") - 1;
                if (!indexs.contains(seqIndex)) {
                    noLockIndex.add(seqIndex);
                }
            }
            if (noLockIndex.size() > 0) {
                int[] noLockRowIndexs = noLockIndex.stream().mapToInt(Integer::intValue).toArray();
                baseAttribueEntry.setRowLock(Boolean.FALSE, noLockRowIndexs);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        // When opened from a goods page, the header is filled from the parent: category goes to
        // group, and createorg goes to orgfield. Otherwise the org is initialised locally.
        if (null != parentView && null != customParams.get("goodsspu")) {
            IDataModel prodModel = parentView.getModel();
            model.setValue("name", prodModel.getValue("name"));
            model.setValue("group", prodModel.getValue("category"));
            model.setValue("supplier", prodModel.getValue("supplier"));
            model.setValue("orgfield", prodModel.getValue("createorg"));
        } else {
            initOrg();
        }
    }


}
