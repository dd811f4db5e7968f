// Stand-in for the host platform's database access: JDBC on one H2 database (MySQL mode), URL from "db.url".
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;

public class DB {

    private static final String URL = System.getProperty("db.url",
        "jdbc:h2:mem:schedule;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schedule.sql'");
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    // Whether rows changed (callers run INSERT, UPDATE and DELETE here).
    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return update(route, sql, params) > 0;
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return new DataSet(rs);
            }
        });
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, null, null)) {
                while (rs.next()) {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // A new connection (autocommit); the in-memory database lives on while the JVM runs.
    public static Connection openConnection() {
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void releaseConnection(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Runs on the thread's transaction connection, or on an autocommit one outside a transaction.
    private static <T> T run(Work<T> work) {
        Connection bound = TX.currentConnection();
        Connection c = bound != null ? bound : openConnection();
        try {
            return work.run(c);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (bound == null) {
                releaseConnection(c);
            }
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    // Placeholders are bound in array order; a SqlParameter without value becomes NULL of its type.
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter) {
                SqlParameter sp = (SqlParameter) p;
                if (sp.getValue() == null) {
                    ps.setNull(i + 1, sp.getDbType());
                } else {
                    ps.setObject(i + 1, toJdbc(sp.getValue()));
                }
            } else {
                ps.setObject(i + 1, toJdbc(p));
            }
        }
    }

    private static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
