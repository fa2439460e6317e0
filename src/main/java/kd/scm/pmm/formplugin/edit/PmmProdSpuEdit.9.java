package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmProdSpuEdit extends AbstractBillPlugIn
        implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {



    /**
     * SPU关联SKU货品：限定同一供应商、同一分类的货品
     * 去除已选SKU
     * 拼装基础属性以及销售属性，只筛选出包含这些属性值的SKU
     *
     * @param showParameter
     * @param arg0
     */
    private void getGoodsFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0) {
        DynamicObjectCollection spuskumapentry = (DynamicObjectCollection)getModel().getEntryEntity("spuskumapentry");
        List<Long> choiceSkuList = (List)spuskumapentry.stream().filter((k) -> {
            return null != k.getDynamicObject("goods");
        }).map((k) -> {
            return k.getLong("goods_id");
        }).collect(Collectors.toList());
        Long supplierId = (Long)getModel().getValue("supplier_id");
        Long categoryId = (Long)getModel().getValue("group_id");
        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("baseattributeentry");
        List<Long> baseAtrValIdList = (List)baseAtrEntry.stream().filter((m) -> {
            return m.getDynamicObject("prodattributevalue") != null;
        }).map((m) -> {
            return m.getDynamicObject("prodattributevalue").getLong("id");
        }).collect(Collectors.toList());
        int selectRows = arg0.getRow();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("spuskumapentry", selectRows);
        DynamicObjectCollection spuAtrDetailEntry = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        List<Long> atrValIds = (List)spuAtrDetailEntry.stream().map((m) -> {
            return m.getDynamicObject("saleprodattributevalueid").getLong("id");
        }).collect(Collectors.toList());
        // These are the required values: the SPU's base attribute values plus the sale attribute
        // values of the mapping row being edited.
        List<Long> spuAtrList = new ArrayList(baseAtrValIdList.size() + atrValIds.size());
        spuAtrList.addAll(baseAtrValIdList);
        spuAtrList.addAll(atrValIds);
        // Candidates must have the same supplier and category, must not already be mapped to this
        // SPU, and must have a blank spunumber or one equal to this SPU's number.
        QFilter prodFilter = (new QFilter("supplier", "=", supplierId)).and(new QFilter("category", "=", categoryId)).and(new QFilter("id", "not in", choiceSkuList)).and((new QFilter("spunumber", "is null", " ")).or("spunumber", "=", " ").or("spunumber", "=", getModel().getValue("number")));
        Map<Long, List<Long>> prodIdAndAttrIdsMap = new HashMap();
        Throwable e = null;
        // The query returns one row per product per attribute value. The loop below groups them
        // into product id -> list of its value ids.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "id,prodattributeentry.prodattributevalue prodattributevalue", new QFilter[]{prodFilter}, "id");

        // The data set is closed in every case. If the iteration already failed, an exception from
        // close is added as suppressed so the original one is rethrown.
        try {
            dataSet.forEach((row) -> {
                List<Long> attrIds = (List)prodIdAndAttrIdsMap.computeIfAbsent(row.getLong("id"), (k) -> {
                    return new ArrayList();
                });
                attrIds.add(row.getLong("prodattributevalue"));
            });
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }

        List<Object> idList = new ArrayList(prodIdAndAttrIdsMap.size());
        for (Map.Entry<Long, List<Long>> entry : prodIdAndAttrIdsMap.entrySet()) {
            Long prodId = entry.getKey();
            List<Long> attrIds = entry.getValue();
            // A product is kept only if its attribute values include every required value. For
            // example, with required [11, 22], a product with [11, 22, 33] passes and one with
            // [11] does not. If nothing is required, every queried product passes.
            if (attrIds.containsAll(spuAtrList)) {
                idList.add(prodId);
            }
        }

        // The single 0 entry is added only when the query found no products at all, so the "in"
        // filter still has a value.
        if (prodIdAndAttrIdsMap.isEmpty()) {
            idList.add(0);
        }

        QFilter filter = new QFilter("id", "in", idList);
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private void getAtrValFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0, DynamicObject prodAttribute) {
        // The flag is consumed once. The F7 call right after a blocked lookup is cancelled
        // silently, so the message is not shown twice.
        if ("true".equals(this.getPageCache().get("hasChecked"))) {
            this.getPageCache().remove("hasChecked");
            arg0.setCancel(true);
        } else {
            if (null == prodAttribute) {
                // The flag is set only for lookups started by typing (getLookUpList /
                // setItemByNumber). An ordinary F7 click shows the message each time.
                if ("getLookUpList".equals(arg0.getSourceMethod()) || "setItemByNumber".equals(arg0.getSourceMethod())) {
                    this.getPageCache().put("hasChecked", "true");
                }

                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
                arg0.setCancel(true);
            } else {
                // Only enabled values belonging to the chosen attribute's prodattributename group
                // are offered. Values already in saleatrvalueentry are removed.
                Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
                QFilter prodAttributeFilter = (new QFilter("group", "=", prodAttributeClassId)).and((new QFilter("enable", "=", "1")));
                DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
                List<Long> idList = (List)prodAttributeDyoCol.stream().map((item) -> {
                    return item.getLong("id");
                }).collect(Collectors.toList());
                DynamicObjectCollection saleAtrValEntry = getModel().getEntryEntity("saleatrvalueentry");
                QFilter filter = new QFilter("id", "in", idList);
                if (saleAtrValEntry != null) {
                    List<Object> attrValIdList = (List)saleAtrValEntry.stream().filter((m) -> {
                        return m.getDynamicObject("saleprodattributevalue") != null;
                    }).map((m) -> {
                        return m.getDynamicObject("saleprodattributevalue").getPkValue();
                    }).collect(Collectors.toList());
                    filter.and(new QFilter("id", "not in", attrValIdList));
                }

                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    private void getAtrFilters(ListShowParameter showParameter, String attrTag) {
        DynamicObject category = (DynamicObject)this.getModel().getValue("group");
        // With no category, id 0L is used for the query.
        Long categoryId = null != category ? category.getLong("id") : 0L;
        QFilter prodAttributeFilter = new QFilter("group", "=", categoryId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[]{prodAttributeFilter});
        List<Long> idList = (List)prodAttributeDyoCol.stream().map((item) -> {
            return item.getLong("id");
        }).collect(Collectors.toList());
        List<Object> attrIdList = new ArrayList(16);
        DynamicObjectCollection baseAtrEntry;
        // Any tag other than "prodattribute" selects the sale attribute entry. In both cases,
        // attributes already chosen in that entry are excluded from the list.
        if ("prodattribute".equals(attrTag)) {
            baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
            attrIdList = (List)baseAtrEntry.stream().filter((m) -> {
                return m.getDynamicObject("prodattribute") != null;
            }).map((m) -> {
                return m.getDynamicObject("prodattribute").getPkValue();
            }).collect(Collectors.toList());
        } else {
            baseAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
            attrIdList = (List)baseAtrEntry.stream().filter((m) -> {
                return m.getDynamicObject("saleprodattribute") != null;
            }).map((m) -> {
                return m.getDynamicObject("saleprodattribute").getPkValue();
            }).collect(Collectors.toList());
        }

        QFilter filter = (new QFilter("id", "in", idList)).and(new QFilter("id", "not in", attrIdList));
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        // The SKU link opens the mapped product in view mode and passes source "spulink".
        if ("skunumber".equals(fieldName) && null != getModel().getValue("goods", rowIndex)) {
            DynamicObject goods = (DynamicObject)getModel().getValue("goods", rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_prodmanage");
            showParameter.setPkId(goods.getLong("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            Map<String, Object> paramMap = new HashMap(16);
            paramMap.put("source", "spulink");
            showParameter.setCustomParams(paramMap);
            getView().showForm(showParameter);
        }
        DynamicObject info;
        if ("prodattributetext".equals(fieldName)) {
            // The row comes from the index cached by entryRowClick, defaulting to 0, not from the
            // link event.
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

    private void showBaseF7ByLink(String formId, long pk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        int rowIndex = evt.getRow();
        // A row index of -1 does not refer to a row, so it is ignored.
        if (rowIndex == -1) {
            return;
        }
        if (StringUtils.equals("spuskumapentry", source.getKey())) {
            // The previous row is kept as "lastrowIndex" before "rowIndex" is overwritten. It is
            // "0" when nothing was selected yet.
            if (!StringUtils.isEmpty((String)this.getPageCache().get("rowIndex"))) {
                this.getPageCache().put("lastrowIndex", this.getPageCache().get("rowIndex"));
            } else {
                this.getPageCache().put("lastrowIndex", "0");
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
                switchGoods(rowIndex, true, false);
            }

            // The new row index is cached only after switchGoods runs. switchGoods reads
            // "rowIndex" as the previous row, so it needs the old value both to skip a same-row
            // click and to save the old row back.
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

    private int getCacheBaseRowIndex() {
        String baserowIndex = (String)this.getPageCache().get("baserowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }

        return Integer.parseInt(baserowIndex);
    }

    private int getCacheSaleRowIndex() {
        String salerowIndex = (String)this.getPageCache().get("salerowIndex");
        if (StringUtils.isEmpty(salerowIndex)) {
            salerowIndex = "0";
        }

        DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        // The cached index is clamped to the last existing row. For example, with 3 rows and a
        // cached 5, it returns 2. With no rows, the cached value is returned unchanged.
        return saleattributeentry.size() > 0 && saleattributeentry.size() <= Integer.parseInt(salerowIndex) ? saleattributeentry.size() - 1 : Integer.parseInt(salerowIndex);
    }

    private int getCacheSaleValRowIndex() {
        String salevalrowIndex = (String)this.getPageCache().get("salevalrowIndex");
        if (StringUtils.isEmpty(salevalrowIndex)) {
            salevalrowIndex = "0";
        }

        return Integer.parseInt(salevalrowIndex);
    }

    private void switchGoods(int rowIndex, boolean isUpdate, boolean isignoreMulmode) {
        String oldIndexStr = (String)this.getPageCache().get("rowIndex");
        if (!StringUtils.isEmpty(oldIndexStr)) {
            // Clicking the row that is already current copies nothing and only clears the
            // "entryRowClick" cache entry.
            if (Integer.parseInt(oldIndexStr) == rowIndex) {
                this.getPageCache().remove("entryRowClick");
                return;
            }

            DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            // If the cached row no longer exists, for example after rows were removed, the newly
            // clicked row is used as the "old" row. The parent's current values are then written
            // into that row before it is read back.
            if (Integer.parseInt(oldIndexStr) + 1 > spuskumapentry.size()) {
                oldIndexStr = String.valueOf(rowIndex);
            }
        } else {
            // With no cached row, row 0 is treated as the previous row and cached.
            oldIndexStr = "0";
            this.getPageCache().put("rowIndex", oldIndexStr);
        }

        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The copy between the child rows and the parent form runs only when this view has a
        // parent and was opened with "goodsspu".
        if (null != parentView && null != customParams.get("goodsspu")) {
            this.getView().getParentView().updateView("guarantee");
            IDataModel prodModel = this.getView().getParentView().getModel();
            Object mulmodel = prodModel.getValue("mulmodel");
            // Row-level content is swapped only in mulmodel mode, unless the caller passes
            // isignoreMulmode.
            if (Boolean.parseBoolean(String.valueOf(mulmodel)) || isignoreMulmode) {
                // "updateSkuField" is "false" only while the values are being copied and is
                // removed at the end of this block.
                this.getPageCache().put("updateSkuField", "false");
                IDataModel model = this.getModel();
                RichTextEditor content = (RichTextEditor)this.getView().getParentView().getControl("richtexteditorap");
                RichTextEditor specification = (RichTextEditor)this.getView().getParentView().getControl("richtexteditorap1");
                // The current parent values are saved into the previously selected row before the
                // new row is loaded into the parent. Reversing these two steps would overwrite the
                // old row's edits with the new row's data.
                if (isUpdate) {
                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");
                    int oldIndex = Integer.parseInt(oldIndexStr);
                    // Both the content field and its _tag copy receive the editor's current text.
                    // The _tag field is what is later written back into the editor.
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
                // A null tag leaves the editor showing the previous row's text.
                if (null != model.getValue("content_tag", rowIndex)) {
                    content.setText(String.valueOf(model.getValue("content_tag", rowIndex)));
                }

                if (null != model.getValue("specification_tag", rowIndex)) {
                    specification.setText(String.valueOf(model.getValue("specification_tag", rowIndex)));
                }

                if (null != this.getView().getParentView()) {
                    if (null != model.getValue("goods")) {
                        DynamicObject goods = (DynamicObject)model.getValue("goods");
                        // Only goods with status "A" make the parent's flexpanelap and pl_bizinfo
                        // editable. With no goods, their state is left as it was.
                        if ("A".equals(goods.getString("status"))) {
                            this.getView().getParentView().setEnable(Boolean.TRUE, new String[]{"flexpanelap", "pl_bizinfo"});
                        } else {
                            this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"flexpanelap", "pl_bizinfo"});
                        }
                    }

                    // The parent's changes are pushed to the client through this view, because the
                    // edits were made from the child.
                    this.getView().sendFormAction(this.getView().getParentView());
                }

                this.getPageCache().remove("updateSkuField");
            }

        }
    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");

        for (DynamicObject row : baseattributeentry) {
            // The seq field is used as a 1-based position, so seq 1 maps to row 0.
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

            for (DynamicObject subRow : saleatrvalueentry) {
                int subIndex = subRow.getInt("seq") - 1;
                DynamicObject sr = subRow.getDynamicObject("saleprodattributevalue");
                if (null != sr) {
                    // The sale value text is set on the sub-entry row (subIndex) under its parent
                    // sale attribute row (index).
                    this.getModel().setValue("saleprodattrvaluetext", sr.getString("name"), subIndex, index);
                }
            }
        }

    }

}
