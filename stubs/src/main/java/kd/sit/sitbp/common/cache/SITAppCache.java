/*
 * Stand-in for the maker's SIT app cache: a named region of the host's app cache, shared by pages and
 * threads.
 */
package kd.sit.sitbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SITAppCache {

    public static ISITAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new ISITAppCache() {
            @Override
            public <T> void put(String key, T value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }
        };
    }
}
