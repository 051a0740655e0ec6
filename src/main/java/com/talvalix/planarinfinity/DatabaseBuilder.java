/*
 * Opens and registers the app's Room databases: one host database in external storage and any
 * number of guest databases under an "imports" folder, each registered by device name in the
 * shared DataAccessObject.databases map. The static context must be assigned before any file or
 * database call, since paths and Room builders depend on it. Guest databases arrive either from a
 * base64 payload that a peer serves over HTTP or from existing folders scanned at startup. The
 * class also builds an email intent that attaches copies of the host database, an error logcat
 * dump and a zip of all imports.
 */
package com.talvalix.planarinfinity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Room schema with the three entity tables at version 1; each host or guest file is its own
 * instance of this class, and getData gives that instance's DAO.
 */
@androidx.room.Database(
        entities = {
                Device.class, RunRecord.class, Step.class
        },
        version = 1
)
public abstract class DatabaseBuilder extends RoomDatabase {
    // Checked by logRoomQuery; while false, nothing is written to the log.
    static boolean logRoomQueries;
    // Needed by getDatabase, getDatabaseFile and openGuestDatabases, so it must be set before any
    // of them runs.
    static Context context;

    abstract DataAccessObject getData();

    static final String PLANAR_INFINITY_DB = "planar_infinity.db";
    // Separates the three base64 parts of a peer payload, in the order main file, -shm, -wal, as
    // importDatabase expects.
    static final String BASE64_DELIMITER = "\n~~~~\n";
    static final String HOST_DATABASE_KEY = "";
    // When set, openDatabases uses it as the host database and openGuestDatabases scans no import
    // folders.
    static DatabaseBuilder testDatabase;

    // Room is given an absolute path, so the file is opened at that exact location;
    // allowMainThreadQueries lets callers query on the UI thread without Room throwing.
    static DatabaseBuilder getDatabase(File databaseFile) {
        String path = databaseFile.getAbsolutePath();
        return Room.databaseBuilder(context,
                        DatabaseBuilder.class, path)
                .allowMainThreadQueries()
                .build();
    }

    private static void logRoomQuery( String sql, List args) {
        if( logRoomQueries) {
            Log.e("PLANAR_INFINITY TODO Mail Menu toggles Room Queries in log and do results",
                    sql + " with args " + args );
        }
    }

    static int getAvailableStoragePercent() {
        File file = getDatabaseFile();

        // Example: 25 usable bytes of 100 total gives 25.0, which the cast turns into 25.
        long usableBytes = file.getUsableSpace();
        long totalBytes = file.getTotalSpace();

        return (int) (100.0 * usableBytes / totalBytes);
    }


    static File getDatabaseFile() {
        // getExternalFilesDir returns null when external storage is unavailable; the app's private
        // data directory is then used.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null)
            externalFilesDir = context.getDataDir();
        File databaseFile = new File(externalFilesDir, DatabaseBuilder.PLANAR_INFINITY_DB);
        return databaseFile;
    }

    static void openDatabases() {
        // The host DAO is built only once; later calls reuse it but still register it and rescan
        // the guests.
        if (  DataAccessObject.hostDatabase == null) {
            File databaseFile = getDatabaseFile();
            DatabaseBuilder database = testDatabase != null
                                     ? testDatabase
                                     : DatabaseBuilder.getDatabase( databaseFile );

            DataAccessObject.hostDatabase = database.getData();
            DataAccessObject.hostDatabase.databaseBuilder = database;
            try {
                // Issues a query so the database is opened now; an IllegalStateException from it
                // is ignored so startup goes on.
                DataAccessObject.hostDatabase.getLatestDevice();
            } catch (IllegalStateException e) {
            }
        }

        // Runs on every call, so the host entry is present even when hostDatabase was already set.
        DataAccessObject.databases.put(HOST_DATABASE_KEY, DataAccessObject.hostDatabase);
        openGuestDatabases();
    }


