package kd.bos.schedule.utils;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.SchEntityType;

/**
 * Reads scheduler entities (jobs, schedules) through the host's data entity cache.
 */
public class ScheduleDataEntityUtils {

    private static final Invoker INVOKER = new Invoker();

    public static Invoker getInvoker() {
        return INVOKER;
    }

    public static class Invoker {

        /**
         * The entity with this id and the given fields, or null when there is none.
         */
        public DynamicObject loadSingleFromCache(SchEntityType entityType, String id, String selectFields) {
            Map<Object, DynamicObject> rows = BusinessDataReader.loadFromCache(entityName(entityType), selectFields,
                new QFilter[]{new QFilter("id", "=", id)});
            return rows.isEmpty() ? null : rows.values().iterator().next();
        }

        /**
         * Drops the cached entities with these ids, so the next read sees the database.
         */
        public void updateDataEntityCache(SchEntityType entityType, Object[] ids) {
            BusinessDataReader.removeCache(entityName(entityType), ids);
        }

        private static String entityName(SchEntityType entityType) {
            return entityType == SchEntityType.Schedule ? "sch_schedule" : "sch_job";
        }
    }
}
