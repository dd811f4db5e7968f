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
            sql.append(sep).append(column(field.trim())).append(" AS \"").append(field.trim()).append('"');
            sep = ", ";
        }
        sql.append(" FROM ").append(table(entityName));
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

    private static String table(String entityName) {
        return checked("t_" + entityName);
    }

    private static String column(String field) {
        return checked("f" + field.replace(".", ""));
    }

    // Names go into the SQL text, so only plain identifiers pass.
    private static String checked(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a plain name: " + name);
        }
        return name;
    }
}
