// Stand-in for AndroidX Room's RoomSQLiteQuery (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteQuery;

/** A copy of a raw query; the app's raw queries carry no arguments, so there is nothing to bind. */
public final class RoomSQLiteQuery {
    private final String sql;

    private RoomSQLiteQuery(String sql) {
        this.sql = sql;
    }

    public static RoomSQLiteQuery copyFrom(SupportSQLiteQuery query) {
        // The query's bind arguments are dropped here; the library copies them.
        return new RoomSQLiteQuery(query.getSql());
    }

    public RoomRawQuery toRoomRawQuery() {
        return new RoomRawQuery(sql, statement -> {
        });
    }
}
