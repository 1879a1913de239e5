/*
 * Exercises the gateway end to end. It starts the gateway once and creates an instance for service
 * api_chat. It then checks synchronous and asynchronous calls, task queries, tenant registration
 * and status changes, and service listing. Each response is judged by its status, errorCode,
 * message and data fields.
 */
package kd.ai.aicc.mservice;

import static kd.ai.aicc.mservice.GatewayClient.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class AiccApiV2Test {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once before all tests; api_chat gets its instance here, so every test that calls
        // that service relies on this order.
        GatewayClient.start();
        GatewayClient.createInstance("api_chat");
    }

    private static Map<String, Object> request(String serviceNumber) {
        // Map.of builds an immutable request with the four fields a valid call sends; only the
        // service number varies.
        return Map.of("prodInstCode", "test", "tenantId", "aicc", "serviceNumber", serviceNumber, "serviceParams", "{\"q\":\"hi\"}");
    }

    @Test
    public void syncAnswersTheModelReply() throws Exception {
        JSONObject task = api("/service/sync", request("api_chat"), 1).getJSONObject("data");
        assertEquals("SUCCESS", task.getString("status"));
        // The expected text is "reply to " followed by the posted serviceParams verbatim, so this
        // also checks that the parameters reach the model unchanged.
        assertEquals("reply to {\"q\":\"hi\"}", task.getString("result"));
    }

    @Test
    public void syncRejectsBadRequests() throws Exception {
        // The test checks four refusals. The valid request with last api argument 2 gives
        // errorCode 1000. An unknown service number gives serviceDataError. A request lacking
        // serviceNumber and serviceParams gives nullError. An unset deploy method gives
        // onlySupportCloudServer.
        assertEquals("1000", api("/service/sync", request("api_chat"), 2).getString("errorCode"));
        assertEquals("aicc.serviceDataError", api("/service/sync", request("none"), 1).getString("errorCode"));
        assertEquals("aicc.nullError", api("/service/sync", Map.of("prodInstCode", "test", "tenantId", "aicc"), 1).getString("errorCode"));
        // The property is restored in finally, so later tests still run as PUBLIC_CLOUND_SERVER
        // even when the assertion fails.
        System.clearProperty("aicc.deploy.method");
        try {
            assertEquals("aicc.onlySupportCloudServer", api("/service/sync", request("api_chat"), 1).getString("errorCode"));
        } finally {
            System.setProperty("aicc.deploy.method", "PUBLIC_CLOUND_SERVER");
        }
    }

    @Test
    public void asyncAnswersAnIdThatTurnsSuccess() throws Exception {
        long id = api("/service/async", request("api_chat"), 1).getJSONObject("data").getLongValue("id");
        // The async answer comes before the model call finishes, so the task is read through
        // /query/onetask via GatewayClient.awaitTask instead of being asserted at once.
        JSONObject task = GatewayClient.awaitTask(() -> api("/query/onetask", Map.of("taskId", id), 1).getJSONObject("data"));
        assertEquals("SUCCESS", task.getString("status"));
    }

    @Test
    public void oneTaskAnswersCreateForAnUnknownId() throws Exception {
        // Id 5 is not a generated task, so the query answers status CREATE with errMsg
        // task-not-exists rather than an error code.
        JSONObject task = api("/query/onetask", Map.of("taskId", 5), 1).getJSONObject("data");
        assertEquals("CREATE", task.getString("status"));
        assertEquals("task-not-exists", task.getString("errMsg"));
    }

    @Test
    public void batchAnswersOnlyTheTasksFound() throws Exception {
        long id = api("/service/sync", request("api_chat"), 1).getJSONObject("data").getLongValue("id");
        // Asks for one real id and the unknown id 5; the answer has a single entry, so missing ids
        // are dropped rather than reported.
        List<JSONObject> tasks = api("/query/batch", Map.of("taskList", List.of(id, 5)), 1).getJSONArray("data").toJavaList(JSONObject.class);
        assertEquals(1, tasks.size());
        assertEquals(id, tasks.get(0).getLongValue("id"));
    }

    @Test
    public void initializeRegistersATenantOnce() throws Exception {
        Map<String, Object> tenant = Map.of("tenatId", "t1", "prodInstCode", "p1", "tenatType", "public", "tenatName", "n1", "tenatCode", "c1");
        JSONObject first = api("/initializePublicAiccService", tenant, 1);
        assertTrue(first.getBoolean("status"));
        assertFalse(first.getJSONObject("data").getJSONArray("services").isEmpty());
        // Registering the same tenant a second time is refused with errorCode 1000.
        assertEquals("1000", api("/initializePublicAiccService", tenant, 1).getString("errorCode"));
    }

    @Test
    public void updateTenantStatusChangesEnable() throws Exception {
        Map<String, Object> tenant = Map.of("tenatId", "t2", "prodInstCode", "p2", "tenatType", "public", "tenatName", "n2", "tenatCode", "c2");
        // The tenantId used afterwards is the id that initialization answers, not the tenatId t2
        // sent in.
        long id = api("/initializePublicAiccService", tenant, 1).getJSONObject("data").getLongValue("tenantId");
        assertTrue(api("/updateTenantStatus", Map.of("tenantId", id, "enable", 0), 1).getBoolean("status"));
        // Checks the stored aicc_tenant row directly: enable 0 is saved as the string "0".
        assertEquals("0", BusinessDataServiceHelper.loadSingle(id, "aicc_tenant").getString("enable"));
        // Saves a perm_userperm row for user 3 on aicc_service; after it, the enable call made
        // with last argument 3 is still refused with 1000.
        DynamicObject serviceRight = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        serviceRight.set("user", 3);
        serviceRight.set("entity", "aicc_service");
        serviceRight.set("permitem", "47156aff000000ac");
        SaveServiceHelper.save(new DynamicObject[]{serviceRight});
        assertEquals("1000", api("/updateTenantStatus", Map.of("tenantId", id, "enable", 1), 3).getString("errorCode"));
        // An unknown tenant id 5 is refused with exactly this message text.
        assertEquals("errror tenantId", api("/updateTenantStatus", Map.of("tenantId", 5, "enable", 0), 1).getString("message"));
    }

    @Test
    public void getAllServiceAnswersTypesAndServicesToPermittedUsers() throws Exception {
        JSONObject all = api("/getAllService", Map.of(), 1).getJSONObject("data");
        // The first service type is LLM_GROUP and the service list includes llm_demo; with last
        // argument 2, the call answers status false.
        assertEquals("LLM_GROUP", all.getJSONArray("serviceTypes").getJSONObject(0).getString("number"));
        assertTrue(all.getJSONArray("services").toString().contains("llm_demo"));
        assertFalse(api("/getAllService", Map.of(), 2).getBoolean("status"));
    }
}
