// Stand-in of the host platform (kd.bos): the server time.
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
