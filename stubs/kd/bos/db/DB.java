package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the kd.bos platform's database access: JDBC to one H2 database (setting {@code mc.db.url},
 * default in memory) for every route. It runs the KSQL the module sends (see {@link Ksql}), binds
 * Booleans as '1'/'0', enums by name and dates as timestamps, and uses the thread's connection while
 * a {@link kd.bos.db.tx.TX} scope is open. At start it loads the MC schema {@code mc-schema.sql}.
 */
public class DB {

    private static final String URL = System.getProperty("mc.db.url",
            "jdbc:h2:mem:mc;MODE=MSSQLServer;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1");

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    private static final ThreadLocal<LinkedList<Connection>> SCOPES = ThreadLocal.withInitial(LinkedList::new);

    /**
     * Reads a query's result set.
     */
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    static {
        try (Connection connection = openConnection();
             InputStream schema = DB.class.getClassLoader().getResourceAsStream("mc-schema.sql")) {
            for (String sql : IOUtils.toString(schema, StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty()) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    public static void pushConnection(Connection connection) {
        SCOPES.get().push(connection);
    }

    public static void popConnection() {
        SCOPES.get().pop();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            Ksql.execute(connection, sql, params);
            return true;
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(Ksql.plain(sql))) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(Ksql.plain(sql))) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(Ksql.plain(sql))) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSql(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    values.put(meta.getColumnLabel(i), value instanceof Clob ? rs.getString(i) : value);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?";
        return query(route, sql, new Object[]{tableName}, ResultSet::next);
    }

    /**
     * Gives H2 for every route in this stub, whatever database the route stands for; the platform
     * reports the type of the database behind the route.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return Long.toString(genLongId(tableName), 36).toUpperCase();
    }

    static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    private interface ConnectionWork<T> {
        T apply(Connection connection) throws Exception;
    }

    private static <T> T withConnection(ConnectionWork<T> work) {
        Connection scoped = SCOPES.get().peek();
        try {
            if (scoped != null) {
                return work.apply(scoped);
            }
            try (Connection connection = openConnection()) {
                return work.apply(connection);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db.error", e.getMessage()));
        }
    }
}
