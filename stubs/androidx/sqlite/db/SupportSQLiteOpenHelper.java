// Stand-in for androidx.sqlite's SupportSQLiteOpenHelper (not served in the needed version): only the members this
// app calls, over android.database.sqlite.
package androidx.sqlite.db;

public interface SupportSQLiteOpenHelper {
    /** Opens the database (creating and checking its schema) if it is not open yet. */
    SupportSQLiteDatabase getWritableDatabase();
}
