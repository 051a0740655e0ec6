// Stand-in for AndroidX Room's RoomDatabase (not served in the needed version): only the members this app calls,
// over android.database.sqlite.
package androidx.room;

import android.database.sqlite.SQLiteDatabase;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A database file used through the generated subclass. The file is opened on first use: a new file
 * (user_version 0) gets the schema, another version fails, the identity hash is checked, then onOpen runs.
 * Open failures are IllegalStateExceptions and leave the database closed, so the next use tries again.
 */
public abstract class RoomDatabase {
    private static final String MASTER_TABLE = "room_master_table";

    private String path;
    private SQLiteDatabase database;
    private SQLiteConnection connection;

    protected abstract RoomOpenDelegate createOpenDelegate();

    protected abstract InvalidationTracker createInvalidationTracker();

    public abstract void clearAllTables();

    protected abstract Map<Class<?>, List<Class<?>>> getRequiredTypeConverters();

    public abstract Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs();

    public abstract List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs);

    /** Nothing observes table changes in this app, so there is nothing to set up. */
    public void internalInitInvalidationTracker(SQLiteConnection connection) {
    }

    /** Runs block on the open connection; inTransaction wraps it in a transaction that an exception rolls back. */
    public <R> R useConnection(boolean inTransaction, Function<SQLiteConnection, R> block) {
        SQLiteConnection openConnection;
        SQLiteDatabase openDatabase;
        synchronized (this) {
            openConnection = open();
            openDatabase = database;
        }
        if (!inTransaction)
            return block.apply(openConnection);
        openDatabase.beginTransaction();
        try {
            R result = block.apply(openConnection);
            openDatabase.setTransactionSuccessful();
            return result;
        } finally {
            openDatabase.endTransaction();
        }
    }

    protected void performClear(boolean hasForeignKeys, String... tableNames) {
        useConnection(true, c -> {
            if (hasForeignKeys)
                SQLite.execSQL(c, "PRAGMA defer_foreign_keys = TRUE");
            for (String tableName : tableNames)
                SQLite.execSQL(c, "DELETE FROM `" + tableName + "`");
            return null;
        });
    }

    public SupportSQLiteOpenHelper getOpenHelper() {
        return () -> {
            SQLiteConnection openConnection;
            synchronized (this) {
                openConnection = open();
            }
            return new SupportSQLiteDatabase() {
                @Override
                public void execSQL(String sql) {
                    SQLite.execSQL(openConnection, sql);
                }

                @Override
                public void close() {
                    RoomDatabase.this.close();
                }
            };
        };
    }

    /** Closes the file; the next use opens it again. */
    public synchronized void close() {
        if (database != null)
            database.close();
        database = null;
        connection = null;
    }

    private SQLiteConnection open() {
        if (connection == null) {
            // The name is used as the path itself, so a relative name resolves against the
            // process's working directory, unlike Room, which puts a name under the app's database
            // folder.
            File file = new File(path);
            File folder = file.getParentFile();
            if (folder != null)
                folder.mkdirs();
            // The file opens in SQLite's default journal mode here, unlike Room, which turns on
            // write-ahead logging by default on most devices.
            SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                SQLiteConnection openedConnection = new SQLiteConnection(opened);
                prepare(createOpenDelegate(), opened, openedConnection);
                database = opened;
                connection = openedConnection;
            } catch (RuntimeException e) {
                opened.close();
                throw e;
            }
        }
        return connection;
    }

    private static void prepare(RoomOpenDelegate delegate, SQLiteDatabase opened, SQLiteConnection c) {
        int version = opened.getVersion();
        if (version == 0) {
            opened.beginTransaction();
            try {
                delegate.createAllTables(c);
                opened.setVersion(delegate.version);
                delegate.onCreate(c);
                opened.setTransactionSuccessful();
            } finally {
                opened.endTransaction();
            }
        } else if (version != delegate.version) {
            throw new IllegalStateException("Database " + opened.getPath() + " has version " + version
                    + " but version " + delegate.version + " is required, and no migration is available");
        }
        if (hasMasterTable(c)) {
            String hash = readHash(c);
            if (!delegate.identityHash.equals(hash) && !delegate.legacyIdentityHash.equals(hash))
                throw new IllegalStateException("Database " + opened.getPath() + " has identity hash " + hash
                        + " but " + delegate.identityHash + " is expected: the schema changed without a new version");
        } else {
            RoomOpenDelegate.ValidationResult result = delegate.onValidateSchema(c);
            if (!result.isValid)
                throw new IllegalStateException("Database " + opened.getPath() + " has an invalid schema: "
                        + result.expectedFoundMsg);
            SQLite.execSQL(c, "CREATE TABLE IF NOT EXISTS " + MASTER_TABLE + " (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            SQLiteStatement insert = c.prepare("INSERT OR REPLACE INTO " + MASTER_TABLE + " (id,identity_hash) VALUES(42, ?)");
            try {
                insert.bindText(1, delegate.identityHash);
                insert.step();
            } finally {
                insert.close();
            }
        }
        delegate.onOpen(c);
    }

    private static boolean hasMasterTable(SQLiteConnection c) {
        SQLiteStatement statement = c.prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?");
        try {
            statement.bindText(1, MASTER_TABLE);
            return statement.step();
        } finally {
            statement.close();
        }
    }

    private static String readHash(SQLiteConnection c) {
        SQLiteStatement statement = c.prepare("SELECT identity_hash FROM " + MASTER_TABLE + " WHERE id = 42 LIMIT 1");
        try {
            return statement.step() ? statement.getText(0) : null;
        } finally {
            statement.close();
        }
    }

    /** Made by Room.databaseBuilder; build() makes the generated "_Impl" class and does not open the file yet. */
    public static class Builder<T extends RoomDatabase> {
        private final Class<T> klass;
        private final String path;

        Builder(Class<T> klass, String path) {
            this.klass = klass;
            this.path = path;
        }

        /** Queries are never checked for the calling thread here, so this changes nothing. */
        public Builder<T> allowMainThreadQueries() {
            return this;
        }

        public T build() {
            String implName = klass.getName() + "_Impl";
            T db;
            try {
                db = klass.cast(Class.forName(implName, true, klass.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + implName, e);
            }
            ((RoomDatabase) db).path = path;
            return db;
        }
    }
}
