// Stand-in of the licence service: it always refuses. No setting, key or caller makes it grant a
// licence.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, ResManager.loadKDString("没有{0}的许可，请联系管理员。", "LicenseServiceHelper_0",
                "bos-license", group));
    }
}
