/*
 * Builds the Room database over the Device, Run and Step entities, placing its file in the app's
 * external files directory when one exists and in the internal data directory otherwise.
 * buildDatabase records that file so later storage checks measure the volume that holds it.
 */
package com.talvalix.planarinfinity;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;

@Database(entities = {Device.class, Run.class, Step.class}, version = 1, exportSchema = false)
public abstract class PlanarInfinityDatabase extends RoomDatabase {
    static final String PLANAR_INFINITY_DB = "planar_infinity.db";

    public abstract Data getData();

    // Set only by buildDatabase and null until it has run.
    static File databaseFile;

    static PlanarInfinityDatabase buildDatabase(Context context) {
        databaseFile = getDatabaseFile(context);
        return Room.databaseBuilder(context, PlanarInfinityDatabase.class, databaseFile.getAbsolutePath())
                .allowMainThreadQueries()
                .build();
    }

    // Calling this before buildDatabase fails because databaseFile is still null; 30 GB usable of
    // 120 GB total gives 25.0.
    static double getAvailableStoragePercent() {
        return 100.0 * databaseFile.getUsableSpace() / databaseFile.getTotalSpace();
    }

    static File getDatabaseFile(Context context) {

        /*
         * First look for external directory
         */
        File directory = context.getExternalFilesDir(null);

        /*
         * Next look for internal directory
         */
        if (directory == null) directory = context.getDataDir();

        /*
         * Return the database file
         */
        return new File(directory, PlanarInfinityDatabase.PLANAR_INFINITY_DB);
    }

    public static PlanarInfinityDatabase testDatabase;
}
