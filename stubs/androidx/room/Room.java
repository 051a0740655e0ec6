// Stand-in for AndroidX Room's Room (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room;

import android.content.Context;

public final class Room {
    private Room() {
    }

    /** name is the database file's absolute path. */
    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass,
            String name) {
        // The library rejects a blank name; this stub does not.
        return new RoomDatabase.Builder<>(klass, name);
    }
}