    static void openGuestDatabases() {
        if (testDatabase == null) {
            File externalFilesDir = context.getExternalFilesDir(null);
            File importFiles = new File(externalFilesDir, "imports");
            File[] importFolders = importFiles.listFiles();
            if (importFolders != null) {
                for (File importFolder : importFolders) {
                    if (importFolder.isDirectory()) {
                        String importedDeviceName = importFolder.getName();
                        File planarInfinityDb = new File(importFolder, DatabaseBuilder.PLANAR_INFINITY_DB);
                        DatabaseBuilder db = DatabaseBuilder.getDatabase(planarInfinityDb);
                        DataAccessObject importedData = db.getData();
                        importedData.databaseBuilder = db;
                        try {
                            Device importedDevice = importedData.getLatestDevice();
                            // A guest is registered under its folder name only if it holds at
                            // least one device row.
                            if (importedDevice != null)
                                DataAccessObject.databases.put(importedDeviceName, importedData);
                        } catch (IllegalStateException e) {
                            // unreadable guest database: drop it from the registry
                            DataAccessObject.databases.remove(importFolder.getName());
                        }
                    }
                }
            }
        }
    }

    private static File guestFolder(File importFolders, String deviceName) {
        File importFolder = new File(importFolders, deviceName);
        try {
            // The trailing separator makes the prefix test need a real child path: "../other"
            // resolves outside imports and fails, and "." resolves to imports itself, whose
            // canonical path lacks the separator, so it fails too.
            String basePath = importFolders.getCanonicalPath() + File.separator;
            if (!importFolder.getCanonicalPath().startsWith(basePath))
                throw new IllegalArgumentException("Invalid device name: " + deviceName);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid device name: " + deviceName, e);
        }
        return importFolder;
    }

    // The device name is checked by guestFolder first, so an invalid name throws
    // IllegalArgumentException before any folder is made.
    static File createGuestDatabaseFile(String importedDeviceName) {
        File importFolders = getImportsFolder();
        File importFolder = guestFolder(importFolders, importedDeviceName);

        if (!importFolder.exists())
            importFolder.mkdir();
        File planarInfinityDb = new File(importFolder, DatabaseBuilder.PLANAR_INFINITY_DB);
        return planarInfinityDb;
    }

