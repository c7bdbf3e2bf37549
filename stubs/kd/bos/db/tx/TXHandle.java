package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the kd.bos platform's transaction scope. Closing it commits the scope's connection,
 * or rolls it back when it was marked, and hands the thread back to the enclosing scope.
 */
public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
        DB.pushConnection(connection);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.popConnection();
        if (connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.tx", e.getMessage()));
        }
    }
}
