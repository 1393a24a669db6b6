// Stand-in for the host platform's transaction handle: commits on close unless rollback was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.H2Store;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final Connection connection;
    private final Connection suspended;
    private boolean rollback;

    TXHandle(TXHandle outer, Connection connection, Connection suspended) {
        this.outer = outer;
        this.connection = connection;
        this.suspended = suspended;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            H2Store.bindTxConnection(suspended);
            TX.pop(this);
        }
    }
}
