// Stand-in for AndroidX Room's DBUtil (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room.util;

import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;

import java.util.function.Function;

public final class DBUtil {
    private DBUtil() {
    }

    /**
     * Opens the database if needed, runs block on its connection and returns the result. inTransaction wraps the
     * block in a transaction (an exception rolls it back and is rethrown); readOnly is not enforced.
     */
    public static <R> R performBlocking(RoomDatabase db, boolean readOnly, boolean inTransaction,
            Function<SQLiteConnection, R> block) {
        return db.useConnection(inTransaction, block);
    }

    /** The schema has no FTS tables, so there are no sync triggers to drop. */
    public static void dropFtsSyncTriggers(SQLiteConnection connection) {
    }
}
