/*
 * Loads the one aicc_embedding_config row whose service field equals the given id and wraps it, or
 * answers null when no row matches; Service.getEmbeddingId supplies that id.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.domain.embedding.EmbeddingConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EmbeddingConfigDao {
    public static EmbeddingConfig getEmbeddingConfigByServiceId(Long serviceId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("aicc_embedding_config",
                new QFilter[]{new QFilter("service", "=", serviceId)});
        return row == null ? null : new EmbeddingConfig(row);
    }
}
