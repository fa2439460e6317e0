/*
 * Runs the SPU bill form. Each property change goes by field name to a handler that recomputes
 * prices, copies goods data into a SKU map row, or matches typed attribute, group and value texts
 * to stored records. When a change would touch rows of the SKU map entry, the handler stores the
 * old text in the page cache and shows a confirm; confirmCallBack then applies the change or
 * writes the old text back. Row clicks store the current row of each grid in the page cache, and
 * text handlers, picker filters and link clicks read those indexes back. The page-cache key
 * "ignoretextchange" and the field flag make the next property change return at once, so writes
 * made by the code do not run the handlers again. With the custom parameter "goodsspu" the form
 * works inside a goods page: it copies pictures and rich text into the parent model and deletes
 * goods whose status is "A" itself.
 */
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
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.scm.common.util.cal.CalculateUtils;
import java.util.Arrays;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.scm.common.util.ExceptionUtil;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;
import kd.scm.pmm.business.service.impl.PmmSpuValidatorServiceImpl;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.StringConversionUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.scm.common.util.OrgUtil;
import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;

/**
*SPU edit page plugin
 *
 * Plugin for the SPU edit form.
 *
 * Bill edit plugin for the SPU form. It narrows the attribute, attribute group and attribute value
 * F7 pickers to the chosen product category and the current row. It also intercepts entry and bill
 * operations. One instance serves as F7, row-click and hyperlink listener for every control
 * registered below.
 *
 * Edit plugin for the bill with base and sale attribute entries and a SKU map entry. On save,
 * typed attribute, value and group texts are turned into records.
 *
 * Bill form plugin for editing an SPU. It submits and unsubmits SKU rows, opens a new SKU page,
 * checks whether SKU map rows may be deleted, and builds the SKU map rows as every combination of
 * the sale attribute values.
 *
 * 标准产品 编辑页面插件
 *
 * 商品SPU编辑界面插件
 *
*/
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,RowClickEventListener,HyperLinkClickListener {
    /**
     * Written only when a save, submit or audit of new attribute, group, class or value records
     * fails; the errors are logged and the bill save goes on.
     */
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

    /**
     * Stands in for a missing price or tax rate in the two price calculations, so an empty field
     * computes as zero and does not fail on the BigDecimal cast.
     */
    private  final BigDecimal ZERO=BigDecimal.ZERO;
    /**
     * Guards the price writes in calPriceByTaxPrice and calTaxPriceByPrice. If that write raises
     * propertyChanged, the handler sees the flag, clears it and returns, so price and taxprice do
     * not keep recomputing each other.
     */
    private boolean flag=false;


    private final String PRICE="price";
    private final String TAXPRICE="taxprice";
    private final String TAXTYPE="taxtype";

    /**
     * Every branch reads the row index from the first entry of the change set. For a header field
     * such as supplier the index is read but not used. Before the switch two guards can end
     * handling early: the price flag and the one-shot "ignoretextchange" cache key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Clearing the flag here as well as in the calculation makes the skip apply to one event
        // only.
        if(flag){
            flag=false;
            return;
        }
        // Handlers set this key just before they write back an old text or link a record. The very
        // next change event removes it and returns, whatever field that event is for, so a revert
        // does not run the duplicate checks or confirms again.
        String ignoretextchange = this.getPageCache().get("ignoretextchange");
        if(!StringUtils.isEmpty(ignoretextchange)){
            getPageCache().remove("ignoretextchange");
            return;
        }

        // Only the first entry of the change set supplies the row index, so a change spread over
        // several rows is handled for one row.
        int rowIndex=e.getChangeSet()[0].getRowIndex();
        String fieldName =e.getProperty().getName();
        IDataModel model=this.getModel();
        // price recomputes taxprice; taxprice and taxrateid recompute price; goods fills or clears
        // the map row; picture fields go to the parent goods page; the six text fields link
        // records; supplier may clear the map.
        switch (fieldName){
            case "price":
                calTaxPriceByPrice(model,rowIndex);
                break;
            case "taxprice":
            case "taxrateid":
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
                doProdAttributeTextChange(e,rowIndex);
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
        // Keeps a sale group text consistent with an attribute that is already linked. A conflict
        // is counted only when the row's attribute record is set, its name equals the row's
        // attribute text and the record has a group whose name differs from the new text. Then an
        // error is shown and the old group text is restored with the skip key set. For example,
        // with attribute "Color" in group "Look", typing "Style" is rejected. An attribute without
        // a group, or a text that no longer matches the record, accepts any group text.
        Object saleprodattribute = getModel().getValue("saleprodattribute", rowIndex);
        Object saleprodattributetext = getModel().getValue("saleprodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        // An empty new value compares as "", so clearing the group text of a grouped attribute is
        // rejected as well.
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
        // Same rule as the sale group handler, applied to the base entry fields prodattribute,
        // prodattributetext and prodattributegrouptext, with the same message key.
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
        // A bill opened from goods takes the new supplier without any further step. Otherwise,
        // when the SKU map has rows, the change is held: the old supplier id goes to the page
        // cache as "oldsupplier", and a Yes/No confirm with callback id "supplier" makes
        // doSupplierConfirmBack either clear the map or put the old supplier back. With an empty
        // map it calls deleteSpuMapBySupplierChange, which finds no goods to reset.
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
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("supplier",this);
            //记录旧供应商
            Object oldValue=e.getChangeSet()[0].getOldValue();
            if(null!=oldValue){
                DynamicObject oldSupplier = (DynamicObject) oldValue;
                this.getPageCache().put("oldsupplier",oldSupplier.getString("id"));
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
        // Collects the goods ids of all map rows before the entry is cleared, because the rows are
        // gone afterwards. It then loads those pmm_prodmanage records and saves them with mulmodel
        // false and spunumber null. The HashSet keeps one copy of goods linked on two rows, and
        // nothing is loaded or saved when no row has goods.
        DynamicObjectCollection spuskumapentry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject row: spuskumapentry) {
            DynamicObject goods = row.getDynamicObject("goods");
            if(null!=goods){
                goodsIds.add(goods.getLong("id"));
            }
        }
        // Only the model entry is emptied here; the bill is saved later by the user, while the
        // goods records are saved at once below.
        this.getModel().deleteEntryData("spuskumapentry");
        if(goodsIds.size()>0){
            QFilter qFilter = new QFilter("id","in",goodsIds);
            DynamicObject[]  pmm_prodmanages =BusinessDataServiceHelper
                    .load("pmm_prodmanage","mulmodel,spunumber",qFilter.toArray());

            for (DynamicObject goods : pmm_prodmanages) {
                goods.set("mulmodel",false);
                goods.set("spunumber",null);
            }
            if(pmm_prodmanages.length>0){
                SaveServiceHelper.save(pmm_prodmanages);
            }
        }
    }

    /**
     * 销售规格值文本变更处理
     */
    private void doSaleProdAttrValueTextChange(PropertyChangedArgs e, int rowIndex) {
        // Handles an edit of a sale value text in the nested value entry. The event row is the
        // index inside that nested entry, and the parent sale row comes from the page cache. First
        // a value typed without an attribute name is rejected. Then, if the map has rows, edits of
        // values used by committed rows are refused, and edits of values used in the map ask
        // first. With an empty map the value is linked to a record at once.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName =e.getProperty().getName();
        // The event carries no parent row, so the sale row last clicked, clamped to the entry
        // size, stands for the value's attribute row.
        int salerowIndex = getCacheSaleRowIndex();
        Object prodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
        // A null name turns into the text "null" here and passes this check; only a blank name
        // stops the edit.
        if(!ObjectUtils.isEmpty(newValue) && StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
            this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。","PmmProdSpuEdit_33", "scm-pmm-formplugin"));
            // Clearing raises one more change, with empty text, that runs the rest of this
            // handler; the rejected edit itself stops here.
            this.getModel().setValue("saleprodattrvaluetext",null, rowIndex, salerowIndex);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        //提示确认删除SPU关系
        if(spuskumapentry.size()>0){
            //如果新新增的规格值，与原来重复提示
            if(checkAtrVal("modify")){

                // Reached when checkAtrVal finds a selected value row used by a committed map row;
                // it has already shown its tip, and here the old text is written back with the
                // skip key set.
                int saleRowIndex = getCacheSaleRowIndex();
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue(fieldName,e.getChangeSet()[0].getOldValue(), rowIndex, saleRowIndex);
                return;
            }
            // The confirm below appears only when isExistAtrVal finds a selected value id in some
            // map row's spumapids. Otherwise the typed text stays and no record is linked now;
            // autoBaseByText links it after the next save.
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //存在规格值则提示，不存在不提示
            if(isExistAtrVal()){
                //记录旧的文本
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    // The empty string marks an old text that did not exist, and
                    // revertOldValueText turns it back into null.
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
                    // In goods mode a new non-empty text must already exist as a
                    // pmm_prodattributevalue of this attribute name.
                    // updateSkuEntryBySaleAttrChange can only put an existing value id into the
                    // map rows, so an unknown text is refused at once and the old text restored.
                    if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue))){
                        QFilter qFilter=new QFilter("name","=",String.valueOf(newValue));
                        Object saleprodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
                        if(!ObjectUtils.isEmpty(saleprodattributetext)){
                            qFilter.and(new QFilter("group.name","=",String.valueOf(saleprodattributetext)));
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
                // Outside goods mode the dialog is Yes/No, and Yes deletes the map rows that use
                // the value and then relinks it. In goods mode it is Yes/No/Cancel with the Yes
                // and No buttons renamed "update linked SKU" and "delete linked SKU".
                // doSaleProdAttrvalTextConfirmBack maps Yes to update, No to delete and Cancel to
                // revert.
                if(null==customParams.get("goodsspu")){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
                }else{
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName,this);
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
        // Rejects a sale attribute name that repeats another sale row or any base row, comparing
        // trimmed texts, and restores the old text with the skip key set. For example, if base row
        // 2 holds "Color", typing " Color " in a sale row shows the base message with row 2. A
        // name that passes is linked to a record, after a confirm when the bill is not opened from
        // goods and the map has rows.
        String fieldName =e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        //销售规格文本新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        for (DynamicObject row : saleattributeentry) {
            // seq is 1-based, so seq - 1 matches the 0-based row index of the event, and the
            // edited row is not compared with itself.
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

        // The base entry is checked too, so one name cannot serve as both a base and a sale
        // attribute. No row is skipped here, because the edited row belongs to the sale entry.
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
            // In goods mode the name is linked at once even when SKU rows exist. Otherwise a
            // non-empty map needs a confirm, which doSaleProdAttributeTextConfirmBack handles; on
            // Yes it also empties the map and the value rows before linking.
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
        // Base values have no nested entry, so the event row is the base row itself. No duplicate
        // check is made for values. A value typed without a name is cleared; that clearing raises
        // another change with an empty value, which goes through the rest of this handler. When
        // the bill is not opened from goods and the map has rows, the confirm goes to
        // doProdAttributeValueTextConfirmBack.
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
        // In goods mode, or with an empty map, the value text is linked to a record right away
        // through updateProAttrValDynByText.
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

    /**
     * 处理属性名称文本框改变的事件
     *
     * @param e
     * @param rowIndex
     */
    private void doProdAttributeTextChange(PropertyChangedArgs e, int rowIndex) {
        // Base counterpart of the sale name handler. A new name may not repeat another base row or
        // any sale row; a repeat shows the row in the message and restores the old text with the
        // skip key set. Example: sale row 1 holds "Size", so typing "Size" in a base row is
        // refused with row 1.
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");


        Object newValue = e.getChangeSet()[0].getNewValue();

        //判断名称是否重复
            for (DynamicObject row : baseattributeentry) {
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
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
            }

            for (DynamicObject row : saleattributeentry) {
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

        // When the bill is not opened from goods and the map has rows, this asks with callback id
        // "prodattributetext", answered in doProdAttributeTextConfirmBack; otherwise the name is
        // linked at once.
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
        // Works only in goods mode. The picture just changed on a map row is copied to the parent
        // goods field of the same name, from whichever row was edited, and sendFormAction pushes
        // the parent's change to its client view.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("goodsspu")) {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                IDataModel skuModel = parentView.getModel();
                skuModel.setValue(fieldName, getModel().getValue(fieldName, rowIndex));
                this.getView().sendFormAction(parentView);
            }
        }
    }


    /**
     * Choosing goods on a map row copies its name, number, prices, tax rate, pictures, currency
     * and tax type into the row. Clearing the goods resets those fields, with both prices set to
     * zero rather than null. In both cases entryresult is emptied and confirmstatus set to "C", so
     * a row that had another state goes back to "C".
     */
    private void doGoodsChange(PropertyChangedArgs e, int rowIndex) {
        Object goods = this.getModel().getValue("goods", rowIndex);
        if (null == goods) {
            this.getModel().setValue("skuname", null, rowIndex);
            this.getModel().setValue("skunumber", null, rowIndex);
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
            this.getModel().setValue("confirmstatus", "C", rowIndex);

            // When goods are removed, the goods that were linked are saved at once with no SPU
            // number and mulmodel false by clearSkuSpu, without waiting for a bill save.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (null != oldValue) {
                DynamicObject oldGoods = (DynamicObject) oldValue;
                clearSkuSpu(oldGoods);
            }


        } else {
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
     * Loads the goods by id with only the two fields it writes and saves them; an id that no
     * longer exists loads nothing, so nothing is saved.
     */
    private void clearSkuSpu(DynamicObject oldGoods) {
        QFilter qFilter = new QFilter("id", "=", oldGoods.getLong("id"));
        String selectors = "spunumber,mulmodel";
        DynamicObject[] skus = BusinessDataServiceHelper.load("pmm_prodmanage", selectors, qFilter.toArray());
        for (DynamicObject sku : skus) {
            sku.set("spunumber", null);
            sku.set("mulmodel", false);
        }

        if (skus.length > 0) {
            SaveServiceHelper.save(skus);
        }

    }


    //是否已经含税金额计算价格。

    public void calPriceByTaxPrice(IDataModel model, int rowIndex) {
        // Derives the net price from the tax-inclusive price. taxtype "1" goes to
        // CalculateUtils.calPrice; any other value, null included, goes to calPriceIsPriceInTax.
        // Both use the rate of the taxrateid record and the scale from getPricePrecision, and a
        // missing taxprice or rate counts as zero.
        String taxType = (String) model.getValue("taxtype", rowIndex);
        BigDecimal taxPrice = null == model.getValue("taxprice", rowIndex) ? ZERO : (BigDecimal) model.getValue("taxprice", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        // The scale is the currency's price precision, or 6 when no currency is set.
        int scale = getPricePrecision(model);
        BigDecimal price = BigDecimal.ZERO;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // Set just before the write so the change it raises does not recompute taxprice from the
        // new price.
        flag = true;
        model.setValue("price", price, rowIndex);
        flag = false;
    }

    /**
     * Reverse direction: taxprice from price and rate through CalculateUtils.calTaxPrice. taxtype
     * is not read here, so the tax type picks a formula only when the price is derived from
     * taxprice.
     */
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
        flag = false;
    }


    /**
     * 取得单价的精确度.
     *
     * @param datamodel
     * @return 币别的单价精度，无币别时为6
     */
    protected int getPricePrecision(final IDataModel datamodel) {
        // Falls back to 6 when the curr value is empty or not a record; a currency record with no
        // precision set gives whatever its priceprecision field holds.
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            final DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }


    /**
     * Sets buttons and fields from the bill status, marks map rows in confirm state "A" as
     * accepted, and then applies the origin rules and the goods-mode layout. Later steps can
     * override earlier ones: the origin branch hides save and submit again for origins other than
     * "2" even when the status step showed them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A missing status becomes the text "null" and matches none of the status branches.
        String status = String.valueOf(this.getModel().getValue("status"));
        // 不可用状态,不能做任何操作
        if ("E".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }

        // Status "A" enables base info, the attribute toolbars, submit and the spec fields, and
        // hides delete. The next block enables value, map init, submit and save for "A", "C" and
        // "D".
        if ("A".equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"fs_baseinfo", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr", "bar_submit", "specadv1", "specadv"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
        }

        if ("A".equals(status) || "C".equals(status) || "D".equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "bar_submit", "bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
        }
        // Status "B" goes through setBtnEnableByStatus, which locks base info and map rows and
        // shows void; every other status hides void.
        if ("B".equals(status)) {
            setBtnEnableByStatus();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"void"});
        }


        // SKU的确认状态为A时，勾选确认

        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        for (DynamicObject entry : spuskumapentry) {
            if ("A".equals(entry.getString("confirmstatus"))) {
                entry.set("entryresult", "1");
            }
        }
        // The entryresult values were written into the data entity directly, not through the
        // model, so updateView is needed to show them.
        this.getView().updateView("spuskumapentry");


        // 按来源设置按钮和字段状态
        Object origin = this.getModel().getValue("origin");
        // Origin "2" hides audit and the result and note columns. Any other origin hides save,
        // submit, disable, delete, void, all four entry toolbars and the operation column, and
        // makes entryresult required, so on such bills the result column is what the user fills.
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
        // In goods mode setProsStatusBySku shows the SKU detail columns and locks rows; otherwise
        // those columns are hidden.
        if (null != customParams.get("goodsspu")) {
            setProsStatusBySku();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"skunumber", "skuname", "taxprice", "taxrateid", "taxrate", "price", "thumbnail", "picture1", "picture2", "picture3", "picture4"});
        }
        // 隐藏不显示的字段
        this.getView().setVisible(Boolean.FALSE, new String[]{"content", "specification", "packinglist", "guarantee"});

    }


    /**
     * Goods-mode layout: shows the SKU columns, hides the header panels, the goods and confirm
     * columns and the operation column, enables the attribute toolbars again and makes skunumber
     * read-only on each map row already linked to goods. If any row is linked, the parent's
     * mulmodel field is disabled and pushed to its client. Then base rows and sale rows are locked
     * and the SKU fields made required.
     */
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
        setMustInputBySku();
    }

    /**
     * Marks skuname, taxprice, thumbnail and skunumber as required; in the shown code only
     * setProsStatusBySku calls it, so this happens in goods mode.
     */
    private void setMustInputBySku() {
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
        // Locks each sale row whose linked attribute appears as a key in some map row's spumapids
        // and unlocks every other sale row, so a row whose attribute is no longer used becomes
        // editable again when this runs.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dynamicObject.getDynamicObjectCollection("saleattributeentry");
        // Maps each linked sale attribute id to its row index. Rows with no linked record are left
        // out and so are neither locked nor unlocked, and when no row is linked the method does
        // nothing.
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }
        if (saleAtrMap.size() > 0) {
            Set<Integer> lockIndexs = new HashSet<>(16);
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // A sale spec row is locked when its attribute id is a key in any SKU row's
                    // spumapids, as in {"key":10,"value":21}.
                    if (spuMapIds.contains("\"key\":" + map.getKey() + ",")) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }

            // Rows not in the locked set are collected for an explicit unlock.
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
     * Locks base rows while SKU map rows exist and keeps the locked indexes in the page cache
     * under "baseprosIndex". checkDeleteEntryBase reads the same cache, and
     * updateBaseAttrIndexCache rewrites it after each save.
     */
    private void setBaseProsBySku() {
        // 存在SKU分录时锁定基本规格分录行，锁定的行号缓存在页面缓存中
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        String baseProsIndex = this.getPageCache().get("baseprosIndex");
        List<Integer> indexs = new ArrayList<>(16);
        EntryGrid baseAttribueEntry = (EntryGrid) this.getControl("baseattributeentry");
        // With no cached list and a non-empty map, every base row present now is locked and its
        // index cached. With a cached list only those rows are locked, and base rows added after
        // the cache was written are unlocked below. An empty map with no cache leaves all rows
        // unchanged.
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


    /**
     * In goods mode with a parent page, a new SPU takes the goods name, the category (into group),
     * the supplier and the create org from the parent model. Opened any other way, or with
     * goodsspu but no parent, the org is chosen by initOrg.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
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



    /**
     * 设置采购组织：取传入的组织，否则取有权限的组织或当前组织
     */
    private void initOrg(){
        // Fills orgfield for a new bill.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // "orgs" is a JSON list of ids passed by the opener. Without it the candidates come from
        // the permission check: the permitted orgs when the user lacks permission on all of them
        // and has some; otherwise the current org alone.
        Object org = customParams.get("orgs");

        List<Long> orgIds = new ArrayList<>();
        if (ObjectUtils.isEmpty(org)){
            HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(),"/FQ504NB63AY", "pmm_spu","47150e89000000ac");
            if (!hasPermDimObjResult.hasAllDimObjPerm()){
                if (hasPermDimObjResult.getHasPermDimObjs().size() > 0) {
                    orgIds.addAll(hasPermDimObjResult.getHasPermDimObjs());
                } else {
                    orgIds.add(Long.valueOf(RequestContext.get().getOrgId()));
                }
            } else {
                orgIds.add(Long.valueOf(RequestContext.get().getOrgId()));
            }
        } else {
            orgIds = (List<Long>) SerializationUtils.fromJsonString(String.valueOf(org), List.class);
        }

        // The candidates are narrowed to purchase orgs (fispurchase true), and the first row
        // returned becomes orgfield. If none is a purchase org, orgfield stays empty. No sort
        // order is given, so with several candidates the query decides which comes first.
        if (orgIds.size() > 0){
            QFilter qFilter = new QFilter("id","in",orgIds);
            qFilter.and(new QFilter("fispurchase","=",Boolean.TRUE));

            DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id", qFilter.toArray());

            if (orgDyns.size() > 0){
                getModel().setValue("orgfield",orgDyns.get(0).getLong("id"));
            }
        }
    }

    /**
     * Layout for status "B": disables base info and the entry toolbars, and outside goods mode
     * both attribute entries. Map rows are locked one by one. Outside goods mode a row in confirm
     * state "B" is locked. In goods mode a row is locked only when it is in state "B", has goods
     * and the goods status is not "A". All other rows are unlocked, void is shown and delete
     * hidden.
     */
    private void setBtnEnableByStatus(){
        getView().setEnable(Boolean.FALSE,new String[]{"newentry", "deleteentry", "newentry_saleatr","deleteentry_saleatr"});
        getView().setEnable(Boolean.FALSE,new String[]{"fs_baseinfo","newentry_saleatr","deleteentry_saleatr"});

        EntryGrid spuSkuMapEntry = (EntryGrid)this.getControl("spuskumapentry");

        // Rows come from the grid's entry data; their seq minus 1 is the index passed to
        // setRowLock.
        DynamicObject[] datas = spuSkuMapEntry.getEntryData().getDataEntitys();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        int[] lockRows;
        int[] noLockRows;
        // The attribute entries are disabled as a whole only outside goods mode; in goods mode
        // they stay open and only map rows are locked.
        if (null == customParams.get("goodsspu")){//通过SPU进入
            getView().setEnable(Boolean.FALSE,new String[]{"baseattributeentry","saleattributeentry"});
        }

        List<Integer> tagRow = new ArrayList<>();
        List<Integer> tagNoLockRow = new ArrayList<>();
        for (DynamicObject dynamicObject : datas) {
            String confirmstatus = dynamicObject.getString("confirmstatus");
            if (null == customParams.get("goodsspu")){//通过SPU进入
                if ("B".equals(confirmstatus)){
                    tagRow.add(dynamicObject.getInt("seq") - 1);
                } else {
                    tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
                }
            } else {//通过Sku进入
                if ("B".equals(confirmstatus) && null != dynamicObject.get("goods") && !"A".equals(dynamicObject.get("goods.status"))){
                    tagRow.add(dynamicObject.getInt("seq") - 1);
                } else {
                    tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
                }
            }
        }

        lockRows = tagRow.stream().mapToInt(Integer::intValue).toArray();
        noLockRows = tagNoLockRow.stream().mapToInt(Integer::intValue).toArray();

        spuSkuMapEntry.setRowLock(Boolean.TRUE,lockRows);
        spuSkuMapEntry.setRowLock(Boolean.FALSE,noLockRows);
        getView().setVisible(Boolean.TRUE,new String[]{"void"});
        getView().setVisible(Boolean.FALSE,new String[]{"bar_delete"});
    }

    /**
     * Checks toolbar clicks before they run. Adding or removing a sale attribute and adding a base
     * attribute go to confirmDelete. Deleting sale values is cancelled when checkAtrVal finds a
     * selected value used by a committed map row, and goes to confirmDelete otherwise. Here only
     * the value case cancels; confirmDelete may cancel the base case.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "newentry_saleatr":
            case "deleteentry_saleatr":
            case "newentry":
                this.confirmDelete(itemKey,evt);
                break;
            case "deleteentry_saleval":
                if (this.checkAtrVal("delete")){
                    evt.setCancel(true);
                    break;
                } else {
                    this.confirmDelete(itemKey,evt);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * 规格是否关联sku
     */
    private boolean checkAtrVal(String option) {
        // Returns true, after a tip that names the values, when a selected value row with a linked
        // record is used by a committed map row. Outside goods mode that means a row in confirm
        // state "A" or "B"; in goods mode a row with goods whose status is not "A". A value is
        // used when its id occurs as text in the row's spumapids. The option string only picks the
        // delete or modify wording.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("saleatrvalueentry");

        int[] selectRows = saleAtrValueEntry.getSelectRows();

        List<String> atrVal = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry",i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity,"saleprodattributevalue");//规格值
            // A value row without a linked record gives id 0 and is skipped, so a value that
            // exists only as text never blocks.
            if (atrValueId == 0){
                continue;
            }
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");

            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                String confirmstatus = dynamicObject.getString("confirmstatus");
                if (null == customParams.get("goodsspu")){//通过SPU进入
                    if (mapJson.contains(String.valueOf(atrValueId))
                            && Arrays.asList("A","B").contains(confirmstatus)){
                        atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
                        // The inner break stops at the first matching map row, so each value is
                        // named once in the tip.
                        break;
                    }
                } else { //通过Sku进入
                    if (mapJson.contains(String.valueOf(atrValueId)) && null != dynamicObject.get("goods")
                            && !"A".equals(dynamicObject.getString("goods.status"))){
                        atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
                        break;
                    }
                }
            }
        }

        if (!CollectionUtils.isEmpty(atrVal)){
            if (null == customParams.get("goodsspu")){//通过SPU进入
                if ("delete".equals(option)){
                    getView().showTipNotification(ResManager.loadKDString("{0}规格值已使用且待确认/已确认，不允许删除。",
                            "PmmProdSpuEdit_7", "scm-pmm-formplugin", new Object[]{atrVal}));
                } else if ("modify".equals(option)){
                    getView().showTipNotification(ResManager.loadKDString("{0}规格值已使用且待确认/已确认，不允许修改。",
                            "PmmProdSpuEdit_8", "scm-pmm-formplugin", new Object[]{atrVal}));
                }
            } else {
                if ("delete".equals(option)){
                    getView().showTipNotification(ResManager.loadKDString("{0}规格值关联SKU已提交/审核，不允许删除。",
                            "PmmProdSpuEdit_30", "scm-pmm-formplugin", new Object[]{atrVal}));
                } else if ("modify".equals(option)){
                    getView().showTipNotification(ResManager.loadKDString("{0}规格值关联SKU已提交/审核，不允许修改。",
                            "PmmProdSpuEdit_31", "scm-pmm-formplugin", new Object[]{atrVal}));
                }
            }
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * First requires a selection for deleting a sale attribute, deleting values and adding a base
     * attribute; for the last, only the base grid's selection is checked. In goods mode adding a
     * sale attribute runs at once, and deleting one stops here. Otherwise a non-empty message asks
     * Yes/No with the key as callback id and confirmCallBack finishes the job; an empty message
     * runs the action here where the conditions allow.
     */
    private void confirmDelete(String operateKey,BeforeItemClickEvent evt) {
        String msg = "";
        if ("deleteentry_saleatr".equals(operateKey)){
            EntryGrid grid = (EntryGrid)this.getView().getControl("saleattributeentry");
            if(grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。",
                        "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
            }
        }
        if ("deleteentry_saleval".equals(operateKey)){
            EntryGrid grid = (EntryGrid)this.getView().getControl("saleatrvalueentry");
            if(grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。",
                        "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
            }
        }
        if ("newentry".equals(operateKey)){
            EntryGrid grid = (EntryGrid)this.getView().getControl("baseattributeentry");
            if(grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。",
                        "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
            }
        }
        if (msg.length() > 0){
            getView().showTipNotification(msg);
            return;
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // In goods mode deleteentry_saleatr stops here; sale rows there can be removed through the
        // deleteentry_saleno operation, whose check deletes the selected rows itself.
        if ("newentry_saleatr".equals(operateKey) && null != customParams.get("goodsspu")) {//从物品Sku进入
            this.getView().invokeOperation("newentry_saleatr");
            this.getView().updateView();
            return;
        } else if ("deleteentry_saleatr".equals(operateKey) && null != customParams.get("goodsspu")) {//从物品Sku进入
            return;
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        if ("newentry_saleatr".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0 && null == customParams.get("goodsspu")){//通过SPU进入
            msg = ResManager.loadKDString("新增销售规格将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？",
                    "PmmProdSpuEdit_10", "scm-pmm-formplugin", new Object[0]);
        }
        if ("deleteentry_saleatr".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0 && null == customParams.get("goodsspu")){//通过SPU进入
            msg = ResManager.loadKDString("删除销售规格将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                    "PmmProdSpuEdit_11", "scm-pmm-formplugin", new Object[0]);
        }
        // For newentry the click is cancelled whenever both sale rows and map rows exist. A Yes in
        // confirmCallBack then empties the whole base entry before it adds a row.
        if ("newentry".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0){
            msg = ResManager.loadKDString("新增基本规格将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？",
                    "PmmProdSpuEdit_12", "scm-pmm-formplugin", new Object[0]);
            evt.setCancel(true);
        }
        // Deleting values asks only when the map has rows and a selected value id occurs in some
        // spumapids; both message branches load the same text.
        if ("deleteentry_saleval".equals(operateKey) && spuskumapentry.size() > 0 && isExistAtrVal()) {//isExistAtrVal()-规格值已经被使用
            msg = ResManager.loadKDString("删除销售规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                    "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
            if (null != customParams.get("goodsspu")){//通过Sku进入
                msg = ResManager.loadKDString("删除销售规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                        "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
            }
        }
        if (msg.length() > 0){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With an empty map nothing needs confirming: adding a sale attribute empties the
            // already empty map and runs the operation, and deleting one removes the selected
            // rows.
            if (spuskumapentry.size() == 0) {
                if ("newentry_saleatr".equals(operateKey)){
                    getModel().deleteEntryData("spuskumapentry");
                    this.getView().invokeOperation("newentry_saleatr");
                }
                if ("deleteentry_saleatr".equals(operateKey)){
                    EntryGrid grid = (EntryGrid)this.getView().getControl("saleattributeentry");
                    getModel().deleteEntryRows("saleattributeentry",grid.getSelectRows());
                }
            }

            // Values not used in the map, or any values when the map is empty, are deleted here.
            // deleteAtrVal runs first but finds no map rows to remove in those cases.
            if ((spuskumapentry.size() == 0 || !isExistAtrVal() ) && "deleteentry_saleval".equals(operateKey)){
                this.deleteAtrVal();//删除规格值关联分录
                EntryGrid grid = (EntryGrid) getView().getControl("saleatrvalueentry");
                getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
            }
        }
    }

    /**
     * 删除规格值关联分录,且删除草稿物品
     */
    private void deleteAtrVal() {
        // For each selected value row with a linked record, deletes every map row whose spumapids
        // contains the value id. Goods with status "A" on those rows are collected. In goods mode
        // the parent's own goods is detached in the parent model instead of deleted, and the other
        // collected goods go through the delete operation with ishasright true and isStrict false.
        // Outside goods mode no goods are deleted.
        EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("saleatrvalueentry");

        int[] selectRows = saleAtrValueEntry.getSelectRows();
        List<Integer> delRow = new ArrayList<>();
        List<Long> goodsIds = new ArrayList<>(16);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry",i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity,"saleprodattributevalue");//规格值
            if (atrValueId == 0){
                continue;
            }
            // The map is read again for each value, so the seq numbers match the rows left after
            // the previous value's deletion.
            delRow.clear();
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                if (mapJson.contains(String.valueOf(atrValueId))){
                    delRow.add(dynamicObject.getInt("seq"));
                    if (null != dynamicObject.get("goods")){//判断物品是否为草稿，自动删除物品
                        if ("A".equals(dynamicObject.getString("goods.status"))){
                            goodsIds.add(dynamicObject.getLong("goods.id"));
                        }
                    }
                }
            }
            // seq is 1-based and turned into 0-based indexes; for example, matches on seq 2 and 5
            // delete rows 1 and 4.
            int[] delRowIndexs = new int[delRow.size()];

            int j = 0;
            for (Integer seq : delRow) {
                delRowIndexs[j] = seq - 1;
                j ++;
            }
            getModel().deleteEntryRows("spuskumapentry", delRowIndexs);
        }
        // Detaching the parent goods clears its SPU number, mulmodel and prodattributeentry, and
        // sends the change to the parent's client.
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()){
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            if (goodsIds.contains(id)){
                goodsIds.remove(Long.valueOf(id));
                getPageCache().put("ignoremsg","true");
                IDataModel skuModel = this.getView().getParentView().getModel();
                skuModel.setValue("spunumber",null);
                skuModel.setValue("mulmodel",Boolean.FALSE);
                skuModel.deleteEntryData("prodattributeentry");
                getView().sendFormAction(this.getView().getParentView());
            }
            if (goodsIds.size() > 0){
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete","pmm_prodmanage",goodsIds.toArray(),option);
            }
        }
    }

    /**
     * 判断规格值是否已使用
     */
    private boolean isExistAtrVal(){
        // True when a selected value row with a linked record has its id inside some map row's
        // spumapids. Unlike checkAtrVal it ignores confirm state and goods status, and no
        // selection gives false.
        EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("saleatrvalueentry");

        int[] selectRows = saleAtrValueEntry.getSelectRows();

        boolean isExist = false;
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry",i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity,"saleprodattributevalue");
            if (atrValueId == 0){
                continue;
            }
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");

            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                if (mapJson.contains(String.valueOf(atrValueId))){
                    isExist = true;
                    break;
                }
            }

        }

        return isExist;
    }




    @Override
    public void registerListener(EventObject e) {
        // The row-click listeners added here fill the page-cache indexes baserowIndex,
        // salerowIndex, salevalrowIndex and rowIndex, which the text handlers, button clicks and
        // link clicks read. Until a row is clicked those reads fall back to 0. The six button
        // listeners lead to click, which opens the filtered pickers.
        super.registerListener(e);
        // 供应商字段F7选择监听
        BasedataEdit supplierEdit = (BasedataEdit) this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
        // 添加选中事件监听
        BasedataEdit prodAttribute = this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);
        BasedataEdit prodattributevalue = this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit saleProdAttribute = this.getView().getControl("saleprodattribute");
        saleProdAttribute.addBeforeF7SelectListener(this);
        BasedataEdit saleprodattributevalue = this.getView().getControl("saleprodattributevalue");
        saleprodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit goods = this.getView().getControl("goods");
        goods.addBeforeF7SelectListener(this);

        // 行点击事件
        EntryGrid entryGrid = this.getView().getControl("spuskumapentry");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
        // 工具栏点击事件
        this.addItemClickListeners("saletoolbar");
        this.addItemClickListeners("salevartoolbar");
        // 组织字段F7选择监听
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("orgfield");
        orgEdit.addBeforeF7SelectListener(this);
        //基本属性文本框的button监听
        TextEdit prodattributetext = this.getControl("prodattributetext");
        prodattributetext.addButtonClickListener(this);
        TextEdit prodattributevaluetext = this.getControl("prodattributevaluetext");
        prodattributevaluetext.addButtonClickListener(this);
        TextEdit prodattributegrouptext = this.getControl("prodattributegrouptext");
        prodattributegrouptext.addButtonClickListener(this);
        //销售规格文本框的button监听
        TextEdit saleprodattributetext = this.getControl("saleprodattributetext");
        saleprodattributetext.addButtonClickListener(this);
        TextEdit saleprodattrgrouptext = this.getControl("saleprodattrgrouptext");
        saleprodattrgrouptext.addButtonClickListener(this);
        TextEdit saleprodattrvaluetext = this.getControl("saleprodattrvaluetext");
        saleprodattrvaluetext.addButtonClickListener(this);
        //基本属性整行点击事件
        EntryGrid baseattributeentry = (EntryGrid) this.getView().getControl("baseattributeentry");
        baseattributeentry.addRowClickListener(this);
        baseattributeentry.addHyperClickListener(this);
        //销售属性整行点击事件
        EntryGrid saleattributeentry = (EntryGrid) this.getView().getControl("saleattributeentry");
        saleattributeentry.addRowClickListener(this);
        saleattributeentry.addHyperClickListener(this);
        //销售属性值整行点击事件
        EntryGrid saleatrvalueentry = (EntryGrid) this.getView().getControl("saleatrvalueentry");
        saleatrvalueentry.addRowClickListener(this);
        saleatrvalueentry.addHyperClickListener(this);

    }

    /**
     * Each text-field button opens a list picker through showF7Form, with a filter from the
     * matching get...Qf method and the field key as callback id, so closedCallBack writes the
     * picked names back into that field. Both value buttons first require the attribute name on
     * the cached row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("prodattributetext")) {                        //增加监听基本属性文本框按钮
            String formId = "pmm_prodattribute";
            QFilter baseAttrQf = getBaseAttrQf();
            this.showF7Form(formId, baseAttrQf, key,Boolean.TRUE,Boolean.TRUE);
        }
        if (key.equals("prodattributevaluetext")) {                   //增加监听基本属性值文本框按钮
            //规格名称
            int baserowIndex = this.getCacheBaseRowIndex();
            // The base row comes from the cache because a button click carries no row index.
            Object prodattributetext = this.getModel().getValue("prodattributetext", baserowIndex);
            //判断规格名称是否填写
            if(StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
                return;
            }
            String formId = "pmm_prodattributevalue";
            QFilter baseAttrValQf = getBaseAttrValQf();
            // The base value picker is single-select, so a base row gets one value; the sale name,
            // sale value and base name pickers allow several picks, which closedCallBack spreads
            // over rows.
            this.showF7Form(formId,baseAttrValQf,key,Boolean.FALSE,Boolean.TRUE);
        }
        if (key.equals("prodattributegrouptext")) {                   //增加监听基本属性组文本框按钮
            String formId = "pmm_prodattributegroup";
            QFilter groupQf = getBaseAttrGroupQf();
            this.showF7Form(formId,groupQf,key,Boolean.TRUE,Boolean.FALSE);
        }
        if (key.equals("saleprodattributetext")) {                 //增加监听销售属性文本框按钮
            String formId = "pmm_prodattribute";
            QFilter saleAtrrQf = getSaleAtrrQf();
            this.showF7Form(formId,saleAtrrQf,key,Boolean.TRUE,Boolean.TRUE);
        }
        if (key.equals("saleprodattrgrouptext")) {             //增加监听销售属性组文本框按钮
            String formId = "pmm_prodattributegroup";
            QFilter saleAttrGroupQf = getSaleAttrGroupQf();
            this.showF7Form(formId,saleAttrGroupQf,key,Boolean.TRUE,Boolean.FALSE);
        }
        if (key.equals("saleprodattrvaluetext")) {             //增加监听销售属性值文本框按钮
            //规格名称
            int salerowIndex = this.getCacheSaleRowIndex();
            Object prodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            //判断规格名称是否填写
            if(StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
                return;
            }
            String formId = "pmm_prodattributevalue";
            QFilter saleAttrValQf = getSaleAttrValQf();
            this.showF7Form(formId,saleAttrValQf,key,Boolean.TRUE,Boolean.TRUE);
        }

    }

    /** 获取销售属性值 F7 查询条件 */
    private QFilter getSaleAttrValQf() {
        // Offers sale values with status "C" that are enabled, belong to the attribute named on
        // the cached sale row (matched on the value's group name) and are not already typed in the
        // value entry.
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        //规格名称
        int salerowIndex = this.getCacheSaleRowIndex();
        Object prodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
        //根据规格名称过滤规格值
        if(null!=prodattributetext
                && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
            // The trimmed attribute text must equal the value's group name; with no text, values
            // of every attribute are offered.
            qFilter.and(new QFilter("group.name", "=",String.valueOf(prodattributetext).trim()));
        }
        //排除已添加到销售属性值列表中的值
        DynamicObjectCollection saleatrvalueentry = this.getModel().getEntryEntity("saleatrvalueentry");
        Set<String> attrNames = new HashSet<String>(16);
        for (DynamicObject row : saleatrvalueentry){
            if(!StringUtils.isEmpty(row.getString("saleprodattrvaluetext"))){
                attrNames.add(row.getString("saleprodattrvaluetext"));
            }
        }
        qFilter.and(new QFilter("name", "not in",attrNames));
        return qFilter;
    }

    /** 获取销售属性组F7 过滤信息 */
    private QFilter getSaleAttrGroupQf(){
        // Offers group records with status "C" that are enabled. With a category set, they are
        // narrowed to the groups of sale attributes (attributetype "2") in that category, and
        // further to the typed attribute name when there is one.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=","1"));

        if (null != group){
            long groupId = group.getLong("id");
            QFilter qFilter = new QFilter("group.id","=",groupId);
            qFilter.and(new QFilter("attributetype","=","2"));
            //销售属性行下标
            int cacheSaleRowIndex = this.getCacheSaleRowIndex();
            Object prodattributetext = this.getModel().getValue("saleprodattributetext",cacheSaleRowIndex);
            if (null!=prodattributetext
                    && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
                qFilter.and(new QFilter("prodattributename.name", "=",String.valueOf(prodattributetext).trim()));
            }
            // 查询符合条件的规格属性所属的属性组
            DynamicObjectCollection pmm_prodattribute =
                    QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
            Set<Long> attrGroupIds = new HashSet<Long>(16);
            for(DynamicObject row :pmm_prodattribute){
                attrGroupIds.add(row.getLong("prodattributegroup.id"));
            }
            // If no matching attribute has a group, the id filter is left out and every approved,
            // enabled group is offered.
            if(attrGroupIds.size()>0){
                groupQf.and(new QFilter("id", "in",attrGroupIds));
            }
        }

        return groupQf;
    }

    /** 获取销售属性 F7 过滤信息 */
    private QFilter getSaleAtrrQf(){

        // Offers sale attributes (attributetype "2") with status "C" that are enabled, in the
        // bill's category if one is set and in the typed group if any, leaving out names already
        // on sale rows. Names on base rows are not left out here; the text handler rejects them
        // after the pick.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");

        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        qFilter.and(new QFilter("attributetype", "=","2"));

        //增加商品分类过滤信息
        if (null != group){
            long groupId = group.getLong("id");
            qFilter.and(new QFilter("group.id", "=",groupId));
        }
        //销售属性组下标
        int cacheSaleRowIndex = this.getCacheSaleRowIndex();
        Object prodattributegrouptext = this.getModel().getValue("saleprodattrgrouptext",cacheSaleRowIndex);
        if (null!=prodattributegrouptext
                && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())){
            qFilter.and(new QFilter("prodattributegroup.name", "=",String.valueOf(prodattributegrouptext).trim()));
        }
        //排除已添加到销售属性列表中的销售属性名称
        DynamicObjectCollection saleattributeentry = this.getModel().getEntryEntity("saleattributeentry");
        Set<String> attrNames = new HashSet<String>(16);
        for(DynamicObject row : saleattributeentry){
            attrNames.add(row.getString("saleprodattributetext"));
        }
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));

        return qFilter;
    }

    /** 获取属性组过滤信息 */
    private QFilter getBaseAttrGroupQf() {
        // Base counterpart of getSaleAttrGroupQf, using attributetype "1", the cached base row and
        // the base name text.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=","1"));

        if (null != group){
            long groupId = group.getLong("id");
            QFilter qFilter = new QFilter("group.id","=",groupId);
            qFilter.and(new QFilter("attributetype", "=","1"));
            //基本属性行下标
            int cacheBaseRowIndex = this.getCacheBaseRowIndex();
            Object prodattributetext = this.getModel().getValue("prodattributetext",cacheBaseRowIndex);
            if (null!= prodattributetext
                    && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
                qFilter.and(new QFilter("prodattributename.name", "=",String.valueOf(prodattributetext).trim()));
            }

            // 查询符合条件的规格属性所属的属性组
            DynamicObjectCollection pmm_prodattribute =
                    QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
            Set<Long> attrGroupIds = new HashSet<Long>(16);
            for(DynamicObject row :pmm_prodattribute){
                attrGroupIds.add(row.getLong("prodattributegroup.id"));
            }
            if(attrGroupIds.size()>0){
                groupQf.and(new QFilter("id", "in",attrGroupIds));
            }
        }

        return groupQf;
    }

    /** 获取属性值过滤信息 */
    private QFilter getBaseAttrValQf() {
        //基本属性行下标
        int baserowIndex = this.getCacheBaseRowIndex();
        // Unlike the sale value filter, this one works from the linked attribute record rather
        // than the typed text: values must have the record's prodattributename id as group. With
        // no linked record, any approved and enabled value is offered, and values already used are
        // not left out.
        QFilter qFilter = new QFilter("Status", "=","C");
        qFilter.and(new QFilter("enable", "=","1"));

        //以属性名称过滤
        Object prodattribute = this.getModel().getValue("prodattribute",baserowIndex);
        if (null != prodattribute && null != ((DynamicObject) prodattribute).get("prodattributename")){
            DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
            qFilter.and(new QFilter("group.id", "=",attrDyn.getLong("id")));
        }

        return qFilter;
    }

    /** 获取属性过滤信息 */
    private QFilter getBaseAttrQf(){

        // Offers base attributes (attributetype "1") with status "C" that are enabled, in the
        // bill's category and typed group, leaving out names already on base rows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");

        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        qFilter.and(new QFilter("attributetype", "=","1"));

        //增加商品分类过滤信息
        if (null != group){
            long groupId = group.getLong("id");
            qFilter.and(new QFilter("group.id", "=",groupId));
        }
        //基本属性组下标
        int cacheBaseRowIndex = this.getCacheBaseRowIndex();
        Object prodattributegrouptext = this.getModel().getValue("prodattributegrouptext",cacheBaseRowIndex);
        if (null!=prodattributegrouptext
                && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())){
            qFilter.and(new QFilter("prodattributegroup.name", "=",String.valueOf(prodattributegrouptext).trim()));
        }
        //排除已添加到基本属性列表中的基本属性名称
        DynamicObjectCollection baseAtrEntry = this.getModel()
                .getEntryEntity("baseattributeentry");
        Set<String> attrNames = new HashSet<String>(16);
        for(DynamicObject row : baseAtrEntry){
            attrNames.add(row.getString("prodattributetext"));
        }
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));

        return qFilter;
    }

    /** 显示F7 */
    private void showF7Form(String formId, QFilter qFilter, String key, boolean isMultiSelect,boolean isTree) {
        // Opens a modal list picker of formId sized 960 by 580 pixels and filtered by qFilter. The
        // CloseCallBack carries key as action id, which closedCallBack switches on.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // isTree picks the tree list layout; only the two group pickers pass false.
        if (isTree){
            parameter.setFormId("bos_treelistf7");
        }else{
            parameter.setFormId("bos_listf7");
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle()
                .setInlineStyleCss(css);
        // 是否显示页面标题
        parameter.setShowTitle(false);
        // 过滤样式设置
        parameter.setF7Style(2);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        // The picked rows come back through closedCallBack as a ListSelectedRowCollection.
        parameter.setCloseCallBack( new CloseCallBack(this,key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        getView().showForm(parameter);
    }

    /** 单据操作拦截 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Several operations are handled here. submit and unsubmit call the validator service and
        // are then always cancelled, so the standard bill submit never runs from this form.
        // skumapinit saves through dataCheck first and is cancelled when that fails. confirm is
        // never cancelled here; it only reaches auditResult when checkBeforeAudit passes without a
        // dialog.
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "confirm":
                boolean checkBeforeAudit = this.checkBeforeAudit();
                if (checkBeforeAudit) {
                    this.auditResult();
                }
                break;
            case "skumapinit":
                // By the time skuMapInit runs, dataCheck has already saved the bill.
                if (this.dataCheck()) {
                    this.skuMapInit(args);
                }
                else {
                    args.setCancel(true);
                }
                break;
            case "deleteentry_map":
                if (this.checkSkuAtr()) {
                    args.setCancel(true);
                }
                break;
            case "newsku":
                this.newSku();
                break;
            case "submit":
                this.submitOp();
                args.setCancel(true);
                break;
            case "unsubmit":
                this.unSubmitOp();
                args.setCancel(true);
                break;
            case "deleteentry_base":
                // 基本属性行删除前校验
                this.checkDeleteEntryBase(args);
                break;
            case "deleteentry_saleno":
                //销售属性行删除前校验
                checkDeleteSaleAttrentry(args);
                break;
            // All three add operations fall through to one category check, so no attribute or
            // value row can be added before the category is set.
            case "newentry_base":
                //新添加基本属性行
            case "newentry_saleatr":
                //新添加销售属性行
            case "newentry_atrval":
                //新添加销售属性值
                checkCategory(args);
                break;
            default:
                break;
        }
    }

    /** 检查商品分类是否已经维护 */
    private void checkCategory(BeforeDoOperationEventArgs args) {
        // ObjectUtils.isEmpty treats a null category as empty; the operation is then cancelled
        // with an error notification.
        Object group = this.getModel().getValue("group");
        if (ObjectUtils.isEmpty(group)) {
            String msg = ResManager.loadKDString("商品分类不能为空。", "PmmProdSpuEdit_45", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification( msg);
            args.setCancel(true);
        }
    }

    /** 删除销售规格行前校验，如果已生成SKU，则不允许删除 */
    private void checkDeleteSaleAttrentry(BeforeDoOperationEventArgs args) {

        // Acts only in goods mode. It computes the same set of used sale rows as setSaleProsBySku.
        // If a selected row is in that set, it shows one notification for a single row or a
        // message that lists each row, and cancels. Otherwise the method deletes the selected rows
        // itself, also when no sale row has a linked attribute.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        if (null == goodsspu) {
            return;
        }

        // 当前选中行
        EntryGrid grid = this.getView().getControl("saleattributeentry");
        int[] selectRows = grid.getSelectRows();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        Map<String, Integer> saleAtrMap = new HashMap<String, Integer>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }

        if (saleAtrMap.size() > 0) {
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            Set<Integer> lockIndexs = new HashSet<Integer>(16);
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // A sale attribute counts as used when its id is a key in the row's spumapids,
                    // as in {"key":10,"value":21}.
                    if (spuMapIds.contains("\"key\":" + map.getKey() + ",")) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }

            if (lockIndexs.size() > 0) {
                Set<Integer> selectLockIndex = new HashSet<Integer>(16);
                for (int selectIndex : selectRows) {
                    if (lockIndexs.contains(selectIndex)) {
                        selectLockIndex.add(selectIndex);
                    }
                }

                if (selectLockIndex.size() > 0) {

                    if (selectLockIndex.size() == 1) {
                        Object index = selectLockIndex.toArray()[0];
                        String msg = ResManager.loadKDString("销售规格第{0}行,已存在关联SKU分录中，不允许删除。", "PmmProdSpuEdit_25",
                                "scm-pmm-formplugin", new Object[] {Integer.parseInt(String.valueOf(index)) + 1});
                        this.getView().showErrorNotification(msg);
                    }
                    else {

                        StringBuilder stringBuilder = new StringBuilder();
                        for (int lockIndex : selectLockIndex) {
                            stringBuilder
                                    .append(ResManager.loadKDString("销售规格第{0}行,已存在关联SKU分录中，不允许删除。", "PmmProdSpuEdit_25",
                                            "scm-pmm-formplugin", new Object[] {lockIndex + 1}))
                                    .append("\n");
                        }

                        if (stringBuilder.length() > 0) {
                            String msg = ResManager.loadKDString("删除失败", "PmmProdSpuEdit_24", "scm-pmm-formplugin",
                                    new Object[] {stringBuilder.toString()});
                            this.getView().showMessage(msg, stringBuilder.toString(),
                                    MessageTypes.Default);
                        }
                    }
                    args.setCancel(true);
                    return;
                }
            }
        }
        // The rows are removed here directly; the operation itself is not cancelled on this path.
        this.getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());

    }





    /**
     * Acts only in goods mode with a non-empty map. Selected base rows whose index is in the
     * cached "baseprosIndex" list may not be deleted, and the operation is cancelled with a
     * message per row. Without that cache nothing is blocked.
     */
    private void checkDeleteEntryBase(BeforeDoOperationEventArgs args) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (null == customParams.get("goodsspu"))
            return;
        DynamicObjectCollection spuskumapentry = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        if (spuskumapentry.size() == 0)
            return;
        String baseprosIndex=getPageCache().get("baseprosIndex");
        if (!StringUtils.isEmpty(baseprosIndex)){
            EntryGrid grid = this.getView().getControl("baseattributeentry");
            int[] selectRows = grid.getSelectRows();
            List<Integer> indexs= SerializationUtils.fromJsonString(baseprosIndex,List.class);
            Set<Integer> lockIndexs=new HashSet<>(16);
            for (int index : selectRows) {
                if (indexs.contains(index))
                    lockIndexs.add(index);
            }
            if (lockIndexs.size()>0){
                if (lockIndexs.size()==1){
                    Object index=lockIndexs.toArray()[0];
                    String msg = ResManager.loadKDString("基本规格第{0}行,已存在对应规格的关联SKU，不允许删除。", "PmmProdSpuEdit_23",
                            "scm-pmm-formplugin", new Object[] {Integer.parseInt(String.valueOf(index)) + 1});
                    this.getView().showErrorNotification(msg);
                }else {
                    StringBuilder stringBuilder=new StringBuilder();
                    for (int lockIndex : lockIndexs) {
                        stringBuilder.append(ResManager.loadKDString("基本规格第{0}行,已存在对应规格的关联SKU，不允许删除。", "PmmProdSpuEdit_23",
                                "scm-pmm-formplugin", new Object[] {lockIndex + 1})).append("\n");
                    }
                    if (stringBuilder.length()>0){
                        String msg=ResManager.loadKDString("删除失败", "PmmProdSpuEdit_24",
                                "scm-pmm-formplugin", new Object[] {stringBuilder.toString()});
                        this.getView().showMessage(msg,stringBuilder.toString(), MessageTypes.Default);
                    }

                }
                args.setCancel(true);
            }

        }

    }

    /**
     * After a successful save, autoBaseByText links or creates records for the typed texts and
     * saves the bill again, then the base lock cache is rebuilt. In goods mode the map row that
     * holds the parent's goods becomes the shown row through switchGoods, without writing the old
     * row back. After deleteentry_map in goods mode the current map row is shown the same way.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            autoBaseByText();
            updateBaseAttrIndexCache();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")){
                DynamicObjectCollection spuskumapentry = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                DynamicObject skuInfo = getView().getParentView().getModel().getDataEntity(true);
                long currGoodsId=skuInfo.getLong("id");
                int index=0;
                for (DynamicObject row : spuskumapentry) {
                    if (null!=row.getDynamicObject(("goods")))
                        if (currGoodsId==row.getLong("goods.id") && index>=0){
                            switchGoods(index,false,false);
                            break;
                        }
                    index++;
                }
            }

        }
        if ("deleteentry_map".equals(operateKey)){
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
               int currentRowIndex= getModel().getEntryCurrentRowIndex("spuskumapentry");
               if (currentRowIndex>=0)
                   switchGoods(currentRowIndex,false,false);
            }
        }

    }

    // Resolves the attribute, attribute value and attribute group records from the entered texts,
    // creating the missing ones, fills them into the entries and saves the bill.
    private void autoBaseByText() {
        // The first pass collects what must be looked up or created; the helpers then return ids;
        // the second pass writes those ids into the rows.
        getPageCache().put("autobaseedit", "true");
        // prodAttrMap maps an attribute name to "type_group", such as "1_Dimension";
        // prodAttrValMap maps an attribute name to value texts still lacking a record;
        // prodAttrGroupSet holds group texts to look up.
        Set<String> prodAttrGroupSet=new HashSet<>(16);
        Map<String, String> prodAttrMap=new HashMap<>(16);
        Map<String, List<String>> prodAttrValMap=new HashMap<>(16);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            String prodattributetext=row.getString("prodattributetext").trim();
            String prodattributegrouptext=row.getString("prodattributegrouptext").trim();
            // A base row needs an attribute record when none is linked or the linked record's
            // class name differs from the trimmed text. Example: text "Size" with group
            // "Dimension" adds Size -> "1_Dimension".
            if (null == prodattribute || !prodattributetext.equals( prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                prodAttrMap.put(prodattributetext, "1_"+prodattributegrouptext);
            }
            // The group text is queued when the attribute is new, has no group, or differs in
            // group or name; a blank group text is never queued.
            if (null == prodattribute || null == prodattribute.getDynamicObject("prodattributegroup") || (null != prodattribute.getDynamicObject("prodattributegroup") && (!prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name")) || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))))) {
                if (!StringUtils.isEmpty(prodattributegrouptext))
                    prodAttrGroupSet.add(prodattributegrouptext);
            }
            String prodattributevaluetext=row.getString("prodattributevaluetext").trim();
            // A value needs resolving when it is missing, renamed, or linked to a value whose
            // group name is not the current attribute text. Values are grouped under their
            // attribute name, so base and sale rows with the same name share one list.
            if (null == prodattributevalue || !prodattributevaluetext.equals(prodattributevalue.getString("name")) || !prodattributevalue.getString("group.name").equals(prodattributetext)) {
                List<String> atrrVals=new ArrayList<>(16);
                if (null!=prodAttrValMap.get(prodattributetext))
                    atrrVals=prodAttrValMap.get(prodattributetext);
                atrrVals.add(prodattributevaluetext);
                prodAttrValMap.put(prodattributetext, atrrVals);
            }
        }

        // Sale rows add "2_group" entries. A name on both a base row and a sale row keeps the sale
        // entry, because it is put later.
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            String saleprodattributetext=row.getString("saleprodattributetext").trim();
            String saleprodattrgrouptext=row.getString("saleprodattrgrouptext").trim();
            if (null == saleprodattribute || !saleprodattributetext.equals( saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                prodAttrMap.put(saleprodattributetext, "2_"+saleprodattrgrouptext);
            }
            if (null == saleprodattribute || null == saleprodattribute.getDynamicObject("prodattributegroup") || (null != saleprodattribute.getDynamicObject("prodattributegroup") && (!saleprodattrgrouptext.equals(saleprodattribute.getDynamicObject("prodattributegroup").getString("name")) || !saleprodattributetext.equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))))) {
                if (!StringUtils.isEmpty(saleprodattrgrouptext))
                    prodAttrGroupSet.add(saleprodattrgrouptext);
            }
            // Values come from each sale row's own nested collection, so every sale row is
            // covered, not only the one last clicked.
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            for (DynamicObject subRow : saleatrvalueentry) {
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                String saleprodattrvaluetext=subRow.getString("saleprodattrvaluetext").trim();
                if (null == saleprodattributevalue || !saleprodattrvaluetext.equals(saleprodattributevalue.getString("name"))  || !saleprodattributevalue.getString("group.name").equals(saleprodattributetext) ) {
                    List<String> atrrVals=new ArrayList<>(16);
                    if (null!=prodAttrValMap.get(saleprodattributetext))
                        atrrVals=prodAttrValMap.get(saleprodattributetext);
                    atrrVals.add(saleprodattrvaluetext);
                    prodAttrValMap.put(saleprodattributetext, atrrVals);
                }
            }
        }

        // Groups and classes are resolved first, because new attributes need both ids and new
        // values need class ids.
        Map<String, Long> atrrGroupMap=getAttrGroupMap(prodAttrGroupSet);
        // A name without value rows to resolve still needs its class for a new attribute.
        Set<String> attrClassNames=new HashSet<>(prodAttrValMap.keySet());
        attrClassNames.addAll(prodAttrMap.keySet());
        Map<String, Long> atrrclassMap=getAttrClassMap(attrClassNames);
        Map<String, Long> atrrMap=getAttrMap(prodAttrMap,atrrclassMap,atrrGroupMap);
        Map<String, Long> atrrValMap=getAttrValMap(prodAttrValMap,atrrclassMap);

        // The second pass uses the same conditions as the first. A name whose record could not be
        // saved gets null from the map, so its link is set to null.
        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            // The maps are keyed by the trimmed texts, and values by attribute text and value text.
            if (null == prodattribute || !row.getString("prodattributetext").trim().equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                getModel().setValue("prodattribute", atrrMap.get(row.getString("prodattributetext").trim()), row.getInt("seq") - 1);
            }
            // The value key is "attributeText_valueText", built the same way in getAttrValMap; for
            // example Color and Red give "Color_Red".
            if (null == prodattributevalue || !row.getString("prodattributevaluetext").trim().equals(prodattributevalue.getString("name"))) {
                getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributetext").trim() + "_"
                        + row.getString("prodattributevaluetext").trim()), row.getInt("seq") - 1);
            }
        }

        saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            int index = row.getInt("seq") - 1;
            if (null == saleprodattribute || !row.getString("saleprodattributetext").trim().equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                getModel().setValue("saleprodattribute", atrrMap.get(row.getString("saleprodattributetext").trim()), index);
            }
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");

            for (DynamicObject subRow : saleatrvalueentry) {
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null == saleprodattributevalue || !(subRow.getString("saleprodattrvaluetext").trim().equals(saleprodattributevalue.getString("name")))) {
                    // A nested value row is set with both its own index and the parent sale row
                    // index.
                    getModel().setValue("saleprodattributevalue", atrrValMap.get(row.getString("saleprodattributetext").trim() + "_"
                            + subRow.getString("saleprodattrvaluetext").trim()), subRow.getInt("seq") - 1, index);
                }
            }
        }
        getPageCache().remove("autobaseedit");
        // Saves the bill again straight through SaveServiceHelper, outside the form save that has
        // just finished, so the new links are stored.
        SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
    }

    /**
     * Queries values whose group name is one of the attribute names. Each value whose name is
     * still listed for that group is mapped under "name_value" and removed from the list, so what
     * stays in the lists must be created. New values get the class id of their attribute name,
     * origin "2", status "A" and enable "1", then go through save, submit and audit.
     */
    private Map<String, Long> getAttrValMap(Map<String, List<String>> prodAttrValMap, Map<String, Long> atrrclassMap) {
        Map<String,Long> attrValMap=new HashMap<>(16);
        if (prodAttrValMap.size()==0){
            return attrValMap;
        }
        QFilter qFilter =new QFilter("group.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdattributeValues =QueryServiceHelper.query("pmm_prodattributevalue",
                "id,name,group.name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeValues) {
            String prodAttrName=row.getString("group.name");
            String attrValName=row.getString("name");
            // Values of an attribute name that nobody asked about are ignored.
            if (null!=prodAttrValMap.get(prodAttrName)){
                List<String> atrrVals=prodAttrValMap.get(prodAttrName);
                if (atrrVals.contains(attrValName)){
                    attrValMap.put(prodAttrName + "_" + attrValName,row.getLong("id"));
                    atrrVals.remove(attrValName);
                }
            }

        }

        List<DynamicObject> addDyns=new ArrayList<>(16);
        for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()) {
            List<String> attrVals = map.getValue();
            String atrrClassName = map.getKey();
            for (String atrtVal : attrVals) {
                // A text left twice in the list, as from a base row and a sale row, is created once.
                if (attrValMap.containsKey(atrrClassName + "_" + atrtVal))
                    continue;
                // A new value whose attribute name has no class id gets a null group.
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
                newDyn.set("name",atrtVal);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("group",atrrclassMap.get(atrrClassName));
                newDyn.set("origin","2");
                newDyn.set("status","A");
                newDyn.set("enable","1");
                newDyn.set("creator",RequestContext.get().getCurrUserId());
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                attrValMap.put(atrrClassName + "_" + atrtVal,newDyn.getLong("id"));
            }
        }

        if (addDyns.size()>0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // Each step runs only on the ids that passed the step before: save, then submit, then
            // audit. A failure is only logged; records whose save failed leave the returned map.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributevalue",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
                        .forEach(dyn -> attrValMap.values().remove(dyn.getPkValue()));
            }else {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_prodattributevalue",
                        successPkIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else {
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pmm_prodattributevalue",
                            submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }

            }
        }
        return attrValMap;
    }

    /**
     * Looks up pmm_prodattribute by class name and accepts a record only when
     * "attributetype_groupname" equals the queued string; "1_Dimension" matches a base attribute
     * in group Dimension. Matched names leave prodAttrMap. Each remaining name is created in the
     * bill's category with its class id, its group id when the group text was resolved, its type,
     * origin "2" and status "A", then saved, submitted and audited.
     */
    private Map<String, Long> getAttrMap(Map<String, String> prodAttrMap, Map<String, Long> atrrclassMap, Map<String, Long> atrrGroupMap) {
        Map<String,Long> attrMap=new HashMap<>(16);
        if (prodAttrMap.size()==0){
            return attrMap;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        // The query is filtered by class name only; type and group are compared in the loop.
        QFilter qFilter =new QFilter("prodattributename.name","in",prodAttrMap.keySet());
        DynamicObjectCollection pmmProdattributes =QueryServiceHelper.query("pmm_prodattribute",
                "id,name,prodattributegroup.name,attributetype", qFilter.toArray());
        for (DynamicObject row : pmmProdattributes) {
            // An attribute without a group matches the empty group text, as in "2_".
            String prodAttrGroupName=null == row.getString("prodattributegroup.name") ? "" : row.getString("prodattributegroup.name");
            String attributetype=row.getString("attributetype");
            if (null!=prodAttrMap.get(row.getString("name"))){
                String key=prodAttrMap.get(row.getString("name"));
                if (key.equals(attributetype+"_"+prodAttrGroupName)){
                    attrMap.put(row.getString("name"),row.getLong("id"));
                    prodAttrMap.remove(row.getString("name"));
                }
            }
        }

        List<DynamicObject> addDyns=new ArrayList<>(16);
        for (Map.Entry<String, String> map : prodAttrMap.entrySet()) {
            String atrrClassName = map.getKey();
            // split("_") puts the type in [0] and the group in [1]. "2_" splits into one element,
            // which is why the length is checked before the group is read.
            String[] values = map.getValue().split("_");
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
            newDyn.set("prodattributename_id",atrrclassMap.get(atrrClassName));
            newDyn.set("createorg", RequestContext.get().getOrgId());
            if (values.length>1 &&null!=atrrGroupMap.get(values[1]))
                newDyn.set("prodattributegroup_id",atrrGroupMap.get(values[1]));
            newDyn.set("attributetype",values[0]);
            newDyn.set("name",atrrClassName);
            newDyn.set("origin","2");
            newDyn.set("group",group);
            newDyn.set("status","A");
            newDyn.set("enable","1");
            newDyn.set("creator",RequestContext.get().getCurrUserId());
            ORM.create().setPrimaryKey(newDyn);
            addDyns.add(newDyn);
            attrMap.put(atrrClassName,newDyn.getLong("id"));
        }


        if (addDyns.size()>0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattribute",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
                        .forEach(dyn -> attrMap.values().remove(dyn.getPkValue()));
            }else {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_prodattribute",
                        successPkIds.toArray(), option);
                if (!submitResult.isSuccess()){
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else {
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pmm_prodattribute",
                            submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()){
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }
            }
        }
        return attrMap;
    }

    /**
     * Maps each name to a pmm_prodattributeclass id and creates classes for the missing names.
     * Names are matched exactly; with two classes of one name, the row read last wins.
     */
    private Map<String,Long> getAttrClassMap(Set<String> attrSet) {
        Map<String,Long> atrrclassMap=new HashMap<>(16);
        if (attrSet.size()==0){
            return atrrclassMap;
        }
        QFilter qFilter =new QFilter("name","in",attrSet);
        DynamicObjectCollection pmmProdattributeClasses =QueryServiceHelper.query("pmm_prodattributeclass",
                "id,name", qFilter.toArray());
        // Existing classes fill the map first; the loop below creates only names not found.
        for (DynamicObject row : pmmProdattributeClasses) {
            atrrclassMap.put(row.getString("name"),row.getLong("id"));
        }
        if (attrSet.size()>0){
            List<DynamicObject> addDyns=new ArrayList<>(16);
            for (String attrClassName : attrSet) {
                if (atrrclassMap.containsKey(attrClassName))
                    continue;
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
                newDyn.set("name",attrClassName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                // Classes are created with status "C" and are only saved, not submitted or
                // audited. A failed save is logged, and those new ids are not returned.
                newDyn.set("status","C");
                newDyn.set("enable","1");
                newDyn.set("origin","2");
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrclassMap.put(attrClassName,newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributeclass",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
                        .forEach(dyn -> atrrclassMap.values().remove(dyn.getPkValue()));
            }
        }
        return atrrclassMap;
    }



    /**
     * Maps group names to pmm_prodattributegroup ids. Found names are removed from the caller's
     * set, so only missing names are created, each with status "C", enabled and origin "2", and
     * saved without submit or audit.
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
            prodAttrGroupSet.remove(row.getString("name"));
        }
        //2.对不存在的分组进行新增
        if (prodAttrGroupSet.size() > 0) {
            // Every name left in the set is new.
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrGroupName : prodAttrGroupSet) {
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
                newDyn.set("name", attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The primary key is set before saving so the id can go into the map right away.
                // A failed save is logged below and takes these ids out of the map again.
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
                addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
                        .forEach(dyn -> atrrGroupMap.values().remove(dyn.getPkValue()));
            }
        }
        return atrrGroupMap;
    }

    /**
     * Rebuilds the base lock cache after a save: it is removed when the map is empty, and
     * otherwise set to all current base row indexes. With a non-empty map but no base rows, the
     * old cache value stays.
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
        // Reloads the bill, passes the selected map row ids with their grid indexes to the
        // validator service and shows its messages. The bill is saved without the save message
        // when at least one row succeeded, and the form is reloaded again at the end.
        this.getView().invokeOperation("refresh");
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        // Together the two branches save whenever successNum is above 0; for example 2 successes
        // and 1 failure take the second branch.
        if (successNum > 0 && (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty())) {
            this.getView().invokeOperation("save", option);
        } else if (successNum > 0 && failNum > 0) {
            this.getView().invokeOperation("save", option);
        }
        this.getView().invokeOperation("refresh");
    }

    //获取选中行的id和rowIndex
    private Map<Long, Integer> getSelectEntryIdAndRowIndexs() {
        // Maps each selected map row's entry id to its grid index, the shape both validator calls
        // take.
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
        // Unlike unsubmit there is no reload first: the in-memory bill and the selection go to the
        // service. The bill is saved directly when a row succeeded, and the whole view is then
        // redrawn.
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (int) res.get("successNum");
        // With no success the bill is not saved, but the view is still redrawn.
        if (successNum > 0) {
            SaveServiceHelper.save(spus);
        }
        this.getView().updateView();
    }

    //新增sku
    private void newSku() {
        // Opens a new pmm_prodmanage page in a new tab. It passes the bill's supplier, org,
        // category and number, plus atrMap, a JSON map from attribute id to value id that covers
        // every base row and the sale values of the chosen map row.
        Map<String, Object> paramMap = new HashMap<>();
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
        // Every base row needs both a linked attribute and a linked value; otherwise a tip names
        // the 1-based row and nothing opens.
        for (int row = 0; row < baseAtrEntry.size(); row++) {
            DynamicObject baseDyn = baseAtrEntry.get(row);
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
            atrMap.put(attributeId, attributeValId);
        }

        // The bill is saved without a message first.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        this.getView().invokeOperation("save", operateOption);

        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();
        int rowIndex = selectRows[0];
        // The first selected map row is used unless "row" is in the page cache, which is then
        // consumed.
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
            this.getPageCache().remove("row");
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
        // A row already linked to goods in confirm state "A" or "B" cannot get new goods.
        if (entryRowEntity.getDynamicObject("goods") != null && Arrays.asList("A", "B").contains(entryRowEntity.getString("confirmstatus"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已关联SKU，不支持新增SKU。", "PmmProdSpuEdit_17", "scm-pmm-formplugin",
                            new Object[0]));
            return;
        }
        // Sale attribute ids can match base attribute ids only if the same attribute is used in
        // both; a later put replaces the earlier value.
        DynamicObjectCollection spuAtrDetailCol =
                entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        for (DynamicObject saleDyn : spuAtrDetailCol) {
            String attributeId = saleDyn.getDynamicObject("saleprodattributeid").getPkValue().toString();
            String attributeValId = saleDyn.getDynamicObject("saleprodattributevalueid").getPkValue().toString();
            atrMap.put(attributeId, attributeValId);
        }
        // The close callback id "newSku" makes closedCallBack reload this form.
        paramMap.put("atrMap", SerializationUtils.toJsonString(atrMap));
        this.getView().showForm(
                BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L,
                        paramMap, new CloseCallBack(this, "newSku")));
    }

    //判断选中的spuSKU分录行是否不允许删除(是否存在a,b状态)，保存状态的sku直接删除
    private boolean checkSkuAtr() {
        // Returns true to cancel deleteentry_map. Outside goods mode, a selected row in confirm
        // state "A" or "B" blocks the delete. In goods mode, selected rows whose goods status is
        // not "A" block it, and their seq numbers are listed. Goods with status "A" on selected
        // rows are deleted, except the parent's own goods, which needs the "deletecurgoods"
        // confirm.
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
                    break;
                }
            }
            if (!CollectionUtils.isEmpty(atrVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("部分行待确认/已确认，不允许删除。", "PmmProdSpuEdit_18", "scm-pmm-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        } else {
            // seq numbers of blocking rows are joined with commas; for example rows 2 and 4 give
            // "2,4".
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
                    String index = stringBuilder.substring(0, stringBuilder.length() - 1);
                    String msg = ResManager.loadKDString("关联SKU分录第{0}行非保存状态的商品，不允许删除。", "PmmProdSpuEdit_29", "scm-pmm-formplugin",
                            index);
                    this.getView().showTipNotification(msg);
                    return Boolean.TRUE;
                }
            }
            // Without a parent view the goods with status "A" are neither deleted nor confirmed.
            if (null != this.getView().getParentView()) {
                // 如果删除的是父单据本条数据才提示
                long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
                if (goodsIds.contains(id)) {
                    goodsIds.remove(Long.valueOf(id));
                    // The other goods ids wait in the page cache so doDeleteCurrGoodsConfirmBack
                    // can delete them after the rows are gone; the operation is cancelled here and
                    // the callback removes the rows.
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
        // Regenerates the SKU map from the sale values.
        List<List<DynamicObject>> allSaleAtrValList = new ArrayList<>(1024);
        List<List<DynamicObject>> saleAtrValList = new ArrayList<>(1024);
        DynamicObjectCollection saleAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
        //key:销售属性ID,value:销售属性值ID列表
        Map<String, List<Object>> atrMap = new HashMap<>(saleAtrEntry.size());
        // atrMap maps each sale attribute id to the ids of its values; below it tells which
        // attribute a value belongs to.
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
            // Builds the product row by row: the first attribute with values seeds one list per
            // value, and each later attribute extends every list by each of its values. Example:
            // (S,M) then (Red,Blue) give [S,Red], [S,Blue], [M,Red], [M,Blue]. A later attribute
            // with no values empties the result.
            int size = allSaleAtrValList.size();
            if (size == 0) {
                for (DynamicObject specDy : list) {
                    List<DynamicObject> specDyList = new ArrayList<>(list.size());
                    specDyList.add(specDy);
                    allSaleAtrValList.add(specDyList);
                }
                continue;
            }
            List<List<DynamicObject>> newAllSaleAtrValList = new ArrayList<>(1024);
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
        // No combination at all empties the map.
        if (size == 0) {
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            // A combination already on a map row is dropped. The ordered list of value ids is
            // compared as text, for example "[11, 21]" against the row's detail ids; a row whose
            // details are in another order does not match.
            List<List<DynamicObject>> existAtrValList = new ArrayList<>();
            DynamicObjectCollection spuSkuMapCol = this.getModel().getEntryEntity("spuskumapentry");
            // 移除sku已有的销售属性值ID组合
            for (DynamicObject entry : spuSkuMapCol) {
                DynamicObjectCollection spuAtrDetailEntry = entry.getDynamicObjectCollection("spuatrdetailentry");
                List<Object> existAtrValIds = spuAtrDetailEntry
                        .stream()
                        .map(m -> m.getDynamicObject("saleprodattributevalueid")
                                .getPkValue())
                        .collect(Collectors.toList());
                for (List<DynamicObject> list : allSaleAtrValList) {
                    if (!CollectionUtils.isEmpty(list)) {
                        List<Object> atrValIds = list.stream().map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue())
                                .collect(Collectors.toList());
                        if (atrValIds.toString().equals(existAtrValIds.toString())) {
                            existAtrValList.add(list);
                        }
                    }
                }
            }
            // Existing rows are kept as they are; only missing combinations are added.
            allSaleAtrValList.removeAll(existAtrValList);
            // 反填sku分录
            size = allSaleAtrValList.size();
            if (size > 0) {
                // The new rows are appended in one batch; for each, the row is made current so the
                // spuatrdetailentry calls below work on it.
                int[] spuSkuMapRowIds = this.getModel().batchCreateNewEntryRow("spuskumapentry", size);
                StringBuilder mapName = new StringBuilder();
                StringBuilder mapids = new StringBuilder();
                for (int i = 0; i < spuSkuMapRowIds.length; i++) {
                    List<DynamicObject> skuMapList = allSaleAtrValList.get(i);
                    mapName.setLength(0);
                    mapids.setLength(0);
                    mapids.append("[");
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
                            // The attribute of a value is found by scanning atrMap; a value id
                            // listed under two attributes takes the one iterated last.
                            for (Map.Entry<String, List<Object>> entry : atrMap.entrySet()) {
                                String atrId = entry.getKey();
                                List<Object> atrValList = entry.getValue();
                                if (atrValList.contains(detailValueRow.getDynamicObject("saleprodattributevalue").getPkValue())) {
                                    attributId = atrId;
                                }
                            }
                            this.getModel().setValue("saleprodattributeid", attributId, spuAtrdtlRowIds[j]);
                            // spumapids gets one {"key":attr,"value":val} item per value, and
                            // atrvaluename the value names joined by '+'. Example:
                            // [{"key":10,"value":21},{"key":11,"value":35}] and "Red+XL".
                            mapids.append("{\"key\":").append(attributId).append(",")
                                    .append("\"value\":").append(saleAtrValueId).append("}").append(",");

                        }
                        this.getModel().setValue("saleprodattributevalueid", saleAtrValueId, spuAtrdtlRowIds[j]);
                    }
                    // The trailing '+' and ',' are cut at their last position before the closing
                    // bracket is added.
                    mapName.setLength(mapName.lastIndexOf("+"));
                    mapids.setLength(mapids.lastIndexOf(","));
                    mapids.append("]");
                    this.getModel().setValue("atrvaluename", mapName.toString(), spuSkuMapRowIds[i]);
                    this.getModel().setValue("spumapids", mapids.toString(), spuSkuMapRowIds[i]);
                    // Bills of origin "2" get entryresult "1" for the new rows.
                    if ("2".equals(this.getModel().getValue("origin"))) {
                        this.getModel().setValue("entryresult", "1");
                    }
                    // Runs after each new row and fills every map row without goods again from the
                    // parent page.
                    this.initSpuSkuMapEntryByProd();
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("没有可以生成的规格值组合。", "PmmProdSpuEdit_6",
                        "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    /**
     * Acts only in goods mode with a parent. Each map row without goods gets a SKU name built from
     * the bill name and its values, prices, tax and currency from the parent goods, and pictures
     * and rich text from the map row linked to the parent goods, or from the parent page when no
     * row is linked. If no row has goods, row 0 gets the parent goods and its number.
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

        // curRow is the map row linked to the parent goods; it is the source of pictures and text
        // for the other rows.
        DynamicObject curRow = null;
        for (DynamicObject row : tarCols) {
            DynamicObject goods = row.getDynamicObject("goods");
            if (null != goods && goodsId == goods.getLong("id")) {
                curRow = row;
                break;
            }
        }

        for (DynamicObject row : tarCols) {
            int index = row.getInt("seq") - 1;
            if (null != model.getValue("goods", index)) {
                isExistGoods = true;
                continue;
            }
            // 默认商品名称=名称 + 规格值
            Object atrvaluename = this.getModel().getValue("atrvaluename", index);
            // Example: name "Shirt" and atrvaluename "Red+XL" give "Shirt Red XL".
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

        // Row 0 is given the parent goods only when it has an id, so an unsaved goods page
        // supplies just its number.
        if (!isExistGoods && tarCols.size() > 0) {
            DynamicObject dataEntity = pModel.getDataEntity(true);

            if (0L != pModel.getDataEntity(true).getLong("id")) {
                model.setValue("goods", pModel.getDataEntity(true), 0);
            }

            if (!ObjectUtils.isEmpty(pModel.getValue("number"))) {
                model.setValue("skunumber", pModel.getValue("number"), 0);
            }

            // Row 0 is locked unless the parent goods has status "A".
            if (!"A".equals(dataEntity.getString("status"))) {
                EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
                spuSkuMapEntry.setRowLock(Boolean.TRUE, new int[]{0});
            }
        }
    }

    /**
     * Pre-check for skumapinit. It needs at least one sale row; in goods mode the parent goods
     * needs a name, supplier and create org; and every sale row needs a name and at least one
     * value, with no blank value text. It then saves the bill and fails when the save fails.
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
        // A missing goods field switches the parent's mulmodel back to false and sets
        // "mulmodelcache" in the parent's cache before the tip.
        if (null != customParams.get("goodsspu") && null != this.getView().getParentView()) {
            IDataModel skuModel = this.getView().getParentView().getModel();
            DynamicObject skuDataEntity = skuModel.getDataEntity();
            String name = skuDataEntity.getString("name");
            if (StringUtils.isEmpty(name)) {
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
                this.getView().showTipNotification(ResManager.loadKDString("第{0}行规格名称为空。","PmmProdSpuEdit_41", "scm-pmm-formplugin", new Object[] { i + 1 }));
                return false;
            }

            DynamicObjectCollection subRowObjs = attributeCol.get(i).getDynamicObjectCollection("saleatrvalueentry");
            // String.format fills %1$s with the attribute name after the text is loaded.
            if(subRowObjs==null||subRowObjs.size()==0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s请先添规格值。","PmmProdSpuEdit_21",
                        "scm-pmm-formplugin",new Object[0]),saleprodattributetext));
                return false;
            }
            for(int j=0; j<subRowObjs.size(); j++) {
                // 保存数据前检查规格值的准确性，必填非空校验
                String saleprodattrvaluetext = subRowObjs.get(j).getString("saleprodattrvaluetext").trim();
                if(StringUtils.isEmpty(saleprodattrvaluetext.trim())) {
                    this.getView().showTipNotification(ResManager.loadKDString("第{0}行规格值为空。","PmmProdSpuEdit_22",
                            "scm-pmm-formplugin",new Object[] { j + 1 }));
                    return false;
                }
            }
        }
        OperateOption option = OperateOption.create();

        // Only a new bill outside goods mode shows the normal save message.
        if (null != customParams.get("goodsspu") || 0L != getModel().getDataEntity(true).getLong("id")) {
            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        }

        OperationResult operationResult = this.getView().invokeOperation("save", option);

        // In goods mode the save errors are shown in a message box; the method returns false in
        // both modes.
        if (!operationResult.isSuccess()) {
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
        // A disabled bill (enable "0") or an empty selection stops at once. Selected rows not in
        // confirm state "A" become error lines. The entry ids of the rest go to the cache key
        // "entryIdList", and "hasMaintain" records whether any of them has entryresult "0". If
        // every selected row failed, a message is shown; if only some did, a confirm asks; only a
        // clean selection returns true.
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
        getPageCache().put("hasMaintain",String.valueOf(hasMaintain));
        getPageCache().put("entryIdList", String.join(",", entryIdList));

        // Some rows failing leads to the "auditCfm" confirm, which confirmCallBack answers.
        if (sb.length() > 0 && entryIdList.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("审核失败", "PmmProdSpuEdit_4",
                            "scm-pmm-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
            return false;
        } else if (sb.length() > 0) {
            // 存在可以确认审核的情况，提示用户是否继续
            getView().showConfirm(ResManager.loadKDString("仅待确认的分录可以审核，请确认是否继续？","PmmProdSpuEdit_5",
                    "scm-pmm-formplugin",new Object[0]), String.valueOf(sb), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("auditCfm"));
            return false;
        }

        return true;
    }

    /**
     * 处理审核时用户是否继续的点击后逻辑
     */
    private void auditResult() {
        // Reads the cached selection back. If no row has entryresult "0", it opens the modal
        // pmm_spuauditcfm form with the bill id and entry ids, and its close callback reloads this
        // form. Otherwise confirm states are changed directly.
        Map<String,Object> paramMap = new HashMap<>();
        String hasMaintain = getPageCache().get("hasMaintain");
        List<String> entryIds = StringConversionUtil.conversion(getPageCache().get("entryIdList"));
        String billid = String.valueOf(getModel().getDataEntity().getPkValue());
        paramMap.put("ids",billid);
        paramMap.put("entryIds", String.join(",",entryIds));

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
        // Selected rows in state "A" become "B" when entryresult is "1", and their goods ids are
        // collected; other selected rows in state "A" become "D". Rows in "A" that are not
        // selected get a blank result. Then the bill is saved and redrawn, and the collected goods
        // get the bill number as spunumber and are stored through SRMStoreDataTraceHelper.
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
        int[] select = spuSkuMapEntry.getSelectRows();
        Set<Integer> selectRows = new HashSet<>(select.length);
        for (int selectRow : select) {
            selectRows.add(selectRow);
        }
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        Set<Long> goodsIds = new HashSet<>(spuskumapentry.size());
        // Data index and grid row index are taken to be the same here.
        for (int index = 0; index < spuskumapentry.size(); index++) {
            DynamicObject entry = spuskumapentry.get(index);
            if (selectRows.contains(index) && "A".equals(entry.getString("confirmstatus"))) {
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
        // Only id and spunumber are loaded, since spunumber is the only field written.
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


    /**
     * Dispatches by callback id. Yes answers for the toolbar confirms are handled inline; the
     * text, supplier and goods confirms go to their own handlers, which also handle No and Cancel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("auditCfm".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            auditResult();
        }
        // 删除规格值分录
        if (StringUtils.equals("deleteentry_saleval",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteAtrVal();
            EntryGrid grid = (EntryGrid)this.getView().getControl("saleatrvalueentry");
            getModel().deleteEntryRows("saleatrvalueentry",grid.getSelectRows());
        }
        // 新增规格：清空关联SKU分录
        if (StringUtils.equals("newentry_saleatr",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            getModel().deleteEntryData("spuskumapentry");
            getView().invokeOperation("newentry_saleatr");

        }
        // 新增基本属性：清空基本属性分录
        if (StringUtils.equals("newentry",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            // Confirming a new base row empties the whole base entry before one row is added.
            getModel().deleteEntryData("baseattributeentry");
            getView().invokeOperation("newentry");

        }
        // 点击删除按钮
        if (StringUtils.equals("deleteentry_saleatr",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            EntryGrid grid = (EntryGrid) this.getView().getControl("saleattributeentry");
            getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
            // 同时清空关联SKU分录
            getModel().deleteEntryData("spuskumapentry");
        }

        // The four text callbacks share the field key as callback id, the same key the handlers
        // passed to showConfirm.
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
        // Yes clears the map and resets its goods.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteSpuMapBySupplierChange();// 执行关联SKU分录删除
        } else {
            // No puts back the cached old supplier with the skip key set, so the restore does not
            // ask again; with no cached id the supplier is emptied.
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

        // Only a Yes result acts.
        if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The parent goods is detached from the SPU and saved at once, before the rows are
            // touched.
            if (null != customParams.get("goodsspu")) {
                IDataModel skuModel = this.getView().getParentView().getModel();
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

                // If a selected row holds the parent goods, it first becomes the shown row.
                // isignoreMulmode is true because mulmodel was just set false on the parent.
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

                // The selected rows are deleted and the bill saved straight away, with no separate
                // save step.
                getModel().deleteEntryRows("spuskumapentry",selectRows);
                // 保存数据，针对分录删除时不再点保存直接删除的同步
                SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});

                // The other goods ids cached by checkSkuAtr are deleted last.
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


    /**
     * Uses the cached value row index, not an event row. In goods mode Yes rewrites map rows to
     * the new value, No deletes the map rows of the selected values and links the text again, and
     * any other result restores the old text. Outside goods mode Yes does the delete and relink,
     * and anything else restores.
     */
    private void doSaleProdAttrvalTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int salevalrowIndex = getCacheSaleValRowIndex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("goodsspu")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                updateSkuEntryBySaleAttrChange();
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

    /**
     * Links the value text to the first pmm_prodattributevalue with exactly that name and, when
     * the row's attribute text is set, that group name. No match leaves the link as it was;
     * autoBaseByText resolves it after saving.
     */
    private void updateSaleProdAttrValDynByText(int rowIndex) {
        int salerowIndex = getCacheSaleRowIndex();
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", rowIndex);
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", QCP.equals, String.valueOf(newValue));
            Object saleprodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(saleprodattributetext)) {
                qFilter.and(new QFilter("group.name", QCP.equals, String.valueOf(saleprodattributetext)));
            }
            DynamicObjectCollection pmmAtrrs =
                    QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性值的时候会触发saleprodattrvaluetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("saleprodattributevalue", atrrId, rowIndex, salerowIndex);
            }
        }
    }

    /**
     * Yes empties the map and the nested value entry, then links the new name on the cached sale
     * row; any other answer writes back the old text.
     */
    private void doSaleProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        int salerowIndex = getCacheSaleRowIndex();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().deleteEntryData("spuskumapentry");
            this.getModel().deleteEntryData("saleatrvalueentry");
            updateSaleProdAttrDynByText(salerowIndex);
        } else {
            revertOldValueText("saleprodattributetext", salerowIndex);
        }
    }

    /**
     * Looks for a sale attribute (type "2") whose class name equals the text, in the bill's
     * category when one is set, and takes the first row.
     */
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
            qFilter.and(new QFilter("attributetype", QCP.equals, "2"));
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributegroup.name", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                long atrrId = pmmAtrrs.get(0).getLong("id");
                // 关联属性的时候会触发saleprodattributetext的值的改变
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("saleprodattribute", atrrId, rowIndex);
                // The linked record's group name is copied into the group text; a record with no
                // group clears it.
                if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
                    this.getModel().setValue("saleprodattrgrouptext", pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
                } else {
                    this.getModel().setValue("saleprodattrgrouptext", null, rowIndex);
                }
            }
        }
    }

    private void doProdAttributeValueTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes links the value first and then empties the map; any other answer restores the old
        // text on the cached base row.
        int baseIndex = getCacheBaseRowIndex();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            updateProAttrValDynByText(baseIndex);
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            revertOldValueText("prodattributevaluetext", baseIndex);
        }
    }

    /**
     * Base counterpart of the sale value link; the attribute text is trimmed before it is matched
     * as the value's group name.
     */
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
        // Uses the cached base row, not an event row; Yes empties the map before the new name is
        // linked.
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

    /**
     * Base counterpart of updateSaleProdAttrDynByText, with attributetype "1" and the text used
     * without trimming.
     */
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
     * Writes back the text cached by the handler that asked. An empty cached text means the field
     * had no text, so it is set to null.
     */
    private void revertOldValueText(String fieldName, int rowIndex) {
        String oldvaluetext = this.getPageCache().get("oldvaluetext");
        // 回写旧文本时不再触发文本变更处理
        this.getPageCache().put("ignoretextchange", "true");
        if (StringUtils.isEmpty(oldvaluetext)) {
            this.getModel().setValue(fieldName, null, rowIndex);
        } else {
            this.getModel().setValue(fieldName, oldvaluetext, rowIndex);
        }
    }

    private void updateSkuEntryBySaleAttrChange() {
        // 1、根据saleatrvalueentry销售属性值包含的哪些sku属性值，去修改相应spu属性映射实体
        // 2、更新界面数据并通知父界面。

        List<Long> deleteGoodsIds = new ArrayList<>(16);
        // Finds the new text's value id (0 if none) and the current value id of the row. Map rows
        // whose spumapids contains the old id are rewritten when the new text exists as a record,
        // or deleted when the text is empty. A non-empty text without a record returns with no
        // change.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        int salerowIndex = getCacheSaleRowIndex();
        int salevalrowIndex = getCacheSaleValRowIndex();
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", salevalrowIndex);
        long newAtrrId = 0L;
        // 根据新文本查询属性值
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", QCP.equals, String.valueOf(newValue));
            Object saleprodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(saleprodattributetext)) {
                qFilter.and(new QFilter("group.name", QCP.equals, String.valueOf(saleprodattributetext)));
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
                if (mapJson.contains(String.valueOf(atrValueId))) {
                    // spu属性根据销售属性修改而定
                    delRow.add(seq - 1);
                    // Goods are queued for deletion only when the value is cleared and the goods
                    // status is "A".
                    if (null != dynamicObject.get("goods") && "A".equals(dynamicObject.getString("goods.status")) && (null == newValue || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
                        // 需要删除商品
                        deleteGoodsIds.add(dynamicObject.getLong("goods.id"));
                    }
                }
            }
            if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
                // A new text with no record returns before any map row changes.
                if (0L == newAtrrId) {
                    return;
                }
                Object attrValueName = String.valueOf(newValue).trim();
                for (Integer seq : delRow) {
                    Object spumapids = this.getModel().getValue("spumapids", seq);
                    // Ids are swapped by plain text replacement: old id 21 and new id 35 turn
                    // {"key":10,"value":21} into {"key":10,"value":35}.
                    String newSpuMapIds = String.valueOf(spumapids).replace(String.valueOf(atrValueId), String.valueOf(newAtrrId));
                    this.getModel().setValue("spumapids", newSpuMapIds, seq);
                    Object atrvaluename = this.getModel().getValue("atrvaluename", seq);
                    // Names are swapped the same way: "Red+XL" becomes "Blue+XL" when Red is
                    // renamed Blue, and skuname is changed alike.
                    String newAttrValueName = String.valueOf(atrvaluename).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    this.getModel().setValue("atrvaluename", newAttrValueName, seq);
                    Object skuName = this.getModel().getValue("skuname", seq);
                    String newSkuName = String.valueOf(skuName).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    this.getModel().setValue("skuname", newSkuName, seq);
                    // 属性明细
                    DynamicObjectCollection spuatrdetailentry = (DynamicObjectCollection) this.getModel().getValue("spuatrdetailentry", seq);
                    for (DynamicObject subRow : spuatrdetailentry) {
                        DynamicObject saleprodattributevalueid = subRow.getDynamicObject("saleprodattributevalueid");
                        if (atrValueId == saleprodattributevalueid.getLong("id")) {
                            // The detail row is written through the _id field, using the detail
                            // index and the map row index.
                            this.getModel().setValue("saleprodattributevalueid_id", newAtrrId, subRow.getInt("seq") - 1, seq);
                        }
                    }
                }
            } else {
                int[] seqs = delRow.stream().mapToInt(Integer::intValue).toArray();
                this.getModel().deleteEntryRows("spuskumapentry", seqs);
            }
        }
        // 删除商品，父界面当前商品不在删除之列
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()) {
            // The parent's own goods is taken off the list; the others are deleted with ishasright
            // true and isStrict false.
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            deleteGoodsIds.remove(Long.valueOf(id));
            if (deleteGoodsIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", deleteGoodsIds.toArray(), option);
            }
        }
        // Finally the value row is linked to the new record or cleared, with the skip key set, and
        // the parent view gets the changes.
        this.getPageCache().put("ignoretextchange", "true");
        if (0L != newAtrrId) {
            this.getModel().setValue("saleprodattributevalue", newAtrrId, salevalrowIndex, salerowIndex);
        } else {
            this.getModel().setValue("saleprodattributevalue", null, salevalrowIndex, salerowIndex);
        }
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * The six text keys route picker results to dealBaseAttrGroupCloseCallBack, together with the
     * cache key that holds the row to write at.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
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
     * A cancelled picker returns null and changes nothing. The start row is the cached index, or 0
     * when none is cached. Name pickers go through updateField, which looks up each record's class
     * name; group and value pickers go through updateFieldValue, which uses the names the list
     * returns.
     */
    private void dealBaseAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String indexCache, String entryKey, String fieldname) {
        if (null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String baseRowIndex = getPageCache().get(indexCache);
            if (StringUtils.isEmpty(baseRowIndex)) {
                baseRowIndex = "0";
            }
            int index = Integer.parseInt(baseRowIndex);
            if (fieldname.equals("prodattributetext") || fieldname.equals("saleprodattributetext")) {
                updateField(rows, index, entryKey, fieldname);
            } else {
                updateFieldValue(rows, index, entryKey, fieldname);
            }

        }
    }

    /**
     * With several picks, rows.size() - 1 rows are added through appendEntryRow and the names are
     * written to consecutive indexes from the start row, in pick order; for example, start row 2
     * with three picks writes rows 2, 3 and 4. Each write raises the text handler of that row.
     */
    private void updateField(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        if (rows.size() > 1) {
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            Set<Long> idSet = new HashSet<>();
            Map<Object, String> id2ProdAtrNameMap = new HashMap<>(16);
            for (ListSelectedRow row : rows) {
                idSet.add((Long) row.getPrimaryKeyValue());
            }
            QFilter qFilter = new QFilter("id", QCP.in, idSet);
            // One query maps all picked ids to their class names; a pick whose id does not come
            // back gets null.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributename.name", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                id2ProdAtrNameMap.put(dynamicObject.get("id"), dynamicObject.getString("prodattributename.name"));
            }
            for (ListSelectedRow row : rows) {
                String name = id2ProdAtrNameMap.get(row.getPrimaryKeyValue());
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            QFilter qFilter = new QFilter("id", QCP.equals, rows.get(0).getPrimaryKeyValue());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute", "prodattributename.name", qFilter.toArray());
            String name = dynamicObjectCollection.get(0).getString("prodattributename.name");
            this.getModel().setValue(fieldname, name, index);
        }
    }

    /**
     * Same layout as updateField, using the name each list row carries instead of a query.
     */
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

    /**
     * No prompt about unsaved changes appears when the form is closed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Adds filters to the standard picker of each listened field. The two value fields take the
     * attribute from getValue without a row index.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (fieldKey) {
            case "supplier": {
                // 只显示商城中已启用的供应商
                Set<Long> supIdList = getSupplierIds();
                // Only suppliers from getSupplierIds are offered.
                QFilter filter = new QFilter("id", QCP.in, supIdList);
                showParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            }
            case "prodattribute":
                getAtrFilters(showParameter, fieldKey);
                break;
            case "prodattributevalue": {
                DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
                getAtrValFilters(showParameter, beforeF7SelectEvent, prodAttribute);
                break;
            }
            case "saleprodattribute":
                getAtrFilters(showParameter, fieldKey);
                break;
            case "saleprodattributevalue": {
                DynamicObject saleProdAttribute = (DynamicObject) this.getModel().getValue("saleprodattribute");
                getAtrValFilters(showParameter, beforeF7SelectEvent, saleProdAttribute);
                break;
            }
            case "goods":
                getGoodsFilters(showParameter, beforeF7SelectEvent);
                break;
            case "orgfield":
                showOrgFrom(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Collects the bd_malsupplier ids with mallstatus "B", status "C" and enable "1".
     */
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

    /**
     * Clears the existing org picker filters before adding the permitted purchase orgs for
     * pmm_spu, so earlier filters do not narrow the list further.
     */
    private void showOrgFrom(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_spu");
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", QCP.in, userHasAllPurPermissionOrgs));
    }




    /**
     * SPU关联SKU货品：限定同一供应商、同一分类的货品
     * 去除已选SKU
     * 拼装基础属性以及销售属性，只筛选出包含这些属性值的SKU
     *
     * @param showParameter
     * @param beforeF7SelectEvent
     */
    private void getGoodsFilters(ListShowParameter showParameter, BeforeF7SelectEvent beforeF7SelectEvent) {
        // Reads the goods already used on map rows, the bill's supplier and category, and the base
        // values of the bill.
        DynamicObjectCollection spuskumapentry = getModel().getEntryEntity("spuskumapentry");
        List<Long> choiceSkuList = spuskumapentry.stream().filter(k -> null != k.getDynamicObject("goods"))
                .map(k -> k.getLong("goods_id")).collect(Collectors.toList());
        Long supplierId = (Long)getModel().getValue("supplier_id");
        Long categoryId = (Long)getModel().getValue("group_id");
        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("baseattributeentry");
        List<Long> baseAtrValIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattributevalue") != null)
                .map(m -> m.getDynamicObject("prodattributevalue").getLong("id")).collect(Collectors.toList());
        // The row being edited supplies the sale values to match.
        int selectRow = beforeF7SelectEvent.getRow();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("spuskumapentry", selectRow);
        DynamicObjectCollection spuAtrDetailEntry = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        List<Long> atrValIds = spuAtrDetailEntry.stream().map(m -> m.getDynamicObject("saleprodattributevalueid").getLong("id"))
                .collect(Collectors.toList());
        List<Long> spuAtrList = new ArrayList<>(baseAtrValIdList.size() + atrValIds.size());
        spuAtrList.addAll(baseAtrValIdList);
        spuAtrList.addAll(atrValIds);
        // Candidates share the supplier and category, are not already on another map row, and have
        // no SPU number, a single-space number or this bill's number.
        QFilter prodFilter = new QFilter("supplier", "=", supplierId).and(new QFilter("category", "=", categoryId)).and(new QFilter("id", "not in", choiceSkuList)).and(new QFilter("spunumber", "is null", " ").or("spunumber", "=", " ").or("spunumber", "=", getModel().getValue("number")));
        Map<Long, List<Long>> prodIdAndAttrIdsMap = new HashMap<>();
        // The dataset returns one line per product and attribute value, so the map gathers every
        // value id of each product.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "id,prodattributeentry.prodattributevalue prodattributevalue", new QFilter[]{prodFilter}, "id")) {
            dataSet.forEach(row -> {
                List<Long> attrIds = prodIdAndAttrIdsMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
                attrIds.add(row.getLong("prodattributevalue"));
            });
        }

        List<Object> idList = new ArrayList<>(prodIdAndAttrIdsMap.size());
        for (Map.Entry<Long, List<Long>> entry : prodIdAndAttrIdsMap.entrySet()) {
            Long prodId = entry.getKey();
            List<Long> attrIds = entry.getValue();
            // A product stays only if it has every base value of the bill and every sale value of
            // the row. Example: base value 5 and row values 21 and 35 keep a product with 5, 21,
            // 35 and 40, but not one with only 5 and 21.
            if (attrIds.containsAll(spuAtrList)) {
                idList.add(prodId);
            }
        }

        // The single 0 entry is added when no product is kept, so the "in" filter still has a
        // value.
        if (idList.isEmpty()) {
            idList.add(0);
        }

        QFilter filter = new QFilter("id", "in", idList);
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private void getAtrValFilters(ListShowParameter showParameter, BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject prodAttribute) {
        // "hasChecked" makes the next picker event after a blocked lookup or number entry cancel
        // silently, so the message appears once.
        if ("true".equals(this.getPageCache().get("hasChecked"))) {
            this.getPageCache().remove("hasChecked");
            beforeF7SelectEvent.setCancel(true);
        } else {
            if (null == prodAttribute) {
                if ("getLookUpList".equals(beforeF7SelectEvent.getSourceMethod()) || "setItemByNumber".equals(beforeF7SelectEvent.getSourceMethod())) {
                    this.getPageCache().put("hasChecked", "true");
                }

                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Offers values of the attribute's class (group equal to prodattributename.id)
                // that are enabled, minus values already linked on value rows.
                Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
                QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
                DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
                List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                DynamicObjectCollection saleAtrValEntry = getModel().getEntryEntity("saleatrvalueentry");
                QFilter filter = new QFilter("id", "in", idList);
                if (saleAtrValEntry != null) {
                    List<Object> attrValIdList = saleAtrValEntry.stream().filter(m -> m.getDynamicObject("saleprodattributevalue") != null)
                            .map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
                    filter.and(new QFilter("id", "not in", attrValIdList));
                }

                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * Offers attributes of the bill's category, using id 0 when none is set, that are not already
     * linked on the base rows, or on the sale rows for the sale field. Attribute type is not
     * filtered here.
     */
    private void getAtrFilters(ListShowParameter showParameter, String attrTag) {
        DynamicObject category = (DynamicObject)this.getModel().getValue("group");
        Long categoryId = null != category ? category.getLong("id") : 0L;
        QFilter prodAttributeFilter = new QFilter("group", "=", categoryId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[]{prodAttributeFilter});
        List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        List<Object> attrIdList = new ArrayList<>(16);
        DynamicObjectCollection baseAtrEntry;
        if ("prodattribute".equals(attrTag)) {
            baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattribute") != null)
                    .map(m -> m.getDynamicObject("prodattribute").getPkValue()).collect(Collectors.toList());
        } else {
            baseAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("saleprodattribute") != null)
                    .map(m -> m.getDynamicObject("saleprodattribute").getPkValue()).collect(Collectors.toList());
        }

        QFilter filter = new QFilter("id", "in", idList).and(new QFilter("id", "not in", attrIdList));
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * A skunumber link opens the linked goods in view mode with source "spulink". The four text
     * links open the linked record of the cached row, not the clicked row, and do nothing when no
     * record is linked.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        if ("skunumber".equals(fieldName) && null != getModel().getValue("goods", rowIndex)) {
            DynamicObject goods = (DynamicObject)getModel().getValue("goods", rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_prodmanage");
            showParameter.setPkId(goods.getLong("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("source", "spulink");
            showParameter.setCustomParams(paramMap);
            getView().showForm(showParameter);
        }
        DynamicObject info;
        // The event row is replaced by the cached row index for each text field.
        if ("prodattributetext".equals(fieldName)) {
            rowIndex = getCacheBaseRowIndex();
            Object prodattribute = getModel().getValue("prodattribute", rowIndex);
            if (null != prodattribute) {
                info = (DynamicObject)prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }

        if ("prodattributevaluetext".equals(fieldName)) {
            rowIndex = getCacheBaseRowIndex();
            Object prodattributevalue = getModel().getValue("prodattributevalue", rowIndex);
            if (null != prodattributevalue) {
                info = (DynamicObject)prodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }

        if ("saleprodattributetext".equals(fieldName)) {
            rowIndex = getCacheSaleRowIndex();
            Object prodattribute = getModel().getValue("saleprodattribute", rowIndex);
            if (null != prodattribute) {
                info = (DynamicObject)prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }

        if ("saleprodattrvaluetext".equals(fieldName)) {
            rowIndex = getCacheSaleValRowIndex();
            Object saleprodattributevalue = getModel().getValue("saleprodattributevalue", rowIndex);
            if (null != saleprodattributevalue) {
                info = (DynamicObject)saleprodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }

    }

    /**
     * Opens the record in view mode in a new main tab.
     */
    private void showBaseF7ByLink(String formId, long pk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    /**
     * Stores the clicked row of each grid in the page cache, where the buttons, text handlers and
     * links find their row. Clicks with row -1 are ignored.
     */
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        int rowIndex = evt.getRow();
        if (rowIndex == -1) {
            return;
        }
        if (StringUtils.equals("spuskumapentry", source.getKey())) {
            // For the map grid the previous row moves to "lastrowIndex" ("0" when none), and
            // switchGoods runs before "rowIndex" is updated, because it reads the old row from
            // there.
            if (!StringUtils.isEmpty(this.getPageCache().get("rowIndex"))) {
                this.getPageCache().put("lastrowIndex", this.getPageCache().get("rowIndex"));
            } else {
                this.getPageCache().put("lastrowIndex", "0");
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
                switchGoods(rowIndex, true, false);
            }

            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }

        if (StringUtils.equals("baseattributeentry", source.getKey())) {
            this.getPageCache().put("baserowIndex", String.valueOf(rowIndex));
        }

        if (StringUtils.equals("saleattributeentry", source.getKey())) {
            this.getPageCache().put("salerowIndex", String.valueOf(rowIndex));
        }

        if (StringUtils.equals("saleatrvalueentry", source.getKey())) {
            this.getPageCache().put("salevalrowIndex", String.valueOf(rowIndex));
        }
    }

    /**
     * 0 when no base row has been clicked yet.
     */
    private int getCacheBaseRowIndex() {
        String baserowIndex = this.getPageCache().get("baserowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }

        return Integer.parseInt(baserowIndex);
    }

    /**
     * Clamps the cached index to the last sale row when rows were removed after the click.
     * Example: cached 3 with two sale rows gives 1; with no sale rows the cached value is returned
     * as it is.
     */
    private int getCacheSaleRowIndex() {
        String salerowIndex = this.getPageCache().get("salerowIndex");
        if (StringUtils.isEmpty(salerowIndex)) {
            salerowIndex = "0";
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        return saleattributeentry.size() > 0 && saleattributeentry.size() <= Integer.parseInt(salerowIndex) ? saleattributeentry.size() - 1 : Integer.parseInt(salerowIndex);
    }

    /**
     * Not clamped, unlike the sale row index.
     */
    private int getCacheSaleValRowIndex() {
        String salevalrowIndex = this.getPageCache().get("salevalrowIndex");
        if (StringUtils.isEmpty(salevalrowIndex)) {
            salevalrowIndex = "0";
        }

        return Integer.parseInt(salevalrowIndex);
    }

    /**
     * Makes map row rowIndex the one shown on the parent goods page; nothing happens if it already
     * is. It acts only in goods mode with a parent, and only when the parent's mulmodel is true or
     * isignoreMulmode is set. With isUpdate, the parent's current text, lists and pictures are
     * first saved into the old row; then the new row's values go to the parent and its editors.
     */
    private void switchGoods(int rowIndex, boolean isUpdate, boolean isignoreMulmode) {
        String oldIndexStr = this.getPageCache().get("rowIndex");
        if (!StringUtils.isEmpty(oldIndexStr)) {
            if (Integer.parseInt(oldIndexStr) == rowIndex) {
                this.getPageCache().remove("entryRowClick");
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            // An old index past the end of the map is replaced by the target row, so the
            // write-back lands in the target row itself.
            if (Integer.parseInt(oldIndexStr) + 1 > spuskumapentry.size()) {
                oldIndexStr = String.valueOf(rowIndex);
            }
        } else {
            // With no cached index, row 0 is taken as the old row and cached.
            oldIndexStr = "0";
            this.getPageCache().put("rowIndex", oldIndexStr);
        }

        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != parentView && null != customParams.get("goodsspu")) {
            this.getView().getParentView().updateView("guarantee");
            IDataModel prodModel = this.getView().getParentView().getModel();
            Object mulmodel = prodModel.getValue("mulmodel");
            if (Boolean.parseBoolean(String.valueOf(mulmodel)) || isignoreMulmode) {
                this.getPageCache().put("updateSkuField", "false");
                IDataModel model = this.getModel();
                RichTextEditor content = (RichTextEditor)this.getView().getParentView().getControl("richtexteditorap");
                RichTextEditor specification = (RichTextEditor)this.getView().getParentView().getControl("richtexteditorap1");
                if (isUpdate) {
                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");
                    int oldIndex = Integer.parseInt(oldIndexStr);
                    model.setValue("content", content.getText(), oldIndex);
                    model.setValue("content_tag", content.getText(), oldIndex);
                    model.setValue("specification", specification.getText(), oldIndex);
                    model.setValue("specification_tag", specification.getText(), oldIndex);
                    model.setValue("packinglist", packinglist, oldIndex);
                    model.setValue("guarantee", guarantee, oldIndex);
                    model.setValue("thumbnail", prodModel.getValue("thumbnail"), oldIndex);
                    model.setValue("picture1", prodModel.getValue("picture1"), oldIndex);
                    model.setValue("picture2", prodModel.getValue("picture2"), oldIndex);
                    model.setValue("picture3", prodModel.getValue("picture3"), oldIndex);
                    model.setValue("picture4", prodModel.getValue("picture4"), oldIndex);
                }

                prodModel.setValue("content", model.getValue("content", rowIndex));
                prodModel.setValue("content_tag", model.getValue("content_tag", rowIndex));
                prodModel.setValue("specification", model.getValue("specification", rowIndex));
                prodModel.setValue("specification_tag", model.getValue("specification_tag", rowIndex));
                prodModel.setValue("packinglist", model.getValue("packinglist", rowIndex));
                prodModel.setValue("guarantee", model.getValue("guarantee", rowIndex));
                prodModel.setValue("thumbnail", model.getValue("thumbnail", rowIndex));
                prodModel.setValue("picture1", model.getValue("picture1", rowIndex));
                prodModel.setValue("picture2", model.getValue("picture2", rowIndex));
                prodModel.setValue("picture3", model.getValue("picture3", rowIndex));
                prodModel.setValue("picture4", model.getValue("picture4", rowIndex));
                // The rich text editors are set only when the row has tag text; otherwise they
                // keep what they show.
                if (null != model.getValue("content_tag", rowIndex)) {
                    content.setText(String.valueOf(model.getValue("content_tag", rowIndex)));
                }

                if (null != model.getValue("specification_tag", rowIndex)) {
                    specification.setText(String.valueOf(model.getValue("specification_tag", rowIndex)));
                }

                // The parent's panels are enabled when the goods on the current map row has status
                // "A", and disabled for any other status.
                if (null != this.getView().getParentView()) {
                    if (null != model.getValue("goods")) {
                        DynamicObject goods = (DynamicObject)model.getValue("goods");
                        if ("A".equals(goods.getString("status"))) {
                            this.getView().getParentView().setEnable(Boolean.TRUE, new String[]{"flexpanelap", "pl_bizinfo"});
                        } else {
                            this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"flexpanelap", "pl_bizinfo"});
                        }
                    }

                    this.getView().sendFormAction(this.getView().getParentView());
                }

                this.getPageCache().remove("updateSkuField");
            }

        }
    }

    /**
     * Fills the text fields from the linked records after loading: base and sale name and group
     * texts from the attribute record, and value texts from the value records. Rows with no link
     * keep their stored text.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");

        for (DynamicObject row : baseattributeentry) {
            int index = row.getInt("seq") - 1;
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            if (null != prodattribute) {
                this.getModel().setValue("prodattributetext", prodattribute.getString("name"), index);
                DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
                if (null != prodattributegroup) {
                    this.getModel().setValue("prodattributegrouptext", prodattributegroup.getString("name"), index);
                }
            }

            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            if (null != prodattributevalue) {
                this.getModel().setValue("prodattributevaluetext", prodattributevalue.getString("name"), index);
            }
        }

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");

        for (DynamicObject row : saleattributeentry) {
            int index = row.getInt("seq") - 1;
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            if (null != saleprodattribute) {
                this.getModel().setValue("saleprodattributetext", saleprodattribute.getString("name"), index);
                DynamicObject prodattributegroup = saleprodattribute.getDynamicObject("prodattributegroup");
                if (null != prodattributegroup) {
                    this.getModel().setValue("saleprodattrgrouptext", prodattributegroup.getString("name"), index);
                }
            }

            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");

            // Nested value rows are written with their own index and the parent sale row index.
            for (DynamicObject subRow : saleatrvalueentry) {
                int subIndex = subRow.getInt("seq") - 1;
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null != saleprodattributevalue) {
                    this.getModel().setValue("saleprodattrvaluetext", saleprodattributevalue.getString("name"), subIndex, index);
                }
            }
        }

    }

}
