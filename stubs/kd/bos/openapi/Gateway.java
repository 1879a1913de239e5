package kd.bos.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import kd.ai.aicc.mservice.AiccApiV2;
import kd.ai.aicc.mservice.AiccServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.Store;
import standin.ModelServer;

/**
 * Platform stand-in: the host's gateway, and the program's start. It loads a data file of platform
 * rows ({"entity": [row, ...]}) into the store and serves on 127.0.0.1, the user of a request taken
 * from its header userId:
 * POST /kapi/v2/aicc/MAPPING calls the AiccApiV2 method of that @ApiPostMapping: an @ApiRequestBody
 * parameter takes the JSON body, an @ApiParam one the body's field of its name;
 * POST /ms/AiccService/METHOD calls that method of AiccServiceImpl with the body's JSON array of arguments.
 * Either answers the return value as JSON, an exception as {"status":false,"errorCode":..,"message":..}.
 */
public class Gateway {
    private static final String API = "/kapi/v2/aicc";
    private static final String SERVICE = "/ms/AiccService/";

    /** Settings: aicc.gateway.port, aicc.model.port (the model and parse stand-in), aicc.data. */
    public static void main(String[] args) throws IOException {
        int modelPort = Integer.getInteger("aicc.model.port", 8091);
        System.setProperty("aicc.kdvision.url", System.getProperty("aicc.kdvision.url", "http://127.0.0.1:" + modelPort));
        ModelServer.start(modelPort);
        int port = Integer.getInteger("aicc.gateway.port", 8090);
        start(port, System.getProperty("aicc.data", "stubs/data.json"));
        System.err.println("gateway on http://127.0.0.1:" + port + ", model and parse stand-in on port " + modelPort);
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(dataFile)));
        data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> Store.save(new DynamicObject(entity, (JSONObject) row))));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API + "/", Gateway::handle);
        server.createContext(SERVICE, Gateway::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String userId = exchange.getRequestHeaders().getFirst("userId");
        // Any userId header is taken as the caller here; the platform's OpenAPI gateway checks an
        // access token instead.
        RequestContext.set(new RequestContext(userId == null ? 0 : Long.parseLong(userId)));
        String path = exchange.getRequestURI().getPath();
        Object answer;
        try {
            answer = path.startsWith(SERVICE) ? callService(path.substring(SERVICE.length()), body)
                    : callApi(path.substring(API.length()), body);
        } catch (Exception e) {
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            answer = CustomApiResult.fail(error instanceof KDBizException
                    ? ((KDBizException) error).getErrorCode().getCode() : "500", String.valueOf(error.getMessage()));
        }
        byte[] reply = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Object callApi(String mapping, String body) throws ReflectiveOperationException {
        JSONObject fields = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        for (Method method : AiccApiV2.class.getMethods()) {
            ApiPostMapping postMapping = method.getAnnotation(ApiPostMapping.class);
            if (postMapping != null && postMapping.value().equals(mapping)) {
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = parameters[i].isAnnotationPresent(ApiRequestBody.class)
                            ? JSON.parseObject(body, parameters[i].getParameterizedType())
                            : fields.getObject(parameters[i].getName(), parameters[i].getParameterizedType());
                }
                return method.invoke(new AiccApiV2(), args);
            }
        }
        throw new IllegalArgumentException("no API " + mapping);
    }

    private static Object callService(String name, String body) throws ReflectiveOperationException {
        JSONArray args = body.isBlank() ? new JSONArray() : JSON.parseArray(body);
        for (Method method : AiccServiceImpl.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                }
                return method.invoke(new AiccServiceImpl(), values);
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }
}
