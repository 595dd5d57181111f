/*
 * Stand-in for the host's app cache: one cache per app, shared by every page and thread.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    /**
     * Values live only in this process's memory in this stub, while the host's app cache is a
     * distributed cache shared across servers.
     */
    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(String.valueOf(appId), k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public <T> void put(String key, T value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
