// Stand-in for androidx.sqlite's SimpleSQLiteQuery (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.sqlite.db;

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    private final String sql;

    public SimpleSQLiteQuery(String sql) {
        this.sql = sql;
    }

    @Override
    public String getSql() {
        return sql;
    }
}
