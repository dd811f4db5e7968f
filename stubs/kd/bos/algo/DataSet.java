// Stand-in for the host platform's data set: the rows of a query, read into memory.
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads every row up front, turning Clob values into strings, then hands rows out one at a time
 * via hasNext and next.
 */
public class DataSet implements AutoCloseable {

    private final Iterator<Row> rows;

    // Reads every row; values are keyed by column label, case-insensitive.
    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Row> list = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    value = clob.getSubString(1, (int) clob.length());
                }
                values.put(md.getColumnLabel(i), value);
            }
            list.add(new Row(values));
        }
        rows = list.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
