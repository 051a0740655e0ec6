// Stand-in for AndroidX Room's TableInfo (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room.util;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** A table's columns, foreign keys and indices, either as the entity expects them or as read from the file. */
public final class TableInfo {
    public static final int CREATED_FROM_ENTITY = 1;
    private static final int CREATED_FROM_DATABASE = 2;

    private final String name;
    private final Map<String, Column> columns;
    private final Set<ForeignKey> foreignKeys;
    private final Set<Index> indices;

    public TableInfo(String name, Map<String, Column> columns, Set<ForeignKey> foreignKeys, Set<Index> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /** Reads the table from PRAGMA table_info, foreign_key_list and index_list (indices made by CREATE INDEX). */
    public static TableInfo read(SQLiteConnection connection, String tableName) {
        Map<String, Column> columns = new HashMap<>();
        SQLiteStatement statement = connection.prepare("PRAGMA table_info(`" + tableName + "`)");
        try {
            int nameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
            int notNullIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "notnull");
            int defaultIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "dflt_value");
            int pkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "pk");
            while (statement.step()) {
                String columnName = statement.getText(nameIndex);
                columns.put(columnName, new Column(columnName, statement.getText(typeIndex),
                        statement.getLong(notNullIndex) != 0, (int) statement.getLong(pkIndex),
                        statement.isNull(defaultIndex) ? null : statement.getText(defaultIndex), CREATED_FROM_DATABASE));
            }
        } finally {
            statement.close();
        }

        // One foreign key may span several rows (one per column), grouped by id and ordered by seq.
        Map<Long, ForeignKeyRows> keyRows = new TreeMap<>();
        statement = connection.prepare("PRAGMA foreign_key_list(`" + tableName + "`)");
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int seqIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "seq");
            int tableIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "table");
            int fromIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "from");
            int toIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "to");
            int onUpdateIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "on_update");
            int onDeleteIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "on_delete");
            while (statement.step()) {
                ForeignKeyRows rows = keyRows.computeIfAbsent(statement.getLong(idIndex), id -> new ForeignKeyRows());
                rows.table = statement.getText(tableIndex);
                rows.onUpdate = statement.getText(onUpdateIndex);
                rows.onDelete = statement.getText(onDeleteIndex);
                long seq = statement.getLong(seqIndex);
                rows.from.put(seq, statement.getText(fromIndex));
                rows.to.put(seq, statement.getText(toIndex));
            }
        } finally {
            statement.close();
        }
        Set<ForeignKey> foreignKeys = new HashSet<>();
        for (ForeignKeyRows rows : keyRows.values())
            foreignKeys.add(new ForeignKey(rows.table, rows.onDelete, rows.onUpdate,
                    new ArrayList<>(rows.from.values()), new ArrayList<>(rows.to.values())));

        List<String> indexNames = new ArrayList<>();
        List<Boolean> indexUnique = new ArrayList<>();
        statement = connection.prepare("PRAGMA index_list(`" + tableName + "`)");
        try {
            int nameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int uniqueIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "unique");
            int originIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "origin");
            while (statement.step()) {
                if ("c".equals(statement.getText(originIndex))) {
                    indexNames.add(statement.getText(nameIndex));
                    indexUnique.add(statement.getLong(uniqueIndex) == 1);
                }
            }
        } finally {
            statement.close();
        }
        Set<Index> indices = new HashSet<>();
        for (int i = 0; i < indexNames.size(); i++)
            indices.add(readIndex(connection, indexNames.get(i), indexUnique.get(i)));
        return new TableInfo(tableName, columns, foreignKeys, indices);
    }

    private static Index readIndex(SQLiteConnection connection, String indexName, boolean unique) {
        Map<Long, String> columns = new TreeMap<>();
        Map<Long, String> orders = new TreeMap<>();
        SQLiteStatement statement = connection.prepare("PRAGMA index_xinfo(`" + indexName + "`)");
        try {
            int seqIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "seqno");
            int nameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
            int descIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "desc");
            int keyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "key");
            while (statement.step()) {
                if (statement.getLong(keyIndex) == 0)
                    continue; // the rowid and other auxiliary columns
                long seq = statement.getLong(seqIndex);
                columns.put(seq, statement.getText(nameIndex));
                orders.put(seq, statement.getLong(descIndex) != 0 ? "DESC" : "ASC");
            }
        } finally {
            statement.close();
        }
        return new Index(indexName, unique, new ArrayList<>(columns.values()), new ArrayList<>(orders.values()));
    }

    private static final class ForeignKeyRows {
        String table;
        String onUpdate;
        String onDelete;
        final Map<Long, String> from = new TreeMap<>();
        final Map<Long, String> to = new TreeMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableInfo))
            return false;
        TableInfo other = (TableInfo) o;
        // Both index sets are always compared here and must match, whereas Room's TableInfo skips
        // the index comparison when either side's indices are null.
        return name.equals(other.name) && columns.equals(other.columns) && foreignKeys.equals(other.foreignKeys)
                && indices.equals(other.indices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, foreignKeys);
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns + ", foreignKeys=" + foreignKeys
                + ", indices=" + indices + "}";
    }

    /**
     * A column. Types compare by SQLite affinity; a default value counts only when the entity gives one (two
     * columns from the same source compare defaults directly).
     */
    public static final class Column {
        private final String name;
        private final String type;
        private final boolean notNull;
        private final int primaryKeyPosition;
        private final String defaultValue;
        private final int createdFrom;

        public Column(String name, String type, boolean notNull, int primaryKeyPosition, String defaultValue,
                int createdFrom) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
            this.defaultValue = defaultValue;
            this.createdFrom = createdFrom;
        }

        private String affinity() {
            String upper = type == null ? "" : type.toUpperCase(Locale.ROOT);
            if (upper.contains("INT"))
                return "INTEGER";
            if (upper.contains("CHAR") || upper.contains("CLOB") || upper.contains("TEXT"))
                return "TEXT";
            if (upper.isEmpty() || upper.contains("BLOB"))
                return "BLOB";
            if (upper.contains("REAL") || upper.contains("FLOA") || upper.contains("DOUB"))
                return "REAL";
            return "NUMERIC";
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Column))
                return false;
            Column other = (Column) o;
            if (!name.equals(other.name) || notNull != other.notNull || primaryKeyPosition != other.primaryKeyPosition
                    || !affinity().equals(other.affinity()))
                return false;
            if (createdFrom == other.createdFrom)
                return Objects.equals(defaultValue, other.defaultValue);
            Column fromEntity = createdFrom == CREATED_FROM_ENTITY ? this : other;
            Column fromFile = fromEntity == this ? other : this;
            // A default value must equal the file's value exactly as a string here, whereas Room's
            // TableInfo also treats a default wrapped in surrounding parentheses as equal to the
            // bare value.
            return fromEntity.defaultValue == null || fromEntity.defaultValue.equals(fromFile.defaultValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, affinity(), notNull, primaryKeyPosition);
        }

        @Override
        public String toString() {
            return "Column{name='" + name + "', type='" + type + "', affinity='" + affinity() + "', notNull=" + notNull
                    + ", primaryKeyPosition=" + primaryKeyPosition + ", defaultValue='" + defaultValue + "'}";
        }
    }

    public static final class ForeignKey {
        private final String referenceTable;
        private final String onDelete;
        private final String onUpdate;
        private final List<String> columnNames;
        private final List<String> referenceColumnNames;

        public ForeignKey(String referenceTable, String onDelete, String onUpdate, List<String> columnNames,
                List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ForeignKey))
                return false;
            ForeignKey other = (ForeignKey) o;
            return referenceTable.equals(other.referenceTable) && onDelete.equals(other.onDelete)
                    && onUpdate.equals(other.onUpdate) && columnNames.equals(other.columnNames)
                    && referenceColumnNames.equals(other.referenceColumnNames);
        }

        @Override
        public int hashCode() {
            return Objects.hash(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames);
        }

        @Override
        public String toString() {
            return "ForeignKey{referenceTable='" + referenceTable + "', onDelete='" + onDelete + "', onUpdate='"
                    + onUpdate + "', columnNames=" + columnNames + ", referenceColumnNames=" + referenceColumnNames + "}";
        }
    }

    public static final class Index {
        private final String name;
        private final boolean unique;
        private final List<String> columns;
        private final List<String> orders;

        public Index(String name, boolean unique, List<String> columns, List<String> orders) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
            this.orders = orders;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Index))
                return false;
            Index other = (Index) o;
            // Index names must match exactly here, whereas Room's TableInfo treats any two names
            // starting with "index_" as equal and compares only other names exactly.
            return name.equals(other.name) && unique == other.unique && columns.equals(other.columns)
                    && orders.equals(other.orders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, unique, columns, orders);
        }

        @Override
        public String toString() {
            return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + ", orders=" + orders + "}";
        }
    }
}
