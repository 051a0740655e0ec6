// Stand-in for AndroidX Room's EntityDeleteOrUpdateAdapter (not served in the needed version): only the members this
// app calls, over android.database.sqlite.
package androidx.room;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

/** Updates (or deletes) one entity with the subclass's statement and binds. */
public abstract class EntityDeleteOrUpdateAdapter<T> {
    protected abstract String createQuery();

    protected abstract void bind(SQLiteStatement statement, T entity);

    /** Returns the number of rows changed. Run it inside a transaction. */
    public final int handle(SQLiteConnection connection, T entity) {
        SQLiteStatement statement = connection.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } finally {
            statement.close();
        }
        return (int) EntityInsertAdapter.queryLong(connection, "SELECT changes()");
    }
}
