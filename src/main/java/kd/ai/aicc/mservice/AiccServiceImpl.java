/*
 * Exposes model-service operations through a map-based interface. It checks a service number,
 * builds a request for IClient and returns the task outcome, reads stored task results, maintains
 * the tenant, service and instance records, and lists the configured models by type. A model call
 * first checks the service through DataManager, then reserves a task id from TaskDao, registers
 * the async notifier for that id and only then invokes the client, so an id can be returned even
 * when the call fails. Instance creation and editing write aicc_service and aicc_instance records
 * through the BOS service helpers inside one new transaction.
 */
package kd.ai.aicc.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.AsyncTaskNotifier;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.DeployMethod;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.dao.EmbeddingConfigDao;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.embedding.EmbeddingConfig;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.service.AiccKdVisionDocParseService;
import kd.ai.aicc.core.service.AiccKdVisionV2DocParseService;
import kd.ai.aicc.core.service.AiccSimpleDocParseService;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Holds no per-instance state; the methods work through static DAOs, service helpers, CacheHelper
 * and the current RequestContext.
 */
public class AiccServiceImpl implements AiccService {
    private static final Log logger = LogFactory.getLog(AiccServiceImpl.class);
    /**
     * Key names used in the map built by getEmbeddingConfigById; SERVICENUMBER is also the field
     * read from the doc-parse config record in getCurrentDocServiceNumber.
     */
    public static final String LLMTYPEID = "llmtypeid";
    public static final String BATCHSIZE = "batchsize";
    public static final String SERVICENUMBER = "servicenumber";

    @Override
    public String postFile(FileInputStream fileInputStream) {
        return null;
    }


    @Override
    public Map<String, String> syncService(Map<String, String> context, String serviceNumber, String paramStr) {
        // The synchronous path also returns the task's result and status, because callService adds
        // those two entries only when isAsync is false.
        return callService(context, serviceNumber, paramStr, false);
    }


    @Override
    public Map<String, String> asyncService(Map<String, String> context, String serviceNumber, String paramStr) {
        // The asynchronous path returns only id, errorCode and message; the outcome is read later
        // with queryTaskResult or queryTaskListResult using the returned id.
        return callService(context, serviceNumber, paramStr, true);
    }


    @Override
    public Map<String, String> queryTaskResult(long taskId) {
        // A one-element id array is passed to the batch DAO lookup, and only the first returned
        // element is read.
        List<TaskResult> results = TaskDao.queryTaskResult(new long[]{taskId});
        Map<String, String> resultMap = new HashMap<>();
        if (!results.isEmpty()) {
            TaskResult result = results.get(0);
            resultMap.put("id", String.valueOf(taskId));
            resultMap.put("status", result.getStatus());
            resultMap.put("result", result.getResult());
            resultMap.put("errorCode", result.getErrCode());
            resultMap.put("message", result.getErrMsg());
        } else {
            resultMap.put("id", String.valueOf(taskId));
            resultMap.put("status", TaskStatusEnum.CREATE.getValue());
            resultMap.put("message", "task-not-exists");
        }
        return resultMap;
    }


    @Override
    public List<Map<String, String>> queryTaskListResult(long[] taskList) {
        // Builds one map per TaskResult returned, keyed by that result's own id. Unlike
        // queryTaskResult, an id with no stored result produces no entry, so the list can be
        // shorter than taskList and should be matched by id rather than by position.
        List<TaskResult> results = TaskDao.queryTaskResult(taskList);
        List<Map<String, String>> data = new ArrayList<>(results.size());
        for (TaskResult result : results) {
            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("id", String.valueOf(result.getId()));
            resultMap.put("status", result.getStatus());
            resultMap.put("result", result.getResult());
            resultMap.put("errorCode", result.getErrCode());
            resultMap.put("message", result.getErrMsg());
            data.add(resultMap);
        }
        return data;
    }


    @Override
    public void stopStream(long taskId) {
        // Only writes a stop marker into CacheHelper under a key built from the task id, for
        // example ST_ST_42 for task 42; the task record itself is not changed here.
        CacheHelper.putString("ST_ST_" + taskId, "[STOP]");
    }

