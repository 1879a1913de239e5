/*
 * Fetches the document from its URL and decodes the bytes as UTF-8 text, with no further parsing.
 */
package kd.ai.aicc.core.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.ai.aicc.core.service.base.DocParseService;

/** Reads a document as UTF-8 text. */
public class AiccSimpleDocParseService extends DocParseService {
    @Override
    protected String parse(String url) throws IOException {
        // Malformed bytes become replacement characters rather than an error.
        return new String(read(url), StandardCharsets.UTF_8);
    }
}
