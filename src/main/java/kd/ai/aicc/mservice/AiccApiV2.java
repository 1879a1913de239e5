/*
 * Exposes an OpenAPI controller under "aicc" that runs algorithm services synchronously or
 * asynchronously, queries task results, registers tenants, switches tenants on or off, and lists
 * the service catalog. Each public endpoint first calls validApiPermission with an entity number
 * and a permission item id for the current user. The tenant, service-call and task-query endpoints
 * return a failure with code "1000" when that check fails, while getAllService instead reacts to
 * an "error" key set by getAllAiccService. Service calls go through checkParameter and are then
 * handed to a fresh LocalClient. Tenant registration reuses getAllAiccService, so its response
 * carries the service catalog plus the new tenant's primary key.
 */
package kd.ai.aicc.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.DeployMethod;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

@ApiController(value = "aicc", desc = "AI能力中心api V2.0 接口")
public class AiccApiV2 {
	/**
	 * Shared by every endpoint for request and permission logging.
	 */
	private static final Log logger = LogFactory.getLog(AiccApiV2.class);

    /**
     * Logs the service number before the permission check; the returned TaskResult comes straight
     * from the client's synchronous call.
     */
    @ApiPostMapping("/service/sync")
    public CustomApiResult<@ApiResponseBody(value = "算法(JSON)结果", example = "TaskResult:ApiResult") TaskResult> syncService(
            @ApiRequestBody("算法请求参数") RequestParameter apiRequest) throws KDBizException {
        logger.info("同步模型服务{}", apiRequest.getServiceNumber());
        // Service endpoints check against the aicc_service entity, while task queries use
        // aicc_task with the same permission item id.
        boolean hasPermission = validApiPermission("aicc_service","47150e89000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_11", "ai-aicc-mservice"));
        }
    	
        // Validation failures inside callService are thrown as KDBizException out of this method
        // rather than wrapped in a fail result.
        TaskResult taskResult = callService(apiRequest, false);
        return CustomApiResult.success(taskResult);
    }

    /**
     * Same flow as syncService, except the permission check runs before logging and the client's
     * asynchronous path produces the TaskResult.
     */
    @ApiPostMapping("/service/async")
    public CustomApiResult<@ApiResponseBody(value = "任务ID", example = "TaskResult:ApiResult") TaskResult> asyncService(
            @ApiRequestBody("算法请求参数") RequestParameter apiRequest) throws KDBizException {
        boolean hasPermission = validApiPermission("aicc_service","47150e89000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_11", "ai-aicc-mservice"));
        }
        logger.info("异步模型服务{}", apiRequest.getServiceNumber());
        TaskResult taskResult = callService(apiRequest, true);
        return CustomApiResult.success(taskResult);
    }

    /**
     * A new LocalClient is built per call, so no client state is shared between requests;
     * checkParameter must pass before either client path runs.
     */
    private TaskResult callService(RequestParameter apiRequest, boolean isAsync) {
        IClient client = new LocalClient();
        checkParameter(apiRequest);
        TaskResult taskResult;
        if (isAsync) {
            taskResult = client.asyncService(apiRequest);
        } else {
            taskResult = client.syncService(apiRequest);
        }

        return taskResult;
    }

    /**
     * Checks stop at the first failure: the deployment method first, so other deployments get the
     * cloud-only error without any field checks, then product instance code, tenant id and service
     * number, and finally the service lookup.
     */
    private void checkParameter(RequestParameter apiRequest) {
        DeployMethod deployMethod = DeployMethod.getDeployMethod();
        if (DeployMethod.PUBLIC_CLOUND_SERVER != deployMethod && DeployMethod.PRIVATE_CLOUND != deployMethod) {
            throw new KDBizException(Constant.getONLY_SUPPORT_CLOUD_SERVER_ERROR());
        }
        if (StringUtils.isEmpty(apiRequest.getProdInstCode())) {
            throw new KDBizException(Constant.nullError("product instant code"));
        }
        if (StringUtils.isEmpty(apiRequest.getTenantId())) {
            throw new KDBizException(Constant.nullError("tenant id"));
        }

        if (StringUtils.isEmpty(apiRequest.getServiceNumber())) {
            throw new KDBizException(Constant.nullError("service number"));
        }

        // The lookup uses the account id from the request context, not the tenantId carried in the
        // request.
        if (DataManager.getInstance().findServiceByNumber(RequestContext.get().getAccountId(), apiRequest.getServiceNumber()) == null) {
            throw new KDBizException(Constant.serviceDataError(apiRequest.getServiceNumber()));
        }
    }

    @ApiPostMapping("/query/onetask")
    public CustomApiResult<@ApiResponseBody(value = "任务结果", example = "TaskResult:ApiResult") TaskResult> queryTaskResult(
            @ApiParam("任务ID") long taskId) {
        boolean hasPermission = validApiPermission("aicc_task","47150e89000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_11", "ai-aicc-mservice"));
        }
        // The single id is wrapped in a one-element array so the batch DAO query can be reused.
        List<TaskResult> results = TaskDao.queryTaskResult(new long[]{taskId});
        TaskResult result;
        if (!results.isEmpty()) {
            result = results.get(0);
        } else {
            result = new TaskResult();
            result.setId(taskId);
            result.setStatus(TaskStatusEnum.CREATE.getValue());
            result.setErrMsg("task-not-exists");
        }
        return CustomApiResult.success(result);
    }

    @ApiPostMapping("/query/batch")
    public CustomApiResult<@ApiResponseBody(value = "任务结果", example = "List<TaskResult>>:ApiResult") List<TaskResult>> queryTaskListResult(
            @ApiParam("任务ID列表") long[] taskList) {
        boolean hasPermission = validApiPermission("aicc_task","47150e89000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_11", "ai-aicc-mservice"));
        }
        // Whatever the DAO returns is passed through as is; unlike queryTaskResult, no placeholder
        // entries are added here.
        return CustomApiResult.success(TaskDao.queryTaskResult(taskList));
    }

    @ApiPostMapping("/initializePublicAiccService")
    public CustomApiResult<Object> initializePublicAiccService(@Valid @ApiParam(required = true, value = "租户id") String tenatId,
                                                               @Valid @ApiParam(required = true, value = "产品编码") String prodInstCode,
                                                               @Valid @ApiParam(required = true, value = "租户类型") String tenatType,
                                                               @Valid @ApiParam(required = true, value = "租户名称") String tenatName,
                                                               @Valid @ApiParam(required = true, value = "租户编码") String tenatCode) {

        // Tenant endpoints check the aicc_tenant entity with a permission item id different from
        // the one used by service and task endpoints.
        boolean hasPermission = validApiPermission("aicc_tenant","47156aff000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_11", "ai-aicc-mservice"));
        }
        logger.info("初始化接口，租户名称：" + tenatName);
        // A tenant counts as a duplicate only when code, name, type, tenant id and product code
        // all match an existing record; for example, the same code with a different name passes
        // this check and gets saved.
        QFilter[] qFilter = {new QFilter("number","=",tenatCode),
                new QFilter("name", "=", tenatName),
                new QFilter("tenanttype", "=", tenatType),
                new QFilter("cqtenantid", "=", tenatId),
                new QFilter("prodinstid", "=", prodInstCode)};
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("aicc_tenant", qFilter);
        if (obj != null) {
            logger.info("重复的租户，不允许重复注册");
            return CustomApiResult.fail("1000", "duplicate TenatInfo,cant not initialize");
        }
        // New tenants are created with status "C" and enable set to 1, and the calling user is
        // recorded as creator.
        obj = BusinessDataServiceHelper.newDynamicObject("aicc_tenant");
        obj.set("number",tenatCode);
        obj.set("name", tenatName);
        obj.set("tenanttype", tenatType);
        obj.set("cqtenantid", tenatId);
        obj.set("prodinstid", prodInstCode);
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("status", "C");
        obj.set("enable", 1);
        // Save is given a one-element array, so result[0] is the saved tenant whose primary key is
        // returned as "tenantId".
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{obj});
        // getAllAiccService runs its own aicc_service permission check; if it fails, the map holds
        // only "error" plus tenantId, and it is still returned as success after the tenant was
        // saved.
        Map<String, Object> response = getAllAiccService();
        response.put("tenantId", ((DynamicObject) result[0]).getPkValue());
        return CustomApiResult.success(response);
    }
    
    @ApiPostMapping("/updateTenantStatus")
    public CustomApiResult<Object> updateTenantStatus(@Valid @ApiParam(required = true, value = "租户id") Long tenantId,
    		@Valid @ApiParam(required = true, value = "状态") int enable) {
        boolean hasPermission = validApiPermission("aicc_tenant","47156aff000000ac");
        if (!hasPermission) {
            return CustomApiResult.fail("1000", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_15178604", "ai-aicc-mservice"));
        }
        logger.info("更新租户使用状态接口，租户id：" + tenantId);
        // The tenant is located by primary key alone; enable is stored exactly as passed.
        QFilter[] qFilter = {new QFilter("id","=",tenantId)};
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("aicc_tenant", qFilter);
        if (obj != null) {
            logger.info("更新租户使用状态,租户名称："+obj.getString("name"));
            logger.info("状态："+enable);
            obj.set("enable", enable);
            SaveServiceHelper.save(new DynamicObject[]{obj});
            return CustomApiResult.success("updateTenantStatus success");
        } else {
            // An unknown id leaves data unchanged and returns a "1000" failure.
            return CustomApiResult.fail("1000", "errror tenantId");
        }
    }

    /**
     * Converts the "error" key from getAllAiccService into a failure with code "-1"; otherwise the
     * whole map is returned.
     */
    @ApiPostMapping("/getAllService")
    public CustomApiResult<Object> getAllService() {
        Map<String, Object> response = getAllAiccService();
        Object error = response.get("error");
        if (error != null) {
            return CustomApiResult.fail("-1", error.toString());
        } else {
            return CustomApiResult.success(response);
        }
    }

    /**
     * Returns a map holding either only "error" on a permission failure, or "serviceTypes" and
     * "services" lists.
     */
    private Map<String, Object> getAllAiccService() {
        Map<String, Object> response = new HashMap<>();
        boolean hasPermission = validApiPermission("aicc_service","47150e89000000ac");
        if (!hasPermission) {
            response.put("error", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AiccApiV2_15178604", "ai-aicc-mservice"));
            return response;
        }
        // No filter is passed, so every service type and every service row is read, each limited
        // to the listed fields.
        DynamicObjectCollection serviceTypeCollection = QueryServiceHelper.query("aicc_servicetype",
                "id,number,name", null);
        DynamicObjectCollection serviceCollection = QueryServiceHelper.query("aicc_service",
                "id,number,name,createtime,supportstream,enable,group,requestsample,requestsample_tag,responsesample,"
                        + "responsesample_tag,version,desc,status", null);
        // Each row is serialized to a map using its entity's metadata, giving one map per service
        // or service type.
        List<Map<String, Object>> services = DynamicObjectUtil.serializeToMap(
                serviceCollection.toArray(new DynamicObject[serviceCollection.size()]), EntityMetadataCache.getDataEntityType("aicc_service"));
        List<Map<String, Object>> serviceTypes = DynamicObjectUtil.serializeToMap(
                serviceTypeCollection.toArray(new DynamicObject[serviceTypeCollection.size()]),
                EntityMetadataCache.getDataEntityType("aicc_servicetype"));
        response.put("serviceTypes", serviceTypes);
        response.put("services", services);
        return response;
    }

    /**
     * 根据实体编号，权限项ID验证权限
     */
    private boolean validApiPermission(String entityNum, String permItemId) {
        // The app id is resolved from the app number "aicc" on every call before checking the
        // current user's permission on the given entity and item.
        logger.info("接口保存权限验证,entityNum:{},permItemId：{}", entityNum, permItemId);
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("aicc").getAppId();
        return PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
    }

}
