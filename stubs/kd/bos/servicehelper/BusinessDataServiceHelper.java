package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/** Platform stand-in: whole rows, read from the in-memory store. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity, new HashMap<>());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * Fields are ignored, so whole rows return; the platform loads only the selected properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.load(entity, filters).toArray(new DynamicObject[0]);
    }
}
