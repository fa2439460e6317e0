package kd.scm.pmm.formplugin.edit;
import java.util.EventObject;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bill edit plugin for the SPU form. It narrows the attribute, attribute group and attribute value
 * F7 pickers to the chosen product category and the current row. It also intercepts entry and bill
 * operations. One instance serves as F7, row-click and hyperlink listener for every control
 * registered below.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.registerListener(e);
        // 供应商字段F7选择监听
        BasedataEdit supplierEdit = (BasedataEdit) this.getView().getControl("supplier");
        // The same instance filters every F7 field registered here.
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
        // Row and hyperlink clicks on the SKU map grid and the three attribute grids all come to
        // this instance.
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
        // Button clicks on these text fields are handled in click().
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

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Each text-field button opens its own F7, and a key matching none of them does nothing.
        // The last two arguments of showF7Form are multi-select and tree list.
        if (key.equals("prodattributetext")) {                        //增加监听基本属性文本框按钮
            String formId = "pmm_prodattribute";
            QFilter baseAttrQf = getBaseAttrQf();
            this.showF7Form(formId, baseAttrQf, key,Boolean.TRUE,Boolean.TRUE);
        }
        if (key.equals("prodattributevaluetext")) {                   //增加监听基本属性值文本框按钮
            //规格名称
            int baserowIndex = this.getCacheBaseRowIndex();
            Object prodattributetext = this.getModel().getValue("prodattributetext", baserowIndex);
            //判断规格名称是否填写
            if(StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
                return;
            }
            String formId = "pmm_prodattributevalue";
            QFilter baseAttrValQf = getBaseAttrValQf();
            // Base values open single-select, while sale values open multi-select. Both use the
            // tree list.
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
        // Every picker filter starts from Status "C" and enable "1". Further conditions are ANDed
        // onto it.
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        //规格名称
        int salerowIndex = this.getCacheSaleRowIndex();
        Object prodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
        //根据规格名称过滤规格值
        if(null!=prodattributetext
                && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
            // Values are matched to the row's spec name through their group name, after trimming.
            qFilter.and(new QFilter("group.name", "=",String.valueOf(prodattributetext).trim()));
        }
        //排除已添加到销售属性值列表中的值
        DynamicObjectCollection saleatrvalueentry = this.getModel().getEntryEntity("saleatrvalueentry");
        Set<String> attrNames = new HashSet<String>(16);
        for (DynamicObject row : saleatrvalueentry){
            // Blank value names are skipped so they do not enter the exclusion set.
            if(!StringUtils.isEmpty(row.getString("saleprodattrvaluetext"))){
                attrNames.add(row.getString("saleprodattrvaluetext"));
            }
        }
        // Values already in the sale value entry are excluded by name, so a value cannot be picked
        // twice.
        qFilter.and(new QFilter("name", "not in",attrNames));
        return qFilter;
    }

    /** 获取销售属性组F7 过滤信息 */
    private QFilter getSaleAttrGroupQf(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=","1"));

        // Without a category, only the status and enable conditions apply.
        if (null != group){
            long groupId = group.getLong("id");
            QFilter qFilter = new QFilter("group.id","=",groupId);
            qFilter.and(new QFilter("attributetype","=","2"));
            //销售属性行下标
            int cacheBaseRowIndex = this.getCacheSaleRowIndex();
            Object prodattributetext = this.getModel().getValue("saleprodattributetext",cacheBaseRowIndex);
            if (null!=prodattributetext
                    && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
                qFilter.and(new QFilter("prodattributename.name", "=",String.valueOf(prodattributetext).trim()));
            }
            // 查询符合条件的规格属性所属的属性组
            DynamicObjectCollection pmm_prodattribute =
                    QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
            Set<Long> categoryIds = new HashSet<Long>(16);
            for(DynamicObject row :pmm_prodattribute){
                categoryIds.add(row.getLong("prodattributegroup.id"));
            }
            // When no attribute matches, no id condition is added, so all active groups stay
            // selectable rather than none.
            if(categoryIds.size()>0){
                groupQf.and(new QFilter("id", "in",categoryIds));
            }
        }

        return groupQf;
    }

    /** 获取销售属性 F7 过滤信息 */
    private QFilter getSaleAtrrQf(){

        DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");

        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        qFilter.and(new QFilter("attributetype", "=","2"));

        //增加商品分类过滤信息
        if (null != group){
            long groupId = group.getLong("id");
            // Restricts to the bill's product category when one is chosen.
            qFilter.and(new QFilter("group.id", "=",groupId));
        }
        //销售属性组下标
        int cacheBaseRowIndex = this.getCacheSaleRowIndex();
        Object prodattributegrouptext = this.getModel().getValue("saleprodattrgrouptext",cacheBaseRowIndex);
        if (null!=prodattributegrouptext
                && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())){
            // Once the row has a group name, only attributes of that group are offered.
            qFilter.and(new QFilter("prodattributegroup.name", "=",String.valueOf(prodattributegrouptext).trim()));
        }
        //排除已添加到销售属性列表中的销售属性名称
        DynamicObjectCollection saleattributeentry = this.getModel().getEntryEntity("saleattributeentry");
        Set<String> attrNames = new HashSet<String>(16);
        for(DynamicObject row : saleattributeentry){
            attrNames.add(row.getString("saleprodattributetext"));
        }
        // Names already in the sale attribute entry are excluded, so an attribute cannot be added
        // twice.
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));

        return qFilter;
    }

    /** 获取属性组过滤信息 */
    private QFilter getBaseAttrGroupQf() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=","1"));

        if (null != group){
            long groupId = group.getLong("id");
            QFilter qFilter = new QFilter("group.id","=",groupId);
            // Same lookup as for sale groups, but for attributes with attributetype "1" and the
            // cached base row.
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
            Set<Long> categoryIds = new HashSet<Long>(16);
            for(DynamicObject row :pmm_prodattribute){
                categoryIds.add(row.getLong("prodattributegroup.id"));
            }
            // As above, an empty result leaves every active group selectable.
            if(categoryIds.size()>0){
                groupQf.and(new QFilter("id", "in",categoryIds));
            }
        }

        return groupQf;
    }

    /** 获取属性值过滤信息 */
    private QFilter getBaseAttrValQf() {
        //基本属性行下标
        int baserowIndex = this.getCacheBaseRowIndex();
        QFilter qFilter = new QFilter("Status", "=","C");
        qFilter.and(new QFilter("enable", "=","1"));

        //以属性名称过滤
        Object prodattribute = this.getModel().getValue("prodattribute",baserowIndex);
        // Values are narrowed only when the row's prodattribute has a prodattributename. Its id
        // must equal the value's group id; otherwise every active value is offered.
        if (null != prodattribute && null != ((DynamicObject) prodattribute).get("prodattributename")){
            DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
            qFilter.and(new QFilter("group.id", "=",attrDyn.getLong("id")));
        }

        return qFilter;
    }

    /** 获取属性过滤信息 */
    private QFilter getBaseAttrQf(){

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");

        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=","1"));
        // Base attributes use attributetype "1", where sale attributes use "2".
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
        // Names already in the base attribute entry are excluded, so an attribute cannot be added
        // twice.
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));

        return qFilter;
    }

    /** 显示F7 */
    private void showF7Form(String formId, QFilter qFilter, String key, boolean isMulSelct,boolean isTree) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (isTree){
            // isTree chooses the tree list F7 over the plain list F7.
            parameter.setFormId("bos_treelistf7");
        }else{
            parameter.setFormId("bos_listf7");
        }

        // Opens as a modal lookup of 960 by 580 pixels with no title.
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
        parameter.setMultiSelect(isMulSelct);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        // The callback id is the clicked field key, so the close handler must recognise the same
        // keys to place the result.
        parameter.setCloseCallBack( new CloseCallBack(this,key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The caller's filter is the only list filter applied.
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        getView().showForm(parameter);
    }

    /** 单据操作拦截 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "confirm":
                boolean checkBeforeAudit = this.checkBeforeAudit();
                // Audit runs only when the checks pass. The confirm operation itself is never
                // cancelled here.
                if (checkBeforeAudit) {
                    this.auditResult();
                }
                break;
            case "skumapinit":
                if (this.dataCheck()) {
                    this.skuMapInit(args);
                }
                else {
                    // SKU map initialisation is cancelled when dataCheck fails.
                    args.setCancel(true);
                }
                break;
            case "deleteentry_map":
                // Deleting SKU map rows is cancelled when checkSkuAtr returns true.
                if (this.checkSkuAtr()) {
                    args.setCancel(true);
                }
                break;
            case "newsku":
                this.newSku();
                break;
            case "submit":
                // Submit and unsubmit are done by this plugin, and the standard operation is
                // always cancelled afterwards.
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
                checkDelelesaleAttrentry(args);
                break;
            // The three new-entry operations fall through to one shared category check.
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
        Object group = this.getModel().getValue("group");
        // With no category chosen, the new row is blocked and an error notification is shown.
        if (ObjectUtils.isEmpty(group)) {
            String msg = ResManager.loadKDString("商品分类不能为空。", "PmmProdSpuEdit_45", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification( msg);
            args.setCancel(true);
        }
    }

    /** 删除销售规格行前校验，如果已生成SKU，则不允许删除 */
    private void checkDelelesaleAttrentry(BeforeDoOperationEventArgs args) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        // Only forms opened with a goodsspu custom parameter are checked. Otherwise it returns
        // without deleting anything and leaves args uncancelled.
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
                // Maps each sale attribute id to a zero-based row index, so seq 3 becomes 2. This
                // lets it be compared with the grid's selected rows.
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }

        // An empty map means no row has a sale attribute yet, so no row can be linked to a SKU map
        // row.
        if (saleAtrMap.size() > 0) {
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            Set<Integer> lockIndexs = new HashSet<Integer>(16);
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // A sale attribute counts as used whenever its id text occurs anywhere in the
                    // row's spumapids text.
                    if (spuMapIds.contains(map.getKey())) {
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

                    // A single linked row gets a short notification, while several are listed line
                    // by line in a dialog. Row numbers are shown one-based, so index 0 appears as
                    // row 1.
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
                    // One linked row among the selection cancels the whole delete, so unlinked
                    // rows selected with it stay too.
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Reached only when no selected row is linked to a SKU map row.
        this.getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());

    }

}
