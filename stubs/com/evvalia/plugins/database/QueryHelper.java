// Stand-in for the maker's database library (com.evvalia.plugins.database): only the members this plug-in calls.
package com.evvalia.plugins.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds SELECT, INSERT, UPDATE and DELETE statements on one table. A where clause is the caller's SQL with '?'
 * for each value; every value is bound as a parameter.
 */
public class QueryHelper {

    private final AbstractDatabase database;

    public QueryHelper(AbstractDatabase database) {
        this.database = database;
    }

    public Select select(String table) {
        return new Select(table);
    }

    public Insert insert(String table) {
        return new Insert(table);
    }

    public Update update(String table) {
        return new Update(table);
    }

    public Delete delete(String table) {
        return new Delete(table);
    }

    private static String whereClause(String clause) {
        return clause == null ? "" : " WHERE " + clause;
    }

    public class Select {
        private final String table;
        private String where;
        private Object[] params = new Object[0];

        private Select(String table) {
            this.table = table;
        }

        public Select where(String clause, Object[] params) {
            this.where = clause;
            this.params = params;
            return this;
        }

        public List<Map<String, Object>> all() {
            return rows(0);
        }

        /** The first row, or null when none matches. */
        public Map<String, Object> first() {
            List<Map<String, Object>> rows = rows(1);
            return rows.isEmpty() ? null : rows.get(0);
        }

        public boolean exists() {
            return first() != null;
        }

        private List<Map<String, Object>> rows(int maxRows) {
            return database.query("SELECT * FROM " + table + whereClause(where), params, maxRows);
        }
    }

    public class Insert {
        private final String table;
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Insert(String table) {
            this.table = table;
        }

        public Insert set(String column, Object value) {
            values.put(column, value);
            return this;
        }

        public void execute() {
            String marks = String.join(", ", Collections.nCopies(values.size(), "?"));
            database.execute("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (" + marks + ")",
                    values.values().toArray());
        }
    }

    public class Update {
        private final String table;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private String where;
        private Object[] params = new Object[0];

        private Update(String table) {
            this.table = table;
        }

        public Update set(String column, Object value) {
            values.put(column, value);
            return this;
        }

        public Update where(String clause, Object[] params) {
            this.where = clause;
            this.params = params;
            return this;
        }

        public void execute() {
            List<String> assignments = new ArrayList<>();
            List<Object> bound = new ArrayList<>(values.values());
            for (String column : values.keySet()) {
                assignments.add(column + " = ?");
            }
            bound.addAll(Arrays.asList(params));
            database.execute("UPDATE " + table + " SET " + String.join(", ", assignments) + whereClause(where), bound.toArray());
        }
    }

    public class Delete {
        private final String table;
        private String where;
        private Object[] params = new Object[0];

        private Delete(String table) {
            this.table = table;
        }

        public Delete where(String clause, Object[] params) {
            this.where = clause;
            this.params = params;
            return this;
        }

        public void execute() {
            database.execute("DELETE FROM " + table + whereClause(where), params);
        }
    }
}
