/*
 * Runs AiccServiceImpl methods end to end. Each call goes through GatewayClient.ms, which posts
 * the arguments to the gateway running in this JVM and parses its JSON reply. The servers start
 * once for the class, and an instance of ms_chat is saved first so that service can reach the
 * model server. All tests share the gateway's in-memory data, so instances and tasks one test
 * creates stay visible to the others, and no test may depend on another having run first.
 */
package kd.ai.aicc.mservice;

import static kd.ai.aicc.mservice.GatewayClient.ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class AiccServiceImplTest {
    /**
     * GatewayClient.start does nothing once a port is set, so other test classes in the same JVM
     * reuse the same servers.
     */
    @BeforeClass
    public static void start() throws Exception {
        GatewayClient.start();
        GatewayClient.createInstance("ms_chat");
    }

    private static JSONObject sync(Map<String, String> context) throws Exception {
        return (JSONObject) ms("syncService", context, "ms_chat", "{\"q\":\"hi\"}");
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), and answers the first reply whose
     * status is not RUNNING.
     */
    private static JSONObject await(String id) throws Exception {
        return GatewayClient.awaitTask(() -> (JSONObject) ms("queryTaskResult", id));
    }

    /**
     * The tests pass an empty string for a criterion they do not filter on.
     */
    private static JSONArray instances(String groupNumber, String serviceNumber, String instanceNumber) throws Exception {
        return (JSONArray) ms("queryInstance", groupNumber, serviceNumber, instanceNumber);
    }

    private static JSONObject listed(String method, String number) throws Exception {
        return ((JSONArray) ms(method)).toJavaList(JSONObject.class).stream()
                .filter(service -> number.equals(service.getString("number"))).findFirst().orElse(null);
    }

    @Test
    public void syncServiceAnswersTheModelReply() throws Exception {
        // Map.of cannot hold null, so a raw array carries the null context; the scene map and no
        // context must both give the same reply.
        for (Map<String, String> context : new Map[]{Map.of("scene", "test"), null}) {
            JSONObject answer = sync(context);
            assertEquals("SUCCESS", answer.getString("status"));
            assertEquals("reply to {\"q\":\"hi\"}", answer.getString("result"));
        }
        // The gateway always answers with status 200, so an unknown service number shows up here
        // as an errorCode field, not as an exception.
        assertEquals("aicc.serviceDataError", ((JSONObject) ms("syncService", null, "none", "{}")).getString("errorCode"));
    }

    @Test
    public void asyncServiceAnswersAnIdThatTurnsSuccess() throws Exception {
        JSONObject answer = (JSONObject) ms("asyncService", Map.of(), "ms_chat", "{\"q\":\"later\"}");
        assertEquals("reply to {\"q\":\"later\"}", await(answer.getString("id")).getString("result"));
    }

    @Test
    public void queryTaskResultAnswersCreateForAnUnknownId() throws Exception {
        // ID.genLongId counts up from the start time in milliseconds times 1000, so a small id
        // such as 5 never names a task.
        JSONObject task = (JSONObject) ms("queryTaskResult", 5);
        assertEquals("CREATE", task.getString("status"));
        assertEquals("task-not-exists", task.getString("message"));
    }

    @Test
    public void queryTaskListResultLeavesUnknownIdsOut() throws Exception {
        long id = sync(null).getLongValue("id");
        // Of the ids {id, 5}, only id has a task, so exactly one entry must come back.
        JSONArray tasks = (JSONArray) ms("queryTaskListResult", new long[]{id, 5});
        assertEquals(1, tasks.size());
        assertEquals("SUCCESS", tasks.getJSONObject(0).getString("status"));
    }

    @Test
    public void stopStreamEndsTheReplyEarly() throws Exception {
        String params = "{\"stream\":true,\"text\":\"one two three four five six seven eight nine ten\"}";
        String id = ((JSONObject) ms("asyncService", Map.of("stream", "true"), "ms_chat", params)).getString("id");
        ms("stopStream", Long.parseLong(id));
        String result = await(id).getString("result");
        // A reply that ran to the end would be "reply to " plus the params, as in the syncService
        // test, so stopping early must leave it shorter.
        assertTrue(result.length() < ("reply to " + params).length());
    }

    @Test
    public void initTenantIsRefusedWithoutALicence() throws Exception {
        assertEquals(Boolean.FALSE, ms("initTenant"));
    }

    @Test
    public void queryInstanceFindsByServiceAndGroup() throws Exception {
        // The number of the first ms_chat instance must also appear in the LLM_GROUP listing,
        // because createInstance saves every instance in that group; the check searches the whole
        // array's text.
        String number = instances("", "ms_chat", "").getJSONObject(0).getString("number");
        assertTrue(instances("LLM_GROUP", "", "").toString().contains(number));
        assertTrue(instances("", "none", "").isEmpty());
    }

    @Test
    public void saveInstanceCreatesAndEdits() throws Exception {
        JSONObject created = GatewayClient.createInstance("ms_saved");
        assertEquals("create instance success", created.getString("message"));
        // Passing only id and name, with every other argument null, must rename the existing
        // instance and keep its number. The gateway picks a method by name and argument count, so
        // every saveInstance call sends five arguments.
        JSONObject edited = (JSONObject) ms("saveInstance", Map.of("id", created.getString("id"), "name", "renamed"), null, null, null, null);
        assertEquals(created.getString("number"), edited.getString("number"));
        assertEquals("renamed", instances("", "", created.getString("number")).getJSONObject(0).getString("name"));
        JSONObject unnamed = (JSONObject) ms("saveInstance", Map.of("authtype", "token"), "ms_saved", null, null, null);
        assertEquals("instanceInfo.name must input", unnamed.getString("message"));
    }

    @Test
    public void deleteInstanceDeletesOrDisablesWhenReferenced() throws Exception {
        String unused = GatewayClient.createInstance("ms_delete").getString("number");
        assertEquals("delete success", ((JSONObject) ms("deleteInstance", unused)).getString("message"));
        String used = GatewayClient.createInstance("ms_delete").getString("number");
        // A syncService call through the second instance puts it in use, so deleting it must
        // report the reference and hide the instance from queryInstance.
        ms("syncService", null, "ms_delete", "{}");
        assertEquals("delete success,Data referenced", ((JSONObject) ms("deleteInstance", used)).getString("message"));
        assertTrue(instances("", "", used).isEmpty());
        assertEquals("false", ((JSONObject) ms("deleteInstance", "none")).getString("issuccess"));
    }

    @Test
    public void getLlmListAnswersLlmServicesActiveWithAnInstance() throws Exception {
        // llm_demo must have no instance before this test creates one, so no other test may save
        // one for it.
        assertFalse(listed("getLlmList", "llm_demo").getBooleanValue("active"));
        GatewayClient.createInstance("llm_demo");
        JSONObject llm = listed("getLlmList", "llm_demo");
        assertTrue(llm.getBooleanValue("active"));
        assertTrue(llm.getBooleanValue("limit"));
        assertEquals("[\"chat\"]", llm.getString("modelTags"));
        assertNull(listed("getLlmList", "rerank_demo"));
    }

    @Test
    public void getServiceAnswersAnLlmService() throws Exception {
        assertEquals(4096, ((JSONObject) ms("getService", "llm_demo")).getIntValue("maxTokens"));
        assertNull(ms("getService", "none"));
    }

    @Test
    public void getRerankListAnswersRerankServices() throws Exception {
        assertFalse(listed("getRerankList", "rerank_demo").getBooleanValue("active"));
    }

    @Test
    public void getEmbeddingListAnswersEmbeddingServices() throws Exception {
        // 203 is also the id that getEmbeddingConfigById looks up, and that config names
        // embedding_demo as its service.
        assertEquals(203, listed("getEmbeddingList", "embedding_demo").getIntValue("embeddingId"));
    }

    @Test
    public void getDocParseListAnswersDocParseServices() throws Exception {
        assertTrue(listed("getDocParseList", "doc_kdvision_v2").getBooleanValue("active"));
    }

    @Test
    public void getCurrentDocServiceNumberAnswersTheConfiguredNumber() throws Exception {
        assertEquals("doc_simple", ms("getCurrentDocServiceNumber"));
    }

    @Test
    public void getDocParseStatusParsesThroughEachParser() throws Exception {
        Path folder = Files.createTempDirectory("docs");
        // Documents are file URIs in a temp folder. c points at a file that is never written, so
        // each parser must mark it FAIL, and the Chinese text checks that UTF-8 survives parsing.
        List<Map<String, String>> documents = List.of(
                Map.of("fileName", "a", "url", Files.writeString(folder.resolve("a.txt"), "first 文档").toUri().toString()),
                Map.of("fileName", "b", "url", Files.writeString(folder.resolve("b.txt"), "second").toUri().toString()),
                Map.of("fileName", "c", "url", folder.resolve("missing.txt").toUri().toString()));
        for (String service : new String[]{"doc_simple", "doc_kdvision", "doc_kdvision_v2"}) {
            // The parsed documents come back as a JSON string inside result, in the order they
            // were sent.
            JSONArray results = JSON.parseArray(((JSONObject) ms("getDocParseStatus", documents, service)).getString("result"));
            assertEquals("first 文档", results.getJSONObject(0).getString("content"));
            assertEquals("second", results.getJSONObject(1).getString("content"));
            assertEquals("FAIL", results.getJSONObject(2).getString("status"));
        }
    }

    @Test
    public void getEmbeddingConfigByIdAnswersTheConfig() throws Exception {
        JSONObject config = (JSONObject) ms("getEmbeddingConfigById", 203);
        assertEquals(1024, config.getIntValue("dimension"));
        assertEquals("embedding_demo", config.getString("servicenumber"));
        assertNull(ms("getEmbeddingConfigById", 201));
    }
}
