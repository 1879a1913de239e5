/*
 * Wraps an aicc_service row and exposes its fields through getters. The constructor keeps only the
 * entryentity instances that pass its filter, and getInstances answers that list. LocalClient
 * calls the first of them, and an empty list means the service cannot be called.
 */
package kd.ai.aicc.core.domain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

/**
 * A model service (aicc_service row) with its enabled instances.
 */
public class Service {
    private final DynamicObject row;
    private final List<DynamicObject> instances;

    public Service(DynamicObject row) {
        this.row = row;
        // Filtered once at construction: an instance counts only when enable is "1" and status is
        // "C". Both are compared as strings, so a null field simply fails the test.
        this.instances = ((DynamicObjectCollection) row.get("entryentity")).stream()
                .filter(instance -> "1".equals(instance.getString("enable")) && "C".equals(instance.getString("status")))
                .collect(Collectors.toList());
    }

    public Object getId() {
        return row.getPkValue();
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getName() {
        return row.getString("name");
    }

    public String getModelType() {
        return row.getString("modeltype");
    }

    /** The id of the service's aicc_llm row. */
    public String getLlmType() {
        return row.getString("llmtype");
    }

    public List<Object> getLlmModelInfo() {
        String modelInfo = row.getString("llmmodelinfo");
        // An empty or null llmmodelinfo gives null rather than an empty list; any other value is
        // parsed as a JSON array.
        return StringUtils.isEmpty(modelInfo) ? null : JSON.parseArray(modelInfo);
    }

    public String getPromptIdsTag() {
        return row.getString("promptidstag");
    }

    public String getProcessIdsTag() {
        return row.getString("processidstag");
    }

    public String getAgentIdsTag() {
        return row.getString("agentidstag");
    }

    public String getServicetag() {
        return row.getString("servicetag");
    }

    public Object getMaxTokens() {
        return row.get("maxtokens");
    }

    /** The id that the service's embedding config refers to: the service's own. */
    public Object getEmbeddingId() {
        // Returns the same primary key as getId; EmbeddingConfigDao looks up config rows by this
        // value.
        return row.getPkValue();
    }

    public List<DynamicObject> getInstances() {
        // The list is built once, so later changes to the row's entries do not show here.
        return instances;
    }
}
