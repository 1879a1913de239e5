/*
 * Looks up aicc_service rows and wraps them as Service objects with their enabled instances: one
 * row by number, or every row of one model type.
 */
package kd.ai.aicc.core.dao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.aicc.core.domain.Service;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceDao {
    /**
     * Answers null when no row has that number, so callers must check.
     */
    public static Service getService(String serviceNumber) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("aicc_service",
                new QFilter[]{new QFilter("number", "=", serviceNumber)});
        return row == null ? null : new Service(row);
    }

    public static List<Service> getModelList(String modelType) {
        // The Service constructor reads entryentity.enable and entryentity.status to filter
        // instances, so those two must stay in this field list.
        DynamicObject[] rows = BusinessDataServiceHelper.load("aicc_service",
                "id,number,name,modeltype,llmtype,llmmodelinfo,promptidstag,processidstag,agentidstag,servicetag,maxtokens,"
                        + "entryentity.enable,entryentity.status",
                new QFilter[]{new QFilter("modeltype", "=", modelType)});
        return Arrays.stream(rows).map(Service::new).collect(Collectors.toList());
    }
}
