/*
 * Form plugin for a mall account form that has one entry grid of company rows. After binding, it
 * marks fields as required based on the default-version flag and, when that flag is true, on the
 * platform code. It keeps each row's invoice org text in step with the row's company org. It
 * narrows the pickers for invoice type, pay type, mall supplier and company, and shows
 * notifications after the token-update save and the proxy operations.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.MalOrderUtil;

/**
 * Implements BeforeF7SelectListener so its own beforeF7Select can be registered as the shared
 * picker hook for three basedata fields in registerListener.
 */
public class EcadmitEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String TENANTID = "tenantid";
	private static final String PLATFORM = "platform";
	private static final String ENTRY_MALLACCOUNT = "mallaccount";
	private static final String ENTRY_MALL_MA = "mallpwd";
	private static final String ENTRY_DATE = "uneffectualdate";
	private static final String ENTRY_TOKEN = "token";
	private static final String ENTRY_COMPANYORG = "companyorg";
	private static final String ENTRY_INVOICEORG = "invoiceorg";
	private static final String MALSUPPLIER = "malsupplier";
	private static final String ISC_DATABASE_LINK = "isc_database_link";

	private static Log log = LogFactory.getLog(EcadmitEdit.class);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// With the flag false, only the account, password, client id and secret fields become
		// required and the pl_config panel is hidden. With it true, the platform code decides what
		// is required, and the baritemap and proxy controls are hidden instead.
		if(!MalOrderUtil.getDefaultMalVersion()){
			// 设置必录项
			setAccountEditMustInput();
		setKeyEditMustInput();
		this.getView().setVisible(false, "pl_config");
		}else{
			setMustInput(Parser.toString(this.getModel().getValue(PLATFORM)));
			this.getView().setVisible(false,"baritemap");
			this.getView().setVisible(false,"proxy","saveproxy","clearproxy");
		}
	}

	/**
	 * Each control is cast to FieldEdit, so the view must expose these keys as field editors or
	 * the cast throws.
	 */
	private void setAccountEditMustInput() {
		FieldEdit accountField = (FieldEdit) this.getView().getControl(ENTRY_MALLACCOUNT);
		accountField.setMustInput(true);
		FieldEdit pwdField = (FieldEdit) this.getView().getControl(ENTRY_MALL_MA);
		pwdField.setMustInput(true);
	}

	private void setKeyEditMustInput() {
		FieldEdit clientIdField = (FieldEdit) this.getView().getControl(CLIENT_ID);
		clientIdField.setMustInput(true);
		FieldEdit secretField = (FieldEdit) this.getView().getControl(CLIENT_SECRET);
		secretField.setMustInput(true);
	}

	/**
	 * Invoice type, mall supplier, pay type and measure units become required for every platform;
	 * the switch then adds credential fields per code. Any code not listed adds nothing more.
	 */
	private void setMustInput(String platform) {
		//开票类型
		FieldEdit invoicetypeField = (FieldEdit) this.getView().getControl("invoicetype");
		invoicetypeField.setMustInput(true);
		//商城供应商
		FieldEdit malsupplierField = (FieldEdit) this.getView().getControl("malsupplier");
		malsupplierField.setMustInput(true);
		//支付类型
		FieldEdit paytypeField = (FieldEdit) this.getView().getControl("paytype");
		paytypeField.setMustInput(true);
		//计量单位
		FieldEdit mesureunitsField = (FieldEdit) this.getView().getControl("mesureunits");
		mesureunitsField.setMustInput(true);
		switch (platform) {
			case "6":
				setAccountEditMustInput();
				break;
			case "3":
			case "8":
				setKeyEditMustInput();
				break;
			// Example: platform "2" or "7" makes account, password, client id, secret and the
			// invoice org code all required, the widest set in the switch.
			case "2":
			case "7":
				setAccountEditMustInput();
				setKeyEditMustInput();
				//发票公司组织编码
				FieldEdit invoiceOrgField = (FieldEdit) this.getView().getControl("invoiceorgcode");
				invoiceOrgField.setMustInput(true);
				break;
			case "4":
			case "5":
				setAccountEditMustInput();
				setKeyEditMustInput();
				break;
			case "9":
				setAccountEditMustInput();
				setKeyEditMustInput();
				// Must run after setAccountEditMustInput, which set the password as required. For
				// this code, only account, client id and secret end up required.
				FieldEdit pwdField = (FieldEdit) this.getView().getControl(ENTRY_MALL_MA);
				pwdField.setMustInput(false);
				break;
			default:
				break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();
		IDataModel model = this.getModel();
		if (ENTRY_COMPANYORG.equals(property)) {
			// update开票组织
			for (ChangeData data : changedData) {
				if (null != data.getNewValue() && !data.getNewValue().equals(data.getOldValue())) {
					DynamicObject entry = model.getEntryRowEntity(ENTRY_ENTITY, data.getRowIndex());
					entry.set(ENTRY_INVOICEORG, ((DynamicObject) data.getNewValue()).get("name"));
				}
			}
			// The values were written straight into the row entities with set, so the entry grid
			// is refreshed to show them.
			this.getView().updateView(ENTRY_ENTITY);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if (key.isEmpty()) {
			return;
		}
		switch (key) {
			case "updatetoken":
				OperationResult operationResult = this.getView().invokeOperation("save");
				if (operationResult.isSuccess()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("失效日期更新成功。", "EcadmitEdit_0", "scm-pmm-formplugin",
							new Object[0]));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("失效日期更新失败，请再次尝试或联系管理员处理。",
							"EcadmitEdit_1", "scm-pmm-formplugin", new Object[0]));
				}
				break;

		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals("saveproxy", opKey)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存代理配置成功。",
					"EcadmitEdit_10", "scm-pmm-formplugin",new Object[0]));
		}
		if (StringUtils.equals("clearproxy", opKey)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("清除代理配置成功。",
					"EcadmitEdit_11", "scm-pmm-formplugin",new Object[0]));
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IDataModel model = this.getModel();
		BasedataEdit company = (BasedataEdit) this.getView().getControl(ENTRY_COMPANYORG);
		BasedataEdit invoiceTypeEdit = this.getControl("invoicetype");
		BasedataEdit paytypeEdit = this.getControl("paytype");
		BasedataEdit malSupplier = this.getControl("malsupplier");
		invoiceTypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
		paytypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
		malSupplier.addBeforeF7SelectListener(this::beforeF7Select);
		company.addBeforeF7SelectListener(
				new BeforeF7SelectListener() {
					@Override
					public void beforeF7Select(BeforeF7SelectEvent event) {
						ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
						// Example: rows holding companies 101 and 102 give the filter id not in
						// [101, 102]. The current row's own company is in the list too, so it
						// cannot be picked again, and each company can appear in only one row.
						QFilter companyfilter = new QFilter("id", "not in", getExistCompany(model));
						formShowParameter.getListFilterParameter().getQFilters().add(companyfilter);
					}}
		);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		QFilter filter;
		String name = beforeF7SelectEvent.getProperty().getName();
		Object emalType = this.getModel().getValue(PLATFORM);
		if (name.equals("invoicetype")){
			filter = new QFilter("emaltype","=",emalType.toString());
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}
		if (name.equals("paytype")){
			filter = new QFilter("entryentity.emalpaytypenumber.emaltype","=",emalType.toString());
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
			QueryServiceHelper.query("pbd_paytype", "entryentity.emalpaytypenumber", null);
		}
		if (name.equals("malsupplier")) {
			filter = new QFilter("mallstatus", "=", 'B');
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}

	/**
	 * Collects the primary key of each row's company as a Long by parsing its string form. Rows
	 * with no company are skipped, so an empty grid yields an empty list.
	 */
	private ArrayList<Long> getExistCompany(IDataModel model) {
		ArrayList<Long> companyId = new ArrayList<>();
		DynamicObjectCollection entries = model.getEntryEntity("entryentity");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			DynamicObject company = entry.getDynamicObject("companyorg");
			if (null != company) {
				companyId.add(Long.valueOf(company.getPkValue().toString()));
			}
		}
		return companyId;
	}

	/**
	 * Deprecated and empty; calling any of these three methods has no effect.
	 */
	@Deprecated
	public void updateIscDatabaseLink(String platform) {
	}

	@Deprecated
	public void checkBeforeSave(IDataModel model, IFormView view, int entrySize, BeforeDoOperationEventArgs args) {}
	@Deprecated
	public void getJDToken(IDataModel model, IFormView view, int entrySize, BeforeDoOperationEventArgs args) {}
}
