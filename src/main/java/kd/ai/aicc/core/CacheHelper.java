/*
 * Reads and writes strings in the shared application cache named aicc; LocalClient reads its
 * streaming stop key from here.
 */
package kd.ai.aicc.core;

import kd.bos.entity.cache.AppCache;

public class CacheHelper {
    public static void putString(String key, String value) {
        AppCache.get("aicc").put(key, value);
    }

    public static String getString(String key) {
        return AppCache.get("aicc").get(key, String.class);
    }
}
