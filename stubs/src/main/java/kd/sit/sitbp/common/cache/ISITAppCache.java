/*
 * Stand-in for the maker's SIT app cache region: values shared by every page and thread.
 */
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {

    void put(String key, Object value);

    /** The value, or null when there is none. */
    <T> T get(String key, Class<T> type);
}
