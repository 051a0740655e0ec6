// Stand-in for androidx.sqlite's SupportSQLiteDatabase (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.sqlite.db;

import java.io.Closeable;

/** The open database; close() closes it (the next use opens it again). */
public interface SupportSQLiteDatabase extends Closeable {
    void execSQL(String sql);
}
