/* Stand-in for the platform's metadata cache: one MainEntityType per entity name, filled from the records saved for it. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    /** Forgets what was learnt (the store was emptied). */
    public static void clear() {
        TYPES.clear();
    }
}
