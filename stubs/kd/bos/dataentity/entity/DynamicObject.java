package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/** Platform stand-in: a data row, the entity name plus its values. */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new HashMap<>(values);
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Unknown names give null in this stub; the platform's row rejects names its entity type
     * lacks.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public BasedataEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
