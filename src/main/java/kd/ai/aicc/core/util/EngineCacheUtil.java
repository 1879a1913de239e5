package kd.ai.aicc.core.util;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class EngineCacheUtil {
    /** The cache other apps fill for one request trace. */
    public static IAppCache getAppCache(String traceId) {
        return AppCache.get(traceId);
    }
}
