/*
 * Read-only view over one aicc_embedding_config row. Each getter reads its field when called, so
 * it reflects the row's current values. Numeric fields come back as the raw Object the row holds,
 * leaving conversion to the caller.
 */
package kd.ai.aicc.core.domain.embedding;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * How an embedding service is used (aicc_embedding_config row).
 */
public class EmbeddingConfig {
    private final DynamicObject row;

    public EmbeddingConfig(DynamicObject row) {
        this.row = row;
    }

    public String getName() {
        return row.getString("name");
    }

    public String getNumber() {
        return row.getString("number");
    }

    public Object getDimension() {
        return row.get("dimension");
    }

    public Object getChunkToken() {
        return row.get("chunktoken");
    }

    public Object getIsApiDimension() {
        return row.get("isapidimension");
    }

    public Object getLlmTypeId() {
        return row.get("llmtypeid");
    }

    public Object getBatchSize() {
        return row.get("batchsize");
    }

    public String getServiceNumber() {
        return row.getString("servicenumber");
    }
}
