// Stand-in for androidx.sqlite's SQLiteStatement (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import java.util.Arrays;
import java.util.Locale;

/**
 * A prepared statement. Binds (1-based) are kept with their types and applied when the statement runs:
 * a query (SELECT, PRAGMA, WITH, VALUES, EXPLAIN) becomes a cursor on first step() or column look-up and step()
 * moves it row by row; any other statement is compiled and executed once by the first step(), which returns false.
 * Getters are 0-based over the current row.
 */
public final class SQLiteStatement {
    private final SQLiteDatabase database;
    private final String sql;
    private final boolean query;
    private Object[] args = new Object[0];
    private Cursor cursor;
    private boolean executed;

    SQLiteStatement(SQLiteDatabase database, String sql) {
        this.database = database;
        this.sql = sql;
        String head = sql.stripLeading().toUpperCase(Locale.ROOT);
        // Only these leading keywords give rows in this stub. In androidx.sqlite, any statement
        // that returns rows, such as INSERT ... RETURNING, steps through them.
        this.query = head.startsWith("SELECT") || head.startsWith("PRAGMA") || head.startsWith("WITH")
                || head.startsWith("VALUES") || head.startsWith("EXPLAIN");
    }

    public void bindLong(int index, long value) {
        bind(index, value);
    }

    public void bindDouble(int index, double value) {
        bind(index, value);
    }

    public void bindText(int index, String value) {
        bind(index, value);
    }

    public void bindNull(int index) {
        bind(index, null);
    }

    private void bind(int index, Object value) {
        if (index < 1)
            throw new IllegalArgumentException("Bind index " + index + " is below 1");
        if (index > args.length)
            args = Arrays.copyOf(args, index);
        args[index - 1] = value;
    }

    private void applyBinds(SQLiteProgram program) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null)
                program.bindNull(i + 1);
            else if (value instanceof Long)
                program.bindLong(i + 1, (Long) value);
            else if (value instanceof Double)
                program.bindDouble(i + 1, (Double) value);
            else
                program.bindString(i + 1, (String) value);
        }
    }

    private Cursor cursor() {
        if (cursor == null) {
            cursor = database.rawQueryWithFactory((db, driver, editTable, sqliteQuery) -> {
                applyBinds(sqliteQuery);
                return new SQLiteCursor(driver, editTable, sqliteQuery);
            }, sql, null, null);
        }
        return cursor;
    }

    /** Moves to the next row of a query; runs any other statement once. */
    public boolean step() {
        if (query)
            return cursor().moveToNext();
        if (!executed) {
            executed = true;
            try (android.database.sqlite.SQLiteStatement statement = database.compileStatement(sql)) {
                applyBinds(statement);
                statement.executeUpdateDelete();
            }
        }
        return false;
    }

    public boolean isNull(int column) {
        return cursor().isNull(column);
    }

    /** NULL reads as 0. */
    public long getLong(int column) {
        return cursor().getLong(column);
    }

    public double getDouble(int column) {
        return cursor().getDouble(column);
    }

    public String getText(int column) {
        return cursor().getString(column);
    }

    public int getColumnCount() {
        return query ? cursor().getColumnCount() : 0;
    }

    public String getColumnName(int column) {
        return cursor().getColumnName(column);
    }

    public void close() {
        if (cursor != null)
            cursor.close();
    }
}
