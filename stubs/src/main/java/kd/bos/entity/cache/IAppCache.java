/*
 * Stand-in for the host's app cache interface.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> void put(String key, T value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
