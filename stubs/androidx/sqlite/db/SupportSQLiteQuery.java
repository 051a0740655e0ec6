// Stand-in for androidx.sqlite's SupportSQLiteQuery (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.sqlite.db;

/** A raw query: its SQL (this app binds no arguments to raw queries). */
public interface SupportSQLiteQuery {
    String getSql();
}
