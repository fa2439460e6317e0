package kd.scm.pmm.formplugin.edit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * Plugin for the SPU edit form.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,RowClickEventListener,HyperLinkClickListener {

    /**
     * 设置采购组织：取传入的组织，否则取有权限的组织或当前组织
     */
    private void initOrg(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgs");

        List<Long> orgIds = new ArrayList<>();
        if (ObjectUtils.isEmpty(org)){
            // Without full permission, the user's permitted orgs are used. With none of those, or
            // with full permission, only the current org is used.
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
            // A passed "orgs" value is read as a JSON array string and takes the place of the
            // permission lookup.
            orgIds = (List<Long>) SerializationUtils.fromJsonString(String.valueOf(org), List.class);
        }

        if (orgIds.size() > 0){
            QFilter qFilter = new QFilter("id","in",orgIds);
            // Only orgs flagged as purchasing orgs are kept.
            qFilter.and(new QFilter("fispurchase","=",Boolean.TRUE));

            DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id", qFilter.toArray());

            // The first matching org becomes orgfield. With no match, orgfield is left as it was.
            if (orgDyns.size() > 0){
                getModel().setValue("orgfield",orgDyns.get(0).getLong("id"));
            }
        }
    }

    private void setBtnEnableByStatus(){
        getView().setEnable(Boolean.FALSE,new String[]{"newentry", "deleteentry", "newentry_saleatr","deleteentry_saleatr"});
        getView().setEnable(Boolean.FALSE,new String[]{"fs_baseinfo","newentry_saleatr","deleteentry_saleatr"});

        EntryGrid spuSkuMapEntry = (EntryGrid)this.getControl("spuskumapentry");

        DynamicObject[] datas = spuSkuMapEntry.getEntryData().getDataEntitys();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        int[] lockRows;
        int[] noLockRows;
        // No "goodsspu" parameter means the form was opened from the SPU, so both spec entries are
        // made read-only.
        if (null == customParams.get("goodsspu")){//通过SPU进入
            getView().setEnable(Boolean.FALSE,new String[]{"baseattributeentry","saleattributeentry"});
        }

        List<Integer> tagRow = new ArrayList<>();
        List<Integer> tagNoLockRow = new ArrayList<>();
        for (DynamicObject dynamicObject : datas) {
            String confirmstatus = dynamicObject.getString("confirmstatus");
            if (null == customParams.get("goodsspu")){//通过SPU进入
                // From the SPU, a row is locked when its confirmstatus is "B", whatever its goods.
                if ("B".equals(confirmstatus)){
                    // seq is 1-based and grid rows are 0-based, e.g. seq 3 locks row 2.
                    tagRow.add(dynamicObject.getInt("seq") - 1);
                } else {
                    tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
                }
            } else {//通过Sku进入
                // From a SKU, a row is locked only when it is "B" and has goods whose status is
                // not "A".
                if ("B".equals(confirmstatus) && null != dynamicObject.get("goods") && !"A".equals(dynamicObject.get("goods.status"))){
                    tagRow.add(dynamicObject.getInt("seq") - 1);
                } else {
                    tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
                }
            }
        }

        lockRows = tagRow.stream().mapToInt(Integer::intValue).toArray();
        noLockRows = tagNoLockRow.stream().mapToInt(Integer::intValue).toArray();

        // Every row falls in exactly one of the two lists, so each row's lock state is set
        // explicitly.
        spuSkuMapEntry.setRowLock(Boolean.TRUE,lockRows);
        spuSkuMapEntry.setRowLock(Boolean.FALSE,noLockRows);
        getView().setVisible(Boolean.TRUE,new String[]{"void"});
        getView().setVisible(Boolean.FALSE,new String[]{"bar_delete"});
    }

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
                // A true result means a selected value is in use. The click is cancelled so the
                // default delete does not run.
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
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("saleatrvalueentry");

        int[] selectRows = saleAtrValueEntry.getSelectRows();

        List<String> atrVal = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry",i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity,"saleprodattributevalue");//规格值
            // Rows with no spec value picked have id 0 and are skipped.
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
                        // At most one name is added per selected value.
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

        // The tip depends on the entry route and on option. An option other than "delete" or
        // "modify" shows no tip but still returns true.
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

    private void confirmDelete(String operateKey,BeforeItemClickEvent evt) {
        String msg = "";
        if ("deleteentry_saleatr".equals(operateKey)){
            EntryGrid grid = (EntryGrid)this.getView().getControl("saleattributeentry");
            // An empty selection ends the action with a tip before any confirmation is asked.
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
        // From a SKU, a new sales spec runs directly with no clearing prompt, then the view is
        // refreshed.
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
        // The clearing prompt is shown only when both the sales spec entry and the map entry have
        // rows.
        if ("newentry_saleatr".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0 && null == customParams.get("goodsspu")){//通过SPU进入
            msg = ResManager.loadKDString("新增销售规格将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？",
                    "PmmProdSpuEdit_10", "scm-pmm-formplugin", new Object[0]);
        }
        if ("deleteentry_saleatr".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0 && null == customParams.get("goodsspu")){//通过SPU进入
            msg = ResManager.loadKDString("删除销售规格将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                    "PmmProdSpuEdit_11", "scm-pmm-formplugin", new Object[0]);
        }
        if ("newentry".equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0){
            msg = ResManager.loadKDString("新增基本规格将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？",
                    "PmmProdSpuEdit_12", "scm-pmm-formplugin", new Object[0]);
            // Only for "newentry", the default action is cancelled whenever the prompt applies.
            // The confirm answer goes to the callback registered under operateKey.
            evt.setCancel(true);
        }
        if ("deleteentry_saleval".equals(operateKey) && spuskumapentry.size() > 0 && isExistAtrVal()) {//isExistAtrVal()-规格值已经被使用
            msg = ResManager.loadKDString("删除销售规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                    "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
            if (null != customParams.get("goodsspu")){//通过Sku进入
                msg = ResManager.loadKDString("删除销售规格值将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？",
                        "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
            }
        }
        if (msg.length() > 0){
            // The callback key is the operation key, so the answer is matched to the action that
            // raised the prompt.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With no map rows there is nothing to clear, so the action is applied at once without
            // a prompt.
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

            // A value delete goes ahead without a prompt when no map rows exist or none of the
            // selected values is used in one.
            if ((spuskumapentry.size() == 0 || !isExistAtrVal() ) && "deleteentry_saleval".equals(operateKey)){
                // This must run before the value rows are deleted. It reads the same selected rows
                // to find which map rows to remove.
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
            delRow.clear();
            // The map entry is re-read for each value, so rows already removed for an earlier
            // value are not matched again.
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                if (mapJson.contains(String.valueOf(atrValueId))){
                    delRow.add(dynamicObject.getInt("seq"));
                    if (null != dynamicObject.get("goods")){//判断物品是否为草稿，自动删除物品
                        // Only goods with status "A" are collected for deletion. Goods in any
                        // other status stay, though their map row is still deleted.
                        if ("A".equals(dynamicObject.getString("goods.status"))){
                            goodsIds.add(dynamicObject.getLong("goods.id"));
                        }
                    }
                }
            }
            int[] delRow2 = new int[delRow.size()];

            int j = 0;
            for (Integer Row : delRow) {
                // seq is 1-based and deleteEntryRows takes 0-based indexes, e.g. seq 4 becomes row
                // 3.
                delRow2[j] = Row - 1;
                j ++;
            }
            getModel().deleteEntryRows("spuskumapentry", delRow2);
        }
        // Draft goods are deleted only when the form was opened from a SKU and has a parent view.
        // Otherwise the ids collected above are dropped.
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()){
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            // The parent SKU's own goods is removed from the delete list. Its model is detached
            // from the SPU instead: spunumber and mulmodel are cleared, prodattributeentry is
            // emptied, and the change is pushed to the parent view. The "ignoremsg" page-cache
            // flag is set before the parent is changed.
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
                // Runs the delete operation on pmm_prodmanage for the remaining goods ids with the
                // two variables set above.
                OperationServiceHelper.executeOperate("delete","pmm_prodmanage",goodsIds.toArray(),option);
            }
        }
    }

    /**
     * 判断规格值是否已使用
     */
    private boolean isExistAtrVal(){
        EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("saleatrvalueentry");

        int[] selectRows = saleAtrValueEntry.getSelectRows();

        // Becomes true if any selected value id appears in any map row. The break leaves only the
        // inner loop.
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



}
