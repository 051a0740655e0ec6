// Stand-in for AndroidX Room's RoomOpenDelegate (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room;

import androidx.sqlite.SQLiteConnection;

/** The generated schema: version, identity hashes, and the steps RoomDatabase runs when it opens the file. */
public abstract class RoomOpenDelegate {
    final int version;
    final String identityHash;
    final String legacyIdentityHash;

    public RoomOpenDelegate(int version, String identityHash, String legacyIdentityHash) {
        this.version = version;
        this.identityHash = identityHash;
        this.legacyIdentityHash = legacyIdentityHash;
    }

    public abstract void createAllTables(SQLiteConnection connection);

    public abstract void dropAllTables(SQLiteConnection connection);

    public abstract void onCreate(SQLiteConnection connection);

    public abstract void onOpen(SQLiteConnection connection);

    public abstract void onPreMigrate(SQLiteConnection connection);

    public abstract void onPostMigrate(SQLiteConnection connection);

    public abstract ValidationResult onValidateSchema(SQLiteConnection connection);

    public static final class ValidationResult {
        final boolean isValid;
        final String expectedFoundMsg;

        public ValidationResult(boolean isValid, String expectedFoundMsg) {
            this.isValid = isValid;
            this.expectedFoundMsg = expectedFoundMsg;
        }
    }
}
