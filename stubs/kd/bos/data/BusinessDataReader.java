// Stand-in for the host platform's cached entity reader: rows by id, kept in memory per entity and id.
package kd.bos.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    // entity name -> id -> field values loaded so far
    private static final Map<String, Map<String, Map<String, Object>>> CACHE = new ConcurrentHashMap<>();

    private BusinessDataReader() {
    }

    // The matching rows keyed by id; a cached row holding every asked field is served from the cache.
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        Map<String, Map<String, Object>> entityCache = CACHE.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Object id = idOf(filters);
        if (id != null) {
            Map<String, Object> cached = entityCache.get(String.valueOf(id));
            if (cached != null && cached.keySet().containsAll(Arrays.asList(fields))) {
                result.put(id, new DynamicObject(cached));
                return result;
            }
        }
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataReader", entityName, "id," + selectFields, filters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object rowId = row.get("id");
                Map<String, Object> values = entityCache.compute(String.valueOf(rowId), (k, old) -> {
                    if (old != null && old.keySet().containsAll(Arrays.asList(fields))) {
                        return old;
                    }
                    Map<String, Object> merged = old == null ? new HashMap<>() : new HashMap<>(old);
                    merged.put("id", rowId);
                    for (String field : fields) {
                        merged.put(field, row.get(field));
                    }
                    return merged;
                });
                result.put(rowId, new DynamicObject(values));
            }
        }
        return result;
    }

    public static void removeCache(String entityName, Object[] ids) {
        Map<String, Map<String, Object>> entityCache = CACHE.get(entityName);
        if (entityCache == null || ids == null) {
            return;
        }
        for (Object id : ids) {
            entityCache.remove(String.valueOf(id));
        }
    }

    // The id asked for when the only filter is "id = value", else null.
    private static Object idOf(QFilter[] filters) {
        if (filters != null && filters.length == 1 && "id".equals(filters[0].getProperty())) {
            return filters[0].getValue();
        }
        return null;
    }
}
