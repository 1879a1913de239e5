package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;

/** Platform stand-in: turns rows into plain maps of their values. */
public class DynamicObjectUtil {
    /**
     * This stub ignores the type and copies every value.
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] rows, BasedataEntityType type) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            maps.add(new HashMap<>(row.getValues()));
        }
        return maps;
    }
}
