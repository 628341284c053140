/*
 * Stand-in for the HR platform's null-tolerant concurrent map: a ConcurrentHashMap where a null
 * key or value is not an error. A null key is kept under an internal marker; putting a null value
 * removes the key, so reading it gives null as for an absent key.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

public class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final Object NULL_KEY = new Object();

    public NullableConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    private K mask(Object key) {
        return (K) (key == null ? NULL_KEY : key);
    }

    @Override
    public V put(K key, V value) {
        if (value == null) {
            return super.remove(mask(key));
        }
        return super.put(mask(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(mask(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(mask(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(mask(key));
    }
}
