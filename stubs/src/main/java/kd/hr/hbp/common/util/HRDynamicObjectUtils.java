/*
 * Stand-in for the HR platform's record copy: copies every value of the source record into the
 * target, except the primary key "id" (a copy is a new record; saving assigns its id) and the
 * ignored names. Reference values are shared; entry rows are copied row by row the same way, and
 * left out when copyEntries is false.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), true);
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        copy(source, target, ignoreKeys, true);
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean copyEntries) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if ("id".equals(name) || ignoreKeys.contains(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (copyEntries) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copy(row, rows.addNew(), Collections.emptySet(), true);
                    }
                }
                continue;
            }
            target.set(name, value);
        }
    }
}
