/*
 * Stand-in for the maker's HR app cache: a named region of the host's app cache, shared by pages and
 * threads.
 */
package kd.hr.hbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class HRAppCache {

    public static IHRAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new IHRAppCache() {
            @Override
            public <T> void put(String key, T value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
