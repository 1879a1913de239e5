package kd.ai.aicc.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.openapi.Gateway;
import standin.ModelServer;

/** Starts the gateway (with stubs/data.json) and the model stand-in once on free ports, and calls them as a client. */
class GatewayClient {
    /**
     * Zero until start runs, which is how start knows to run only once.
     */
    static int port;
    static int modelPort;

    static synchronized void start() throws Exception {
        if (port == 0) {
            System.setProperty("aicc.deploy.method", "PUBLIC_CLOUND_SERVER");
            System.setProperty("aicc.prodinstcode", "test");
            // Port 0 lets the system pick a free port, and the real one is read back from the
            // server's address. It must be known before the kdvision URL can point at it.
            modelPort = ModelServer.start(0).getAddress().getPort();
            System.setProperty("aicc.kdvision.url", "http://127.0.0.1:" + modelPort);
            port = Gateway.start(0, "stubs/data.json").getAddress().getPort();
        }
    }

    static String post(String path, String body, long userId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The gateway makes this header the user of the request context.
        connection.setRequestProperty("userId", String.valueOf(userId));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject api(String mapping, Object body, long userId) throws Exception {
        return JSON.parseObject(post("/kapi/v2/aicc" + mapping, JSON.toJSONString(body), userId));
    }

    /**
     * Every service call runs as user 1. The arguments must match the method's parameter count,
     * since the gateway looks methods up by name and count.
     */
    static Object ms(String method, Object... args) throws Exception {
        return JSON.parse(post("/ms/AiccService/" + method, JSON.toJSONString(args), 1));
    }

    /** saveInstance's answer for a new instance of the service that calls the model stand-in. */
    static JSONObject createInstance(String serviceNumber) throws Exception {
        Map<String, Object> info = Map.of("name", "test", "authtype", "token", "maxparallel", 5, "protocol", "http",
                "host", "127.0.0.1", "port", modelPort, "contexturl", "chat");
        return (JSONObject) ms("saveInstance", info, serviceNumber, null, false, "LLM_GROUP");
    }

    /** The task the query answers once it no longer runs. */
    static JSONObject awaitTask(Callable<JSONObject> query) throws Exception {
        // At most 100 polls, 100 ms apart (about ten seconds); any status other than RUNNING ends
        // the wait.
        for (int i = 0; i < 100; i++) {
            JSONObject task = query.call();
            if (!"RUNNING".equals(task.getString("status"))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task still running");
    }
}
