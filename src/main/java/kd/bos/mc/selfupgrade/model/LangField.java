/*
 * Immutable triple naming a field together with its base table and its multi-language table, so
 * code that handles translated columns can pass the three names as one value; all three are fixed
 * at construction.
 */
package kd.bos.mc.selfupgrade.model;

/**
 * 多语言字段：基础表、多语言表与字段名
 */
public class LangField {

    private final String baseTableName;
    private final String langTableName;
    private final String fieldName;

    public LangField(String baseTableName, String langTableName, String fieldName) {
        this.baseTableName = baseTableName;
        this.langTableName = langTableName;
        this.fieldName = fieldName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getLangTableName() {
        return langTableName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
