/*
 * Drives the edit page of a goods bill (pmm_prodmanage and related entities) in two modes chosen
 * by the mulmodel field. In single-spec mode the bill's own spec rows are edited as free text;
 * lookups link each text to base data, and after a successful save autoBaseByText creates any
 * missing spec classes, groups, attributes and values and links them. In multi-spec mode a pmm_spu
 * bill is embedded, and header, price, picture and description edits are pushed into the matching
 * SKU map row of that page. Save and submit are first checked by checkSpu. They may be paused by
 * confirm dialogs whose answers in confirmCallBack re-invoke the operation, and afterDoOperation
 * then saves the SPU page. Price and tax price are kept in step through the flag field, and custom
 * list pickers, a preview page and a protocol query are opened from buttons.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.PmmProdManageAuditServiceImpl;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 
 * 商品管理单据插件
 *
 */
public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener, HyperLinkClickListener {
	
	/**
	 * Shared rules for this plugin. In multi-spec mode a pmm_spu bill is embedded in the
	 * "spucontent" container, and its page id is kept under the page-cache key "skuPageId". Most
	 * sync methods do nothing while that key is empty. Several page-cache keys are one-shot
	 * markers: "ignoretextchange", "revertattrtypeold", "revertcategoryold", "mulmodelcache",
	 * "ignoremsg" and "batchsavesku". Each is put right before a programmatic change or a
	 * re-invoked operation, and the handler that sees it removes it. A marker put without its
	 * matching event would stay behind and swallow the next real user change, so the spec
	 * writes that may raise no event that reads "ignoretextchange" drop it again themselves.
	 */
	private static final Log log = LogFactory.getLog(GoodsManageEdit.class);
	/**
	 * Key of the rich-text control for the long description: afterBindData fills it from
	 * content_tag or content, and withSave and updateChildSpuPage read its text back.
	 */
	private static final String RICHTEXTEDITORAP = "richtexteditorap";
	/**
	 * Key of the rich-text control for the specification text, handled like the content editor but
	 * with the specification and specification_tag fields.
	 */
	private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";
	// 零的定义
	private BigDecimal ZERO = BigDecimal.ZERO;
	// 标记是否由代码设值触发setValue
	private boolean flag = false;
	// 标准价格
	private String PRICE = "price";
	// 含税单价
	private String TAXPRICE = "taxprice";
	// 税率
	private String TAXRATE = "taxrate";
	/**
	 * Field holding the pricing mode read by calPriceByTaxPrice; the value "1" selects the
	 * calPrice formula and anything else the in-tax formula.
	 */
	private String TAXTYPE = "taxtype";
	/**
	 * Form id of the preview page used by showDetailPage when the default mall version check is
	 * false.
	 */
	private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
	
	/**
	 * Remembers the last clicked row of the spec entry in page cache "rowIndex"; the F7 buttons,
	 * confirm callbacks, hyperlinks and list filters all act on that row through
	 * getProdAttrRowIndex.
	 */
	public void entryRowClick(RowClickEvent evt) {
		Control source  = (Control)evt.getSource();
		int rowIndex = evt.getRow();
		// A row index of -1 means no data row was hit; returning keeps the previously cached row
		// rather than overwriting it.
		if (rowIndex == -1) {
			return;
		}
		if (StringUtils.equals("prodattributeentry",source.getKey())) {
			getPageCache().put("rowIndex", String.valueOf(rowIndex));
		}
		
	}
	
	/**
	 * Gives the cached spec row, or 0 when nothing has been clicked yet, so a button pressed
	 * before any row click targets the first row.
	 */
	private int getProdAttrRowIndex() {
		String baserowIndex = getPageCache().get("rowIndex");
		if (StringUtils.isEmpty(baserowIndex)) {
			baserowIndex = "0";
		}
		return Integer.parseInt(baserowIndex);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		RichTextEditor richTextEditor = (RichTextEditor)this.getControl(RICHTEXTEDITORAP);
		RichTextEditor richTextEditor1 = (RichTextEditor)this.getControl(RICHTEXTEDITORAP1);
		IDataModel dataModel = this.getModel();
		// Null field values become "" so the emptiness tests below treat null and empty text the
		// same way.
		String contentTag = dataModel.getValue("content_tag")==null ? "":dataModel.getValue("content_tag").toString();
		String content = dataModel.getValue("content")==null ? "":dataModel.getValue("content").toString();
		String specificationTag = dataModel.getValue("specification_tag")==null ? "":dataModel.getValue("specification_tag").toString();
		String specification = dataModel.getValue("specification")==null ? "":dataModel.getValue("specification").toString();
		// content_tag wins over content: with tag "<p>a</p>" and content "a" the editor shows the
		// tag; content is used only when the tag is empty, and when both are empty the editor is
		// set to empty text.
		if (StringUtils.isNotEmpty(contentTag)) {
			richTextEditor.setText(contentTag);
		}
		if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
			richTextEditor.setText(content);
		}
		if (StringUtils.isEmpty(contentTag) && StringUtils.isEmpty(content)) {
			richTextEditor.setText(contentTag);
		}
		// Same priority for the specification editor: specification_tag first, then specification,
		// else empty text.
		if (StringUtils.isNotEmpty(specificationTag)) {
			richTextEditor1.setText(specificationTag);
		}
		if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
			richTextEditor1.setText(specification);
		}
		if (StringUtils.isEmpty(specification) && StringUtils.isEmpty(specificationTag)) {
			richTextEditor1.setText(specification);
		}
		
		// A saved bill (non-zero id) has its unit locked; only a new bill may choose it.
		if (getModel().getDataEntity().getLong("id")!=0) {
			getView().setEnable(Boolean.FALSE,new String[]{"unit"});
		} else {
			getView().setEnable(Boolean.TRUE,new String[]{"unit"});
		}
		
		// initGoodsSpu may embed the SPU page and store its page id; doFieldEnableByMulModel then
		// sets the layout for the current mode and, for saved multi-spec bills, takes the
		// shared-field snapshot used by checkFieldChange.
		initGoodsSpu();
		doFieldEnableByMulModel();
		Object spuNumber = this.getModel().getValue("spunumber");
		// The viewspus item is shown only while the bill has no SPU number.
		if (ObjectUtils.isEmpty(spuNumber)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"viewspus"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"viewspus"});
		}
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object source = customParams.get("source");
		// When opened from an SPU link, row adding, deleting and the spec entry bar items are
		// disabled and batch save is hidden.
		if ( "spulink".equals(source) ) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"btnaddrow","btndelrow","advconbaritemap","advconbaritemap1"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"batchsave"});
		}
		
		initAttrEntry();
		// The default mall version check picks which field set is hidden; when it is false
		// createorg is also locked.
		if (!MalOrderUtil.getDefaultMalVersion()) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_queryprotocol","isprotocolprod","isgoodsvisible", "advconap", "barcode", "spunumber", "pl_picinfo11", "mulmodel","videolocation"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"mallstatus", "centralpurtype", "remark"});
		}
		// An atrMap parameter means the bill was filled from an SPU spec combination by
		// createDataBySpu, so supplier and category stay as given.
		if (null != customParams.get("atrMap")) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"supplier", "category"});
		}
		
	}

	/**
	 * Marks the spec type and spec value text columns mandatory for the cases listed below;
	 * pmm_prodinfochange entities and entities without a mulmodel property are left alone.
	 */
	private void initAttrEntry() {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object mulmodel = this.getModel().getValue("mulmodel");
			String isNew = this.getPageCache().get("new");
			Object atrMap = customParams.get("atrMap");
			String status = this.getModel().getDataEntity(true).getString("status");
			// By operator precedence this reads as: (an existing non-draft bill, or one built from
			// an SPU) and not opened with operate "setmulsku", or any single-spec bill; so a
			// single-spec bill always gets both columns mandatory.
			if (((StringUtils.isEmpty(isNew) && !"A".equals(status)) || null != atrMap) && !"setmulsku".equals(customParams.get("operate")) || !Boolean.parseBoolean(String.valueOf(mulmodel))) {
				ComboEdit attributetypetext = (ComboEdit)this.getControl("attributetypetext");
				attributetypetext.setMustInput(true);
				TextEdit prodattributevaluetext = (TextEdit)this.getControl("prodattributevaluetext");
				prodattributevaluetext.setMustInput(true);
			}
			// A saved multi-spec bill that is not new also gets both columns mandatory, even when
			// the first test did not match.
			if (StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulmodel)) && 0 != this.getModel().getDataEntity().getLong("id")) {
				ComboEdit attributetypetext = (ComboEdit)this.getControl("attributetypetext");
				attributetypetext.setMustInput(true);
				TextEdit prodattributevaluetext = (TextEdit)this.getControl("prodattributevaluetext");
				prodattributevaluetext.setMustInput(true);
			}
		}
	}

	/**
	 * Sets visibility and enablement of mulmodel, the embedded SPU container, the spec entry area
	 * and batch save for the current mode, then locks or unlocks header fields by mulmodel.
	 */
	private void doFieldEnableByMulModel() {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Object mulModel = this.getModel().getValue("mulmodel");
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String status = this.getModel().getDataEntity(true).getString("status");
			// Opened with operate "setmulsku" on an existing bill and no pending ignoremsg:
			// multi-spec is forced on and locked and the SPU container is shown; batch save is
			// hidden only for status "A".
			if ("setmulsku".equals(customParams.get("operate")) && 
					StringUtils.isEmpty(this.getPageCache().get("new")) && 
					StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))) {
				this.getModel().setValue("mulmodel", true);
				this.getView().setEnable(Boolean.FALSE,new String[]{"mulmodel"});
				this.getView().setVisible(Boolean.TRUE,new String[]{"spucontent"});
				this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
				if ("A".equals(status)) {
					this.getView().setVisible(Boolean.FALSE,new String[]{"batchsave"});
				} else {
					this.getView().setVisible(Boolean.TRUE,new String[]{"batchsave"});
				}
			} else {
				String isNew = this.getPageCache().get("new");
				Object atrMap = customParams.get("atrMap");
				// A bill built from an SPU spec combination stays in single-spec layout with
				// mulmodel locked, and returns before the ignoremsg cleanup and header locking
				// below.
				if (null != atrMap) {
					this.getView().setEnable(Boolean.FALSE,new String[]{"mulmodel"});
					this.getView().setVisible(Boolean.FALSE,new String[]{"spucontent"});
					this.getView().setVisible(Boolean.FALSE,new String[]{"viewskus"});
					this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
					this.getView().setVisible(Boolean.FALSE,new String[]{"batchsave"});
					return;
				} else if (StringUtils.isEmpty(isNew) && 
						Boolean.parseBoolean(String.valueOf(mulModel)) && 
						0 != this.getModel().getDataEntity().getLong("id")) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"mulmodel"});
					this.getView().setEnable(Boolean.FALSE,new String[]{"mulmodel"});
					this.getView().setVisible(Boolean.FALSE,new String[]{"spucontent"});
					this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
					this.getView().setVisible(Boolean.FALSE,new String[]{"batchsave"});
				} else {
					this.getView().setVisible(Boolean.TRUE, new String[]{"mulmodel"});
					this.getView().setEnable(Boolean.TRUE,new String[]{"mulmodel"});
					if (Boolean.parseBoolean(String.valueOf(mulModel))) {
						this.getView().setVisible(Boolean.TRUE,new String[]{"spucontent"});
						this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
						this.getView().setVisible(Boolean.TRUE,new String[]{"batchsave"});
					} else {
						this.getView().setVisible(Boolean.FALSE,new String[]{"spucontent"});
						this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
						this.getView().setVisible(Boolean.FALSE,new String[]{"batchsave"});
					}
				}
			}
			// The ignoremsg marker put by beforeDoOperation for single-spec saves is consumed here
			// once the layout has been rebuilt.
			if (!StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))) {
				this.getPageCache().remove("ignoremsg");
			}
			// In multi-spec mode supplier, org, category and currency and the spec entry are
			// locked because the SPU page carries them; for a saved bill the shared fields are
			// snapshotted for checkFieldChange.
			if (Boolean.parseBoolean(String.valueOf(mulModel))) {
				this.getView().setEnable(Boolean.FALSE,new String[]{"supplier","createorg","category","curr"});
				this.getView().setEnable(Boolean.FALSE,new String[]{"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1"});
				
				long id = this.getModel().getDataEntity().getLong("id");
				if (0 != id) {
					this.saveSpuFieldCache();
				}
			} else {
				this.getView().setEnable(Boolean.TRUE,new String[]{"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1"});
				this.getView().setEnable(Boolean.TRUE,new String[]{"supplier","createorg","category","curr"});
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		// A "node" parameter presets the category; without it the category is cleared.
		if (null != customParams.get("node")) {
			this.getModel().setValue("category", customParams.get("node"));
		} else {
			this.getModel().setValue("category", null);
		}
		// The default currency is applied only when one is configured.
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
		}
		this.getModel().setValue("standard", "944841720602823680");
		this.getModel().setValue("prodmatmappingstatus", "0");
		// 根据部分条件设置单据采购组织字段
		this.setCreateOrgValue(customParams);
		// In the older mall version this derives createorg from the supplier; in the newer one it
		// only pushes the supplier to an SPU page, which does not exist yet on a new bill.
		this.doSupplierChange(MalOrderUtil.getDefaultMalVersion());
		this.getModel().setValue("prodtype", 1576866653114004480L);
		// Fills supplier, category, org, SPU number and spec rows when the bill is opened from an
		// SPU spec combination.
		this.createDataBySpu();
		
		Object operate = customParams.get("operate");
		// Opening with operate "setmulsku" starts the new bill in multi-spec mode.
		if (!ObjectUtils.isEmpty(operate) && "setmulsku".equals(operate)) {
			this.getModel().setValue("mulmodel", true);
		}
		// The "new" marker stays for the life of the page; initGoodsSpu, initAttrEntry,
		// doFieldEnableByMulModel and beforeDoOperation read it to tell an unsaved bill from a
		// loaded one.
		this.getPageCache().put("new", "true");
	}
	
	/**
	 * Builds the bill from an SPU spec combination passed as custom params, all as strings; only
	 * runs when atrMap is present.
	 */
	private void createDataBySpu() {
		IDataModel model = this.getModel();
		if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
			String category = (String)this.getView().getFormShowParameter().getCustomParam("categoryId");
			String createorg = (String)this.getView().getFormShowParameter().getCustomParam("orgId");
			String supplier = (String)this.getView().getFormShowParameter().getCustomParam("supplierId");
			String atrMap = (String)this.getView().getFormShowParameter().getCustomParam("atrMap");
			String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
			model.setValue("category", category);
			model.setValue("supplier", supplier);
			model.setValue("createorg", createorg);
			model.setValue("spunumber", number);
			model.setValue("mulmodel", true);
			DynamicObjectCollection attrCol = (DynamicObjectCollection)model.getValue("prodattributeentry");
			// atrMap is JSON mapping attribute id to value id, e.g. {"101":"201"}; each entry
			// becomes one spec row.
			Map<String, String> attributeMap = SerializationUtils.fromJsonString(atrMap, Map.class);
			// The ids are converted to Long because the "in" filters below compare against long
			// primary keys.
			Map<Long, Long> newAtrMap = new HashMap<Long, Long>(attributeMap.size());
			for ( Map.Entry<String, String> entry : attributeMap.entrySet() ) {
				newAtrMap.put(Long.valueOf(entry.getKey()), Long.valueOf(entry.getValue()));
			}
			
			// 加载对应属性
			QFilter atrFilter = new QFilter("id","in",newAtrMap.keySet());
			DynamicObject[] atrDyoCol = BusinessDataServiceHelper.load("ent_prodattribute", "id,name,prodattributename,prodattributegroup,attributetype", new QFilter[]{atrFilter});
			// 加载对应属性值
			QFilter filter = new QFilter("id","in",newAtrMap.values());
			DynamicObject[] atrValDyoCol = BusinessDataServiceHelper.load("ent_prodattributevalue", "id,name", new QFilter[]{filter});
			// Rows are added in map iteration order; each row is matched to loaded objects by
			// comparing id strings, so an id that loads nothing leaves that part of the row empty.
			for ( Map.Entry<String, String> entry : attributeMap.entrySet() ) {
				DynamicObject entryDyo = attrCol.addNew();
				for (DynamicObject atrDyn : atrDyoCol) {
					if (atrDyn.getString("id").equals(entry.getKey())) {
						entryDyo.set("prodattribute", atrDyn);
						// The text columns mirror the linked base data so the text handlers and
						// checkSpu see names that agree with the links.
						entryDyo.set("attributetypetext", atrDyn.getString("attributetype"));
						if (null != atrDyn.getDynamicObject("prodattributegroup")) {
							// The group text is written only when the attribute has a group;
							// otherwise it stays empty.
							entryDyo.set("prodattributegrouptext", atrDyn.getString("prodattributegroup.name"));
						}
						entryDyo.set("prodattributetext", atrDyn.getString("name"));
					}
				}
				for (DynamicObject atrDyn : atrValDyoCol) {
					if (atrDyn.getString("id").equals(entry.getValue())) {
						entryDyo.set("prodattributevalue", atrDyn);
						entryDyo.set("prodattributevaluetext", atrDyn.getString("name"));
					}
				}
			}
		}
	}
	
	/**
	 * A copied bill gets createorg re-derived and the supplier re-synced, and is marked new like a
	 * created one.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 根据部分条件设置单据采购组织字段
		this.setCreateOrgValue(customParams);
		this.doSupplierChange(MalOrderUtil.getDefaultMalVersion());
		this.getPageCache().put("new", "true");
	}

	/**
	 * 商品管理单据里采购组织字段的值的设定
	 * @param customParams
	 */
	private void setCreateOrgValue(Map<String, Object> customParams) {
		// Orgs in which the current user may view purchase data for pmm_prodmanage; both the
		// parameter list and the current org must be among them.
		List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
		Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
		if (null != createOrgFilterValueListJson) {
			List<String> createOrgFilterValueList = (List<String>)createOrgFilterValueListJson;
			// Each permitted id in the list is set in turn, so the last permitted one wins: for
			// ["1","2"] with both permitted the org becomes 2.
			for (String orgId : createOrgFilterValueList) {
				if (StringUtils.isNotBlank(orgId) && purOrgIds.contains(Long.valueOf(orgId))) {
					this.getModel().setValue("createorg", Long.valueOf(orgId));
				}
			}
		}
		// The current org is a fallback only when nothing was set above and the list is absent or
		// starts with a blank entry.
		if (null == this.getModel().getValue("createorg") && 
				(null == createOrgFilterValueListJson || 
				StringUtils.isBlank(((List<String>)createOrgFilterValueListJson).get(0)))) {
			if (purOrgIds.contains(RequestContext.get().getOrgId())) {
				DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id","=",RequestContext.get().getOrgId())});
				// The current org is taken only if its fispurchase flag is set, i.e. it is a
				// purchasing org.
				if (orgDyn.getBoolean("fispurchase")) {
					// 根据当前组织判断是否为采购组织，是采购组织则直接带入
					this.getModel().setValue("createorg", Long.valueOf(RequestContext.get().getOrgId()));
				}
			}
		}
	}

	/**
	 * Besides routing by operation key, decides for pmm_prodmanage whether afterDoOperation must
	 * also save the embedded SPU page, by putting the variable "batchspulinkgoods" on the
	 * operation option.
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String key = ((AbstractOperate)args.getSource()).getOperateKey();
		final IDataModel model = this.getModel();
		FormOperate source = (FormOperate)args.getSource();
		OperateOption option = source.getOption();
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if ("pmm_prodmanage".equals(this.getModel().getDataEntityType().getName())) {
			Object mulModel = this.getModel().getValue("mulmodel");
			// For an existing bill opened with "setmulsku", the SPU page is saved only when
			// multi-spec is on.
			if ("setmulsku".equals(customParams.get("operate")) && StringUtils.isEmpty(this.getPageCache().get("new"))) {
				if (Boolean.parseBoolean(String.valueOf(mulModel))) {
					option.setVariableValue("batchspulinkgoods", "true");
					source.setOption(option);
				}
			} else {
				Object atrMap = customParams.get("atrMap");
				String isNew = this.getPageCache().get("new");
				// Otherwise the SPU page is saved unless the bill came from an SPU combination or
				// is a loaded, saved multi-spec bill; e.g. a new bill, a single-spec bill or an
				// unsaved one qualifies.
				if (null == atrMap && 
						(!StringUtils.isEmpty(isNew) || 
						!Boolean.parseBoolean(String.valueOf(mulModel)) || 
						0 == this.getModel().getDataEntity().getLong("id"))) {
					option.setVariableValue("batchspulinkgoods", "true");
					source.setOption(option);
				}
			}
			// A single-spec operation drops the SPU page id so the sync methods stop targeting it,
			// and sets ignoremsg for the mulmodel and layout handlers.
			if (!Boolean.parseBoolean(String.valueOf(mulModel))) {
				this.getPageCache().put("ignoremsg", "true");
				this.getPageCache().remove("skuPageId");
			}
		}
		
		switch (key) {
			case "viewskus":
				this.checkViewSpus(args);
				break;
			// Save and submit validate first and then copy editor text and derived fields into the
			// model; batch save only validates.
			case "submit":
			case "save":
				this.checkSpu(args);
				this.withSave(model);
				break;
			case "batchsave":
				this.checkSpu(args);
				break;
			case "delete":
				// Before deletion the bill id is handed to the full-text search sync helper for
				// pmm_prodmanage.
				DynamicObject dataEntity = this.getModel().getDataEntity();
				if (null != dataEntity) {
					PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", dataEntity.getLong("id"));
				}
				break; 
			default:
				break;
		}
	}
	/**
	 * Lets "viewskus" proceed only for a multi-spec bill whose SPU has at least one map row linked
	 * to another, non-zero goods; in every other case the operation is cancelled with a message.
	 */
	private void checkViewSpus(BeforeDoOperationEventArgs args) {
		Object mulmodel = this.getModel().getValue("mulmodel");
		if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
			Object spuNumber = this.getModel().getValue("spunumber");
			if (!ObjectUtils.isEmpty(spuNumber)) {
				long id = this.getModel().getDataEntity(true).getLong("id");
				QFilter qFilter = new QFilter("number","=",String.valueOf(spuNumber));
				// Both conditions apply to the same map entry field, so a row counts only if it
				// points at a real goods other than this bill.
				QFilter goodsQFilter = new QFilter("spuskumapentry.goods.id","!=",id);
				goodsQFilter.and(new QFilter("spuskumapentry.goods.id","!=",0L));
				qFilter.and(goodsQFilter);
				boolean isExists = QueryServiceHelper.exists("pmm_spu", qFilter.toArray());
				if (isExists) {
					return;
				}
			}
		}
		args.setCancel(true);
		String msg = ResManager.loadKDString("没有其他SKU数据。", "GoodsManageEdit_8", "scm-pmm-formplugin");
		this.getView().showErrorNotification(msg);
	}
	/**
	 * Multi-spec bills are checked against the embedded SPU page and may be paused for
	 * confirmation; single-spec bills have their spec texts checked against the linked base data.
	 * Any failure cancels the operation.
	 */
	private void checkSpu(BeforeDoOperationEventArgs args) {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
				// Without an embedded SPU page nothing is checked in multi-spec mode.
				String skuPageId = this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					// batchsavesku is set by confirmCallBack just before re-invoking the
					// operation, so the re-run skips validation once and the marker is consumed
					// here.
					if (null != this.getPageCache().get("batchsavesku")) {
						this.getPageCache().remove("batchsavesku");
						return;
					}
					IDataModel prodModel = this.getView().getView(skuPageId).getModel();
					DynamicObjectCollection baseattributeentry = prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
					// An SPU needs at least one base spec row and at least one SKU map row before
					// it can be saved.
					if (baseattributeentry.size() == 0) {
						String msg = ResManager.loadKDString("请先维护基本规格分录。", "GoodsManageEdit_19", "scm-pmm-formplugin");
						this.getView().showErrorNotification(msg);
						args.setCancel(true);
						return;
					}
					DynamicObjectCollection spuskumapentry = prodModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
					if (spuskumapentry.size() == 0) {
						String msg = ResManager.loadKDString("关联SKU分录为空，请生成关联SKU后再保存。", "GoodsManageEdit_17", "scm-pmm-formplugin");
						this.getView().showErrorNotification(msg);
						args.setCancel(true);
						return;
					}
					
					String errStr = this.validateSpu(prodModel);
					if (errStr.length() > 0) {
						String msg = ResManager.loadKDString("处理失败", "GoodsManageEdit_11", "scm-pmm-formplugin");
						this.getView().showMessage(msg, errStr, MessageTypes.Default);
						args.setCancel(true);
						return;
					}
					
					String orgId = null;
					// The null org id is passed as is; the SKU number checks below run only when
					// no coding rule is found for pmm_prodmanage.
					CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("pmm_prodmanage", this.getModel().getDataEntity(true), orgId);
					if (null == codeRule) {
						Set<Integer> emptySeq = new HashSet<Integer>(16);
						Set<Integer> repeatSeq = new HashSet<Integer>(16);
						for (DynamicObject row : spuskumapentry) {
							if (StringUtils.isEmpty(row.getString("skunumber"))) {
								emptySeq.add(row.getInt("seq"));
							}
						}
						// Every pair of rows with non-empty numbers is compared, and each row that
						// has a duplicate is recorded by seq, so rows 2 and 5 both holding "A1"
						// give {2, 5}.
						for (DynamicObject row : spuskumapentry) {
							if (StringUtils.isEmpty(row.getString("skunumber"))) {
								continue;
							}
							for (DynamicObject tarRow : spuskumapentry) {
								if (StringUtils.isEmpty(tarRow.getString("skunumber"))) {
									continue;
								}
								if (row.getInt("seq") == tarRow.getInt("seq")) {
									continue;
								}
								if (row.getString("skunumber").equals(tarRow.getString("skunumber"))) {
									repeatSeq.add(row.getInt("seq"));
								} 
							}
						}
						// Exactly one problem is shown as a notification; two or more, such as the
						// {2, 5} pair above, are listed line by line in a message box.
						if ((emptySeq.size() + repeatSeq.size()) == 1) {
							if (emptySeq.size() > 0) {
								String msg = ResManager.loadKDString("关联SKU第{0}行,请填写商品编码。", "GoodsManageEdit_9", "scm-pmm-formplugin", emptySeq.toArray()[0]);
								this.getView().showErrorNotification(msg);
							}
							if (repeatSeq.size() > 0) {
								String msg = ResManager.loadKDString("关联SKU第{0}行,商品编码重复，请修改。", "GoodsManageEdit_10", "scm-pmm-formplugin", repeatSeq.toArray()[0]);
								this.getView().showErrorNotification(msg);
							}
							args.setCancel(true);
							return;
						} else if ((emptySeq.size() + repeatSeq.size()) > 1) {
							StringBuilder strBuilder = new StringBuilder();
							for (Integer seq : emptySeq) {
								strBuilder.append(ResManager.loadKDString("关联SKU第{0}行,请填写商品编码。", "GoodsManageEdit_9", "scm-pmm-formplugin", seq)).append("\n");
							}
							for (Integer seq : repeatSeq) {
								strBuilder.append(ResManager.loadKDString("关联SKU第{0}行,商品编码重复，请修改。", "GoodsManageEdit_10", "scm-pmm-formplugin", seq)).append("\n");
							}
							if (strBuilder.length() > 0) {
								String msg = ResManager.loadKDString("处理失败", "GoodsManageEdit_11", "scm-pmm-formplugin");
								this.getView().showMessage(msg, strBuilder.toString(), MessageTypes.Default);
							}
							args.setCancel(true);
							return;
						}
					}
					
					// Each map row must also have a name, a non-zero tax price and a main picture.
					String strBuilder = validateSpuMustInput(spuskumapentry);
					if (strBuilder.length() > 0) {
						String msg = ResManager.loadKDString("处理失败", "GoodsManageEdit_11", "scm-pmm-formplugin");
						this.getView().showMessage(msg, strBuilder, MessageTypes.Default);
						args.setCancel(true);
						return;
					}
					
					// Map rows without a linked goods are the SKUs that saving will generate;
					// their count goes into the confirm text.
					int goodsCount = 0;
					for (DynamicObject row : spuskumapentry) {
						if (null == row.get("goods")) {
							goodsCount ++;
						}
					}
					String key = ((AbstractOperate)args.getSource()).getOperateKey();
					// The operation key is cached so confirmCallBack can re-invoke the same save
					// or submit after the dialog.
					this.getPageCache().put("operate", key);
					// The operation is cancelled while the user confirms; answering Yes in
					// confirmCallBack re-invokes it with batchsavesku set.
					if (goodsCount > 0) {
						args.setCancel(true);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("batchsavesku", this);
                        String confirmTip = ResManager.loadKDString("将按规格自动生成{0}个SKU商品，是否继续？", "GoodsManageEdit_4", "scm-pmm-formplugin", goodsCount);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
					} else {
						// With nothing to generate, the shared-field check decides; false means
						// its dialog is open and the operation waits for that answer.
						boolean isChange = this.checkFieldChange();
						if(!isChange) {
							args.setCancel(true);
						}
					}
				}
			} else {
				// Single-spec: each row's texts are compared with its links, and rows with an
				// empty value text are collected separately.
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
				StringBuilder msgBuilder = new StringBuilder();
				StringBuilder mustInputMsgBuilder = new StringBuilder();
				for (DynamicObject row : prodattributeentry) {
					DynamicObject prodattribute = row.getDynamicObject("prodattribute");
					DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
					String prodattributetext = row.getString("prodattributetext").trim();
					String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
					// When the name text equals the linked attribute's class name, the group text
					// must match the attribute's group: empty text for no group, else the same
					// name.
					if (null != prodattribute && 
							prodattributetext.equals(prodattribute
							.getDynamicObject("prodattributename")
							.getString("name"))) {
						DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
						String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
						if ((null == prodattributegroup && !StringUtils.isEmpty(prodattributegrouptext)) || 
								(null != prodattributegroup && !prodattributegrouptext.equals(prodattributegroup.getString("name")))) {
							String msg = ResManager.loadKDString("商品规格第{0}行分录规格名称与规格分组无法对应，请修改。", "GoodsManageEdit_30", "scm-pmm-formplugin", row.getInt("seq"));
							msgBuilder.append(msg).append("\n");
						}
					} else if (null != prodattributevalue && prodattributevaluetext.equals(prodattributevalue
							.getString("name"))) {
						String msg = ResManager.loadKDString("商品规格第{0}行分录规格值与规格名称无法对应，请修改。", "GoodsManageEdit_31", "scm-pmm-formplugin", row.getInt("seq"));
						msgBuilder.append(msg).append("\n");
					}
					if (StringUtils.isEmpty(prodattributevaluetext.trim())) {
						String msg = ResManager.loadKDString("请填写“商品规格”第{0}行：“规格值”。", "GoodsManageEdit_35", "scm-pmm-formplugin", row.getInt("seq"));
						mustInputMsgBuilder.append(msg).append("\n");
					}
				}
				// Missing value texts are reported before mismatches, titled with save or submit
				// depending on the operation.
				if (mustInputMsgBuilder.length() > 0) {
					String key = ((AbstractOperate)args.getSource()).getOperateKey();
					String msg = ResManager.loadKDString("保存失败", "GoodsManageEdit_33", "scm-pmm-formplugin");
					if ("submit".equals(key)){
						msg = ResManager.loadKDString("提交失败", "GoodsManageEdit_34", "scm-pmm-formplugin");
					}
					this.getView().showMessage(msg, mustInputMsgBuilder.toString(), MessageTypes.Default);
					args.setCancel(true);
					return;
				}
				if (msgBuilder.length() > 0) {
					String msg = ResManager.loadKDString("处理失败", "GoodsManageEdit_11", "scm-pmm-formplugin");
					this.getView().showMessage(msg, msgBuilder.toString(), MessageTypes.Default);
					args.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Collects one line per missing SKU name, tax price or picture on each map row, so a single
	 * row can add up to three lines; an empty result means all rows pass.
	 */
	private String validateSpuMustInput(DynamicObjectCollection spuskumapentry) {
		StringBuilder strBuilder = new StringBuilder();
		for (DynamicObject row : spuskumapentry) {
			if (StringUtils.isEmpty(row.getString("skuname"))) {
				strBuilder.append(ResManager.loadKDString("关联SKU第{0}行,商品名称不能为空，请填写。", "GoodsManageEdit_12", "scm-pmm-formplugin", row.getInt("seq"))).append("\n");
			}
			// A tax price of zero in any scale, such as 0.00, counts as missing like null does.
			if (null == row.getBigDecimal("taxprice") || BigDecimal.ZERO.compareTo(row.getBigDecimal("taxprice")) == 0) {
				strBuilder.append(ResManager.loadKDString("关联SKU第{0}行,结算价不能为空，请填写。", "GoodsManageEdit_13", "scm-pmm-formplugin", row.getInt("seq"))).append("\n");
			}
			if (StringUtils.isEmpty(row.getString("thumbnail"))) {
				strBuilder.append(ResManager.loadKDString("关联SKU第{0}行,商品主图不能为空，请填写。", "GoodsManageEdit_14", "scm-pmm-formplugin", row.getInt("seq"))).append("\n");
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Lists base spec rows of the SPU page that lack a name or value text; e.g. row 2 missing both
	 * reads as row 2, name, value, cannot be empty, on one line.
	 */
	private String validateSpu(IDataModel prodModel) {
		StringBuilder errStr = new StringBuilder();
		DynamicObjectCollection baseattributeentry = prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
		for (DynamicObject row : baseattributeentry) {
			if (StringUtils.isEmpty(row.getString("prodattributetext").trim())||
					StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
				errStr.append(ResManager.loadKDString("基本规格第{0}行","GoodsManageEdit_20", "scm-pmm-formplugin", row.getInt("seq")));
				if (StringUtils.isEmpty(row.getString("prodattributetext").trim())) {
					errStr.append(ResManager.loadKDString("“规格名称”","GoodsManageEdit_21", "scm-pmm-formplugin"));
				}
				if (StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
					errStr.append("、")
					.append("“").append(ResManager.loadKDString("规格值","GoodsManageEdit_22", "scm-pmm-formplugin")).append("”");
				}
				errStr.append(ResManager.loadKDString("不能为空。","GoodsManageEdit_23", "scm-pmm-formplugin")).append("\n");
			}
		}
		return errStr.toString();
	}

	/**
	 * Compares the shared-field snapshot from saveSpuFieldCache with the current values; it
	 * returns true when there is no snapshot or nothing differs, and false after opening the
	 * "fieldcompare" dialog, whose answer confirmCallBack handles.
	 */
	private boolean checkFieldChange() {
		String fields = this.getPageCache().get("fields");
		if (!StringUtils.isEmpty(fields)) {
			Map<String, String> fieldMap = SerializationUtils.fromJsonString(fields, Map.class);
			String keyword = fieldMap.get("keyword");
			String asstunit = fieldMap.get("asstunit");
			String materiel = fieldMap.get("materiel");
			String brand = fieldMap.get("brand");
			String unit = fieldMap.get("unit");
			
			DynamicObject info = this.getModel().getDataEntity(true);
			
			String tarKeyWord = info.getString("keyword");
			// Empty references become "" just as saveSpuFieldCache stores them, so picking brand 5
			// when the snapshot holds "" counts as a change.
			String tarAsstUnit = info.getDynamicObject("asstunit") == null ? "" :info.getString("asstunit.id");
			String tarMaterial = info.getDynamicObject("materiel") == null ? "" : info.getString("materiel.id");
			String tarBrand = info.getDynamicObject("brand") == null ? "" : info.getString("brand.id");
			String tarUnit = info.getDynamicObject("unit") == null ? "" : info.getString("unit.id");
			if (!keyword.equals(tarKeyWord) ||
					!materiel.equals(tarMaterial) ||
					!brand.equals(tarBrand) || 
					!asstunit.equals(tarAsstUnit) || 
					!unit.equals(tarUnit)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fieldcompare", this);
	            String confirmTip = ResManager.loadKDString("修改内容涉及多规格商品的共性字段：计量单位、商品品牌、搜索关键字、对应ERP物料、辅助单位，是否同步更新其他规格商品（已上架除外）？", "GoodsManageEdit_5", "scm-pmm-formplugin");
	            // “仅更新当前商品”、“更新所有规格商品”、“取消”3个按钮
	            Map<Integer, String> btnNameMaps = new HashMap<>(16);
	            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("仅更新当前商品", "GoodsManageEdit_6", "scm-mal-formplugin"));
	            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("更新所有规格商品", "GoodsManageEdit_7", "scm-mal-formplugin"));
	            // Yes keeps the update to this goods and No updates every spec goods; Cancel
	            // closes the dialog without re-invoking the operation.
	            this.getView().showConfirm(confirmTip,"", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                return false;
			}
		}
		
		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Confirmed SKU generation: if the shared fields are unchanged, the cached operation is
		// re-run with updatefield "all"; if they changed, the second dialog opens and the cached
		// operation key stays for it.
		if ("batchsavesku".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			boolean isChange = this.checkFieldChange();
			if(isChange) {
				this.getPageCache().put("updatefield", "all");
				this.getPageCache().put("batchsavesku", "true");
				if ("submit".equals(this.getPageCache().get("operate"))) {
					this.getView().invokeOperation("submit");
				} else {
					this.getView().invokeOperation("save");
				}
				this.getPageCache().remove("operate");
			}
		}
		// Yes passes updatefield "part" and No passes "all" to the SPU save in saveSpu; any answer
		// clears the cached operation key.
		if ("fieldcompare".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getPageCache().put("batchsavesku", "true");
				this.getPageCache().put("updatefield", "part");
				if ("submit".equals(this.getPageCache().get("operate"))) {
					this.getView().invokeOperation("submit");
				} else {
					this.getView().invokeOperation("save");
				}
			} else if(messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				this.getPageCache().put("batchsavesku", "true");
				this.getPageCache().put("updatefield", "all");
				if ("submit".equals(this.getPageCache().get("operate"))) {
					this.getView().invokeOperation("submit");
				} else {
					this.getView().invokeOperation("save");
				}
			}
			this.getPageCache().remove("operate");
		}
		// The mulmodel value is already the user's new value here; a declined change is set back
		// with mulmodelcache so doMulModelChange ignores that revert.
		if("mulmodel".equals(callBackId)) {
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// Confirmed switch-on embeds the SPU page and clears the bill's own spec rows.
					this.initGoodsSpu();
					this.getModel().deleteEntryData("prodattributeentry");
				} else {
					this.getPageCache().put("mulmodelcache", "false");
					this.getModel().setValue("mulmodel", false);
					this.getView().setVisible(Boolean.FALSE, new String[]{"spucontent"});
					this.getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
				}
			} else {
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					this.doFieldEnableByMulModel();
				} else {
					this.getPageCache().put("mulmodelcache", "true");
					this.getModel().setValue("mulmodel", true);
				}
			}
		}
		// Yes resets the SPU page's spec entries and group to the new category; No restores the
		// category from the SPU group, and revertcategoryold stops doCategoryChange from acting on
		// that restore.
		if ("category".equals(callBackId)) {
			String skuPageId = this.getPageCache().get("skuPageId");
			if (!StringUtils.isEmpty(skuPageId)) {
				IDataModel prodModel = this.getView().getView(skuPageId).getModel();
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					prodModel.deleteEntryData("baseattributeentry");
					prodModel.deleteEntryData("saleattributeentry");
					prodModel.setValue("group", this.getModel().getValue("category"));
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				} else {
					this.getPageCache().put("revertcategoryold", "true");
					this.getModel().setValue("category", prodModel.getValue("group"));
				}
			}
		}
		// Yes clears the row's group, name and value texts and links; the marker is consumed by
		// the group text handler fired by the first clear.
		if ("attributetypetext".equals(callBackId)) {
			int prodAttrRowIndex = getProdAttrRowIndex();
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattributegrouptext", null, prodAttrRowIndex);
				this.getModel().setValue("prodattributetext", null, prodAttrRowIndex);
				this.getModel().setValue("prodattributevaluetext", null, prodAttrRowIndex);
				this.getModel().setValue("prodattribute", null, prodAttrRowIndex);
				this.getModel().setValue("prodattributevalue", null, prodAttrRowIndex);
			} else {
				// No restores the type text saved by doAttributetypeTextChange, and
				// revertattrtypeold makes that handler skip the restoring change.
				this.getPageCache().put("revertattrtypeold", "true");
				String oldattributetypetext = this.getPageCache().get("oldattributetypetext");
				this.getModel().setValue("attributetypetext", oldattributetypetext, prodAttrRowIndex);
			}
		}
	}
	
	/* 商品概览信息 */
	private void withSave(IDataModel model) {
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITORAP);
		String text = richTextEditor.getText();
		model.setValue("content_tag", text);
		
		RichTextEditor richTextEditor1 = (RichTextEditor) this.getControl(RICHTEXTEDITORAP1);
		String text1 = richTextEditor1.getText();
		model.setValue("specification_tag", text1);
		
		//前台价格存储字段
		Object taxPrice = model.getValue(TAXPRICE);
		// The cast assumes taxprice holds a BigDecimal or null.
		BigDecimal shopprice = (BigDecimal)taxPrice;
		model.setValue("shopprice", shopprice);
		
		DynamicObject category = (DynamicObject)model.getValue("category");
		if (null != category) {
			model.setValue("catlongnumber", category.get("longnumber"));
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// A change raised by the price methods' own setValue is skipped here, ending the
		// price/tax-price exchange after one write.
		if (flag) {
			flag = false;
			return;
		}
		final String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		switch (propertyName) {
			case "price":
				this.calTaxPriceByPrice(model);
				// The tax price written above raises a change that the flag swallows, so it is
				// pushed to the SPU page here.
				this.updateSpuMapEntryField(TAXPRICE);
				break;
			// A tax price or tax rate change recomputes the price from the tax price, so editing
			// the rate keeps the tax price fixed.
			case "taxprice":
				this.calPriceByTaxPrice(model);
				this.updateSpuMapEntryField(propertyName);
				break;
			case "taxrate":
				this.calPriceByTaxPrice(model);
				this.updateSpuMapEntryField(propertyName);
				break;
			case "category": // 分类变化处理
				this.doCategoryChange(MalOrderUtil.getDefaultMalVersion());
				break;
			case "supplier": // 供应商变化处理
				this.doSupplierChange(MalOrderUtil.getDefaultMalVersion());
				break;
			case "mulmodel": // 是否显示多规格商品模块变化处理
				this.doMulModelChange();
				break;
			case "name":
				this.updateSpuMapEntryField(propertyName);
				break;
			case "packinglist":
			case "guarantee":
				this.updateChildSpuPage(propertyName);
				break;
			case "thumbnail":
			case "picture1":
			case "picture2":
			case "picture3":
			case "picture4":
				this.updatePictureChildSpuPage(propertyName);
				break;
			case "prodattribute":
				// 规格名称联动清理规格值
				model.setValue("prodattributevalue",null,rowIndex);
				this.doCheckAttribute(model, rowIndex);
				break;
			case "prodattributetext":
				this.doProdAttributeTextChange(e,rowIndex);
				break;
			case "prodattributevaluetext":
				this.doProdAttributevalueText(e, rowIndex);
				break;
			case "attributetypetext":
				this.doAttributetypeTextChange(e,rowIndex);
				break;
			case "prodattributegrouptext":
				this.doProdAttributeGroupTextChange(e,rowIndex);
				break;
			case "createorg":
				this.doCreateorgChange(MalOrderUtil.getDefaultMalVersion());
				break;
			default:
				break;
		}
	}
	
	/**
	 * In the newer mall version, a multi-spec bill pushes its org to the embedded SPU page's
	 * orgfield and sends the page update to the client.
	 */
	private void doCreateorgChange(boolean isMalNewVersion) {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		if (isMalNewVersion) {
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				Object mulmodel = this.getModel().getValue("mulmodel");
				if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
					String skuPageId = this.getPageCache().get("skuPageId");
					if (!StringUtils.isEmpty(skuPageId)) {
						this.getView().getView(skuPageId).getModel().setValue("orgfield", this.getModel().getValue("createorg"));
						this.getView().sendFormAction(this.getView().getView(skuPageId));
					}
				}
			}
		}
	}

	/**
	 * A text group change on a row linked to an attribute that already has a group is refused:
	 * with "Color" in group "Look", typing "Other" or clearing it shows an error and restores the
	 * old text.
	 */
	private void doProdAttributeGroupTextChange(PropertyChangedArgs e, int rowIndex) {
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if(!StringUtils.isEmpty(ignoretextchange)) {
			this.getPageCache().remove("ignoretextchange");
			return;
		}
		Object prodattribute = this.getModel().getValue("prodattribute", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object newValue = e.getChangeSet()[0].getNewValue();
		String prodattributegrouptext = "";
		if (!ObjectUtils.isEmpty(newValue)) {
			prodattributegrouptext = String.valueOf(newValue);
		}
		// Rows without a linked attribute, or whose linked attribute has no group, accept any
		// group text.
		if (null != prodattribute) {
			DynamicObject prodattributeDyn = (DynamicObject)prodattribute;
			if (prodattributetext.equals(prodattributeDyn.getString("name"))) {
				DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
				if (null != prodattributegroup && !prodattributegrouptext.equals(prodattributegroup.getString("name"))) {
					String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。","PmmProdSpuEdit_50", "scm-pmm-formplugin", 
							prodattributeDyn.getString("name"), prodattributegroup.getString("name"));
					this.getView().showErrorNotification(msg);
					this.getPageCache().put("ignoretextchange", "true");
					// The restore is marked with ignoretextchange so this handler consumes it on
					// re-entry instead of checking again.
					this.getModel().setValue("prodattributegrouptext", e.getChangeSet()[0].getOldValue(), rowIndex);
				}
			}
		}
	}

	/**
	 * Rejects a spec name already used on another row, then links or unlinks the row's attribute
	 * from the text.
	 */
	private void doProdAttributeTextChange(PropertyChangedArgs e,int rowIndex) {
		DynamicObjectCollection prodattributeentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
		Object newValue = e.getChangeSet()[0].getNewValue();
		for (DynamicObject row : prodattributeentry) {
			// Entry rows are matched by seq minus one, the model row index.
			int index = row.getInt("seq")-1;
			if (index == rowIndex) {
				continue;
			}
			String tarProdattributetext = row.getString("prodattributetext");
			// The new text is trimmed before comparison but stored texts are compared as is, so a
			// row holding "Color" rejects typing " Color" elsewhere.
			if (null != newValue && !StringUtils.isEmpty(tarProdattributetext) && tarProdattributetext.equals(String.valueOf(newValue).trim())) {
				String msg = ResManager.loadKDString("商品规格第{0}行存在重复的规格名称，请修改。","GoodsManageEdit_32", "scm-pmm-formplugin",row.getInt("seq"));
				this.getView().showErrorNotification(msg);
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(),rowIndex);
				return;
			}
		}
		// Clearing the text unlinks the attribute. That unlink raises no text change, so the
		// marker is dropped again after it.
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().put("ignoretextchange", "true");
			this.getModel().setValue("prodattribute", null,rowIndex);
			this.getPageCache().remove("ignoretextchange");
		} else {
			updateProdAttrDynByText(rowIndex);
		}
		
	}

	/**
	 * Pushes one edited field of a saved multi-spec bill into the SPU map row whose goods id
	 * equals this bill's id; an unsaved bill matches no row and only its name is copied to the SPU
	 * header.
	 */
	private void updateSpuMapEntryField(String propertyName) {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			long skuId = dataEntity.getLong("id");
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
				String skuPageId = this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					IDataModel spumodel = this.getView().getView(skuPageId).getModel();
					if (0 != skuId) {
						DynamicObjectCollection spuskumapentry = spumodel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
						int index = 0;
						// While the SPU has no map rows, its name follows this goods' name.
						if (spuskumapentry.size() == 0) {
							spumodel.setValue("name", this.getModel().getValue("name"));
						}
						for (DynamicObject row : spuskumapentry) {
							DynamicObject goods = row.getDynamicObject("goods");
							if (null != goods) {
								if (skuId == goods.getLong("id")) {
									// name maps to skuname and taxrate to taxrateid read from this
									// model; any other key is copied under the same name.
									if ("name".equals(propertyName)) {
										spumodel.setValue("skuname", this.getModel().getValue("name"),index);
									} else if ("taxrate".equals(propertyName)) {
										spumodel.setValue("taxrateid", this.getModel().getValue("taxrateid"),index);
									} else {
										spumodel.setValue(propertyName, this.getModel().getValue(propertyName),index);
									}
									break;
								}
							}
							index ++;
						}
					}
					if (0 == skuId && "name".equals(propertyName)) {
						spumodel.setValue("name", this.getModel().getValue("name"));
					}
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				}
			}
		}
	}

	/**
	 * Changing a row's spec type clears its group, name and value; if any of them has text, the
	 * user confirms first and the old type is saved for a revert.
	 */
	private void doAttributetypeTextChange(PropertyChangedArgs e,int rowIndex) {
		String revertattrtypeold = this.getPageCache().get("revertattrtypeold");
		// The guards run in a fixed order: a revert from confirmCallBack, a programmatic text
		// change, then a batch selection, which sets the type itself and must not clear the row.
		if (!StringUtils.isEmpty(revertattrtypeold)) {
			this.getPageCache().remove("revertattrtypeold");
			return;
		}
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if(!StringUtils.isEmpty(ignoretextchange)) {
			this.getPageCache().remove("ignoretextchange");
			return;
		}
		String batchselectattr = this.getPageCache().get("batchselectattr");
		if (!StringUtils.isEmpty(batchselectattr)) {
			return;
		}
		Object prodattributegrouptext = this.getModel().getValue("prodattributegrouptext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object prodattributevaluetext = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ((null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) || 
				(null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) || 
				(null != prodattributevaluetext && !StringUtils.isEmpty(String.valueOf(prodattributevaluetext).trim()))) {
			this.getPageCache().put("oldattributetypetext", String.valueOf(oldValue));
			String msg = ResManager.loadKDString("切换规格类型，将清空规格分组，规格名称，规则值字段，是否继续？","GoodsManageEdit_29", "scm-pmm-formplugin");
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("attributetypetext"));
		} else {
			// A row with no texts is cleared silently.
			this.getModel().setValue("prodattributegrouptext", null, rowIndex);
			this.getModel().setValue("prodattributetext", null, rowIndex);
			this.getModel().setValue("prodattributevaluetext", null, rowIndex);
			this.getModel().setValue("prodattribute", null, rowIndex);
			this.getModel().setValue("prodattributevalue", null, rowIndex);
		}
		
	}

	/**
	 * Empty value text unlinks the value; text without a spec name is refused and cleared, which
	 * re-enters this handler with empty text and unlinks; otherwise a value is looked up.
	 */
	private void doProdAttributevalueText(PropertyChangedArgs e, int rowIndex) {
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().put("ignoretextchange", "true");
			this.getModel().setValue("prodattributevalue", null,rowIndex);
			this.getPageCache().remove("ignoretextchange");
		} else if (!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)) {
			this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin"));
			this.getModel().setValue("prodattributevaluetext", null,rowIndex);
			return;
		} else {
			updateProAttrValDynByText(rowIndex);
		}
	}
	
	/**
	 * Links the row's value to the first pmm_prodattributevalue whose name equals the value text
	 * and, when a spec name text exists, whose group name equals that name; with no match the link
	 * is left as it is.
	 */
	private void updateProAttrValDynByText(int rowIndex) {
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if(!StringUtils.isEmpty(ignoretextchange)) {
			this.getPageCache().remove("ignoretextchange");
			return;
		}
		Object newValue = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (!ObjectUtils.isEmpty(newValue) && 
				!StringUtils.isEmpty(String.valueOf(newValue).trim())) {
			QFilter qFilter = new QFilter("name","=",String.valueOf(newValue));
			if (!ObjectUtils.isEmpty(prodattributetext) && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
				qFilter.and(new QFilter("group.name","=",String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				long atrrId = pmmAtrrs.get(0).getLong("id");
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattributevalue", atrrId,rowIndex);
				this.getPageCache().remove("ignoretextchange");
			}
		}
		
	}

	/**
	 * Links the row's attribute to the first pmm_prodattribute with that class name, within the
	 * current category and, outside batch selection, of the row's spec type; its group name, or
	 * empty, becomes the group text.
	 */
	private void updateProdAttrDynByText(int rowIndex) {
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if(!StringUtils.isEmpty(ignoretextchange)) {
			this.getPageCache().remove("ignoretextchange");
			return;
		}
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext))) {
			String batchselectattr = this.getPageCache().get("batchselectattr");
			
			QFilter qFilter = new QFilter("prodattributename.name","=",String.valueOf(prodattributetext));
			DynamicObject group = this.getModel().getDataEntity(true).getDynamicObject("category");
			if (null != group) {
				qFilter.and(new QFilter("group.id","=",group.getLong("id")));
			}
			if (StringUtils.isEmpty(batchselectattr)) {
				Object attributetypetext = this.getModel().getValue("attributetypetext", rowIndex);
				if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
					qFilter.and(new QFilter("attributetype","=",String.valueOf(attributetypetext).trim()));
				}
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute", "id,prodattributegroup.name,attributetype", qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				long atrrId = pmmAtrrs.get(0).getLong("id");
				// The marker swallows the group text change; it is removed again afterwards in
				// case the group text was unchanged and raised no event.
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattribute", atrrId,rowIndex);
				if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
					this.getModel().setValue("prodattributegrouptext", pmmAtrrs.get(0).getString("prodattributegroup.name"),rowIndex);
				} else {
					this.getModel().setValue("prodattributegrouptext", null,rowIndex);
				}
				this.getPageCache().remove("ignoretextchange");
				// In a batch selection the type text comes from the matched attribute, and
				// doAttributetypeTextChange skips it because batchselectattr is still set.
				if (!StringUtils.isEmpty(batchselectattr)) {
					this.getModel().setValue("attributetypetext", pmmAtrrs.get(0).getString("attributetype"),rowIndex);
				}
			}
		}
		
	}

	/**
	 * Keeps catlongnumber in step with the category, even on a revert, then handles the SPU page
	 * and clears the bill's spec rows.
	 */
	private void doCategoryChange(boolean defaultMalVersion) {
		IDataModel model = this.getModel();
		DynamicObject category = (DynamicObject)model.getValue("category");
		if (null != category) {
			model.setValue("catlongnumber", category.get("longnumber"));
		}
		// 商品管理单新版SKU使用,分类变更,回显SPU原分类
		if (null != this.getPageCache().get("revertcategoryold")) {
			this.getPageCache().remove("revertcategoryold");
			return;
		}
		// In the newer mall version pmm_prodinfochange only clears its spec rows; multi-spec bills
		// check the embedded SPU page first.
		if (defaultMalVersion) {
			if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
				this.getModel().deleteEntryData("prodattributeentry");
				return;
			}
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				Object mulmodel = model.getValue("mulmodel");
				if (!ObjectUtils.isEmpty(mulmodel) && Boolean.parseBoolean(String.valueOf(mulmodel))) {
					String skuPageId = this.getPageCache().get("skuPageId");
					if (!StringUtils.isEmpty(skuPageId)) {
						IDataModel prodModel = this.getView().getView(skuPageId).getModel();
						DynamicObject spuDataEntity = prodModel.getDataEntity(true);
						DynamicObjectCollection spuskumapentry = spuDataEntity.getDynamicObjectCollection("spuskumapentry");
						// Once the SPU has map rows the category cannot change and is restored
						// from the SPU group.
						if (spuskumapentry.size() > 0) {
							String msg = ResManager.loadKDString("已存在关联SKU分录，不允许修改商品分类。", "GoodsManageEdit_28", "scm-pmm-formplugin");
							this.getView().showTipNotification(msg);
							this.getPageCache().put("revertcategoryold", "true");
							model.setValue("category", prodModel.getValue("group"));
							return;
						}
						DynamicObjectCollection baseattributeentry = spuDataEntity.getDynamicObjectCollection("baseattributeentry");
						DynamicObjectCollection saleattributeentry = spuDataEntity.getDynamicObjectCollection("saleattributeentry");
						// Existing SPU spec rows require confirmation through the "category"
						// dialog; otherwise the SPU page is reset to the new category at once.
						if (baseattributeentry.size() > 0 || saleattributeentry.size() > 0) {
							String msg = ResManager.loadKDString("商品分类改变将清空SPU相关信息，是否继续？", "GoodsManageEdit_27", "scm-pmm-formplugin");
							this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("category"));
						} else {
							prodModel.deleteEntryData("baseattributeentry");
							prodModel.deleteEntryData("saleattributeentry");
							prodModel.setValue("group", this.getModel().getValue("category"));
							this.getView().sendFormAction(this.getView().getView(skuPageId));
						}
					}
				}
			}
		}
		// Reached after every path without an early return, including the one that opens the
		// confirm dialog, so the spec rows are cleared before the answer.
		this.getModel().deleteEntryData("prodattributeentry");
	}

	/**
	 * Copies a changed picture field into the SPU map row currently selected on the SPU page.
	 */
	private void updatePictureChildSpuPage(String propertyName) {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		// updateSkuField is set while switchGoods copies fields, on this page or the SPU page, so
		// those writes are not pushed back.
		if (!StringUtils.isEmpty(this.getPageCache().get("updateSkuField"))) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
				String skuPageId = this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					if (null == this.getView().getView(skuPageId)) {
						return;
					}
					if (!StringUtils.isEmpty(this.getView().getView(skuPageId).getPageCache().get("updateSkuField"))) {
						return;
					}
					String rowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
					if (StringUtils.isEmpty(rowIndex)) {
						rowIndex = "0";
					}
					int index = Integer.parseInt(rowIndex);
					IDataModel spuModel = this.getView().getView(skuPageId).getModel();
					DynamicObjectCollection spuskumapentry = spuModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
					if (spuskumapentry.size() == 0) {
						return;
					}
					// An index past the last row is clamped: with 3 map rows and a cached index of
					// 5, row 2 is written.
					if (spuskumapentry.size() <= index) {
						index = spuskumapentry.size()-1;
					}
					spuModel.setValue(propertyName,this.getModel().getValue(propertyName),index);
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				}
			}
		}
	}

	/**
	 * Reacts to a user change of mulmodel: switching on needs a category and may ask before
	 * clearing spec rows; switching off always asks.
	 */
	private void doMulModelChange() {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		// mulmodelcache marks a programmatic revert made by this method or by confirmCallBack; it
		// is consumed and ignored.
		if (!StringUtils.isEmpty(this.getPageCache().get("mulmodelcache"))) {
			this.getPageCache().remove("mulmodelcache");
			return;
		}
		
		String skuPageId = this.getPageCache().get("skuPageId");
		// An ignoremsg marker on either page resets the single-spec layout without dialogs and is
		// cleared on both.
		if (!StringUtils.isEmpty(skuPageId) && 
				(!StringUtils.isEmpty(this.getView().getView(skuPageId).getPageCache().get("ignoremsg")) || 
				!StringUtils.isEmpty(this.getPageCache().get("ignoremsg")))) {
			this.getView().getView(skuPageId).getPageCache().remove("ignoremsg");
			this.getPageCache().remove("ignoremsg");
			this.getView().setVisible(Boolean.TRUE, new String[]{"mulmodel"});
			this.getView().setEnable(Boolean.TRUE,new String[]{"mulmodel"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"spucontent"});
			this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"batchsave"});
			return;
		}
		Object mulmodel = this.getModel().getValue("mulmodel");
		DynamicObjectCollection prodAttributeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
		if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
			Object category = this.getModel().getDataEntity().getString("category");
			// Without a category, multi-spec is switched back off, with the marker so the revert
			// is ignored.
			if (ObjectUtils.isEmpty(category)) {
				this.getPageCache().put("mulmodelcache", "true");
				this.getModel().setValue("mulmodel", false);
				String msg = ResManager.loadKDString("请录入基本信息：商品分类。", "GoodsManageEdit_25", "scm-pmm-formplugin");
				this.getView().showErrorNotification(msg);
				return;
			}
			if (prodAttributeEntry.size() > 0) {
				this.getView().showConfirm(ResManager.loadKDString("开启后，将清空商品规格分录信息，是否确认开启？", "GoodsManageEdit_15", "scm-pmm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("mulmodel"));
			} else {
				this.initGoodsSpu();
				this.getModel().deleteEntryData("prodattributeentry");
			}
		} else {
			this.getView().showConfirm(ResManager.loadKDString("关闭后，将清空商品规格及关联SKU信息，是否确认关闭？", "GoodsManageEdit_16", "scm-pmm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("mulmodel"));
		}
		
	}

	/**
	 * Pushes a description, packing list or warranty value into the SPU map row selected on the
	 * SPU page; unlike the picture variant, an index past the last row writes nothing.
	 */
	private void updateChildSpuPage(String propertyName) {
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		if (!StringUtils.isEmpty(this.getPageCache().get("updateSkuField"))) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
				String skuPageId = this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					if (null == this.getView().getView(skuPageId)) {
						return;
					}
					if (!StringUtils.isEmpty(this.getView().getView(skuPageId).getPageCache().get("updateSkuField"))) {
						return;
					}
					String currowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
					if (StringUtils.isEmpty(currowIndex)) {
						currowIndex = "0";
					}
					int index = Integer.parseInt(currowIndex);
					IDataModel spuModel = this.getView().getView(skuPageId).getModel();
					DynamicObjectCollection spuskumapentry = spuModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
					if (spuskumapentry.size() == 0) {
						return;
					} 
					if (index >= spuskumapentry.size()) {
						return;
					}
					// content and specification arrive from inputFocus and read the editor text,
					// which is written to both the field and its tag.
					if ("content".equals(propertyName)) {
						RichTextEditor richTextEditor = (RichTextEditor)this.getControl(RICHTEXTEDITORAP);
						String text = richTextEditor.getText();
						spuModel.setValue("content", text,index);
						spuModel.setValue("content_tag", text,index);
					}
					if ("specification".equals(propertyName)) {
						RichTextEditor richTextEditor1 = (RichTextEditor)this.getControl(RICHTEXTEDITORAP1);
						String text = richTextEditor1.getText();
						spuModel.setValue("specification", text,index);
						spuModel.setValue("specification_tag", text,index);
					}
					if ("packinglist".equals(propertyName)) {
						spuModel.setValue(propertyName, this.getModel().getValue(propertyName) ,index);
					}
					if ("guarantee".equals(propertyName)) {
						spuModel.setValue(propertyName, this.getModel().getValue(propertyName) ,index);
					}
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				}
			}
		}
	}

	/**
	 * When the SPU page reports a row click that moved to a new row, saves this form's descriptive
	 * fields into the old SPU map row and loads the new row's values back into this form.
	 */
	private void switchGoods() {
		String skuPageId = this.getPageCache().get("skuPageId");
		if (!StringUtils.isEmpty(skuPageId)) {
			String lastrowIndex = this.getView().getView(skuPageId).getPageCache().get("lastrowIndex");
			String currowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
			String entryRowClick = this.getView().getView(skuPageId).getPageCache().get("entryRowClick");
			if (StringUtils.isEmpty(currowIndex)) {
				currowIndex = "0";
			}
			if (StringUtils.isEmpty(lastrowIndex)) {
				lastrowIndex = "0";
			}
			if (StringUtils.isEmpty(entryRowClick)) {
				return;
			}
			// The same row as before, or no pending click, means there is nothing to swap.
			if (lastrowIndex.equals(currowIndex)) {
				return;
			}
			this.getView().getView(skuPageId).getPageCache().put("lastrowIndex", currowIndex);
			this.getView().getView(skuPageId).getPageCache().remove("entryRowClick");
			this.getPageCache().put("change", "true");
			// updateSkuField stops the picture and child sync handlers from pushing the values
			// being loaded; it is removed after the swap.
			this.getPageCache().put("updateSkuField", "false");
			IDataModel skumodel = this.getModel();
			IDataModel spumodel = this.getView().getView(skuPageId).getModel();
			RichTextEditor content = (RichTextEditor)this.getView().getControl(RICHTEXTEDITORAP);
			RichTextEditor specification = (RichTextEditor)this.getView().getControl(RICHTEXTEDITORAP1);

			Object packinglist = skumodel.getValue("packinglist");
			Object guarantee = skumodel.getValue("guarantee");
			
			// The old row is written before the new one is read, e.g. from row 0 to row 2: this
			// form's current values go to row 0, then row 2's values are loaded.
			int oldIndex = Integer.parseInt(lastrowIndex);
			spumodel.setValue("content", content.getText(), oldIndex);
			spumodel.setValue("content_tag", content.getText(), oldIndex);
			spumodel.setValue("specification", specification.getText(), oldIndex);
			spumodel.setValue("specification_tag", specification.getText(), oldIndex);
			spumodel.setValue("packinglist", packinglist, oldIndex);
			spumodel.setValue("guarantee", guarantee, oldIndex);
			spumodel.setValue("thumbnail", skumodel.getValue("thumbnail"), oldIndex);
			spumodel.setValue("picture1", skumodel.getValue("picture1"), oldIndex);
			spumodel.setValue("picture2", skumodel.getValue("picture2"), oldIndex);
			spumodel.setValue("picture3", skumodel.getValue("picture3"), oldIndex);
			spumodel.setValue("picture4", skumodel.getValue("picture4"), oldIndex);
			int rowIndex = Integer.parseInt(currowIndex);
			skumodel.setValue("content", spumodel.getValue("content",rowIndex));
			skumodel.setValue("content_tag", spumodel.getValue("content_tag",rowIndex));
			skumodel.setValue("specification", spumodel.getValue("specification",rowIndex));
			skumodel.setValue("specification_tag", spumodel.getValue("specification_tag",rowIndex));
			skumodel.setValue("packinglist", spumodel.getValue("packinglist",rowIndex));
			skumodel.setValue("guarantee", spumodel.getValue("guarantee",rowIndex));
			skumodel.setValue("thumbnail", spumodel.getValue("thumbnail",rowIndex));
			skumodel.setValue("picture1", spumodel.getValue("picture1",rowIndex));
			skumodel.setValue("picture2", spumodel.getValue("picture2",rowIndex));
			skumodel.setValue("picture3", spumodel.getValue("picture3",rowIndex));
			skumodel.setValue("picture4", spumodel.getValue("picture4",rowIndex));
			
			if (null != spumodel.getValue("content_tag",rowIndex)) {
				content.setText(String.valueOf(spumodel.getValue("content_tag",rowIndex)));
			}
			if (null != spumodel.getValue("specification_tag",rowIndex)) {
				specification.setText(String.valueOf(spumodel.getValue("specification_tag",rowIndex)));
			}
			// The goods status decides whether the parent view's business panels are editable: "A"
			// enables them, any other status disables them.
			if (null != spumodel.getValue("goods")) {
				DynamicObject goods = (DynamicObject)spumodel.getValue("goods");
				if ("A".equals(goods.getString("status"))) {
					this.getView().getParentView().setEnable(Boolean.TRUE, new String[]{"flexpanelap","pl_bizinfo"});
				} else {
					this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"flexpanelap","pl_bizinfo"});
				}
			}
			this.getPageCache().remove("updateSkuField");
			this.getView().sendFormAction(this.getView().getView(skuPageId));
		}
	}

	/**
	 * Embeds the pmm_spu bill into "spucontent" for a multi-spec bill that is new or in status "A"
	 * and not built from an SPU combination, or that was opened with "setmulsku".
	 */
	private void initGoodsSpu(){
		if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object mulmodel = this.getModel().getValue("mulmodel");
			String isNew = this.getPageCache().get("new");
			Object atrMap = customParams.get("atrMap");
			String status = this.getModel().getDataEntity(true).getString("status");
			if ((((!StringUtils.isEmpty(isNew) || "A".equals(status)) && null == atrMap) || "setmulsku".equals(customParams.get("operate"))) 
					&& Boolean.parseBoolean(String.valueOf(mulmodel))) {
				
				this.getView().setVisible(Boolean.TRUE,new String[]{"spucontent"});
				this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
				this.getView().setEnable(Boolean.TRUE, new String[]{"mulmodel"});
				BillShowParameter fsp = new BillShowParameter();
				Object spunumber = this.getModel().getValue("spunumber");
				// An existing SPU is opened by the id found through the SPU number; without one
				// the embedded page opens a new SPU.
				if (!ObjectUtils.isEmpty(spunumber)) {
					QFilter qFilter = new QFilter("number","=",String.valueOf(spunumber));
					DynamicObject spu = QueryServiceHelper.queryOne("pmm_spu", "id", qFilter.toArray());
					if (null != spu) {
						long spuId = spu.getLong("id");
						fsp.setPkId(spuId);
					}
				}
				fsp.getOpenStyle().setShowType(ShowType.InContainer);
				fsp.getOpenStyle().setTargetKey("spucontent");
				Map<String,Object> paramMap = new HashMap<String,Object>(16);
				// goodsspu tells the embedded form it is hosted by pmm_prodmanage.
				paramMap.put("goodsspu", "pmm_prodmanage");
				fsp.getCustomParams().putAll(paramMap);
				fsp.setHasRight(true);
				fsp.setFormId("pmm_spu");
				// The page id is cached before the form is shown so every later sync method can
				// reach the embedded view.
				this.getPageCache().put("skuPageId", fsp.getPageId());
				this.getView().showForm(fsp);
			}
		}
	}

	/**
	 * Clears the row's attribute when another row already links the same one; rows are compared by
	 * seq, so row index 1 skips seq 2.
	 */
	private void doCheckAttribute(IDataModel model,int rowIndex){
		if (null == model.getValue("prodattribute",rowIndex)) {
			return;
		}
		DynamicObject prodAttribute = (DynamicObject)model.getValue("prodattribute",rowIndex);
		Long prodAttributeId = (Long)prodAttribute.get("id");
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row : entrys) {
        	if (null == row.getDynamicObject("prodattribute")) {
        		continue;
        	}
        	Long prodAttributePk = (Long)row.getDynamicObject("prodattribute").getPkValue();
        	if (prodAttributePk.equals(prodAttributeId) && rowIndex + 1 != row.getInt("seq")) {
        		String msg = ResManager.loadKDString("存在重复的规格名称，请重新选择。", "GoodsManageEdit_2", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                // Clearing raises another prodattribute change, which clears the value again and
                // returns at the null check above.
                model.setValue("prodattribute",null,rowIndex);
                break;
        	}
        }
	}
	
	/**
	 * <ul>
	 * <li>根据标准价格计算含税单价</li>
	 * </ul>
	 * 
	 * @param model
	 */
	public void calTaxPriceByPrice(IDataModel model) {
		// Null price or rate counts as zero; the result is rounded to the currency's price
		// precision.
		BigDecimal price = null == model.getValue(PRICE) ? ZERO
				: (BigDecimal) model.getValue(PRICE);
		BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO
				: (BigDecimal) model.getValue(TAXRATE);
		int scale = getPricePrecision(model);
		BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
		// 标记代码setValue
		flag = true;
		model.setValue(TAXPRICE, taxPrice);
		flag = false;
	}
	
	/**
	 * <ul>
	 * <li>根据含税单价计算标准价格</li>
	 * </ul>
	 * 
	 * @param model
	 */
	public void calPriceByTaxPrice(IDataModel model) {
		// taxtype "1" derives the price with calPrice; any other value uses calPriceIsPriceInTax
		// with rate first.
		String taxType = (String) model.getValue(TAXTYPE);
		BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO
				: (BigDecimal) model.getValue(TAXPRICE);
		BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO
				: (BigDecimal) model.getValue(TAXRATE);
		int scale = getPricePrecision(model);
		BigDecimal price = null;
		if ("1".equals(taxType)) {// 不含税
			price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
		} else {
			price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
		}
		// 标记代码setValue
		flag = true;
		model.setValue(PRICE, price);
		flag = false;
	}
	
	/** 获取价格精度 */
	protected int getPricePrecision(IDataModel datamodel) {
		// Six decimals is the fallback when no currency object is set.
		int pricePrecision = 6;
		Object currency = datamodel.getValue("curr");
		if (null != currency && currency instanceof DynamicObject) {
			DynamicObject curr = (DynamicObject) currency;
			pricePrecision = curr.getInt("priceprecision");
		}
		return pricePrecision;
	}

	/**
	 * 供应商处理
	 */
	private void doSupplierChange(boolean isMalNewVersion) {
		if (!isMalNewVersion && this.getModel().getValue("supplier") != null) {
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
			QFilter qFilter = new QFilter("supplier","=", supplier.getLong("id"));
			qFilter.and(new QFilter("cfmstatus","=","B"));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_suprequest", "org", qFilter.toArray());
			if (dynamicObject != null) {
				this.getModel().setValue("createorg",   dynamicObject.getLong("org"));
			} else {
				this.getModel().setValue("createorg",   OrgUnitServiceHelper.getRootOrgId());
			}
		}
		if (isMalNewVersion) {
			if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
				return;
			}
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				Object mulmodel = this.getModel().getValue("mulmodel");
				if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
					String skuPageId = this.getPageCache().get("skuPageId");
					if (!StringUtils.isEmpty(skuPageId)) {
						this.getView().getView(skuPageId).getModel().setValue("supplier", this.getModel().getValue("supplier"));
						this.getView().sendFormAction(this.getView().getView(skuPageId));
					}
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"tbmain"});
		this.addItemClickListeners(new String[]{"tb_auxptytoolbar"});
		BasedataEdit prodAttribute = (BasedataEdit)getView().getControl("prodattribute");
		prodAttribute.addBeforeF7SelectListener(this); 
		BasedataEdit prodattributevalue = (BasedataEdit)getView().getControl("prodattributevalue");
		prodattributevalue.addBeforeF7SelectListener(this);
		
		BasedataEdit orgEdit = (BasedataEdit)getControl("createorg");
		if ( orgEdit != null ) {
			// The org picker is limited to orgs with purchase view permission.
			orgEdit.addBeforeF7SelectListener(evt -> {
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
				// 设置单据所属组织过滤条件
				this.setOrgFilter(showParameter);
			});
		}
		BasedataEdit materiel = (BasedataEdit)getControl("materiel");
		materiel.addBeforeF7SelectListener(this);
		if (!"pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				TextEdit prodattributegrouptext = (TextEdit)getControl("prodattributegrouptext");
				prodattributegrouptext.addButtonClickListener(this);
				TextEdit prodattributetext = (TextEdit)getControl("prodattributetext");
				prodattributetext.addButtonClickListener(this);
				TextEdit prodattributevaluetext = (TextEdit)getControl("prodattributevaluetext");
				prodattributevaluetext.addButtonClickListener(this);
				EntryGrid prodattributeentry = (EntryGrid)getView().getControl("prodattributeentry");
				prodattributeentry.addRowClickListener(this);
				prodattributeentry.addHyperClickListener(this);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = ((Control)evt.getSource());
		String key = control.getKey();
		if (key.equals("prodattributetext")) {
			String formId = "pmm_prodattribute";
			QFilter baseAttrQf = getProdAttrQf();
			this.showF7Form(formId, baseAttrQf, key, Boolean.TRUE, Boolean.TRUE);
		}
		// A value can be picked only after the row has a spec name text.
		if (key.equals("prodattributevaluetext")) {
			int baserowIndex = getProdAttrRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext", baserowIndex);
			if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
				this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "PmmProdSpuEdit_33", "scm-pmm-formplugin"));
				return;
			}
			String formId = "pmm_prodattributevalue";
			QFilter baseAttrValQf = getProdAttrValQf();
			this.showF7Form(formId, baseAttrValQf, key, Boolean.FALSE, Boolean.TRUE);
		}
		if (key.equals("prodattributegrouptext")) {
			String formId = "pmm_prodattributegroup";
			QFilter groupQf = getProdAttrGroupQf();
			this.showF7Form(formId, groupQf, key, Boolean.TRUE, Boolean.FALSE);
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "prodattributegrouptext":
				dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributegrouptext");
				break;
			case "prodattributetext":
				dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributetext");
				break;
			case "prodattributevaluetext":
				dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributevaluetext");
				break;
			default:
				break;
		}
	}

	private void dealAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String fieldname) {
		// Null return data means the picker was closed without a selection.
		if (null != closedCallBackEvent.getReturnData()) {
		    ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
		    int index = this.getProdAttrRowIndex();
		    updateFieldValue(rows, index, fieldname);
		}
	}

	/**
	 * Writes picked names into the text column so the text handlers link the base data; with 3
	 * names picked on row 2, two rows are appended and rows 2, 3 and 4 get one name each.
	 */
	private void updateFieldValue(ListSelectedRowCollection rows, int index, String fieldname) {
		if (rows.size() > 1) {
			this.getModel().appendEntryRow("prodattributeentry", index, rows.size() - 1);
			// batchselectattr stays set while the names are written, so type text is filled from
			// the matched attribute instead of clearing rows.
			this.getPageCache().put("batchselectattr", "true");
			for (ListSelectedRow row : rows) {
				String name = row.getName();
				this.getModel().setValue(fieldname, name,index++);
			}
			this.getPageCache().remove("batchselectattr");
		} else if (rows.size() == 1) {
			String name = rows.get(0).getName();
			this.getModel().setValue(fieldname, name,index);
		}
	}
	/**
	 * The action id key routes the result through closedCallBack; the tree flag only picks the
	 * tree or flat list form.
	 */
	private void showF7Form(String formId, QFilter qFilter, String key, boolean isMultiSelect, boolean isTree) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(formId);
		if (isTree) {
			parameter.setFormId("bos_treelistf7");
		} else {
			parameter.setFormId("bos_listf7");
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(css);
		
		parameter.setShowTitle(false);
		parameter.setF7Style(2);
		parameter.setMultiSelect(isMultiSelect);
		parameter.setLookUp(true);
		parameter.setShowApproved(true);
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.getQFilters().add(qFilter);
		parameter.setListFilterParameter(listFilterParameter);
		this.getView().showForm(parameter);
	}
	
	
	/**
	 * Offers audited ("C"), enabled groups; with a category it narrows to groups used by
	 * attributes in that category and, if set, with the row's name text, and narrows nothing when
	 * none are found.
	 */
	private QFilter getProdAttrGroupQf() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject group = dataEntity.getDynamicObject("category");
		QFilter groupQf = new QFilter("Status","=","C");
		groupQf.and(new QFilter("enable","=","1"));
		if (null != group) {
			long groupId = group.getLong("id");
			QFilter qFilter = new QFilter("group.id","=",groupId);
			int cacheBaseRowIndex = getProdAttrRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext", cacheBaseRowIndex);
			if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
				qFilter.and(new QFilter("prodattributename.name","=",String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmm_prodattribute = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
			Set<Long> attrGroupIds = new HashSet<Long>(16);
			for (DynamicObject row : pmm_prodattribute) {
				attrGroupIds.add(row.getLong("prodattributegroup.id"));
			}
			if (attrGroupIds.size() > 0) {
				groupQf.and(new QFilter("id","in",attrGroupIds));
			}
		}
		return groupQf;
	}
	
	/**
	 * Offers audited, enabled values whose group is the class of the row's linked attribute;
	 * without a link all of them.
	 */
	private QFilter getProdAttrValQf() {
		int baserowIndex = getProdAttrRowIndex();
		QFilter qFilter = new QFilter("Status","=","C");
		qFilter.and(new QFilter("enable","=","1"));
		Object prodattribute = this.getModel().getValue("prodattribute", baserowIndex);
		if (null != prodattribute && null != ((DynamicObject)prodattribute).get("prodattributename")){
			DynamicObject attrDyn = ((DynamicObject)prodattribute).getDynamicObject("prodattributename");
			qFilter.and(new QFilter("group.id","=",attrDyn.getLong("id")));
		}
		return qFilter;
	}

	/**
	 * Offers audited, enabled attributes of the category, matching the row's group and type texts
	 * when present.
	 */
	private QFilter getProdAttrQf() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject group = dataEntity.getDynamicObject("category");
		QFilter qFilter = new QFilter("Status","=","C");
		qFilter.and(new QFilter("enable","=","1"));
		if (null != group) {
			long groupId = group.getLong("id");
			qFilter.and(new QFilter("group.id","=",groupId));
		}
		int cacheBaseRowIndex = getProdAttrRowIndex();
		Object prodattributegrouptext = this.getModel().getValue("prodattributegrouptext", cacheBaseRowIndex);
		if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) {
			qFilter.and(new QFilter("prodattributegroup.name","=",String.valueOf(prodattributegrouptext).trim()));
		}
		Object attributetypetext = this.getModel().getValue("attributetypetext", cacheBaseRowIndex);
		if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
			qFilter.and(new QFilter("attributetype","=",String.valueOf(attributetypetext).trim()));
		}
		
		DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("prodattributeentry");
		Set<String> attrNames = new HashSet<String>(16);
		for (DynamicObject row: baseAtrEntry) {
			attrNames.add(row.getString("prodattributetext"));
		}
		// Names already on any row are excluded, including the current row's own name.
		qFilter.and(new QFilter("prodattributename.name","not in",attrNames));
		return qFilter;
	}

	@Override
	public void initialize() {
		super.initialize();
		RichTextEditor richTextEditor = (RichTextEditor)this.getControl(RICHTEXTEDITORAP);
		RichTextEditor richTextEditor1 = (RichTextEditor)this.getControl(RICHTEXTEDITORAP1);
		richTextEditor.addInputFocusListener(this);
		richTextEditor1.addInputFocusListener(this);
	}

	/**
	 * 设置单据所属组织过滤条件
	 * @param showParameter
	 */
	private void setOrgFilter(ListShowParameter showParameter) {
		List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
		showParameter.getListFilterParameter().getQFilters().clear();
		// 仅显示有采购查看权限的组织
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		// Spec names are limited to enabled attributes of the current category; without a category
		// the id 0 is used.
		if(StringUtils.equals(fieldKey, "prodattribute")){
			DynamicObject category=(DynamicObject)getModel().getValue("category");
			Long categoryId=category!=null?category.getLong("id"):0L;
			QFilter prodAttributeFilter=new QFilter("group", "=", categoryId).and(new QFilter("enable", "=", "1"));
			DynamicObjectCollection prodAttributeDyoCol=QueryServiceHelper.query("pmm_prodattribute", "id",
					new QFilter[]{prodAttributeFilter});
			List<Long> idList=prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
			QFilter filter=new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
		// Values are limited to enabled values of the linked attribute's class, and picking is
		// refused until a name is chosen.
		if(StringUtils.equals(fieldKey, "prodattributevalue")){
			DynamicObject prodAttribute=(DynamicObject)getModel().getValue("prodattribute");
			if (null == prodAttribute){
				this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入规格值。", "GoodsManageEdit_1", "scm-pmm-formplugin"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			Long prodAttributeClassId=prodAttribute.getLong("prodattributename.id");
			QFilter prodAttributeFilter=new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
			DynamicObjectCollection prodAttributeDyoCol=QueryServiceHelper.query("pmm_prodattributevalue", "id",
					new QFilter[]{prodAttributeFilter});
			List<Long> idList=prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
			QFilter filter=new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
		// Materials are narrowed by the category's ERP material mapping when one exists.
		if (StringUtils.equals(fieldKey, "materiel")) {
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			QFilter qFilter = this.getQFilterByCategoryMapping();
			if (qFilter != null) {
				qFilters.add(qFilter);
			}
		}
	}

	/**
	 * 根据分类的ERP物料映射过滤数据
	 * 
	 * @return 过滤条件
	 */
	private QFilter getQFilterByCategoryMapping() {
		DynamicObject category = (DynamicObject)this.getModel().getValue("category");
		if (category == null) {
			return null;
		}
		long categoryId = category.getLong("id");
		ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
		Map<Long, List<Long>> goodsCategoryMapping = 
				prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(categoryId);
		List<Long> materialIds = goodsCategoryMapping.get(categoryId);
		if (materialIds == null) {
			return null;
		}
		return new QFilter("id", "in", materialIds);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "bar_preview":
				Long id = (Long)this.getModel().getValue("id");
				showDetailPage(id);
				break;
			default:
				break;
		}
	}
	/**
	 * The preview form depends on the mall version; it opens in a new main tab with the goods id
	 * and origin "pur".
	 */
	private void showDetailPage(Long productId) {
		FormShowParameter showParameter = new FormShowParameter();
		if (MalOrderUtil.getDefaultMalVersion()) {
			showParameter.setFormId("mal_newproductdetail");
		} else {
			showParameter.setFormId(MAL_PRODUCTDETAIL);
		}
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		Map<String, Object> detailParamMap = new HashMap<>();
		detailParamMap.put("productSelfId", String.valueOf(productId));
		detailParamMap.put("origin", "pur");
		showParameter.setCustomParams(detailParamMap);
		showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageEdit_0", "scm-pmm-formplugin"));
		getView().showForm(showParameter);

	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String itemKey = e.getOperateKey();
		if ("queryprotocol".equalsIgnoreCase(itemKey)) {
			showQueryProtocol();
		}
		
		if (("submit".equals(itemKey) || "save".equals(itemKey) || "batchsave".equals(itemKey))) {
			if (e.getOperationResult().isSuccess()) {
				Object mulmodel = this.getModel().getValue("mulmodel");
				// A single-spec save resolves the typed spec texts into base data, saves again and
				// refreshes.
				if (!Boolean.parseBoolean(String.valueOf(mulmodel)) ) {
					this.autoBaseByText();
					this.getView().invokeOperation("refresh");
				} else {
					FormOperate source = (FormOperate)e.getSource();
					OperateOption option = source.getOption();
					// Multi-spec with the option set in beforeDoOperation: the SPU page is saved.
					// On success, a "setmulsku" bill takes the SPU page's number, is saved again and
					// its shared fields snapshotted. A failed SPU save skips the refresh.
					if (option.containsVariable("batchspulinkgoods")) {
						boolean isSuccess = this.saveSpu(itemKey);
						if (isSuccess) {
							Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
							if ("setmulsku".equals(customParams.get("operate"))) {
								// 保存商品信息并缓存SPU共性字段
								this.getModel().setValue("spunumber", this.getView().getView(this.getPageCache().get("skuPageId")).getModel().getValue("number"));
								SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity(true)});
								this.saveSpuFieldCache();
							}
							this.getView().invokeOperation("refresh");
						}
					} else {
						this.getView().invokeOperation("refresh");
					}
				}
			}
		}

		// 审核后回写SPU档案的关联SKU
		if ("audit".equals(itemKey) && e.getOperationResult().isSuccess() && !ObjectUtils.isEmpty(this.getModel().getValue("spunumber"))) {
			this.syncSpu();
		}

		// Status-changing operations rebuild the embedded SPU page and the field layout, since
		// both depend on status.
		if ("unsubmit".equals(itemKey) || "submit".equals(itemKey) || "unaudit".equals(itemKey)) {
			this.initGoodsSpu();
			this.doFieldEnableByMulModel();
		}

		if ("viewskus".equals(itemKey)) {
			this.viewSpuEntryForm();
		}
	}
    
	/**
	 * Resolves every row whose texts no longer match its links: collects names, groups and values,
	 * creates what is missing, links the rows and saves the bill directly.
	 */
	private void autoBaseByText() {
		Set<String> prodAttrGroupSet = new HashSet<String>(16);
		// 基本属性名称 map 
		Map<String,String> prodAttrMap = new HashMap<String,String>(16);
		// 基本属性值 map
		Map<String,List<String>> prodAttrValMap = new HashMap<String,List<String>>(16);
		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
		for (DynamicObject row : prodattributeentry) {
			DynamicObject prodattribute = row.getDynamicObject("prodattribute");
			DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
			
			String prodattributetext = row.getString("prodattributetext").trim();
			String attributetypetext = row.getString("attributetypetext").trim();
			String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
			
			if (null == prodattribute || 
					!prodattributetext.equals(prodattribute
					.getDynamicObject("prodattributename")
					.getString("name"))) {
				// Keyed by trimmed name text with value "type_group", e.g. type "1" and group
				// "Size" give "1_Size"; a repeated name keeps the last row's key.
				prodAttrMap.put(prodattributetext, attributetypetext + "_" + prodattributegrouptext);
			}
			// A group is needed when the row has no attribute, or its linked group's name differs
			// from the non-empty group text.
			if ((null == prodattribute || null!= prodattribute.getDynamicObject("prodattributegroup") && !prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name"))) && !StringUtils.isEmpty(prodattributegrouptext)) {
				prodAttrGroupSet.add(prodattributegrouptext);
			}
			String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
			if (null != prodattributevalue && 
					prodattributevaluetext.equals(prodattributevalue
					.getString("name"))) {
				continue;
			}
			// Value texts are grouped by their name text; rows whose value link still matches are
			// skipped.
			List<String> atrrVals = new ArrayList<String>(16);
			if (null != prodAttrValMap.get(prodattributetext)) {
				atrrVals = prodAttrValMap.get(prodattributetext);
			}
			atrrVals.add(prodattributevaluetext);
			prodAttrValMap.put(prodattributetext, atrrVals);
		}
		
		// Groups and classes are resolved first because attributes need their ids, and values need
		// the class ids.
		Map<String,Long> atrrGroupMap = getAttrGroupMap(prodAttrGroupSet);
		Map<String,Long> atrrclassMap = getAttrClassMap(prodAttrValMap.keySet());
		Map<String,Long> atrrMap = getAttrMap(prodAttrMap,atrrclassMap,atrrGroupMap);
		Map<String,Long> atrrValMap = getAttrValMap(prodAttrValMap,atrrclassMap);
		
		for (DynamicObject row : prodattributeentry) {
			DynamicObject prodattribute = row.getDynamicObject("prodattribute");
			DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
			// The maps are keyed by the trimmed texts, and values by name text and value text.
			if (null == prodattribute || 
					!row.getString("prodattributetext").trim().equals(prodattribute
					.getDynamicObject("prodattributename")
					.getString("name"))) {
				// The link is written by seq minus one; a name absent from the map writes null.
				this.getModel().setValue("prodattribute", atrrMap.get(row.getString("prodattributetext").trim()),row.getInt("seq") - 1);
			}
			if (null == prodattributevalue || 
					!(row.getString("prodattributevaluetext").trim().equals(prodattributevalue
					.getString("name")))) {
				this.getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributetext").trim() + "_"
						+ row.getString("prodattributevaluetext").trim()),row.getInt("seq") - 1);
			}
		}
		
		this.getPageCache().remove("autobaseedit");
		// The bill is saved directly after the links are set, not through a save operation.
		SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
	}

	/**
	 * Reuses an existing attribute when its class name, type and group name match the "type_group"
	 * key. Each matched name is removed from the input map, which belongs to the caller. The
	 * remaining names are created with origin "2" in the current category and org, then saved,
	 * submitted and audited. Each step acts only on the ids the previous step accepted, and
	 * failures are only logged. New objects whose save failed are dropped from the returned map.
	 */
	private Map<String, Long> getAttrMap(Map<String, String> prodAttrMap, Map<String, Long> atrrclassMap, Map<String, Long> atrrGroupMap) {
		Map<String,Long> attrMap = new HashMap<String,Long>(16);
		if (prodAttrMap.size() == 0) {
			return attrMap;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject group = dataEntity.getDynamicObject("category");
		// Candidates are attributes whose class name is one of the collected names; the type and
		// group then decide reuse.
		QFilter qFilter = new QFilter("prodattributename.name","in",prodAttrMap.keySet());
		DynamicObjectCollection pmmProdattributes = QueryServiceHelper.query("pmm_prodattribute", "id,name,prodattributegroup.name,attributetype", qFilter.toArray());
		for (DynamicObject row : pmmProdattributes) {
			// An attribute without a group matches the empty group part, as in "2_".
			String prodAttrGroupName = null == row.getString("prodattributegroup.name") ? "" : row.getString("prodattributegroup.name");
			String attributetype = row.getString("attributetype");
			if (null != prodAttrMap.get(row.getString("name"))) {
				String key = prodAttrMap.get(row.getString("name"));
				if (key.equals(attributetype +"_"+ prodAttrGroupName)) {
					attrMap.put(row.getString("name"), row.getLong("id"));
					prodAttrMap.remove(row.getString("name"));
				}
			}
		}
		
		List<DynamicObject> addDyns = new ArrayList<DynamicObject>(16);
		for (Map.Entry<String, String> map : prodAttrMap.entrySet()) {
			String atrrClassName = map.getKey();
			// values[0] is the type and values[1] the group name; a group text containing "_"
			// keeps only its part before the next underscore.
			String[] values = map.getValue().split("_");
			
			DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
			newDyn.set("prodattributename_id",atrrclassMap.get(atrrClassName));
			newDyn.set("createorg", RequestContext.get().getOrgId());
			if (values.length > 1 && null != atrrGroupMap.get(values[1])) {
				newDyn.set("prodattributegroup_id", atrrGroupMap.get(values[1]));
			}
			newDyn.set("attributetype", values[0]);
			newDyn.set("name", atrrClassName);
			newDyn.set("origin", "2");
			newDyn.set("group", group);
			newDyn.set("status", "A");
			newDyn.set("enable", "1");
			newDyn.set("creator", RequestContext.get().getCurrUserId());
			// The primary key is assigned before saving, so the id can be returned and matched
			// against the save result.
			ORM.create().setPrimaryKey(newDyn);
			
			addDyns.add(newDyn);
			attrMap.put(atrrClassName, newDyn.getLong("id"));
		}
		if (addDyns.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattribute", addDyns.toArray(new DynamicObject[]{}), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				// Failed objects are removed by id from the map values, so their names drop out of
				// the result.
				addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
						.forEach(dyn -> attrMap.values().remove(dyn.getPkValue()));
			} else {
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_prodattribute", successPkIds.toArray(), option);
				if (!submitResult.isSuccess()) {
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				} else {
					List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pmm_prodattribute", submitSuccessPkIds.toArray(), option);
					if (!auditResult.isSuccess()) {
						log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					} 
				}
			}
		}
		return attrMap;
	}

	/**
	 * Reuses values whose name and class name match; each reused name is removed from that class's
	 * list. The rest are created per class and then saved, submitted and audited like attributes.
	 * The result is keyed by class name and value text, as "Size_Big"; values whose save failed are
	 * left out.
	 */
	private Map<String, Long> getAttrValMap(Map<String, List<String>> prodAttrValMap,
			Map<String, Long> atrrclassMap) {
		Map<String,Long> attrValMap = new HashMap<String,Long>(16);
		if (prodAttrValMap.size() == 0) {
			return attrValMap;
		}
		// Candidates are values whose class name is one of the collected names.
		QFilter qFilter = new QFilter("group.name","in",prodAttrValMap.keySet());
		DynamicObjectCollection pmmProdattributeValues = QueryServiceHelper.query("pmm_prodattributevalue", "id,name,group.name", qFilter.toArray());
		for (DynamicObject row : pmmProdattributeValues) {
			String prodAttrName = row.getString("group.name");
			String attrValName = row.getString("name");
			if (null != prodAttrValMap.get(prodAttrName)) {
				List<String> atrrVals = prodAttrValMap.get(prodAttrName);
				if (atrrVals.contains(attrValName)) {
					attrValMap.put(prodAttrName + "_" + attrValName,row.getLong("id"));
					// The reused name is removed from that class's list, so only new value texts
					// remain for creation.
					atrrVals.remove(attrValName);
				}
			}
		}
		List<DynamicObject> addDyns = new ArrayList<DynamicObject>(16);
		for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()) {
			List<String> attrVals = map.getValue();
			String atrrClassName = map.getKey();
			for (String atrtVal : attrVals) {
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
				newDyn.set("name", atrtVal);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("group", atrrclassMap.get(atrrClassName));
				newDyn.set("origin", "2");
				newDyn.set("status", "A");
				newDyn.set("enable", "1");
				newDyn.set("creator", RequestContext.get().getCurrUserId());
				ORM.create().setPrimaryKey(newDyn);
				
				addDyns.add(newDyn);
				// The key combines class name and value text, matching the lookup in
				// autoBaseByText.
				attrValMap.put(atrrClassName + "_" + atrtVal, newDyn.getLong("id"));
			}
		}
		if (addDyns.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributevalue", addDyns.toArray(new DynamicObject[]{}), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
						.forEach(dyn -> attrValMap.values().remove(dyn.getPkValue()));
			}  else {
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_prodattributevalue", successPkIds.toArray(), option);
				if (!submitResult.isSuccess()) {
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				} else {
					List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pmm_prodattributevalue", submitSuccessPkIds.toArray(), option);
					if (!auditResult.isSuccess()) {
						log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					} 
				}
			}
		}
		
		return attrValMap;
	}

	/**
	 * Looks classes up by name. Missing ones are created already audited (status "C") and are only
	 * saved; those whose save failed are left out.
	 */
	private Map<String, Long> getAttrClassMap(Set<String> attrSet) {
		Map<String,Long> atrrclassMap = new HashMap<String,Long>(16);
		if (attrSet.size() == 0) {
			return atrrclassMap;
		}
		
		QFilter qFilter = new QFilter("name","in",attrSet);
		DynamicObjectCollection pmmProdattributeClasses = QueryServiceHelper.query("pmm_prodattributeclass", "id,name", qFilter.toArray());
		for (DynamicObject row : pmmProdattributeClasses) {
			atrrclassMap.put(row.getString("name"), row.getLong("id"));
		}
		// Names not found by the query are created below.
		if (attrSet.size() > 0) {
			List<DynamicObject> addDyns = new ArrayList<DynamicObject>(16);
			for (String attrClassName : attrSet) {
				if (atrrclassMap.containsKey(attrClassName)) {
					continue;
				}
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
				newDyn.set("name", attrClassName);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("status", "C");
				newDyn.set("enable", "1");
				newDyn.set("origin", "2");
				ORM.create().setPrimaryKey(newDyn);
				
				addDyns.add(newDyn);
				atrrclassMap.put(attrClassName, newDyn.getLong("id"));
			}
			
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributeclass", addDyns.toArray(new DynamicObject[]{}), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
						.forEach(dyn -> atrrclassMap.values().remove(dyn.getPkValue()));
			}
		}
		return atrrclassMap;
	}

	/**
	 * Names found are removed from the caller's set. The rest are created already audited and
	 * saved; those whose save failed are left out.
	 */
	private Map<String, Long> getAttrGroupMap(Set<String> prodAttrGroupSet) {
		Map<String,Long> atrrGroupMap = new HashMap<String,Long>(16);
		if (prodAttrGroupSet.size() == 0) {
			return atrrGroupMap;
		}
		
		QFilter qFilter = new QFilter("name","in",prodAttrGroupSet);
		DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributegroup", "id,name", qFilter.toArray());
		for (DynamicObject row : pmmProdattributeGroups) {
			atrrGroupMap.put(row.getString("name"), row.getLong("id"));
			// Found names are removed from the set so only missing ones are created.
			prodAttrGroupSet.remove(row.getString("name"));
		}
		if (prodAttrGroupSet.size() > 0) {
			List<DynamicObject> addDyns = new ArrayList<DynamicObject>(16);
			for (String attrGroupName : prodAttrGroupSet) {
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
				newDyn.set("name", attrGroupName);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("status", "C");
				newDyn.set("enable", "1");
				newDyn.set("origin", "2");
				ORM.create().setPrimaryKey(newDyn);
				
				addDyns.add(newDyn);
				atrrGroupMap.put(attrGroupName, newDyn.getLong("id"));
			}
			
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributegroup", addDyns.toArray(new DynamicObject[]{}), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				addDyns.stream().filter(dyn -> !operationResult.getSuccessPkIds().contains(dyn.getPkValue()))
						.forEach(dyn -> atrrGroupMap.values().remove(dyn.getPkValue()));
			}
		}
		return atrrGroupMap;
	}

	/**
	 * Opens pmm_spumap for this bill's SPU number as a modal dialog.
	 */
	private void viewSpuEntryForm() {
		Object spunumber = this.getModel().getValue("spunumber");
		Map<String,Object> paramMap = new HashMap<String,Object>(16);
		paramMap.put("spuNumber", spunumber);
		FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("pmm_spumap", paramMap, new CloseCallBack(this, "spunumber"), ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * Snapshots unit, brand, keyword, material and aux unit ids as JSON in page cache "fields";
	 * empty references become "" so checkFieldChange compares like with like.
	 */
	private void saveSpuFieldCache() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Map<String, String> fieldMap = new HashMap<String,String>(16);
		fieldMap.put("unit", dataEntity.getString("unit.id"));
		fieldMap.put("brand", dataEntity.getDynamicObject("brand") == null ? "" : dataEntity.getString("brand.id"));
		fieldMap.put("keyword", dataEntity.getString("keyword"));
		fieldMap.put("materiel", dataEntity.getDynamicObject("materiel") == null ? "" : dataEntity.getString("materiel.id"));
		fieldMap.put("asstunit", dataEntity.getDynamicObject("asstunit") == null ? "" : dataEntity.getString("asstunit.id"));
		this.getPageCache().put("fields", SerializationUtils.toJsonString(fieldMap));
	}
	
	/**
	 * Saves the embedded SPU page with this bill's supplier and org and passes the operation,
	 * updatefield choice and goods id as option variables; returns the save result, or true when
	 * no SPU page exists.
	 */
	private boolean saveSpu(String itemKey) {
		String skuPageId = this.getPageCache().get("skuPageId");
		if (!StringUtils.isEmpty(skuPageId)) {
			IDataModel skuModel = this.getView().getView(skuPageId).getModel();
			long skuId = skuModel.getDataEntity().getLong("id");
			IDataModel model = this.getModel();
			// Only a new SPU takes the goods name and category as its name and group.
			if (0 == skuId) {
				skuModel.setValue("name", model.getValue("name"));
				skuModel.setValue("group", model.getValue("category"));
			}
			skuModel.setValue("supplier", model.getValue("supplier"));
			skuModel.setValue("orgfield", model.getValue("createorg"));
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
			option.setVariableValue("source", "pmm_prodmanage");
			option.setVariableValue("operate", itemKey);
			option.setVariableValue("updatefield", this.getPageCache().get("updatefield"));
			option.setVariableValue("goodsId", this.getModel().getDataEntity().getString("id"));
			OperationResult operationResult = this.getView().getView(skuPageId).invokeOperation("save", option);
			return operationResult.isSuccess();
		}
		return true;
	}

	/**
	 * Writes this bill, as one SKU, back to its SPU through the audit service; a "msg" in the
	 * result means it was not linked and is shown to the user.
	 */
	private void syncSpu() {
		if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("spunumber"))) {
			return;
		}
		IPmmProdManageAuditService entProdManageAuditService = new PmmProdManageAuditServiceImpl();
		List<Sku> skus = new ArrayList<Sku>(8);
		skus.add(initSku());
		Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);
		StringBuilder msg;
		if (res.get("msg") != null) {
			msg = (StringBuilder)res.get("msg");
			this.getView().showMessage(ResManager.loadKDString("商品未自动关联SPU，如需关联请手动处理。",
					"EntProdRequestEdit_28", "scm-ent-formplugin"),
					msg.toString(), MessageTypes.Default);
		}
		getView().invokeOperation("refresh");
		// A bill built from an SPU combination also refreshes the parent view that opened it.
		if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	/**
	 * Builds the SKU from ids and numbers; attribute type "1" puts a row's value into the base set
	 * and "2" into the sale set.
	 */
	private Sku initSku() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		Sku sku = new Sku();
		sku.setId(dynamicObject.getLong("id"));
		sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
		sku.setNumber(dynamicObject.getString("number"));
		sku.setSpu(dynamicObject.getString("spunumber"));
		sku.setSupplier(dynamicObject.getLong("supplier_id"));
		DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
		Set<Long> baseAttributeValues = new HashSet<Long>(prodattributeentry.size());
		Set<Long> saleAttributeValues = new HashSet<Long>(prodattributeentry.size());
		for (DynamicObject entry : prodattributeentry) {
			DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
			if ("1".equals(prodattribute.getString("attributetype"))) {
				baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
			} else if ("2".equals(prodattribute.getString("attributetype"))) {
				saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
			}
		}
		sku.setBaseAttributeValues(baseAttributeValues);
		sku.setSaleAttributeValues(saleAttributeValues);
		return sku;
	}

	/**
	 * Shows the protocols linked on this bill, limited to orgs where the user has the query
	 * permission unless they hold it for all orgs.
	 */
	private void showQueryProtocol() {
		if (!checkHasProtocolViewPermission()) {
			return;
		}
		getView().updateView("protocolentry");
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
		List<Long> protocolIdList = new ArrayList<Long>(protocolEntry.size());
		for (DynamicObject entry : protocolEntry) {
			DynamicObject protocol = entry.getDynamicObject("protocol");
			if (protocol != null) {
				protocolIdList.add(protocol.getLong("id"));
			}
		}
		QFilter protocolQFilter = new QFilter("id", "in", protocolIdList);
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),null,null,"pmm_protocol","47150e89000000ac");
		if(!hasPermOrgResult.hasAllOrgPerm()){
			List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
			protocolQFilter.and(new QFilter("org","in", permOrgs));
		}
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
		listShowParameter.setBillFormId("pmm_protocol_bd");
		listShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
		listShowParameter.setCustomParam("prodManageQuery", "true");
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		getView().showForm(listShowParameter);
	}

	/**
	 * For an imported tax price with no tax rate in the row, the price is computed with a zero
	 * rate at two decimals; content_import fills both content and its tag.
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> objectMap = e.getSourceData();
		for (Map.Entry<String, Object> obj : objectMap.entrySet()) {
			String property = obj.getKey();
			Object value = obj.getValue();
			// 含税单价
			if (property.equalsIgnoreCase("taxprice")) {
				// 税率
				Object tax = objectMap.get("taxrate");
				if ( null == tax) {
					tax = "0.00";
					// 进行计算获得price
					BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(value)),
							new BigDecimal(String.valueOf(tax)), 2);
					// 设置值
					getModel().setValue("price", price);
				}
				continue;
			}else if (property.equalsIgnoreCase("content_import")) {
				getModel().setValue("content", value);
				getModel().setValue("content_tag", value);
			}
		}

	}
	
	/**
	 * Checks the protocol query permission in the pmm app and shows an error when it is missing.
	 */
	private boolean checkHasProtocolViewPermission() {
		String appId = AppMetadataCache.getAppInfo("pmm").getId();
		boolean hasPermResult = PermissionServiceHelper.checkPermission(
				UserServiceHelper.getCurrentUserId(), appId, "pmm_protocol", "47150e89000000ac");
		if (!hasPermResult) {
			this.getView().showErrorNotification(ResManager.loadKDString("无“协议签订”的“查询”权限，请联系管理员。", "GoodsManageEdit_3", "scm-pmm-formplugin"));
			return false;
		}
		return true;
	}

	@Override
	public void inputFocus(FireFocusEvent e) {
		if (e.getSource() instanceof RichTextEditor) {
			String key = ((RichTextEditor)e.getSource()).getKey();
			if (RICHTEXTEDITORAP.equals(key)) {
				updateChildSpuPage("content");
			}
			if (RICHTEXTEDITORAP1.equals(key)) {
				updateChildSpuPage("specification");
			}
		}
		
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldName = e.getFieldName();
		if ("prodattributetext".equals(fieldName)) {
			int cacheBaseRowIndex = getProdAttrRowIndex();
			Object prodattribute = this.getModel().getValue("prodattribute", cacheBaseRowIndex);
			if (null != prodattribute) {
				DynamicObject info = (DynamicObject) prodattribute;
				showBaseF7ByLink("pmm_prodattribute",info.getLong("id"));
			} 
		}
		if ("prodattributevaluetext".equals(fieldName)) {
			int cacheBaseRowIndex = getProdAttrRowIndex();
			Object prodattributevalue = this.getModel().getValue("prodattributevalue", cacheBaseRowIndex);
			if (null != prodattributevalue) {
				DynamicObject info = (DynamicObject) prodattributevalue;
				showBaseF7ByLink("pmm_prodattributevalue",info.getLong("id"));
			} 
		}
		
	}

	/**
	 * Opens the given record read-only in a new main tab.
	 */
	private void showBaseF7ByLink(String formId,long pk) {
		BillShowParameter showParameter = new BillShowParameter();
    	showParameter.setFormId(formId);
		showParameter.setPkId(pk);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}
}
