// Stand-in for AndroidX Room's InvalidationTracker (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.room;

import java.util.Map;
import java.util.Set;

/** Nothing in this app observes table changes, so the tracker only records nothing. */
public class InvalidationTracker {
    public InvalidationTracker(RoomDatabase database, Map<String, String> shadowTablesMap,
            Map<String, Set<String>> viewTables, String... tableNames) {
    }
}
