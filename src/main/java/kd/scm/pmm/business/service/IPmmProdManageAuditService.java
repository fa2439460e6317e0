package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.malcore.domain.Sku;

/**
 * Links audited goods to their SPU.
 */
public interface IPmmProdManageAuditService {

    /**
     * Writes each SKU into the SKU row of its SPU that has its sale attribute values. The result
     * holds "msg" (a StringBuilder) with a line for each SKU that could not be linked, and no "msg"
     * when all were.
     */
    Map<String, Object> writeBackSpu(List<Sku> skus);
}
