// Stand-in for the maker's database library (com.evvalia.plugins.database): only the members this plug-in calls.
package com.evvalia.plugins.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE IF NOT EXISTS from the columns added. Table and column names come from the caller's code.
 */
public class TableBuilder {

    private final AbstractDatabase database;
    private final List<String> columns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private String table;
    private boolean autoIncrement;

    TableBuilder(AbstractDatabase database) {
        this.database = database;
    }

    public TableBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * An auto-increment column is the table's primary key on its own (SQLite allows no other beside it);
     * otherwise the columns marked primary form the key together.
     */
    public TableBuilder addColumn(String name, ColumnType type, boolean notNull, String defaultValue,
                                  boolean primary, boolean autoIncrement) {
        StringBuilder column = new StringBuilder(name).append(' ').append(type.sqlType);
        if (autoIncrement) {
            column.append(" PRIMARY KEY AUTOINCREMENT");
            this.autoIncrement = true;
        } else if (primary) {
            primaryKey.add(name);
        }
        if (notNull) {
            column.append(" NOT NULL");
        }
        if (defaultValue != null) {
            column.append(" DEFAULT '").append(defaultValue.replace("'", "''")).append('\'');
        }
        columns.add(column.toString());
        return this;
    }

    public void runBuild() {
        List<String> parts = new ArrayList<>(columns);
        if (!autoIncrement && !primaryKey.isEmpty()) {
            parts.add("PRIMARY KEY (" + String.join(", ", primaryKey) + ")");
        }
        database.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", parts) + ")", new Object[0]);
    }
}
