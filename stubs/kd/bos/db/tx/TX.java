// Stand-in for the host platform's transactions: a real transaction on a thread-bound H2 connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.H2Store;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = STACK.get().peek();
        if (current != null) {
            TXHandle joined = new TXHandle(current, H2Store.txConnection(), null);
            return joined;
        }
        return requiresNew();
    }

    public static TXHandle requiresNew() {
        Connection suspended = H2Store.txConnection();
        Connection conn = H2Store.newConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        H2Store.bindTxConnection(conn);
        TXHandle handle = new TXHandle(null, conn, suspended);
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }

    /** A new transaction; the name only labels it. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Joins the current transaction or starts one; the name only labels it. */
    public static TXHandle required(String name) {
        return required();
    }
}
