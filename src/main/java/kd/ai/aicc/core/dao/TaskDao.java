/*
 * Reads and writes aicc_task rows: createTask saves a new RUNNING row, finish overwrites the same
 * object with the end state and saves it again, and toResult copies a row into a TaskResult.
 * Callers pass the object from createTask to finish so that both saves touch one row.
 * queryTaskResult reads rows back by id.
 */
package kd.ai.aicc.core.dao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Task rows (aicc_task), one for every model call.
 */
public class TaskDao {
    public static long genTaskID() {
        // The id is made here, apart from any save, so callers can fix it before the row exists.
        return ID.genLongId();
    }

    /** Saves a RUNNING task of a call to the service's instance (null when it has none). */
    public static DynamicObject createTask(long taskId, Object serviceId, DynamicObject instance, String params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("aicc_task");
        task.set("id", taskId);
        task.set("service", serviceId);
        // Only the instance's primary key is stored; a null instance leaves the field null, as for
        // a service with no enabled instance.
        task.set("instance", instance == null ? null : instance.getPkValue());
        task.set("params", params);
        task.set("status", TaskStatusEnum.RUNNING.getValue());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /** Saves how the task ended: its result, or its error. */
    public static TaskResult finish(DynamicObject task, TaskStatusEnum status, String result, ErrorCode error) {
        // All four fields are overwritten, so a success clears any earlier error and a failure
        // sets result to null.
        task.set("status", status.getValue());
        task.set("result", result);
        task.set("errcode", error == null ? null : error.getCode());
        task.set("errmsg", error == null ? null : error.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return toResult(task);
    }

    public static List<TaskResult> queryTaskResult(long[] taskIds) {
        // Ids are boxed into a list for the in filter; ids with no row are simply absent from the
        // answer.
        List<Long> ids = Arrays.stream(taskIds).boxed().collect(Collectors.toList());
        // Only the five fields that toResult reads are queried.
        return QueryServiceHelper.query("aicc_task", "id,status,result,errcode,errmsg",
                new QFilter[]{new QFilter("id", "in", ids)}).stream().map(TaskDao::toResult).collect(Collectors.toList());
    }

    public static TaskResult toResult(DynamicObject task) {
        TaskResult result = new TaskResult();
        // The id is read as text and parsed to a long.
        result.setId(Long.parseLong(task.getString("id")));
        result.setStatus(task.getString("status"));
        result.setResult(task.getString("result"));
        result.setErrCode(task.getString("errcode"));
        result.setErrMsg(task.getString("errmsg"));
        return result;
    }
}
