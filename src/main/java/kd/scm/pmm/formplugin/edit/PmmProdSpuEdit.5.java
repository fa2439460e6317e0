package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.scm.common.util.ExceptionUtil;

/**
 * Edit plugin for the bill with base and sale attribute entries and a SKU map entry. On save,
 * typed attribute, value and group texts are turned into records.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {
    private static  final Log log = LogFactory.getLog(PmmProdSpuEdit.class);




    /**
     * Cancels deleting base attribute rows whose indexes are listed in the "baseprosIndex" page
     * cache. This check runs only when the form was opened with "goodsspu" and the SKU map entry
     * has rows.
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
            // The cache holds a JSON list of 0-based row indexes.
            List<Integer> indexs= SerializationUtils.fromJsonString(baseprosIndex,List.class);
            Set<Integer> lockIndexs=new HashSet<>(16);
            for (int index : selectRows) {
                if (indexs.contains(index))
                    lockIndexs.add(index);
            }
            // One blocked row is shown as a notification. Several blocked rows are shown as a
            // message with one line per row. Row numbers are shown 1-based.
            if (lockIndexs.size()>0){
                if (lockIndexs.size()==1){
                    // The set holds Integer objects, so the element goes back through String to
                    // get an int.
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

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only after a successful save.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            autoBaseByText();
            updateBaseAttrIndexCache();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")){
                DynamicObjectCollection spuskumapentry = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                // When opened with "goodsspu", the parent view's entity id is the current goods.
                // The map row pointing to it is re-selected after the save.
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
               // After deleting a map row, the current row is switched to. If no rows remain, the
               // index is negative and nothing is switched.
               int currentRowIndex= getModel().getEntryCurrentRowIndex("spuskumapentry");
               if (currentRowIndex>=0)
                   switchGoods(currentRowIndex,false,false);
            }
        }

    }

    // Resolves the attribute, attribute value and attribute group records from the entered texts,
    // creating the missing ones, fills them into the entries and saves the bill.
    private void autoBaseByText() {
        // This flag is set only while the setValue calls below run and is removed before the save.
        getPageCache().put("autobaseedit", "true");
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
            if (null == prodattribute || !prodattributetext.equals( prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // Key is the attribute text; the value is "1_" (base) plus the group text. For
                // example, "Color" in group "Look" gives "1_Look". getAttrMap matches it against
                // attributetype + "_" + group name and splits it back for new records. A later row
                // with the same text overwrites the earlier one.
                prodAttrMap.put(prodattributetext, "1_"+prodattributegrouptext);
            }
            // The group text is collected when the attribute is unset, has no group, or its group
            // name or attribute name differs from the texts. An empty group text is never
            // collected.
            if (null == prodattribute || null == prodattribute.getDynamicObject("prodattributegroup") || (null != prodattribute.getDynamicObject("prodattributegroup") && (!prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name")) || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))))) {
                if (!StringUtils.isEmpty(prodattributegrouptext))
                    prodAttrGroupSet.add(prodattributegrouptext);
            }
            String prodattributevaluetext=row.getString("prodattributevaluetext").trim();
            // The value is re-resolved when it is unset, its name differs, or it belongs to an
            // attribute whose name is not the current attribute text.
            if (null == prodattributevalue || !prodattributevaluetext.equals(prodattributevalue.getString("name")) || !prodattributevalue.getString("group.name").equals(prodattributetext)) {
                // Value texts are grouped per attribute text, so base and sale rows with the same
                // attribute text share one list.
                List<String> atrrVals=new ArrayList<>(16);
                if (null!=prodAttrValMap.get(prodattributetext))
                    atrrVals=prodAttrValMap.get(prodattributetext);
                atrrVals.add(prodattributevaluetext);
                prodAttrValMap.put(prodattributetext, atrrVals);
            }
        }

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            String saleprodattributetext=row.getString("saleprodattributetext").trim();
            String saleprodattrgrouptext=row.getString("saleprodattrgrouptext").trim();
            if (null == saleprodattribute || !saleprodattributetext.equals( saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // Sale rows use the "2_" prefix, so "Color" in group "Look" gives "2_Look". This
                // only matches an existing attribute whose attributetype is "2".
                prodAttrMap.put(saleprodattributetext, "2_"+saleprodattrgrouptext);
            }
            if (null == saleprodattribute || null == saleprodattribute.getDynamicObject("prodattributegroup") || (null != saleprodattribute.getDynamicObject("prodattributegroup") && (!saleprodattrgrouptext.equals(saleprodattribute.getDynamicObject("prodattributegroup").getString("name")) || !saleprodattributetext.equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))))) {
                if (!StringUtils.isEmpty(saleprodattrgrouptext))
                    prodAttrGroupSet.add(saleprodattrgrouptext);
            }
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

        // Order matters: attributes need the class and group ids, and values need the class ids,
        // so groups and classes are resolved first.
        Map<String, Long> atrrGroupMap=getAttrGroupMap(prodAttrGroupSet);
        Map<String, Long> atrrclassMap=getAttrClassMap(prodAttrValMap.keySet());
        Map<String, Long> atrrMap=getAttrMap(prodAttrMap,atrrclassMap,atrrGroupMap);
        Map<String, Long> atrrValMap=getAttrValMap(prodAttrValMap,atrrclassMap);

        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            if (null == prodattribute || !row.getString("prodattributetext").equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // seq is 1-based, and setValue takes a 0-based row index.
                getModel().setValue("prodattribute", atrrMap.get(row.getString("prodattributetext")), row.getInt("seq") - 1);
            }
            if (null == prodattributevalue || !row.getString("prodattributevaluetext").equals(prodattributevalue.getString("name"))) {
                getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributevaluetext")), row.getInt("seq") - 1);
            }
        }

        saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            // This is the parent row index, reused when writing the sub-entry values below.
            int index = row.getInt("seq") - 1;
            if (null == saleprodattribute || !row.getString("saleprodattributetext").equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                getModel().setValue("saleprodattribute", atrrMap.get(row.getString("saleprodattributetext")), index);
            }
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");

            for (DynamicObject subRow : saleatrvalueentry) {
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null == saleprodattributevalue || !(subRow.getString("saleprodattrvaluetext").equals(saleprodattributevalue.getString("name")))) {
                    // The sub-entry row index comes first, then the parent row index.
                    getModel().setValue("saleprodattributevalue", atrrValMap.get(subRow.getString("saleprodattrvaluetext")), subRow.getInt("seq") - 1, index);
                }
            }
        }
        getPageCache().remove("autobaseedit");
        // The entity is saved directly after the values are written in the model.
        SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
    }

    private Map<String, Long> getAttrValMap(Map<String, List<String>> prodAttrValMap, Map<String, Long> atrrclassMap) {
        Map<String,Long> attrValMap=new HashMap<>(16);
        // No texts to resolve means no query and an empty map.
        if (prodAttrValMap.size()==0){
            return attrValMap;
        }
        // Values are queried by their attribute class name, which is the attribute text used as
        // the key.
        QFilter qFilter =new QFilter("group.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdattributeGroups =QueryServiceHelper.query("pmm_prodattributevalue",
                "id,name,group.name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            String prodAttrName=row.getString("group.name");
            String attrValName=row.getString("name");
            if (null!=prodAttrValMap.get(prodAttrName)){
                List<String> atrrVals=prodAttrValMap.get(prodAttrName);
                // A value is reused only when it sits under an attribute class with the same name.
                // Matched texts are removed from the caller's lists, so what remains is created
                // below.
                if (atrrVals.contains(attrValName)){
                    attrValMap.put(attrValName,row.getLong("id"));
                    atrrVals.remove(attrValName);
                }
            }

        }

        List<DynamicObject> addDyns=new ArrayList<>(16);
        for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()) {
            List<String> attrVals = map.getValue();
            String atrrClassName = map.getKey();
            for (String atrtVal : attrVals) {
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
                newDyn.set("name",atrtVal);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("group",atrrclassMap.get(atrrClassName));
                newDyn.set("origin","2");
                newDyn.set("status","A");
                newDyn.set("enable","1");
                newDyn.set("creator",RequestContext.get().getCurrUserId());
                // The id is assigned before saving so it can go into the returned map and be
                // referenced by the records created after this one.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                attrValMap.put(atrtVal,newDyn.getLong("id"));
            }
        }

        if (addDyns.size()>0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // Each step runs only on the ids that passed the step before: save, then submit, then
            // audit. A failure is only logged, and ids for records that failed stay in the
            // returned map.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributevalue",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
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

    private Map<String, Long> getAttrMap(Map<String, String> prodAttrValMap, Map<String, Long> atrrclassMap, Map<String, Long> atrrGroupMap) {
        Map<String,Long> attrMap=new HashMap<>(16);
        // Nothing changed means no query and an empty map.
        if (prodAttrValMap.size()==0){
            return attrMap;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        QFilter qFilter =new QFilter("prodattributename.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdattributeGroups =QueryServiceHelper.query("pmm_prodattribute",
                "id,name,prodattributegroup.name,attributetype", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            String prodAttrName=row.getString("prodattributegroup.name");
            String attributetype=row.getString("attributetype");
            if (null!=prodAttrValMap.get(row.getString("name"))){
                String key=prodAttrValMap.get(row.getString("name"));
                // An existing attribute is reused only if both its type and its group name match
                // the entered texts. Matched names are removed from the caller's map, so only the
                // names left over get created below.
                if (key.equals(attributetype+"_"+prodAttrName)){
                    attrMap.put(row.getString("name"),row.getLong("id"));
                    prodAttrValMap.remove(row.getString("name"));
                }
            }
        }

        List<DynamicObject> addDyns=new ArrayList<>(16);
        for (Map.Entry<String, String> map : prodAttrValMap.entrySet()) {
            String atrrClassName = map.getKey();
            // values[0] is the attribute type and values[1] is the group text. An empty group text
            // ("2_") splits to one element, so no group is set.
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
     * Looks up attribute classes by name and creates any that are missing. It returns name to id,
     * with an empty map for an empty set and no query run.
     */
    private Map<String,Long> getAttrClassMap(Set<String> attrSet) {
        Map<String,Long> atrrMap=new HashMap<>(16);
        if (attrSet.size()==0){
            return atrrMap;
        }
        QFilter qFilter =new QFilter("name","in",attrSet);
        DynamicObjectCollection pmmProdattributeGroups =QueryServiceHelper.query("pmm_prodattributeclass",
                "id,name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            atrrMap.put(row.getString("name"),row.getLong("id"));
        }
        if (attrSet.size()>0){
            List<DynamicObject> addDyns=new ArrayList<>(16);
            for (String attrGroupName : attrSet) {
                if (atrrMap.containsKey(attrGroupName))
                    continue;
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
                newDyn.set("name",attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                // Classes are created with status "C" and are only saved, not submitted or
                // audited. A failed save is only logged, and the new ids are still returned.
                newDyn.set("status","C");
                newDyn.set("enable","1");
                newDyn.set("origin","2");
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrMap.put(attrGroupName,newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributeclass",
                    addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return atrrMap;
    }

}
