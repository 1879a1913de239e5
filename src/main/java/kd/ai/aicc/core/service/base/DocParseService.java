/*
 * Turns a list of document requests into a JSON array of results. Subclasses supply parse, and two
 * helpers let them read a URL's bytes or post to the vision server. Messages are handled in turn,
 * and a failure in one is recorded in its own result without stopping the rest.
 */
package kd.ai.aicc.core.service.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.TaskStatusEnum;

/**
 * Turns documents into text. Each request message names a document by fileName and url.
 */
public abstract class DocParseService {
    /** One result a message: fileName, status SUCCESS with content, or FAIL with errMsg. */
    public JSONArray getParseResult(List<Map<String, String>> docParseRequestMessageList) {
        JSONArray results = new JSONArray();
        // Results keep the order of the messages, one per message, duplicates included.
        for (Map<String, String> message : docParseRequestMessageList) {
            JSONObject result = new JSONObject();
            result.put("fileName", message.get("fileName"));
            try {
                // content is put before status, so a failed parse leaves no content field.
                result.put("content", parse(message.get("url")));
                result.put("status", TaskStatusEnum.SUCCESS.getValue());
            } catch (IOException | RuntimeException e) {
                result.put("status", TaskStatusEnum.FAIL.getValue());
                result.put("errMsg", e.toString());
            }
            results.add(result);
        }
        return results;
    }

    protected abstract String parse(String url) throws IOException;

    protected static byte[] read(String url) throws IOException {
        // Reads the whole resource into memory; the stream closes even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** POSTs to the vision parse server (setting aicc.kdvision.url) and answers its "content". */
    protected static String postToKdVision(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("aicc.kdvision.url") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole reply is parsed as a JSON object and only its content field is answered; a
            // reply without that field gives null content with SUCCESS status.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("content");
        }
    }
}
