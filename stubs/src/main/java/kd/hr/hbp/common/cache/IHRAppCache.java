/* Stand-in for the HR platform's app cache interface: typed get, put with a timeout, remove. */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
