/*
 * Bill plugin for a config whose entry rows pair a material group with a price threshold and a
 * currency. It limits the jdmaterial and feematerial pickers to records with isdisposable = 1, and
 * fills a default currency into empty rows when a bill is created or a row is added. When a group
 * or price is edited, it clears the edited field if another row already has the same
 * group-and-price pair; otherwise a group edit stores the group's longnumber.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.MalOrderUtil;

public class PmmBizconfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
	private static final String JDMATERIAL = "jdmaterial";
	private static final String FEEMATERIAL = "feematerial";
	private static final String MATERIALGROUP = "materialgroup";
	private static final String PRICE = "price";
	private static final String MGLONGNUMBER = "mglongnumber";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		String fieldKey = event.getProperty().getName();

		QFilter qFilter = new QFilter("isdisposable", "=", "1");
		if (StringUtils.equals(fieldKey, JDMATERIAL) || StringUtils.equals(fieldKey, FEEMATERIAL)) {
			qFilter = new QFilter("isdisposable", "=", "1");
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}

	}

	/**
	 * Only rows whose currency is still empty are filled; see setdefaultCur.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        setdefaultCur();
    }
	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit jdmaterial = (BasedataEdit) this.getView().getControl(JDMATERIAL);
		jdmaterial.addBeforeF7SelectListener(this);
		BasedataEdit feematerial = (BasedataEdit) this.getView().getControl(FEEMATERIAL);
		feematerial.addBeforeF7SelectListener(this);
		

	}


	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
        setdefaultCur();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		IDataModel model = getModel();
		DynamicObjectCollection entry = model.getEntryEntity("entryentity");

		DynamicObject dyn;
		int updateRowIndex = e.getChangeSet()[0].getRowIndex();

		Object value = model.getValue(propertyName, updateRowIndex);

		// 点击品类
		if(null != value && null != model.getValue(PRICE, updateRowIndex)&&MATERIALGROUP.equals(propertyName)){
			// 获取金额
            BigDecimal price = new BigDecimal( String.valueOf(model.getValue(PRICE, updateRowIndex)));
			// The edited row is itself part of the scanned entries, so a duplicate is only flagged
			// when a second row matches.
			boolean isSame = getCountByMaterialgroup(value, entry, price);
			if(isSame){
                model.setValue(propertyName, null, updateRowIndex);
				getView().showErrorNotification(
						ResManager.loadKDString("不能存在相同的品类和金额阈值。", "PmmBizconfigEdit_0", "scm-pmm-formplugin", new Object[] {}));
			}else{
				dyn = (DynamicObject) value;
				// mglongnumber is refreshed only on an accepted group edit; price edits leave it
				// as is.
				model.setValue(MGLONGNUMBER, dyn.getString("longnumber"), updateRowIndex);
			}

		} else if (null != value && null != model.getValue(MATERIALGROUP, updateRowIndex) 
				&& PRICE.equals(propertyName)) {//点击金额

			// 获取品类
			dyn = (DynamicObject) model.getValue(MATERIALGROUP, updateRowIndex);

			boolean isSame = getCountByMaterialgroup(value, entry, dyn);
			if(isSame){
				model.setValue(propertyName, null, updateRowIndex);
				getView().showErrorNotification(
						ResManager.loadKDString("不能存在相同的品类和金额阈值。", "PmmBizconfigEdit_0", "scm-pmm-formplugin", new Object[] {}));
			}
		}


	}


	/**
	 * 计算行中是否有相同值
	 */
	private boolean getCountByMaterialgroup(Object value, DynamicObjectCollection entry, Object other) {
		DynamicObject dyn = null;
		boolean isSame = false;
		int count = 0;
		for (int i = 0; i < entry.size(); i++) {
			dyn = entry.get(i);
			if (value instanceof DynamicObject) {
				DynamicObject newValue = (DynamicObject)value;
				DynamicObject materialgroup = dyn.getDynamicObject(MATERIALGROUP);
				BigDecimal price = new BigDecimal(String.valueOf(other));
				if (null == materialgroup) {
					continue;
				}
				if ((newValue.getPkValue().equals(materialgroup.getPkValue()))
						&& price.compareTo(dyn.getBigDecimal(PRICE)) == 0) {
					if (count == 1) {
						return isSame = true;
					} else {
						count++;
					}
				}
			}

			if (value instanceof BigDecimal) {
				BigDecimal price = new BigDecimal(String.valueOf(value));
				DynamicObject materialgroup = dyn.getDynamicObject(MATERIALGROUP);
				DynamicObject newOther = (DynamicObject)other;
				if (null != materialgroup && null != newOther
						&& newOther.getPkValue().equals(materialgroup.getPkValue())
						&& price.compareTo(dyn.getBigDecimal(PRICE)) == 0 ) {
					if (count == 1) {
						return isSame = true;
					} else {
						count++;
					}
				}
			}
		}
		return isSame;
	}
	/**
	 * Rows that already have a currency keep it; only null values take the currency from
	 * MalOrderUtil.getDefaultCurrency().
	 */
	public void setdefaultCur(){
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for(int i=0;i<rowCount;i++){
			if(this.getModel().getValue("curr",i)==null){
				this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency(), i);
			}
		}
	}

}
