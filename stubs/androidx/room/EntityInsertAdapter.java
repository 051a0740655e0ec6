// Stand-in for AndroidX Room's EntityInsertAdapter (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.room;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

/** Inserts one entity with the subclass's INSERT and binds. */
public abstract class EntityInsertAdapter<T> {
    protected abstract String createQuery();

    protected abstract void bind(SQLiteStatement statement, T entity);

    /** Returns the new row's rowid, or -1 if no row was inserted. Run it inside a transaction. */
    public final long insertAndReturnId(SQLiteConnection connection, T entity) {
        SQLiteStatement statement = connection.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } finally {
            statement.close();
        }
        return queryLong(connection, "SELECT changes()") == 0 ? -1 : queryLong(connection, "SELECT last_insert_rowid()");
    }

    /** The first column of the first row of sql, as a long. */
    static long queryLong(SQLiteConnection connection, String sql) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.step();
            return statement.getLong(0);
        } finally {
            statement.close();
        }
    }
}
