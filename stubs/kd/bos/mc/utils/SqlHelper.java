package kd.bos.mc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the MC server's SQL helper on a data centre's databases, loaded by reflection. Each
 * database instance is an H2 database of its own (setting {@code mc.dc.db.url}, a format taking the
 * instance name; default in memory).
 */
public class SqlHelper {

    private static final String URL = System.getProperty("mc.dc.db.url",
            "jdbc:h2:mem:%s;MODE=MSSQLServer;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1");

    private static Connection connect(String dbInstance) throws SQLException {
        return DriverManager.getConnection(String.format(URL, dbInstance), "sa", "");
    }

    public static List<Map<String, Object>> query(long dbId, String dbInstance, String schema, String sql) {
        try (Connection connection = connect(dbInstance);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
        }
    }

    /**
     * Runs the statements in a transaction that the caller commits or rolls back, and closes.
     */
    public static Connection exeSqlBatchTransaction(long dbId, String dbInstance, String schema, List<String> sqlList) {
        Connection connection = null;
        try {
            connection = connect(dbInstance);
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                for (String sql : sqlList) {
                    statement.execute(sql);
                }
            }
            return connection;
        } catch (SQLException e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                    // closing rolls back
                }
            }
            throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
        }
    }
}
