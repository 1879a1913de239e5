package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in: the data store, rows held in memory in the order saved. The entity metadata
 * (entities.json) says which property refers to which entity, and which holds entry rows:
 * {"entity": name of their entity, "parent": their property that refers back}.
 */
public class Store {
    private static final JSONObject META = readMetadata();
    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();

    private static JSONObject readMetadata() {
        try (InputStream in = Store.class.getResourceAsStream("/entities.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static JSONObject properties(String entity) {
        JSONObject properties = META.getJSONObject(entity);
        return properties == null ? new JSONObject() : properties;
    }

    /** Inserts or replaces a row and the rows of its entries; a new row gets an id and createtime. */
    public static synchronized void save(DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", ID.genLongId());
        }
        Map<String, Map<String, Object>> table = table(row.getEntityName());
        if (!table.containsKey(String.valueOf(row.getPkValue())) && row.get("createtime") == null) {
            row.set("createtime", new Date());
        }
        Map<String, Object> values = new HashMap<>();
        row.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::save);
            } else {
                values.put(name, value);
            }
        });
        table.put(String.valueOf(row.getPkValue()), values);
    }

    /** Copies of the whole rows that match, with their entries. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> values : find(entity, filters)) {
            DynamicObject row = new DynamicObject(entity, values);
            properties(entity).forEach((name, type) -> {
                if (type instanceof JSONObject) {
                    JSONObject entry = (JSONObject) type;
                    DynamicObjectCollection entries = new DynamicObjectCollection(entry.getString("entity"));
                    entries.addAll(load(entry.getString("entity"),
                            new QFilter[]{new QFilter(entry.getString("parent"), "=", row.getPkValue())}));
                    row.set(name, entries);
                }
            });
            rows.add(row);
        }
        return rows;
    }

    /** Flat rows of the selected, comma separated properties (dotted paths follow references). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String order) {
        List<Map<String, Object>> found = find(entity, filters);
        if (order != null) {
            // Only the first order field and its direction are used in this stub, while the
            // platform's order clause takes several comma separated fields; with "a, b desc" the
            // key is "a,", which no row holds, so the rows keep their stored order.
            String[] orderBy = order.trim().split("\\s+");
            Comparator<Map<String, Object>> comparator = Comparator.comparing(values -> (Comparable) values.get(orderBy[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(orderBy.length > 1 && "desc".equalsIgnoreCase(orderBy[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (Map<String, Object> values : found) {
            DynamicObject row = rows.addNew();
            for (String field : fields.split(",")) {
                row.set(field.trim(), resolve(entity, values, field.trim()));
            }
        }
        return rows;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Map<String, Object>> found = find(entity, filters);
        // Only rows of this entity go; unlike the platform, entry rows of a deleted row stay in
        // the store.
        table(entity).values().removeAll(found);
        return found.size();
    }

    /** Whether a row of any entity refers to the row pk of this entity. */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        for (String other : META.keySet()) {
            for (Map.Entry<String, Object> property : properties(other).entrySet()) {
                if (entity.equals(property.getValue())
                        && !find(other, new QFilter[]{new QFilter(property.getKey(), "=", pk)}).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> values : table(entity).values()) {
            boolean matches = true;
            for (int i = 0; filters != null && i < filters.length && matches; i++) {
                matches = filters[i].test(path -> resolve(entity, values, path));
            }
            if (matches) {
                found.add(values);
            }
        }
        return found;
    }

    private static Object resolve(String entity, Map<String, Object> values, String path) {
        int dot = path.indexOf('.');
        if (values == null || dot < 0) {
            return values == null ? null : values.get(path);
        }
        String name = path.substring(0, dot);
        String target = properties(entity).getString(name);
        return resolve(target, table(target).get(String.valueOf(values.get(name))), path.substring(dot + 1));
    }
}
