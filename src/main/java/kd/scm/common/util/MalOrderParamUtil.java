package kd.scm.common.util;

/**
 * The mall version parameter (see MalOrderUtil).
 */
public class MalOrderParamUtil {

    public static boolean getDefaultMalVersion() {
        return MalOrderUtil.getDefaultMalVersion();
    }
}
