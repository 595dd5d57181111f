/*
 * Stand-in for the maker's SIT app cache: a region by name, kept in the host's app cache.
 */
package kd.sit.sitbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SITAppCache {

    public static ISITAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new ISITAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }
        };
    }
}
