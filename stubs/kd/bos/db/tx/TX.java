// Stand-in for the host platform's transactions: thread-bound JDBC connections, nested as a stack.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> BINDINGS = ThreadLocal.withInitial(ArrayDeque::new);

    // A new transaction on its own connection, used by this thread's statements until close.
    public static TXHandle requiresNew() {
        Connection connection = DB.openConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            DB.releaseConnection(connection);
            throw new RuntimeException(e);
        }
        return bind(new TXHandle(connection));
    }

    // Statements run outside any transaction (autocommit) until close.
    public static TXHandle notSupported() {
        return bind(new TXHandle(null));
    }

    public static TXHandle notSupported(String tag) {
        return notSupported();
    }

    // The connection of the thread's innermost transaction, or null when statements autocommit.
    public static Connection currentConnection() {
        TXHandle top = BINDINGS.get().peekLast();
        return top == null ? null : top.connection;
    }

    private static TXHandle bind(TXHandle handle) {
        BINDINGS.get().addLast(handle);
        return handle;
    }

    static void unbind(TXHandle handle) {
        Deque<TXHandle> stack = BINDINGS.get();
        stack.removeLastOccurrence(handle);
        if (stack.isEmpty()) {
            BINDINGS.remove();
        }
    }
}
