/*
 * Gathers the material ids from the entry rows of pmm_prodmatmapping records for one goods
 * category, keyed by that category.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.ProdMatMappingService;

public class ProdMatMappingServiceImpl implements ProdMatMappingService {

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long categoryId) {
        Map<Long, List<Long>> mapping = new HashMap<>(2);
        // The query drops entry rows without a material; ids repeated across records are kept, not
        // merged.
        QFilter filter = new QFilter("category", "=", categoryId).and("entryentity.material", "is not null", null);
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodmatmapping", "entryentity.material material", filter.toArray())) {
            // The key is always the given categoryId, not read from the row, and the list is
            // created on the first row.
            mapping.computeIfAbsent(categoryId, k -> new ArrayList<>()).add(row.getLong("material"));
        }
        return mapping;
    }
}
