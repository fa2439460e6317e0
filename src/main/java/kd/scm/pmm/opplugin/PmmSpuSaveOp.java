package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * Save of the SPU when the goods bill saves its embedded SPU page (option source "pmm_prodmanage",
 * see GoodsManageEdit.saveSpu). The goods "goodsId" is linked to the SPU and to its own SKU row;
 * every other SKU row without goods gets a copy of that goods with the row's values and specs,
 * saved (and submitted when "operate" is submit) like the goods itself. With "updatefield" all,
 * the shared fields of the goods are copied to the SPU's other linked goods.
 */
public class PmmSpuSaveOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PmmSpuSaveOp.class);
	private static final String GOODS = "pmm_prodmanage";
	// Fields of the same name on a SKU row and on the goods, as PmmProdSpuEdit copies them.
	private static final String[] SKU_FIELDS = {"price", "taxprice", "taxrateid", "taxtype", "thumbnail", "picture1",
			"picture2", "picture3", "picture4", "packinglist", "guarantee", "content", "content_tag", "specification",
			"specification_tag"};
	// The shared fields named in the goods bill's "fieldcompare" confirm.
	private static final String[] SHARED_FIELDS = {"unit", "brand", "keyword", "materiel", "asstunit"};

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		OperateOption option = this.getOption();
		if (!GOODS.equals(option.getVariableValue("source"))) {
			return;
		}
		long goodsId = Long.parseLong(option.getVariableValue("goodsId"));
		for (DynamicObject spu : e.getDataEntities()) {
			DynamicObject goods = BusinessDataServiceHelper.loadSingle(goodsId, GOODS);
			String spuNumber = spu.getString("number");
			goods.set("spunumber", spuNumber);
			goods.set("mulmodel", true);
			SaveServiceHelper.save(new DynamicObject[]{goods});

			DynamicObjectCollection rows = spu.getDynamicObjectCollection("spuskumapentry");
			DynamicObject ownRow = null;
			for (DynamicObject row : rows) {
				if (row.getLong("goods_id") == goodsId) {
					ownRow = row;
				}
			}
			for (DynamicObject row : rows) {
				if (null == ownRow && null == row.get("goods") && goods.getString("number").equals(row.getString("skunumber"))) {
					ownRow = row;
				}
			}
			if (null != ownRow) {
				ownRow.set("goods", goodsId);
			}

			List<DynamicObject> skuRows = new ArrayList<>(rows.size());
			List<DynamicObject> skus = new ArrayList<>(rows.size());
			for (DynamicObject row : rows) {
				if (null == row.get("goods")) {
					skuRows.add(row);
					skus.add(newSku(goods, spu, row));
				}
			}
			if (!skus.isEmpty()) {
				OperateOption goodsOption = OperateOption.create();
				goodsOption.setVariableValue("ishasright", String.valueOf(true));
				goodsOption.setVariableValue("isStrict", String.valueOf(false));
				OperationResult result = OperationServiceHelper.executeOperate("save", GOODS, skus.toArray(new DynamicObject[0]), goodsOption);
				if ("submit".equals(option.getVariableValue("operate")) && result.isSuccess()) {
					result = OperationServiceHelper.executeOperate("submit", GOODS, result.getSuccessPkIds().toArray(), goodsOption);
				}
				if (!result.isSuccess()) {
					log.info(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
				}
				for (int i = 0; i < skus.size(); i++) {
					skuRows.get(i).set("goods", skus.get(i).getPkValue());
				}
			}
			SaveServiceHelper.save(new DynamicObject[]{spu});

			if ("all".equals(option.getVariableValue("updatefield"))) {
				for (DynamicObject row : rows) {
					if (row.getLong("goods_id") == goodsId) {
						continue;
					}
					DynamicObject other = BusinessDataServiceHelper.loadSingle(row.getLong("goods_id"), GOODS);
					for (String field : SHARED_FIELDS) {
						other.set(field, goods.get(field));
					}
					SaveServiceHelper.save(new DynamicObject[]{other});
				}
			}
		}
	}

	/**
	 * A copy of the goods with the SKU row's name, number and values, and a spec entry of the SPU's
	 * base specs and the row's sale values, built as GoodsManageEdit builds it from an SPU's atrMap.
	 */
	private DynamicObject newSku(DynamicObject goods, DynamicObject spu, DynamicObject row) {
		DynamicObject sku = BusinessDataServiceHelper.newDynamicObject(GOODS);
		for (String property : DynamicObjectUtil.getDynamicAllProperties(goods)) {
			if (!(goods.get(property) instanceof DynamicObjectCollection)) {
				sku.set(property, goods.get(property));
			}
		}
		sku.set("id", 0L);
		sku.set("status", null);
		sku.set("name", row.getString("skuname"));
		sku.set("number", row.getString("skunumber"));
		for (String field : SKU_FIELDS) {
			sku.set(field, row.get(field));
		}

		// Keyed by attribute, so a sale value replaces a base value of the same attribute.
		Map<Object, DynamicObject[]> atrMap = new LinkedHashMap<>();
		// A base spec typed after the SPU page's last save is not linked yet and is left out.
		for (DynamicObject base : spu.getDynamicObjectCollection("baseattributeentry")) {
			if (null == base.get("prodattribute") || null == base.get("prodattributevalue")) {
				continue;
			}
			atrMap.put(base.getLong("prodattribute_id"), new DynamicObject[]{base.getDynamicObject("prodattribute"), base.getDynamicObject("prodattributevalue")});
		}
		for (DynamicObject sale : row.getDynamicObjectCollection("spuatrdetailentry")) {
			atrMap.put(sale.getLong("saleprodattributeid_id"), new DynamicObject[]{sale.getDynamicObject("saleprodattributeid"), sale.getDynamicObject("saleprodattributevalueid")});
		}
		DynamicObjectCollection attrCol = sku.getDynamicObjectCollection("prodattributeentry");
		for (DynamicObject[] atr : atrMap.values()) {
			DynamicObject entryDyo = attrCol.addNew();
			entryDyo.set("prodattribute", atr[0]);
			entryDyo.set("attributetypetext", atr[0].getString("attributetype"));
			if (null != atr[0].getDynamicObject("prodattributegroup")) {
				entryDyo.set("prodattributegrouptext", atr[0].getString("prodattributegroup.name"));
			}
			entryDyo.set("prodattributetext", atr[0].getString("name"));
			entryDyo.set("prodattributevalue", atr[1]);
			entryDyo.set("prodattributevaluetext", atr[1].getString("name"));
		}
		return sku;
	}
}
