// Stand-in of the integration service that keeps the e-commerce platforms' data schemas. The server
// is not here: the stand-in keeps each update it is asked for, in order, for a reader to see.
package kd.isc;

import java.util.ArrayList;
import java.util.List;

public final class IscSchemaService {

    private static final List<String> UPDATED = new ArrayList<>();

    private IscSchemaService() {
    }

    public static synchronized void updateEcSchema(String platform) {
        UPDATED.add(platform);
    }

    /** The platforms whose schema was asked to be updated, oldest first. */
    public static synchronized List<String> updatedPlatforms() {
        return new ArrayList<>(UPDATED);
    }
}
