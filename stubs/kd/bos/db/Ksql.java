package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the DB stand-in: runs the platform's KSQL on H2. Handles {@code /*dialect*&#47;},
 * {@code CLUSTERED} indexes, {@code IF [NOT] EXISTS (subquery) statement} and the procedures
 * {@code p_AlterColumn}, {@code P_ALTERPK} and {@code p_ModifyObjectName}.
 */
class Ksql {

    private static final Pattern IF_EXISTS = Pattern.compile("(?is)IF\\s+(NOT\\s+)?EXISTS\\s*\\(");
    private static final Pattern EXEC = Pattern.compile("(?is)EXEC\\s+(\\w+)\\s+(.*)");

    /**
     * The statement as H2 takes it: no dialect mark, no CLUSTERED, no closing semicolon.
     */
    static String plain(String ksql) {
        String sql = ksql.replace("/*dialect*/", "").trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        // H2 has no clustered indexes, so CLUSTERED is dropped and such an index is built as an
        // ordinary one.
        return sql.replaceAll("(?i)CREATE\\s+CLUSTERED\\s+INDEX", "CREATE INDEX");
    }

    static void execute(Connection connection, String ksql, Object[] params) throws SQLException {
        String sql = plain(ksql);
        Matcher condition = IF_EXISTS.matcher(sql);
        if (condition.lookingAt()) {
            int close = closing(sql, condition.end() - 1);
            boolean exists;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql.substring(condition.end(), close))) {
                exists = rs.next();
            }
            if (exists != (condition.group(1) != null)) {
                execute(connection, sql.substring(close + 1), params);
            }
            return;
        }
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            procedure(connection, exec.group(1), literals(exec.group(2)));
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            DB.bind(statement, params);
            statement.execute();
        }
    }

    private static void procedure(Connection connection, String name, List<String> args) throws SQLException {
        switch (name.toUpperCase()) {
            case "P_ALTERCOLUMN":
                // table, column, type, nullability, flags, default
                String def = args.get(5).isEmpty() ? "" : " DEFAULT " + args.get(5);
                // The flags argument at index 4 is ignored in this stub.
                run(connection, String.format("ALTER TABLE %s ALTER COLUMN %s %s%s %s",
                        args.get(0), args.get(1), args.get(2), def, args.get(3)));
                break;
            case "P_ALTERPK":
                // constraint name, table, columns, clustered
                if (hasPrimaryKey(connection, args.get(1))) {
                    run(connection, "ALTER TABLE " + args.get(1) + " DROP PRIMARY KEY");
                }
                // The clustered argument at index 3 is ignored, so the key is always added the
                // same way.
                run(connection, String.format("ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)",
                        args.get(1), args.get(0), args.get(2)));
                break;
            case "P_MODIFYOBJECTNAME":
                // owner, old name, new name, object type
                run(connection, String.format("ALTER TABLE %s RENAME TO %s", args.get(1), args.get(2)));
                break;
            default:
                throw new SQLException("unknown procedure " + name);
        }
    }

    private static boolean hasPrimaryKey(Connection connection, String table) throws SQLException {
        String sql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS "
                + "WHERE CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(TABLE_NAME) = UPPER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, table);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void run(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Index of the parenthesis that closes the one at {@code open}, passing over quoted text.
     */
    private static int closing(String sql, int open) throws SQLException {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("unbalanced parentheses: " + sql);
    }

    /**
     * The values of a comma separated list of SQL string literals.
     */
    private static List<String> literals(String text) {
        List<String> values = new ArrayList<>();
        StringBuilder value = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (value == null) {
                if (c == '\'') {
                    value = new StringBuilder();
                }
            } else if (c == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                value.append(c);
                i++;
            } else if (c == '\'') {
                values.add(value.toString());
                value = null;
            } else {
                value.append(c);
            }
        }
        return values;
    }
}
