package kd.bos.entity.cache;

/** Platform stand-in: a cache region of an app. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
