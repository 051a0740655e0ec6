// Stand-in for AndroidX Room's RoomRawQuery (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room;

import androidx.sqlite.SQLiteStatement;

/** A raw query's SQL and the function that binds its arguments to a prepared statement. */
public final class RoomRawQuery {
    private final String sql;
    private final BindingFunction bindingFunction;

    RoomRawQuery(String sql, BindingFunction bindingFunction) {
        this.sql = sql;
        this.bindingFunction = bindingFunction;
    }

    public String getSql() {
        return sql;
    }

    public BindingFunction getBindingFunction() {
        return bindingFunction;
    }

    public interface BindingFunction {
        void invoke(SQLiteStatement statement);
    }
}
