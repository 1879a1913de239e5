package kd.ai.aicc.core.domain.enuz;

/**
 * The kind of model a service calls, as aicc_service.modeltype holds it.
 */
public enum ModelType {
    LLM, RERANK, EMBEDDING, DOC_PARSE;

    public String getValue() {
        return name();
    }
}
