/*
 * Tests for the app's start: startApp must register the activity and open the host database, with
 * a row named "settings" stored as device 1. Databases placed under imports/ before the start must
 * be registered by folder name. Back closes an open popup before the app, and a device and project
 * must read back unchanged after the database file is closed and opened again.
 */
package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the activity opens the host database with its settings row, and the guest
 * databases found under imports/; back on the chart closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startOpensTheHostDatabaseWithTheSettingsRow() {
        MainActivity main = startApp();

        // The start makes the activity the shared app reference.
        assertSame(main, SurveyState.app);
        // The host database is the one registered under the host key.
        assertSame(DataAccessObject.hostDatabase, DataAccessObject.databases.get(DatabaseBuilder.HOST_DATABASE_KEY));
        assertNotNull(DataAccessObject.hostDatabase.getSettingsStash());
        // Device id 1 is the settings row, not a real device.
        assertEquals("settings", DataAccessObject.hostDatabase.getDevice(1).name);
        assertTrue(DatabaseBuilder.getDatabaseFile().exists());
    }

    @Test
    public void backClosesAPopupFirstAndThenTheApp() {
        MainActivity main = startApp();
        main.findViewById(R.id.engine_form_button).performClick();

        // The first back only closes the engine popup, and the app keeps running.
        main.onBackPressed();
        assertNull(main.enginePopup);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeviceAndAProjectReadBackAfterTheDatabaseIsReopened() {
        startApp();
        Device device = newDevice("Minion", "00:11:22:33:44:55");
        device.id = DataAccessObject.hostDatabase.insertDevice(device);
        Project project = new Project(device);
        project.project = "Warehouse";
        project.surveyor = "Pat";
        project.surface = "Slab";
        project.section = "A";
        project.id = DataAccessObject.hostDatabase.insertRunRecord(project);
        // Closes the host database so the next read goes through a fresh open of the same file.
        DataAccessObject.hostDatabase.databaseBuilder.close();

        DataAccessObject reopened = DatabaseBuilder.getDatabase(DatabaseBuilder.getDatabaseFile()).getData();

        Device readDevice = reopened.getLatestDevice();
        assertEquals("Minion", readDevice.name);
        assertEquals("00:11:22:33:44:55", readDevice.bluetoothAddress);
        Project readProject = reopened.getLatestProject();
        assertEquals(project.id, readProject.id);
        assertEquals("Warehouse", readProject.project);
        assertEquals("Pat", readProject.surveyor);
        // The project keeps the id of the device it was saved with.
        assertEquals(device.id, readProject.deviceId);
    }

    @Test
    public void aGuestDatabaseUnderImportsIsRegisteredByItsFolderName() {
        // Sets the context before the start, so the guest database file can be made before any
        // activity exists.
        DatabaseBuilder.context = RuntimeEnvironment.getApplication();
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "imports/Roamer");
        assertTrue(folder.mkdirs());
        DatabaseBuilder.getDatabase(new File(folder, DatabaseBuilder.PLANAR_INFINITY_DB)).getData()
                .insertDevice(newDevice("Roamer", "66:77:88:99:AA:BB"));

        startApp();

        // The guest is registered under its folder name, "Roamer".
        assertEquals("Roamer", DataAccessObject.databases.get("Roamer").getLatestDevice().name);
    }
}