    static Intent buildSystemReportIntent(Device currentDevice, String systemReport) throws IOException {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        File cacheDir = DatabaseBuilder.context.getCacheDir();
        File systemDb = DatabaseBuilder.getDatabaseFile();
        File systemDbShared = new File(systemDb.toPath() + "-shm");
        File systemDbWal = new File(systemDb.toPath() + "-wal");
        File cacheDb = new File(cacheDir, PLANAR_INFINITY_DB);
        File cacheDbShared = new File(cacheDir, PLANAR_INFINITY_DB + "-shm");
        File cacheDbWal = new File(cacheDir, PLANAR_INFINITY_DB + "-wal");
        // The host file is copied into the cache before sharing; an IOException from this copy
        // goes to the caller and no intent is built.
        java.nio.file.Files.copy(systemDb.toPath(), cacheDb.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        i.setType("plain/text");
        String subject =
                currentDevice != null
                        ? currentDevice.name + " System Report - Planar Infinity"
                        : "System Report - Planar Infinity";
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        Engineering.setCarbonCopy(i, Coeff.isScreamoTablet(), null);
        i.putExtra(Intent.EXTRA_TEXT, systemReport);
        ArrayList<Uri> uris = new ArrayList<>(2);
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, cacheDb));
        // The -shm and -wal companions are copied and attached only if they exist, so the
        // attachment list holds one to three database files.
        if (systemDbShared.exists()) {
            java.nio.file.Files.copy(systemDbShared.toPath(), cacheDbShared.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, cacheDbShared));
        }
        if (systemDbWal.exists()) {
            java.nio.file.Files.copy(systemDbWal.toPath(), cacheDbWal.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, cacheDbWal));
        }

        // The log file is attached even when logcat failed, as ripLogFile returns the path either
        // way.
        File logFile = DatabaseBuilder.ripLogFile();
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, logFile));
        File importsFolder = DatabaseBuilder.getImportsFolder();
        File importsZip = new File(SurveyState.app.getCacheDir(), "imports.zip");
        try {
            // A zip failure is only logged, and the zip's URI is still attached below.
            ZipUtils.zipFolder(importsFolder, importsZip);
        } catch (IOException e) {
            Engineering.log("Error zipping folder", e);
        }
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, importsZip));

        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return i;
    }

    static File ripLogFile() {

        // get cache dir for app
        File cacheDir = SurveyState.app.getCacheDir();  // TODO SurveyState host access

        // create log daemon file
        File logFile = new File(cacheDir, "log.txt");

        // turn into log-daemon-tastic command
        String logcatCommand = "logcat *:E -d --file=" + logFile.getAbsoluteFile();

        // write log file for reading
        Runtime runtime = Runtime.getRuntime();
        try {
            Process p = runtime.exec(logcatCommand);
            // Waiting for the process makes sure logcat has finished writing before the file is
            // attached.
            p.waitFor();
        } catch (IOException |
                 InterruptedException e) {
            Engineering.log("Error reading logcat:", e);
        }
        return logFile;
    }

    // The folder is created if missing, so callers can place guest folders in it.
    static File getImportsFolder() {
        File externalFilesDir = SurveyState.app.getExternalFilesDir(null); // TODO SurveyState host access
        File importFiles = new File(externalFilesDir, "imports");
        if (!importFiles.exists())
            importFiles.mkdir();
        return importFiles;
    }

    static File importDatabase(String importedDeviceName, String base64EncodedDatabase) {
        File planarInfinityDb = createGuestDatabaseFile(importedDeviceName);
        String path = planarInfinityDb.getPath();
        // The payload must split into at least three parts; with fewer, the array indexing below
        // throws.
        String[] split = Engineering.splitString(base64EncodedDatabase, BASE64_DELIMITER);
        String dbB64 = split[0];
        String dbShmB64 = split[1];
        String dbWalB64 = split[2];
        // The three files share the database path with -shm and -wal suffixes, the names SQLite
        // looks for next to a database in write-ahead-log mode.
        Engineering.writeBinaryFileFromBase64(dbB64, path);
        Engineering.writeBinaryFileFromBase64(dbShmB64, path + "-shm");
        Engineering.writeBinaryFileFromBase64(dbWalB64, path + "-wal");
        return planarInfinityDb;
    }


    static void importPeerDatabase(String importedDeviceName, String url) {
        // Status bar changes go through runOnUiThread, so the blocking page fetch here can run on
        // another thread.
        SurveyState.app.runOnUiThread(() ->
                SurveyState.app.setGreenStatusBarWithHTML(
                        "Importing " + MarkupUtils.embiggen(importedDeviceName) + "..."));
        String encodedDatabase = null;
        try {
            encodedDatabase = Engineering.hitWebPage(url);
        } catch (IOException e) {
            Engineering.log("Error reading peer database for " + url, e);
            // On a failed fetch the "Importing" status is left as it is and nothing is registered.
            return;
        }


        File planarInfinityDb = DatabaseBuilder.importDatabase(importedDeviceName, encodedDatabase);
        DatabaseBuilder db = DatabaseBuilder.getDatabase(planarInfinityDb);
        DataAccessObject importDAO = db.getData();

        // Replaces any earlier entry for this device name with the new DAO.
        DataAccessObject.databases.put(importedDeviceName, importDAO);
        SurveyState.app.runOnUiThread(() ->
                SurveyState.app.setGreenStatusBarWithHTML(
                        MarkupUtils.embiggen(importedDeviceName)  + " imported"));
    }

    // Builds a new Room instance on each call and overwrites the registry entry for this name; the
    // database file is created by Room on first use if it does not exist.
    static DataAccessObject findOrCreateGuestDatabase(String deviceName) {
        File importFiles = getImportsFolder();
        File importFolder = guestFolder(importFiles, deviceName);
        if (!importFolder.exists()) {
            importFolder.mkdir();
        }

        File planarInfinityDb = new File(importFolder, PLANAR_INFINITY_DB);
        DatabaseBuilder db = DatabaseBuilder.getDatabase(planarInfinityDb);
        DataAccessObject dao = db.getData();
        DataAccessObject.databases.put(deviceName, dao); // stash for later usage

        return dao;
    }


    static SupportSQLiteDatabase unwrapDatabase(RoomDatabase roomDB) {
        SupportSQLiteOpenHelper openHelper = roomDB.getOpenHelper();
        // getWritableDatabase opens the underlying database if it is not open yet.
        SupportSQLiteDatabase supportSQLiteDatabase = openHelper.getWritableDatabase();
        return supportSQLiteDatabase;
    }

    static void disableSqliteTracing(RoomDatabase roomDB) {
        // switch off SQLite statement tracing on the underlying database
        SupportSQLiteDatabase sqliteDatabase = unwrapDatabase(roomDB);
        // Runs on the writable connection that unwrapDatabase returns.
        sqliteDatabase.execSQL("PRAGMA sql_trace = OFF;");
    }
}
