package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Helpers for reading records.
 */
public class DynamicObjectUtil {

    /** The names of the record's own properties (entries by their name, not their fields). */
    public static List<String> getDynamicAllProperties(DynamicObject dynamicObject) {
        List<String> properties = new ArrayList<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            properties.add(property.getName());
        }
        return properties;
    }

    /** The primary key of a basedata property, 0 when it is empty. */
    public static long getDynamicObjectPk(DynamicObject dynamicObject, String property) {
        DynamicObject value = dynamicObject.getDynamicObject(property);
        return value == null ? 0L : Long.parseLong(String.valueOf(value.getPkValue()));
    }
}
