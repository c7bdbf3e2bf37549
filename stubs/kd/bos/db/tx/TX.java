package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the kd.bos platform's transactions, bound to the calling thread.
 */
public class TX {

    /**
     * A new transaction of its own, whatever encloses it.
     */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            return new TXHandle(connection);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.tx", e.getMessage()));
        }
    }

    /**
     * No transaction: each statement commits by itself.
     */
    public static TXHandle notSupported() {
        return new TXHandle(null);
    }
}
