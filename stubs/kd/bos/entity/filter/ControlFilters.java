// Stand-in of the host platform (kd.bos): the filter panel values of a list, by field name.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new HashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
