package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;

/**
 * A SKU is linked when its SPU (by number) exists, has the same supplier, its base values include
 * every base value of the SPU, and one SKU row of the SPU has exactly its sale values and no other
 * confirmed goods. That row gets the goods, its number and the confirmed status (B), and the SPU is
 * saved.
 */
public class PmmProdManageAuditServiceImpl implements IPmmProdManageAuditService {

    @Override
    public Map<String, Object> writeBackSpu(List<Sku> skus) {
        StringBuilder msg = new StringBuilder();
        for (Sku sku : skus) {
            String reason = writeBack(sku);
            if (reason != null) {
                msg.append(ResManager.loadKDString("商品{0}：{1}", "PmmProdManageAuditServiceImpl_0", "scm-pmm-business",
                        sku.getNumber(), reason)).append("\n");
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        if (msg.length() > 0) {
            result.put("msg", msg);
        }
        return result;
    }

    /** Links the SKU; returns why it could not, or null. */
    private String writeBack(Sku sku) {
        DynamicObject[] spus = BusinessDataServiceHelper.load("pmm_spu", "id", new QFilter("number", "=", sku.getSpu()).toArray());
        if (spus.length == 0) {
            return ResManager.loadKDString("SPU{0}不存在。", "PmmProdManageAuditServiceImpl_1", "scm-pmm-business", sku.getSpu());
        }
        DynamicObject spu = spus[0];
        if (spu.getLong("supplier_id") != sku.getSupplier()) {
            return ResManager.loadKDString("所属商家与SPU不一致。", "PmmProdManageAuditServiceImpl_2", "scm-pmm-business");
        }
        for (DynamicObject base : spu.getDynamicObjectCollection("baseattributeentry")) {
            if (!sku.getBaseAttributeValues().contains(base.getLong("prodattributevalue_id"))) {
                return ResManager.loadKDString("基本规格与SPU不一致。", "PmmProdManageAuditServiceImpl_3", "scm-pmm-business");
            }
        }
        for (DynamicObject row : spu.getDynamicObjectCollection("spuskumapentry")) {
            Set<Long> values = new HashSet<>();
            for (DynamicObject detail : row.getDynamicObjectCollection("spuatrdetailentry")) {
                values.add(detail.getLong("saleprodattributevalueid_id"));
            }
            if (!values.equals(sku.getSaleAttributeValues())) {
                continue;
            }
            long goodsId = row.getLong("goods_id");
            if (goodsId != 0L && goodsId != sku.getId() && "B".equals(row.getString("confirmstatus"))) {
                return ResManager.loadKDString("SPU对应的规格已关联其他商品。", "PmmProdManageAuditServiceImpl_4", "scm-pmm-business");
            }
            row.set("goods", sku.getId());
            row.set("skunumber", sku.getNumber());
            row.set("confirmstatus", "B");
            row.set("entryresult", "1");
            SaveServiceHelper.save(new DynamicObject[]{spu});
            return null;
        }
        return ResManager.loadKDString("SPU没有与销售规格对应的SKU行。", "PmmProdManageAuditServiceImpl_5", "scm-pmm-business");
    }
}
