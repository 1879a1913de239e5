package kd.ai.aicc.core.service;

import java.io.IOException;

import kd.ai.aicc.core.service.base.DocParseService;

/** Uploads a document's bytes to the vision parse server. */
public class AiccKdVisionDocParseService extends DocParseService {
    @Override
    protected String parse(String url) throws IOException {
        return postToKdVision("/parse", "application/octet-stream", read(url));
    }
}
