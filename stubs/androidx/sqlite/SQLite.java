// Stand-in for androidx.sqlite's SQLite helpers (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.sqlite;

public final class SQLite {
    private SQLite() {
    }

    /** Prepares, runs once and closes one statement. */
    public static void execSQL(SQLiteConnection connection, String sql) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.step();
        } finally {
            statement.close();
        }
    }
}
