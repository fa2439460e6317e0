package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

/**
 * The goods-material mappings (pmm_prodmatmapping).
 */
public interface ProdMatMappingService {

    /**
     * The materials mapped to the goods category, as {categoryId: material ids}; the category is
     * missing from the map when it has no mapping.
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long categoryId);
}