    /**
     * 业务执行服务化接口统一方法
     *
     * @param contextMap    业务执行上下文信息(e.g. sourceCode->来源于for等)
     * @param serviceNumber 服务编码
     * @param paramStr      调用服务的参数信息(e.g. JSON)
     * @param isAsync       是否异步
     * @return 执行服务化接口后的结果
     */
    private Map<String, String> callService(Map<String, String> contextMap, String serviceNumber, String paramStr, boolean isAsync) {
        // Validation failures, client results and caught exceptions are all reported as map
        // entries rather than thrown. Errors raised before the try block, such as a non-numeric
        // priority in parseInt, still propagate to the caller.
        Map<String, String> resultMap = new HashMap<>();
        // An ErrorCode comes back only for an unknown service number, or for a service without
        // instances whose model type is not DOC_PARSE. A null result lets the call proceed, and
        // the variable stays null for reuse in the catch block.
        ErrorCode errorCode = checkParameter(contextMap, serviceNumber, paramStr, isAsync);
        // On a validation failure no task id is generated, so the map holds just errorCode and
        // message and has no id entry.
        if (errorCode != null) {
            resultMap.put("errorCode", errorCode.getCode());
            resultMap.put("message", errorCode.getMessage());
            return resultMap;
        }

        IClient client = IClient.getInstance();
        RequestParameter parameter = new RequestParameter();
        // Tenant and product instance identity come from Utils, not from the caller; paramStr is
        // forwarded unchanged as the service parameters.
        parameter.setProdInstCode(Utils.getProdInstCode());
        parameter.setTenantId(Utils.getTenantID());
        parameter.setServiceNumber(serviceNumber);
        parameter.setServiceParams(paramStr);
        RequestParameter.Context context = new RequestParameter.Context();
        // With a null or empty contextMap the Context keeps its defaults and the maasParam
        // fallback below is not tried.
        if (contextMap != null && !contextMap.isEmpty()) {
            // Missing or empty values become 0 or false through parseInt and parseBoolean.
            context.setPriority(parseInt(contextMap, "priority"));
            context.setPageCount(parseInt(contextMap, "pagecount"));
            context.setStream(parseBoolean(contextMap, "stream"));
            context.setEncrypt(parseBoolean(contextMap, "isEncrypt"));
            String sourceCode = contextMap.get("sourceCode");
            // 此处用于入口来源区分来自哪个入口调用的模型，如果sourceCode为null，读取来自maas接口调用的ai助手信息（如果有）
            if (sourceCode == null) {
                // The fallback reads a JSON map cached per trace id under maasParam. When one is
                // present it replaces contextMap entirely, so the scene fields set below and the
                // map handed to AsyncTaskNotifier come from the cache, while priority, pagecount,
                // stream and isEncrypt were already taken from the caller's map.
                String traceId = RequestContext.get().getTraceId();
                IAppCache maasCache = EngineCacheUtil.getAppCache(traceId);
                String traceCacheStr = maasCache.get("maasParam", String.class);
                if (traceCacheStr != null) {
                    contextMap = JSON.parseObject(traceCacheStr, Map.class);
                }
            }
            context.setSourceCode(contextMap.get("sourceCode"));
            context.setScene(contextMap.get("scene"));
            context.setSceneSessionId(contextMap.get("sceneSessionId"));
            context.setSourceLogColumn(contextMap.get("aiccLogKey"));
        }
        parameter.setContext(context);
        // 先生成ID
        long taskId = TaskDao.genTaskID();
        // The id is attached to the context before the client call, so the notifier registration
        // and the request share it. The catch block returns this same id.
        parameter.getContext().setTaskId(taskId);
        try {
            // Registered before the client is invoked, keyed by taskId, with whichever contextMap
            // is current at this point (possibly the cached maasParam map).
            AsyncTaskNotifier.setAsyncNotifyService(taskId, contextMap);
            TaskResult taskResult;
            if (isAsync) {
                taskResult = client.asyncService(parameter);
            } else {
                taskResult = client.syncService(parameter);
                resultMap.put("result", taskResult.getResult());
                resultMap.put("status", taskResult.getStatus());
            }
            // On success the id comes from the returned TaskResult, not from the local taskId.
            resultMap.put("id", String.valueOf(taskResult.getId()));
            resultMap.put("errorCode", taskResult.getErrCode());
            resultMap.put("message", taskResult.getErrMsg());
        } catch (Exception exp) {
            // The code reported is the KDBizException's own ErrorCode when that code is non-empty;
            // any other exception becomes Constant.internalError with the exception message. For
            // example, a NullPointerException thrown inside client.syncService yields
            // internalError(message), and the map holds errorCode, message and the pre-generated
            // id, with no result or status.
            logger.error(exp.getMessage(), exp);
            if (exp instanceof KDBizException) {
                errorCode = ((KDBizException) exp).getErrorCode();
            }
            if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
                errorCode = Constant.internalError(exp.getMessage());
            }
            resultMap.put("errorCode", errorCode.getCode());
            resultMap.put("message", errorCode.getMessage());
            resultMap.put("id", String.valueOf(taskId));
        }
        return resultMap;
    }

    private ErrorCode checkParameter(Map<String, String> contextMap, String serviceNumber, String paramStr, boolean isAsync) {
        // The service is looked up by number within the current account. DOC_PARSE services pass
        // even with no instances, which matches getDocParseList reporting every document-parse
        // service as active.
        Service service = DataManager.getInstance().findServiceByNumber(RequestContext.get().getAccountId(), serviceNumber);
        if (service == null) {
            return Constant.serviceDataError(serviceNumber);
        }
        if (service.getInstances() == null || service.getInstances().isEmpty()) {
            if (!service.getModelType().equals(ModelType.DOC_PARSE.getValue())) {
                return Constant.serviceNoInstanceDataError(serviceNumber);
            }
        }
        return null;
    }


    /**
     * Returns 0 for a missing or empty value; otherwise Integer.parseInt is applied, so "3" gives
     * 3 and "high" throws NumberFormatException out of callService.
     */
    private int parseInt(Map<String, String> contextMap, String key) {
        String val = contextMap.get(key);
        if (StringUtils.isNotEmpty(val)) {
            return Integer.parseInt(val);
        }
        return 0;
    }

    /**
     * Returns false for a missing or empty value; otherwise Boolean.parseBoolean is applied, which
     * gives true only for "true" in any letter case, so "1" or "yes" give false.
     */
    private boolean parseBoolean(Map<String, String> contextMap, String key) {
        String val = contextMap.get(key);
        if (StringUtils.isNotEmpty(val)) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }

    /**
     * Ensures one tenant record with a fixed id exists and carries the current tenant id and
     * product instance code. This runs only for the public-cloud-client and private-cloud deploy
     * methods; any other method returns FALSE without touching data. TRUE means the record was
     * created or refreshed.
     */
    public Boolean initTenant() {
        // 检查是否是私有云
        DeployMethod deployMethod = Utils.checkLicenseType();
        if (DeployMethod.PUBLIC_CLOUND_CLIENT != deployMethod && DeployMethod.PRIVATE_CLOUND != deployMethod) {
            logger.info("微服务接口———无需初始化");
            return Boolean.FALSE;
        }
        logger.info("微服务接口———开始初始化");
        // The number text is the same digits as the fixed id used in the lookup below and stored
        // on a new record.
        String T_NUMBER = "900000001";
        // 查询ID为900000001的租户是否存在
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("aicc_tenant",
                new QFilter[]{new QFilter("id", "=", 900000001L)});
        if (tenant == null) {
            logger.info("微服务接口———新建一条租户信息");
            //新建一个租户记录
            DynamicObject newTenant = BusinessDataServiceHelper.newDynamicObject("aicc_tenant");
            newTenant.set("id", 900000001L);
            newTenant.set("number", T_NUMBER);
            newTenant.set("name", ResManager.loadKDString("私有云租户", "TenantListPlugin_0",
                    "ai-aicc-mservice"));
            newTenant.set("cqtenantid", Utils.getTenantID());
            newTenant.set("prodinstid", Utils.getProdInstCode());
            newTenant.set("enable", "1");
            newTenant.set("status", "C");
            newTenant.set("creator", 1);
            newTenant.set("tenanttype", "private");
            SaveServiceHelper.save(new DynamicObject[]{newTenant});
        } else {
            // Both stored codes are compared with the current ones and replaced when they differ;
            // update runs even when nothing changed.
            String tenantId = tenant.getString("cqtenantid");
            if (!tenantId.equals(Utils.getTenantID())) {
                logger.info("租户id发生变化，更新");
                tenant.set("cqtenantid", Utils.getTenantID());
            }
            String prodinstid = tenant.getString("prodinstid");
            if (!prodinstid.equals(Utils.getProdInstCode())) {
                logger.info("产品实例码发生变化，更新");
                tenant.set("prodinstid", Utils.getProdInstCode());
            }
            SaveServiceHelper.update(new DynamicObject[]{tenant});
        }
        return Boolean.TRUE;
    }

    @Override
    public List<Map<String, Object>> queryInstance(String groupNumber, String serviceNumber, String instanceNumber) {
        // Only instances with enable 1 and status C are returned, newest first. Each empty
        // argument adds no filter, so with all three empty every instance passing the two fixed
        // filters is listed.
        ArrayList<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));//是否启用
        filters.add(new QFilter("status", "=", "C"));//实例状态-启用
        if (StringUtils.isNotEmpty(groupNumber)) {
            logger.info("groupNumber" + groupNumber);
            // The group is matched through the instance's service reference, so an instance
            // qualifies by the group of the service it belongs to.
            filters.add(new QFilter("service.group.number", "=", groupNumber));//服务分组编码
        }
        if (StringUtils.isNotEmpty(serviceNumber)) {
            logger.info("serviceNumber" + serviceNumber);
            filters.add(new QFilter("service.number", "=", serviceNumber));//服务编码
        }
        if (StringUtils.isNotEmpty(instanceNumber)) {
            logger.info("instanceNumber" + instanceNumber);
            filters.add(new QFilter("number", "=", instanceNumber));//实例编码
        }
        DynamicObjectCollection objs = QueryServiceHelper.query("aicc_instance",
                "id,number,name,service.name,service.number,status,enable,maxparallel,authtype,usersecretkey,clientid,secretkey,protocol,contexturl,host,port",
                filters.toArray(new QFilter[filters.size()]), "createtime desc");
        // Rows are serialized with the aicc_instance metadata, so the map keys follow the field
        // list selected above.
        List<Map<String, Object>> instances = DynamicObjectUtil.serializeToMap
                (objs.toArray(new DynamicObject[objs.size()]), EntityMetadataCache.getDataEntityType("aicc_instance"));
        return instances;
    }

    @Override
    public Map<String, String> saveInstance(Map<String, Object> instanceInfo, String serviceNumber, String serviceName, Boolean isSupportstream, String groupNumber) {

        // Everything below runs in a new transaction. A thrown exception, or a rejected instance
        // name, authtype or maxparallel after a new service was saved (3.2.1), rolls it back.
        TXHandle tx = TX.requiresNew();
        try {
            // id, number and message are pre-filled with empty strings, so a returned map has all
            // three keys whichever branch exits; validation failures are signalled only through
            // message.
            Map<String, String> response = new HashMap<>(3);
            response.put("id", "");
            response.put("number", "");
            response.put("message", "");
            // 1,构造实例信息参数内容
            if (instanceInfo == null) {
                response.put("message", "instanceInfo must input");
                return response;
            }
            // A non-null id whose text is empty still falls through to the create branch.
            if (instanceInfo.get("id") != null && StringUtils.isNotEmpty(String.valueOf(instanceInfo.get("id")))) {
                // 2,实例ID不为空，编辑实例
                DynamicObject instance = BusinessDataServiceHelper.loadSingle("aicc_instance", new QFilter[]{new QFilter("id", "=", instanceInfo.get("id"))});
                // Editing works like a patch: only keys present with non-null values overwrite
                // fields, so passing null leaves a field unchanged. An unknown id returns instance
                // data not exist without saving anything.
                if (instance != null) {
                    //修改实例信息
                    logger.info("开始修改实例");
                    if (instanceInfo.get("name") != null) {
                        instance.set("name", instanceInfo.get("name"));
                    }
                    if (instanceInfo.get("maxparallel") != null) {
                        instance.set("maxparallel", instanceInfo.get("maxparallel"));
                    }
                    if (instanceInfo.get("paralleltype") != null) {
                        instance.set("paralleltype", instanceInfo.get("paralleltype"));
                    }
                    if (instanceInfo.get("authtype") != null) {
                        instance.set("authtype", instanceInfo.get("authtype"));
                    }
                    if (instanceInfo.get("usersecretkey") != null) {
                        instance.set("usersecretkey", instanceInfo.get("usersecretkey"));
                    }
                    if (instanceInfo.get("clientid") != null) {
                        instance.set("clientid", instanceInfo.get("clientid"));
                    }
                    if (instanceInfo.get("secretkey") != null) {
                        instance.set("secretkey", instanceInfo.get("secretkey"));
                    }
                    if (instanceInfo.get("protocol") != null) {
                        instance.set("protocol", instanceInfo.get("protocol"));
                    }
                    if (instanceInfo.get("contexturl") != null) {
                        instance.set("contexturl", instanceInfo.get("contexturl"));
                    }
                    if (instanceInfo.get("host") != null) {
                        instance.set("host", instanceInfo.get("host"));
                    }
                    if (instanceInfo.get("port") != null) {
                        instance.set("port", instanceInfo.get("port"));
                    }
                    // The current user is stamped as modifier on every successful edit.
                    instance.set("modifier", RequestContext.get().getCurrUserId());
                    SaveServiceHelper.save(new DynamicObject[]{instance});
                    response.put("id", instance.getPkValue().toString());
                    response.put("number", instance.getString("number"));
                    response.put("message", "modify instance success");
                } else {
                    response.put("message", "instance data not exist");
                    return response;
                }
            } else {
                // 3,新建实例
                logger.info("开始创建实例");
                // 3.1,验证服务编码是否传入
                if (StringUtils.isEmpty(serviceNumber)) {
                    response.put("message", "serviceNumber must input");
                    return response;
                }
                Object serviceId;
                // 3.2,检查服务是否存在，不存在则创建
                DynamicObject serviceObj = QueryServiceHelper.queryOne("aicc_service", "id", new QFilter[]{new QFilter("number", "=", serviceNumber)});
                if (serviceObj == null) {
                    // 3.2.1,服务不存在，创建服务
                    logger.info("不存在服务，创建服务，服务编码：" + serviceNumber);
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("aicc_service");
                    obj.set("number", serviceNumber);
                    // A supplied serviceName must not match any existing service name. When it is
                    // absent the service number is used as the name, with no duplicate check.
                    if (StringUtils.isNotEmpty(serviceName)) {
                        // 3.2.2,判断名称是否重复
                        if (QueryServiceHelper.exists("aicc_service", new QFilter[]{new QFilter("name", "=", serviceName)})) {
                            response.put("message", "duplicate serviceName");
                            return response;
                        }
                        obj.set("name", serviceName);
                    } else {
                        obj.set("name", serviceNumber);
                    }
                    //是否支持流模式
                    if (isSupportstream != null && !Boolean.FALSE.equals(isSupportstream)) {
                        obj.set("supportstream", "1");
                    } else {
                        obj.set("supportstream", "0");
                    }
                    // An unknown group number returns before anything is saved.
                    if (StringUtils.isNotEmpty(groupNumber)) {
                        DynamicObject serviceType = QueryServiceHelper.queryOne("aicc_servicetype", "id", new QFilter[]{new QFilter("number", "=", groupNumber)});
                        if (serviceType != null) {
                            obj.set("group", serviceType.get("id"));
                        } else {
                            response.put("message", "groupNumber data not exist");
                            return response;
                        }
                    }
                    //服务描述/备注
                    obj.set("desc", ResManager.loadKDString("接口创建", "AiccServiceImpl_15178605", "ai-aicc-mservice"));
                    // New services are saved with status A and enabled; the instance created below
                    // gets status C.
                    obj.set("status", "A");
                    obj.set("enable", 1);
                    obj.set("creator", RequestContext.get().getCurrUserId());
                    Object[] result = SaveServiceHelper.save(new DynamicObject[]{obj});
                    // The primary key of the saved service is taken from the returned array so the
                    // instance can reference it.
                    serviceId = ((DynamicObject) result[0]).getPkValue();
                } else {
                    logger.info("服务已存在，服务编码：" + serviceNumber);
                    serviceId = serviceObj.get("id");
                }
                // The service is reloaded in full so the new instance can be added as a row of its
                // entryentity collection and written by saving the service.
                DynamicObject service = BusinessDataServiceHelper.loadSingle(serviceId, "aicc_service");
                //实例信息
                DynamicObjectCollection instanceCollection = (DynamicObjectCollection) service.get("entryentity");
                DynamicObject instanceObj = instanceCollection.addNew();
                // The instance number comes from the aicc_instance code rule for the current org,
                // and is drawn before the input checks below.
                String number = CodeRuleServiceHelper.getNumber("aicc_instance", instanceObj, String.valueOf(RequestContext.get().getOrgId()));
                //名称
                if (instanceInfo.get("name") == null || StringUtils.isEmpty(instanceInfo.get("name").toString())) {
                    response.put("message", "instanceInfo.name must input");
                    tx.markRollback();
                    return response;
                }
                //认证方式
                if (instanceInfo.get("authtype") == null || StringUtils.isEmpty(instanceInfo.get("authtype").toString())) {
                    response.put("message", "instanceInfo.authtype must input");
                    tx.markRollback();
                    return response;
                }
                //并发类型
                if (instanceInfo.get("paralleltype") == null) {
                    instanceObj.set("paralleltype", "QPS");
                } else {
                    instanceObj.set("paralleltype", instanceInfo.get("paralleltype"));
                }
                //最大并发数
                if (instanceInfo.get("maxparallel") == null) {
                    response.put("message", "instanceInfo.maxparallel must input");
                    tx.markRollback();
                    return response;
                }
                //请求地址
                String modelUrl = "";
                if (instanceInfo.get("host") != null) {
                    modelUrl = String.format("%s://%s:%s/%s", instanceInfo.get("protocol"), instanceInfo.get("host"), instanceInfo.get("port"), instanceInfo.get("contexturl"));
                    instanceObj.set("modelurl", modelUrl);
                } else {
                    instanceObj.set("modelurl", instanceInfo.get("modelurl"));
                }
                instanceObj.set("number", number);
                instanceObj.set("name", instanceInfo.get("name"));
                instanceObj.set("maxparallel", instanceInfo.get("maxparallel"));
                instanceObj.set("authtype", instanceInfo.get("authtype"));
                instanceObj.set("usersecretkey", instanceInfo.get("usersecretkey"));
                instanceObj.set("clientid", instanceInfo.get("clientid"));
                instanceObj.set("secretkey", instanceInfo.get("secretkey"));
                // authurl is optional and is written only when present.
                if (instanceInfo.get("authurl") != null) {
                    instanceObj.set("authurl", instanceInfo.get("authurl"));
                }
                //实例状态-启用
                instanceObj.set("status", "C");
                //是否启用-true
                instanceObj.set("enable", "1");
                // The row references its parent service id; saving the whole service object is
                // what persists the new row.
                instanceObj.set("service", serviceId);
                SaveServiceHelper.save(new DynamicObject[]{service});
                // The instance primary key is read after the save, which assigns it.
                response.put("id", instanceObj.getPkValue().toString());
                response.put("number", number);
                response.put("message", "create instance success");
                logger.info("创建实例成功，实例编码：" + number);
            }
            return response;
        } catch (Exception ex) {
            // After logging and marking the rollback, the exception is rethrown unchanged, so
            // callers get it instead of a message map.
            logger.error("更新模型服务异常:", ex);
            tx.markRollback();
            throw ex;
        } finally {
            // close runs on every exit, including the early validation returns inside the try.
            if (tx != null) {
                tx.close();
            }
        }
    }

    @Override
    public Map<String, String> deleteInstance(String instanceNumber) {
        // Deletes an instance by number, but an instance that is still referenced is only
        // disabled. Both outcomes report issuccess true and are told apart by message; an unknown
        // number reports issuccess false.
        Map<String, String> response = new HashMap<>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aicc_instance", new QFilter[]{new QFilter("number", "=", instanceNumber)});
        if (dynamicObject != null) {
            BasedataEntityType instanceType = (BasedataEntityType) dynamicObject.getDataEntityType();
            //判断数据是否被引用，被引用则禁用
            BasedataEntityType subEntityType = (BasedataEntityType) instanceType.getSubEntityType(new ArrayList<>(0));
            boolean referenced = BaseDataRefrenceHelper.isRefrenced(subEntityType, dynamicObject.getPkValue());
            if (referenced) {
                logger.info("数据已被引用，无法删除，禁用数据，实例编码为：" + instanceNumber);
                // A referenced instance is kept and saved with enable 0.
                dynamicObject.set("enable", 0);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                response.put("issuccess", "true");
                response.put("message", "delete success,Data referenced");
            } else {
                logger.info("数据删除，实例编码为：" + instanceNumber);
                // Deletion filters on the loaded record's primary key rather than on the number.
                DeleteServiceHelper.delete("aicc_instance", new QFilter[]{new QFilter("id", "=", dynamicObject.getPkValue())});
                response.put("issuccess", "true");
                response.put("message", "delete success");
            }
        } else {
            response.put("issuccess", "false");
            response.put("message", "Data not exist ");
        }

        return response;
    }

    @Override
    public List<Map<String, Object>> getLlmList() {
        // Lists LLM services. active means at least one instance exists. limit is true when any of
        // the prompt, process or agent id tags is non-empty. modelTags is JSON text, and is []
        // when the service has no model info.
        List<Service> serviceList = ServiceDao.getModelList(ModelType.LLM.getValue());
        List<Map<String, Object>> result = new ArrayList<>(serviceList.size());
        for (Service service : serviceList) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", service.getNumber());
            map.put("name", service.getName());
            // 是否已启用
            map.put("active", !CollectionUtils.isEmpty(service.getInstances()));
            map.put("llmType", service.getLlmType());
            map.put("modelTags", JSON.toJSONString(service.getLlmModelInfo() != null ? service.getLlmModelInfo() : new ArrayList<>()));
            map.put("promptIdsTag", service.getPromptIdsTag());
            map.put("processIdsTag", service.getProcessIdsTag());
            map.put("agentIdsTag", service.getAgentIdsTag());
            map.put("servicetag", service.getServicetag());
            if (StringUtils.isNotEmpty(service.getAgentIdsTag()) || StringUtils.isNotEmpty(service.getProcessIdsTag()) || StringUtils.isNotEmpty(service.getPromptIdsTag())) {
                map.put("limit", true);
            } else {
                map.put("limit", false);
            }
            map.put("maxTokens", service.getMaxTokens());
            result.add(map);
        }
        return result;
    }

    @Override
    public Map<String, Object> getService(String serviceNumber) {
        return kd.ai.aicc.core.service.AiccService.queryLlmAiccService(serviceNumber);
    }

    @Override
    public List<Map<String, Object>> getRerankList() {
        // Same shape as getLlmList, restricted to RERANK services and without the tag, limit and
        // maxTokens entries.
        List<Service> serviceList = ServiceDao.getModelList(ModelType.RERANK.getValue());
        List<Map<String, Object>> result = new ArrayList<>(serviceList.size());
        for (Service service : serviceList) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", service.getNumber());
            map.put("name", service.getName());
            // 是否已启用
            map.put("active", !CollectionUtils.isEmpty(service.getInstances()));
            map.put("llmType", service.getLlmType());
            result.add(map);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getEmbeddingList() {
        // Lists EMBEDDING services, with the same fields as the rerank list plus embeddingId.
        List<Service> serviceList = ServiceDao.getModelList(ModelType.EMBEDDING.getValue());
        List<Map<String, Object>> result = new ArrayList<>(serviceList.size());
        for (Service service : serviceList) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", service.getNumber());
            map.put("name", service.getName());
            // 是否已启用
            map.put("active", !CollectionUtils.isEmpty(service.getInstances()));
            map.put("llmType", service.getLlmType());
            map.put("embeddingId", service.getEmbeddingId());
            result.add(map);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getDocParseList() {
        List<Service> serviceList = ServiceDao.getModelList(ModelType.DOC_PARSE.getValue());
        List<Map<String, Object>> result = new ArrayList<>(serviceList.size());
        for (Service service : serviceList) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", service.getNumber());
            map.put("name", service.getName());
            // active is fixed to true here, whereas the other lists derive it from the instances,
            // because checkParameter accepts document-parse services with no instances.
            map.put("active", true);
            map.put("llmType", service.getLlmType());
            result.add(map);
        }
        return result;
    }

    public String getCurrentDocServiceNumber(){
        // Loads every aicc_docparse_config row with no filter and returns the servicenumber of the
        // first row returned, or null when there are none.
        DynamicObject[] docConfig = BusinessDataServiceHelper.load("aicc_docparse_config","id,servicenumber",null);
        if (docConfig.length > 0){
            return docConfig[0].getString(SERVICENUMBER);
        }
        return null;
    }

    @Override
    public Map<String, Object> getDocParseStatus(List<Map<String, String>> docParseRequestMessageList,String serviceNumber) {
        // The service's llmType is read as the id of an aicc_llm record, and the switch below
        // dispatches on that record's number to one of three DocParseService implementations.
        // errorCode is stored as the Integer 0, unlike the string codes used in callService. A
        // number matching none of the three cases returns an empty map.
        Service service = ServiceDao.getService(serviceNumber);
        // llmType must hold a numeric id, since Long.parseLong throws on any other text.
        long llmId = Long.parseLong(service.getLlmType());
        DynamicObject llmObject = BusinessDataServiceHelper.loadSingle(llmId, "aicc_llm");
        String llmNumber = llmObject.getString("number");
        Map<String,Object> map = new HashMap<>();
        //判断文档模式，启用不同模型
        switch (llmNumber){
            // Each case builds a new parser instance per call and stores its JSONArray result as
            // JSON text.
            case "DOCPARSE_SIMPLE":
                DocParseService simpleDocParseService = new AiccSimpleDocParseService();
                JSONArray simpleDocResult = simpleDocParseService.getParseResult(docParseRequestMessageList);
                map.put("result",simpleDocResult.toJSONString());
                map.put("errorCode",0);
                break;
            case "DOCPARSE_KDVISION":
                DocParseService kdVisionDocParseService = new AiccKdVisionDocParseService();
                JSONArray resultDocParseList = kdVisionDocParseService.getParseResult(docParseRequestMessageList);
                map.put("result",resultDocParseList.toJSONString());
                map.put("errorCode",0);
                break;
            case "DOCPARSE_KDVISION_V2":
                DocParseService kdVisionV2DocParseService = new AiccKdVisionV2DocParseService();
                JSONArray resultV2DocParseList = kdVisionV2DocParseService.getParseResult(docParseRequestMessageList);
                map.put("result",resultV2DocParseList.toJSONString());
                map.put("errorCode",0);
                break;
        }
        return map;
    }


    @Override
    public Map<String, String> getTaskRunningStatus(List<String> taskIds) {
        return null;
    }

    @Override
    public Map<String, Object> getEmbeddingConfigById(Long serviceId) {
        // The argument is a service id, passed to getEmbeddingConfigByServiceId. The method
        // returns null when no config exists; otherwise it returns the config's fields under the
        // keys below.
        EmbeddingConfig embeddingConfig = EmbeddingConfigDao.getEmbeddingConfigByServiceId(serviceId);
        Map<String,Object> embeddingMap = new HashMap<>();
        if (embeddingConfig != null){
            embeddingMap.put("name",embeddingConfig.getName());
            embeddingMap.put("number",embeddingConfig.getNumber());
            embeddingMap.put("dimension",embeddingConfig.getDimension());
            embeddingMap.put("chunktoken",embeddingConfig.getChunkToken());
            embeddingMap.put("isapidimension",embeddingConfig.getIsApiDimension());
            embeddingMap.put(LLMTYPEID,embeddingConfig.getLlmTypeId());
            embeddingMap.put(BATCHSIZE,embeddingConfig.getBatchSize());
            embeddingMap.put(SERVICENUMBER,embeddingConfig.getServiceNumber());
            return embeddingMap;
        }
        return null;
    }
}
