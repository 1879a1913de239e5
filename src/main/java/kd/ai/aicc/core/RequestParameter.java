/*
 * Carries one model call's target and payload: the product instance and tenant, the service number
 * that picks the service, the parameter string posted as the request body, and a Context of run
 * options. LocalClient fills in a missing Context and a zero task id before use, so callers may
 * leave both unset.
 */
package kd.ai.aicc.core;

/**
 * A request to call a model service.
 */
public class RequestParameter {
    private String prodInstCode;
    private String tenantId;
    private String serviceNumber;
    private String serviceParams;
    /**
     * May be null; LocalClient.start then creates an empty Context.
     */
    private Context context;

    public String getProdInstCode() {
        return prodInstCode;
    }

    public void setProdInstCode(String prodInstCode) {
        this.prodInstCode = prodInstCode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getServiceParams() {
        return serviceParams;
    }

    public void setServiceParams(String serviceParams) {
        this.serviceParams = serviceParams;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Where a call comes from and how it runs.
     */
    public static class Context {
        private int priority;
        private int pageCount;
        /**
         * When true, LocalClient.post checks the stop flag in the aicc cache before taking each
         * reply line; when false, the flag is ignored.
         */
        private boolean stream;
        private boolean encrypt;
        private String sourceCode;
        private String scene;
        private String sceneSessionId;
        private String sourceLogColumn;
        /**
         * Zero means unset: LocalClient.start then takes a new id from TaskDao.genTaskID and
         * writes it back here, so the caller can read the id afterwards. The same id names the
         * task row and forms the stop key ST_ST_ plus the id.
         */
        private long taskId;

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public boolean isStream() {
            return stream;
        }

        public void setStream(boolean stream) {
            this.stream = stream;
        }

        public void setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public void setScene(String scene) {
            this.scene = scene;
        }

        public void setSceneSessionId(String sceneSessionId) {
            this.sceneSessionId = sceneSessionId;
        }

        public void setSourceLogColumn(String sourceLogColumn) {
            this.sourceLogColumn = sourceLogColumn;
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }
    }
}
