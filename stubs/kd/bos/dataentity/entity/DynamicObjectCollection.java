package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashMap;

/** Platform stand-in: rows of one entity, such as an entry of a parent row. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName, new HashMap<>());
        add(row);
        return row;
    }
}
