/*
 * Declares the operations other apps call on the centre. These cover running a service
 * synchronously or asynchronously, reading task results one at a time, in batches or by status,
 * and stopping a stream. They also cover managing service instances, listing services by kind,
 * parsing documents and reading embedding config. Requests name a service by number and pass
 * parameters as a string, and task-level calls take the long ids the run calls hand back.
 */
package kd.ai.aicc.mservice;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

/**
 * The AI capability centre's micro-service, called by other apps by name and method.
 */
public interface AiccService {
    String postFile(FileInputStream fileInputStream);

    Map<String, String> syncService(Map<String, String> context, String serviceNumber, String paramStr);

    Map<String, String> asyncService(Map<String, String> context, String serviceNumber, String paramStr);

    Map<String, String> queryTaskResult(long taskId);

    List<Map<String, String>> queryTaskListResult(long[] taskList);

    void stopStream(long taskId);

    List<Map<String, Object>> queryInstance(String groupNumber, String serviceNumber, String instanceNumber);

    Map<String, String> saveInstance(Map<String, Object> instanceInfo, String serviceNumber, String serviceName, Boolean isSupportstream, String groupNumber);

    Map<String, String> deleteInstance(String instanceNumber);

    List<Map<String, Object>> getLlmList();

    Map<String, Object> getService(String serviceNumber);

    List<Map<String, Object>> getRerankList();

    List<Map<String, Object>> getEmbeddingList();

    List<Map<String, Object>> getDocParseList();

    Map<String, Object> getDocParseStatus(List<Map<String, String>> docParseRequestMessageList, String serviceNumber);

    Map<String, String> getTaskRunningStatus(List<String> taskIds);

    Map<String, Object> getEmbeddingConfigById(Long serviceId);
}
