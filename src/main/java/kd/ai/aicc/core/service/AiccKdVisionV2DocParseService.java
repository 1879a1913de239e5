package kd.ai.aicc.core.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.ai.aicc.core.service.base.DocParseService;

/** Sends a document's URL to the vision parse server, which fetches it. */
public class AiccKdVisionV2DocParseService extends DocParseService {
    @Override
    protected String parse(String url) throws IOException {
        JSONObject request = new JSONObject();
        request.put("url", url);
        return postToKdVision("/v2/parse", "application/json", request.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
