// Stand-in for androidx.sqlite's SQLiteConnection (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.sqlite;

import android.database.sqlite.SQLiteDatabase;

/** One open database; statements prepared here run on the platform's SQLiteDatabase. */
public final class SQLiteConnection {
    private final SQLiteDatabase database;

    public SQLiteConnection(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteStatement prepare(String sql) {
        return new SQLiteStatement(database, sql);
    }
}
