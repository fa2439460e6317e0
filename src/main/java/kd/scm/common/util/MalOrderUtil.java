package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The mall parameters, kept in the mal_param record: which mall version runs and the default
 * currency.
 */
public class MalOrderUtil {

    /** True for the new mall version, which runs unless a mal_param record turns it off. */
    public static boolean getDefaultMalVersion() {
        DynamicObject param = QueryServiceHelper.queryOne("mal_param", "newmalversion", null);
        return param == null || param.getBoolean("newmalversion");
    }

    /** The id of the default currency, an empty text when none is set. */
    public static String getDefaultCurrency() {
        DynamicObject param = QueryServiceHelper.queryOne("mal_param", "currency", null);
        return param == null || param.getLong("currency") == 0L ? "" : param.getString("currency");
    }
}
