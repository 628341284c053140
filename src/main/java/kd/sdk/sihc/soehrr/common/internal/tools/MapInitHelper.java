/*
 * Builds a small mutable map from key/value pairs given in order (k1, v1, k2, v2, ...).
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    private MapInitHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>(keysAndValues.length);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
