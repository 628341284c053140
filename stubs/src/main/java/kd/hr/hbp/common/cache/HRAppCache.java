/*
 * Stand-in for the HR platform's app cache: the cache of an app name is the common cache
 * factory's in-memory region "hrappcache_<app>", so entries expire after the seconds given on put.
 */
package kd.hr.hbp.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class HRAppCache implements IHRAppCache {
    private final DistributeSessionlessCache region;

    private HRAppCache(String appName) {
        this.region = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("hrappcache_" + appName);
    }

    public static IHRAppCache get(String appName) {
        return new HRAppCache(appName);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(region.get(key));
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        region.put(key, value, timeoutSeconds);
    }

    @Override
    public void remove(String key) {
        region.remove(key);
    }
}
