// Stand-in for the host platform's cached entity reader: rows by id, kept in memory per entity and id.
package kd.bos.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    // entity name -> id -> field values last loaded
    private static final Map<String, Map<String, Map<String, Object>>> CACHE = new ConcurrentHashMap<>();

    // The rows keyed by id. Callers filter by id alone; a cached row holding every asked field is served.
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.asList(selectFields.split(","));
        Map<String, Map<String, Object>> entityCache = CACHE.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Object id = filters[0].getValue();
        Map<String, Object> cached = entityCache.get(String.valueOf(id));
        if (cached != null && cached.keySet().containsAll(fields)) {
            result.put(id, new DynamicObject(cached));
            return result;
        }
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataReader", entityName, "id," + selectFields, filters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> values = new HashMap<>();
                for (String field : fields) {
                    values.put(field, row.get(field));
                }
                entityCache.put(String.valueOf(row.get("id")), values);
                result.put(row.get("id"), new DynamicObject(values));
            }
        }
        return result;
    }

    public static void removeCache(String entityName, Object[] ids) {
        Map<String, Map<String, Object>> entityCache = CACHE.get(entityName);
        if (entityCache != null) {
            for (Object id : ids) {
                entityCache.remove(String.valueOf(id));
            }
        }
    }
}
