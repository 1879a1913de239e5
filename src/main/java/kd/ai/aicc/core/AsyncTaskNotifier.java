/*
 * Holds a context map per task id from registration until the task's end is reported, then drops
 * it and logs the task's source code and status. The map is static and concurrent, so registration
 * and the end report may come from different threads.
 */
package kd.ai.aicc.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps the caller's context of a task until the task ends.
 */
public class AsyncTaskNotifier {
    private static final Log logger = LogFactory.getLog(AsyncTaskNotifier.class);
    private static final Map<Long, Map<String, String>> CONTEXTS = new ConcurrentHashMap<>();

    /**
     * A null map registers nothing, so that task ends without a log line; a second call for the
     * same id replaces the earlier map.
     */
    public static void setAsyncNotifyService(long taskId, Map<String, String> contextMap) {
        if (contextMap != null) {
            CONTEXTS.put(taskId, contextMap);
        }
    }

    public static void taskEnded(TaskResult result) {
        Map<String, String> contextMap = CONTEXTS.remove(result.getId());
        if (contextMap != null) {
            logger.info("任务{}结束，来源{}，状态{}", result.getId(), contextMap.get("sourceCode"), result.getStatus());
        }
    }
}
