// Stand-in for the maker's database library (com.evvalia.plugins.database): only the members this plug-in calls.
package com.evvalia.plugins.database;

/**
 * A column's SQLite type.
 */
public enum ColumnType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    LONG("BIGINT");

    final String sqlType;

    ColumnType(String sqlType) {
        this.sqlType = sqlType;
    }
}
