// Stand-in for the maker's database library (com.evvalia.plugins.database): plain JDBC on an SQLite file, only the members this plug-in calls.
package com.evvalia.plugins.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * One open connection to an SQLite file. Every value goes to the database as a bound parameter.
 */
public class AbstractDatabase {

    private final Connection connection;

    public AbstractDatabase(File sqliteFile) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getPath());
        } catch (SQLException e) {
            throw new IllegalStateException("Não foi possível abrir o banco " + sqliteFile, e);
        }
    }

    public boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    public TableBuilder tableBuilder() {
        return new TableBuilder(this);
    }

    /** Runs a statement that returns no rows, with the values bound to its '?' in order. */
    public synchronized void execute(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Falha no SQL: " + sql, e);
        }
    }

    /** Runs a query and gives its rows (column label to value), at most maxRows of them when maxRows > 0. */
    synchronized List<Map<String, Object>> query(String sql, Object[] params, int maxRows) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.setMaxRows(maxRows);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("Falha no SQL: " + sql, e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Keeps the actions that move a player's rows from an old unique id to a new one.
     */
    public static class UniqueIdUpdater {

        static final List<BiConsumer<UUID, UUID>> CONSUMERS = new CopyOnWriteArrayList<>();

        public static void addConsumer(BiConsumer<UUID, UUID> consumer) {
            CONSUMERS.add(consumer);
        }

        /** Runs every action with the player's old and new unique id. */
        public static void update(UUID oldUuid, UUID newUuid) {
            CONSUMERS.forEach(consumer -> consumer.accept(oldUuid, newUuid));
        }
    }
}
