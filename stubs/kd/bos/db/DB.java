// Stand-in for the host platform's database access: JDBC on one H2 database (MySQL mode), URL from "db.url".
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;

public class DB {

    private static final String URL = System.getProperty("db.url",
        "jdbc:h2:mem:schedule;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schedule.sql'");
    // idle autocommit connections, reused so the schema script runs once per opened connection only
    private static final Queue<Connection> IDLE = new ConcurrentLinkedQueue<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    private DB() {
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                if (ps.execute()) {
                    return true;
                }
                return !isCounted(sql) || ps.getUpdateCount() > 0;
            }
        });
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

    // An autocommit connection from the idle ones, or a new one.
    public static Connection openConnection() {
        Connection c = IDLE.poll();
        if (c != null) {
            return c;
        }
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Back to the idle ones when still usable in autocommit mode, else closed.
    public static void releaseConnection(Connection c) {
        try {
            if (!c.isClosed() && c.getAutoCommit()) {
                IDLE.offer(c);
            } else {
                c.close();
            }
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

    // Statements that report a row count; anything else counts as done once it ran.
    private static boolean isCounted(String sql) {
        String head = sql.trim().split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
        return head.equals("INSERT") || head.equals("UPDATE") || head.equals("DELETE")
            || head.equals("MERGE") || head.equals("REPLACE");
    }
}
