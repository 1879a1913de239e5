/*
 * Plain holder of a task row's id, status, result and error, filled by TaskDao.toResult from an
 * aicc_task row and returned to callers of the client.
 */
package kd.ai.aicc.core;

/**
 * The state of a model call's task.
 */
public class TaskResult {
    private long id;
    /**
     * One of the TaskStatusEnum names as text, such as RUNNING, SUCCESS or FAIL.
     */
    private String status;
    private String result;
    /**
     * Both error fields are null on success, since TaskDao.finish writes null for them when no
     * error is given.
     */
    private String errCode;
    private String errMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
