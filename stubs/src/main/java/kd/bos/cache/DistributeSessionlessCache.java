/*
 * Stand-in for the platform's distributed cache of one region: an in-memory map whose entries
 * expire after the seconds given on put; a run seeds it with put and the module reads it with get.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiresAt = new ConcurrentHashMap<>();

    /** The value under the key, or null when none is stored or it has expired. */
    public Object get(String key) {
        Long expiry = expiresAt.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return values.get(key);
    }

    /** Stores the value for timeoutSeconds (0 or less: no expiry). */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        if (timeoutSeconds > 0) {
            expiresAt.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } else {
            expiresAt.remove(key);
        }
    }

    public void remove(String key) {
        values.remove(key);
        expiresAt.remove(key);
    }
}
