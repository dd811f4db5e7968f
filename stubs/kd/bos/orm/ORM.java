// Stand-in for the host platform's ORM: entity "sch_x" is table "t_sch_x", field "a.b" is column "fab".
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    // Rows of the entity's table with the comma-separated fields, keyed by field name, matching all filters.
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT ");
        String sep = "";
        for (String field : selectFields.split(",")) {
            sql.append(sep).append(column(field)).append(" AS \"").append(field).append('"');
            sep = ", ";
        }
        sql.append(" FROM t_").append(entityName);
        List<Object> params = new ArrayList<>();
        if (filters != null) {
            sep = " WHERE ";
            for (QFilter filter : filters) {
                sql.append(sep).append(column(filter.getProperty())).append(" = ?");
                params.add(filter.getValue());
                sep = " AND ";
            }
        }
        return DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), params.toArray());
    }

    private static String column(String field) {
        return "f" + field.replace(".", "");
    }
}
