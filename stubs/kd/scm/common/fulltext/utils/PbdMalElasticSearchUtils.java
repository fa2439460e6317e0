// Stand-in of the mall's search index server. The server is not here: the stand-in keeps an
// in-memory index, one document per goods, brought up to date with the stored record on each
// incremental sync (a goods no longer stored leaves the index).
package kd.scm.common.fulltext.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PbdMalElasticSearchUtils {

    private static final Map<Long, Map<String, Object>> INDEX = new LinkedHashMap<>();

    private PbdMalElasticSearchUtils() {
    }

    public static synchronized void MalGoodsIncrSyn(String entity, long id) {
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(id, entity);
        if (goods == null) {
            INDEX.remove(id);
            return;
        }
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("entity", entity);
        document.put("number", goods.getString("number"));
        document.put("name", goods.getString("name"));
        document.put("status", goods.getString("status"));
        INDEX.put(id, document);
    }

    /** The indexed document of a goods, or null. */
    public static synchronized Map<String, Object> document(long id) {
        return INDEX.get(id);
    }
}
