/*
 * Stand-in for the maker's HR app cache interface.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    <T> void put(String key, T value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
