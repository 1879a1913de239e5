/*
 * Describes an LLM service to callers as a map of number, name, llmType, maxTokens and active.
 */
package kd.ai.aicc.core.service;

import java.util.HashMap;
import java.util.Map;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.util.CollectionUtils;

public class AiccService {
    /** An LLM service as a map, or null when there is no LLM service of that number. */
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        Service service = ServiceDao.getService(serviceNumber);
        // An unknown number and a service of another model type both give null.
        if (service == null || !ModelType.LLM.getValue().equals(service.getModelType())) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("number", service.getNumber());
        map.put("name", service.getName());
        map.put("llmType", service.getLlmType());
        map.put("maxTokens", service.getMaxTokens());
        // active is true when the service has at least one enabled instance, which is the case
        // LocalClient can call.
        map.put("active", !CollectionUtils.isEmpty(service.getInstances()));
        return map;
    }
}
