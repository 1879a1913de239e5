package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for a model server and for the vision parse server, on 127.0.0.1:
 * POST /chat replies "reply to " plus the body; with "stream":true in the body, one word a line,
 * 100 ms apart. POST /parse answers the uploaded bytes, POST /v2/parse the document at the body's
 * "url", as {"content": text}.
 */
public class ModelServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat", exchange -> {
            String body = read(exchange);
            String reply = "reply to " + body;
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!JSON.isValidObject(body) || !JSON.parseObject(body).getBooleanValue("stream")) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                for (String word : reply.split("\\s+")) {
                    out.write((word + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException stopped) {
                // the caller stopped reading
            }
        });
        server.createContext("/parse", exchange -> answer(exchange, 200, read(exchange)));
        server.createContext("/v2/parse", exchange -> {
            try (InputStream in = new URL(JSON.parseObject(read(exchange)).getString("url")).openStream()) {
                answer(exchange, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                answer(exchange, 502, e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String content) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("content", content);
        byte[] reply = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
