/*
 * Stand-in for the maker's SIT app cache interface.
 */
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {

    <T> void put(String key, T value);

    <T> T get(String key, Class<T> type);
}
