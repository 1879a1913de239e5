/*
 * Runs a model call for a request: it ensures a Context and task id, loads the service by number,
 * saves a RUNNING task row bound to the first enabled instance, posts the parameters to that
 * instance over HTTP and saves the outcome as SUCCESS or FAIL. Synchronous calls do all of this on
 * the caller's thread; asynchronous ones return the RUNNING row at once and finish on a shared
 * cached thread pool. Calls that reach an instance report their end to AsyncTaskNotifier; a
 * service without instances fails at once and does not.
 */
package kd.ai.aicc.core.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.ai.aicc.core.AsyncTaskNotifier;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Calls the first enabled instance of a service over HTTP in this process and keeps a task row of
 * the call.
 */
public class LocalClient implements IClient {
    private static final Log logger = LogFactory.getLog(LocalClient.class);
    /**
     * Static, so it is shared by all LocalClient objects; a cached pool starts a thread for each
     * concurrent async call and reuses idle ones.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    @Override
    public TaskResult syncService(RequestParameter parameter) {
        return start(parameter, false);
    }

    /** Answers at once with the task; the call runs on a worker thread. */
    @Override
    public TaskResult asyncService(RequestParameter parameter) {
        return start(parameter, true);
    }

    private TaskResult start(RequestParameter parameter, boolean isAsync) {
        if (parameter.getContext() == null) {
            parameter.setContext(new RequestParameter.Context());
        }
        // The id is fixed before any row exists, so the task row, the returned result and the
        // stream stop key all use the same value.
        if (parameter.getContext().getTaskId() == 0) {
            parameter.getContext().setTaskId(TaskDao.genTaskID());
        }
        long taskId = parameter.getContext().getTaskId();
        Service service = DataManager.getInstance().findServiceByNumber(RequestContext.get().getAccountId(), parameter.getServiceNumber());
        // With no enabled instance, a FAIL row is still saved with a null instance, so the caller
        // gets a task id whose status and error can be queried.
        if (service.getInstances().isEmpty()) {
            DynamicObject task = TaskDao.createTask(taskId, service.getId(), null, parameter.getServiceParams());
            return TaskDao.finish(task, TaskStatusEnum.FAIL, null, Constant.serviceNoInstanceDataError(service.getNumber()));
        }
        // Only the first enabled instance is used; the others are never tried, even when this one
        // fails.
        DynamicObject instance = service.getInstances().get(0);
        DynamicObject task = TaskDao.createTask(taskId, service.getId(), instance, parameter.getServiceParams());
        if (!isAsync) {
            return call(task, instance, parameter);
        }
        // The result is copied before the worker starts, so it shows RUNNING even if the worker
        // finishes quickly; the worker then saves later changes to the same task object.
        TaskResult running = TaskDao.toResult(task);
        WORKERS.execute(() -> call(task, instance, parameter));
        return running;
    }

    private TaskResult call(DynamicObject task, DynamicObject instance, RequestParameter parameter) {
        TaskResult result;
        try {
            result = TaskDao.finish(task, TaskStatusEnum.SUCCESS, post(instance, parameter), null);
        } catch (IOException | RuntimeException e) {
            logger.error("模型调用失败", e);
            result = TaskDao.finish(task, TaskStatusEnum.FAIL, null, Constant.internalError(e.getMessage()));
        }
        // Reported for SUCCESS and FAIL alike; the notifier drops the task's context if one was
        // registered.
        AsyncTaskNotifier.taskEnded(result);
        return result;
    }

    /**
     * POSTs the service parameters to the instance and answers the reply. A streamed reply is read
     * line by line until it ends or stopStream has put "[STOP]" under "ST_ST_" plus the task id.
     */
    private String post(DynamicObject instance, RequestParameter parameter) throws IOException {
        String url = StringUtils.isNotEmpty(instance.getString("host"))
                ? String.format("%s://%s:%s/%s", instance.get("protocol"), instance.get("host"), instance.get("port"), instance.get("contexturl"))
                : instance.getString("modelurl");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // The secret key is sent as a Bearer token only when the instance has one.
        if (StringUtils.isNotEmpty(instance.getString("usersecretkey"))) {
            connection.setRequestProperty("Authorization", "Bearer " + instance.getString("usersecretkey"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The parameter string is written as UTF-8 bytes; a null serviceParams throws here,
            // and call turns that into a FAIL row.
            out.write(parameter.getServiceParams().getBytes(StandardCharsets.UTF_8));
        }
        String stopKey = "ST_ST_" + parameter.getContext().getTaskId();
        StringBuilder reply = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The flag is checked before each line is appended, so a stop takes effect only
                // when the next line arrives. The reply read so far is kept, and the task still
                // ends as SUCCESS.
                if (parameter.getContext().isStream() && "[STOP]".equals(CacheHelper.getString(stopKey))) {
                    logger.info("流式调用已停止，任务{}", parameter.getContext().getTaskId());
                    break;
                }
                // Lines are joined with a newline and no trailing one, so lines a and b give "a",
                // newline, "b".
                reply.append(reply.length() > 0 ? "\n" : "").append(line);
            }
        } finally {
            // Disconnects in finally, so the connection is released on success, stop or read
            // error.
            connection.disconnect();
        }
        return reply.toString();
    }
}
