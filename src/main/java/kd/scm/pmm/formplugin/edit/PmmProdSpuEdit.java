package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
*SPU edit page plugin
*/
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,RowClickEventListener,HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);
    //new SKU Map
    private  static  final String NEWSKU = "newsku";
    //init SKU Map
    private  static  final String SKUMAPINIT = "skumapinit";
    //new entry saleattr
    private static final String NEWENTRY_SALEATR="newentry_saleatr";
    //delete entry saleattr
    private static final String DELETEENTRY_SALEATR="deleteentry_saleatr";
    //delete entry saleval
    private static final String DELETEENTRY_SALEVAL="deleteentry_saleval";
    //delete spuskumapentry
    private static final String DELETEENTRY_MAP="deleteentry_map";
    //new entry
    private static final String NEWENTRY="newentry";

    private  final BigDecimal ZERO=BigDecimal.ZERO;
    private boolean flag=false;


    private final String PRICE="price";
    private final String TAXPRICE="taxprice";
    private final String TAXTYPE="taxtype";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if(flag){
            flag=true;
            return;
        }
        // The page cache key "ignoretextchange" is set just before a handler writes a field back
        // to its old value. That write fires this event again, and this check lets the repeat pass
        // once and then removes the key. Without it, the revert would rerun the validation or
        // prompt it just undid.
        String ignoretextchange = this.getPageCache().get("ignoretextchange");
        if(!StringUtils.isEmpty(ignoretextchange)){
            getPageCache().remove("ignoretextchange");
            return;
        }

        // Only the first change in the set is handled. For entry fields, rowIndex is the row of
        // the entry the field belongs to.
        int rowIndex=e.getChangeSet()[0].getRowIndex();
        String fieldName =e.getProperty().getName();
        IDataModel model=this.getModel();
        switch (fieldName){
            case "price":
                calTaxPriceByPrice(model,rowIndex);
                break;
            case "taxprice":
            case "taxrateid":
                // A tax rate change recalculates the price from the tax-inclusive price, so the
                // tax price stays fixed and the price follows.
                calPriceByTaxPrice(model,rowIndex);
                break;
            case "goods":
                doGoodsChange(e,rowIndex);
                break;
            case "thumbnail":
            case "picture1":
            case "picture2":
            case "picture3":
            case "picture4":
                updatePictureSkuPage(fieldName,rowIndex);
                break;
            case "prodattributetext":
                doProdArributeTextChange(e,rowIndex);
                break;
            case "prodattributevaluetext":
                doProdAttributeValueTextChange(e,rowIndex);
                break;
            case "saleprodattributetext":
                doSaleProdattributeTextChange(e,rowIndex);
                break;
            case "saleprodattrvaluetext":
                doSaleProdAttrValueTextChange(e,rowIndex);
                break;
            case "prodattributegrouptext":
                doProdAttributeGroupTextChange(e,rowIndex);
                break;
            case "saleprodattrgrouptext":
                doSaleProdAttrGroupTextChange(e,rowIndex);
                break;
            case "supplier":
                doSupplierChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * sale attr group text change event
     */
    private void doSaleProdAttrGroupTextChange(PropertyChangedArgs e, int rowIndex) {
        Object saleprodattribute = getModel().getValue("saleprodattribute", rowIndex);
        Object saleprodattributetext = getModel().getValue("saleprodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String saleprodattrgrouptext = "";
        if(!ObjectUtils.isEmpty(newValue)){
            saleprodattrgrouptext = String.valueOf(newValue);
        }
        if (null != saleprodattribute){
            DynamicObject prodattributeDyn = (DynamicObject) saleprodattribute;
            if (saleprodattributetext.equals(prodattributeDyn.getString("name"))){
                DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
                if (null != prodattributegroup){
                    if (!saleprodattrgrouptext.equals(prodattributegroup.getString("name"))){
                        String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。", "PmmProdSpuEdit_50", "scm-pmm-formplugin",
                            prodattributeDyn.getString("name"), prodattributegroup.getString("name"));
                        this.getView().showErrorNotification(msg);
                        // The key must be in place before the setValue below, because that
                        // setValue raises this change event again.
                        this.getPageCache().put("ignoretextchange", "true");
                        this.getModel().setValue("saleprodattrgrouptext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    }
                }

            }
        }
    }

    /**
     * 规格分组文本变更事件
     */
    private void doProdAttributeGroupTextChange(PropertyChangedArgs e, int rowIndex) {
        Object prodattribute = getModel().getValue("prodattribute", rowIndex);
        Object prodattributetext = getModel().getValue("prodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String prodattributegrouptext = "";
        if(!ObjectUtils.isEmpty(newValue)){
            prodattributegrouptext = String.valueOf(newValue);
        }
        if (null != prodattribute){
            DynamicObject prodattributeDyn = (DynamicObject) prodattribute;
            if (prodattributetext.equals(prodattributeDyn.getString("name"))){
                DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
                if (null != prodattributegroup){
                    if (!prodattributegrouptext.equals(prodattributegroup.getString("name"))){
                        String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。", "PmmProdSpuEdit_50", "scm-pmm-formplugin",
                            prodattributeDyn.getString("name"), prodattributegroup.getString("name"));
                        this.getView().showErrorNotification(msg);
                        this.getPageCache().put("ignoretextchange", "true");
                        this.getModel().setValue("prodattributegrouptext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    }
                }

            }
        }
    }

    /**
     * 供应商变更时的处理
     */
    private void doSupplierChange(PropertyChangedArgs e) {
        DynamicObjectCollection spuskumapentry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //不处理自SPU库进入的情况
        if(null!=customParams.get("goodsspu")){
            return;
        }
        //方案中有SKU，给提示
        if(spuskumapentry.size()>0){
            String msg = ResManager.loadKDString("切换后将自动清空关联SKU，是否继续？", "PmmProdSpuEdit_49",
                "scm-pmm-formplugin");
            // The user's answer comes back through the confirm callback keyed "supplier". The old
            // supplier id is kept in the page cache for that later call.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("supplier",this);
            //记录旧供应商
            Object oldValue=e.getChangeSet()[0].getOldValue();
            // On a first supplier choice there is no old value, so no "oldsupplier" entry is
            // written.
            if(null!=oldValue){
                DynamicObject oldSUpplier = (DynamicObject) oldValue;
                this.getPageCache().put("oldsupplier",oldSUpplier.getString("id"));
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
        }else{
            //删除对应关系并调整SKU 为非多型
            deleteSpuMapBySupplierChange();
        }
    }
    /**
     * 因为供应商变化，清空方案和对应的SKU状态
     */
    private void deleteSpuMapBySupplierChange() {
        DynamicObjectCollection spuskumapentry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        // Using a set means several map rows pointing to the same goods load and save it only
        // once.
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject row: spuskumapentry) {
            DynamicObject goods = row.getDynamicObject("goods");
            if(null!=goods){
                goodsIds.add(goods.getLong("id"));
            }
        }
        this.getModel().deleteEntryData("spuskumapentry");
        // With no goods on the map rows, nothing is loaded or saved.
        if(goodsIds.size()>0){
            QFilter qFilter = new QFilter("id","in",goodsIds);
            DynamicObject[]  pmm_prodmanages =BusinessDataServiceHelper
                    .load("pmm_prodmanage","mulmodel,spunumber",qFilter.toArray());

            for (DynamicObject goods : pmm_prodmanages) {
                goods.set("mulmodel",false);
                goods.set("spunumber",null);
            }
            // Some ids may match no pmm_prodmanage record, so the save runs only when the load
            // returned rows.
            if(pmm_prodmanages.length>0){
                SaveServiceHelper.save(pmm_prodmanages);
            }
        }
    }

    /**
     * 销售规格值文本变更处理
     */
    private void doSaleProdAttrValueTextChange(PropertyChangedArgs e, int rowIndex) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName =e.getProperty().getName();
        int salerowIndex = getCacheSaleRowIndex();
        Object prodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
        // The name is trimmed, so a name made only of spaces counts as missing. Example: "  "
        // gives "", and the value is cleared.
        if(!ObjectUtils.isEmpty(newValue) && StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
            this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。","PmmProdSpuEdit_33", "scm-pmm-formplugin"));
            this.getModel().setValue("saleprodattrvaluetext",null, rowIndex, salerowIndex);
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        //提示确认删除SPU关系
        if(spuskumapentry.size()>0){
            //如果新新增的规格值，与原来重复提示
            if(checkAtrVal("modify")){

                int saleRowIndex = getCacheSaleRowIndex();
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue(fieldName,e.getChangeSet()[0].getOldValue(), rowIndex, saleRowIndex);
                return;
            }
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //存在规格值则提示，不存在不提示
            if(isExistAtrVal()){
                //记录旧的文本
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    this.getPageCache().put("oldvaluetext","");
                }else{
                    this.getPageCache().put("oldvaluetext",String.valueOf(e.getChangeSet()[0].getOldValue()));
                }

                String msg ="";
                //非自商品库处理的SPU
                if(null==customParams.get("goodsspu")){

                    msg = ResManager.loadKDString("修改销售规格内容的规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                            "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                }else{
                    //来源于商品库SPU处理的SPU
                    msg = ResManager.loadKDString("当前规格值已存在关联SKU,是否更新关联SKU信息？","PmmProdSpuEdit_32",
                            "scm-pmm-formplugin");
                    // When the SPU came from the SPU library, a non-empty new value must match an
                    // existing pmm_prodattributevalue name. If no match is found, the edit is
                    // refused and the old text restored. An empty new value skips this lookup.
                    if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue))){
                        QFilter qFilter=new QFilter("name","=",String.valueOf(newValue));
                        // This reads the parent row's sale attribute name. When that name is
                        // present, the lookup only accepts values whose group has the same name.
                        Object prodattributevaluetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
                        if(!ObjectUtils.isEmpty(prodattributevaluetext)){
                            qFilter.and(new QFilter("group.name","=",String.valueOf(prodattributevaluetext)));
                        }
                        boolean isExists = QueryServiceHelper.exists("pmm_prodattributevalue",qFilter.toArray());
                        if (!isExists){
                            msg = ResManager.loadKDString("当前规格值已关联SKU，请删除关联SKU再修改。","PmmProdSpuEdit_43",
                                    "scm-pmm-formplugin");
                            this.getView().showErrorNotification(msg);
                            revertOldValueText("saleprodattrvaluetext",rowIndex);
                            return;
                        }
                    }
                }
                if(null==customParams.get("goodsspu")){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
                }else{
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
                    // In the SPU library case, Yes and No are relabelled to update or delete the
                    // linked SKUs, and Cancel is offered as a third choice.
                    Map<Integer,String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("更新关联SKU","PmmProdSpuEdit_34",
                            "scm-pmm-formplugin"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(),ResManager.loadKDString("删除关联SKU",
                            "PmmProdSpuEdit_35", "scm-pmm-formplugin"));
                    this.getView().showConfirm(msg,"", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                            confirmCallBacks,btnNameMaps);
                }
            }
        }else{
            //没有方案直接修改规格值
            updateSaleProdAttrValDynByText(rowIndex);
        }
    }

    /**
     * 销售规格名称文本变更处理
     */
    private void doSaleProdattributeTextChange(PropertyChangedArgs e, int rowIndex) {
        String fieldName =e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        //销售规格文本新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        for (DynamicObject row : saleattributeentry) {
            // seq is 1-based, so a row with seq 3 has index 2. Comparing against rowIndex skips
            // the row being edited.
            int index = row.getInt("seq")-1;
            if(index==rowIndex){
                continue;
            }
            String tarProdattributetext = row.getString("saleprodattributetext").trim();
            if(null!=newValue && !StringUtils.isEmpty(tarProdattributetext)){
                if(tarProdattributetext.equals(String.valueOf(newValue).trim())){
                    String msg = ResManager.loadKDString("销售规格第{0}行存在重复的规格名称，请修改。",
                            "PmmProdSpuEdit_48", "scm-pmm-formplugin", row.getInt("seq"));
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
            }
        }

        // The edited row lives in the sale entry, so every base row is checked with none skipped.
        // The message shows the base row's seq.
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row: baseattributeentry) {
            String prodattributetext = row.getString("prodattributetext").trim();
            if(null!=newValue && !StringUtils.isEmpty(prodattributetext)){
                if(prodattributetext.equals(String.valueOf(newValue).trim())){
                    String msg = ResManager.loadKDString("基本规格第{0}行存在重复的规格名称，请修改。",
                            "PmmProdSpuEdit_47", "scm-pmm-formplugin", row.getInt("seq"));
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
            }
        }

        //非自SPU库来源时，有关联SKU需确认
        if(null==customParams.get("goodsspu")){
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            //提示确认删除SPU关系
            if(spuskumapentry.size()>0){
                //记录旧的文本
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    this.getPageCache().put("oldvaluetext","");
                }else{
                    this.getPageCache().put("oldvaluetext",String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = ResManager.loadKDString("修改销售规格内容的规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                        "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
            }else{
                updateSaleProdAttrDynByText(rowIndex);
            }
        }else{
            updateSaleProdAttrDynByText(rowIndex);
        }

    }



    /**
     * 基本规格值文本变更处理
     */
    private void doProdAttributeValueTextChange(PropertyChangedArgs e, int rowIndex) {
        Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName =e.getProperty().getName();
        if(!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)){
            this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin"));
            this.getModel().setValue("prodattributevaluetext",null, rowIndex);
            return;
        }
        //非自SPU库来源时，有关联SKU需确认
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(null==customParams.get("goodsspu")){
            //提示确认删除SPU关系
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            if(spuskumapentry.size()>0){
                //记录旧的文本
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    this.getPageCache().put("oldvaluetext","");
                }else{
                    this.getPageCache().put("oldvaluetext",String.valueOf(e.getChangeSet()[0].getOldValue()));
                }

                String msg = ResManager.loadKDString("修改基本规格的规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                        "PmmProdSpuEdit_27", "scm-pmm-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
            }else{
                updateProAttrValDynByText(rowIndex);
            }
        }else{
            updateProAttrValDynByText(rowIndex);
        }
    }

}
