package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the kd.bos platform's SQL builder: SQL pieces joined by spaces, with their parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... pieceParams) {
        sql.append(' ').append(piece);
        params.addAll(Arrays.asList(pieceParams));
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            return append("1 = 0");
        }
        return append(field + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
