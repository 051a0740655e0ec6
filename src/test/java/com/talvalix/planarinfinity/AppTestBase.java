package com.talvalix.planarinfinity;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric keeps statics between tests: each test starts with no databases, no app and the
 * chart state. Tests run the threads' work themselves, so the app starts none.
 */
public abstract class AppTestBase {

    /**
     * Robolectric keeps statics between tests in the same JVM. Clearing them here keeps one test's
     * databases, app or state from reaching the next.
     */
    @Before
    public void resetStatics() {
        DataAccessObject.hostDatabase = null;
        DataAccessObject.databases.clear();
        DatabaseBuilder.testDatabase = null;
        SurveyState.app = null;
        SurveyState.state = Transition.CHART_STATE;
        // Marking the threads as started keeps the app from starting its own, so only poll drives
        // the Bluetooth cycle.
        MainActivity.threadsStarted = true;
    }

    /**
     * The statics are reset only at the next start, which drops references without closing
     * anything, so every open database is closed here.
     */
    @After
    public void closeDatabases() {
        for (DataAccessObject dao : DataAccessObject.databases.values())
            if (dao.databaseBuilder != null)
                dao.databaseBuilder.close();
    }

    RobotPairing robot;
    MainActivity main;
    BluetoothThread link;

    /** Starts the app with the robot stand-in of the given type as its device. */
    void connect(Device.HardwareType type) {
        robot = new RobotPairing();
        main = startApp();
        robot.configure(main, type);
        // This thread is never started; poll calls its cycle methods directly.
        link = new BluetoothThread();
        link.main = main;
    }

    void connect() {
        connect(Device.HardwareType.PROFILEOGRAPH);
    }

    /** Runs the Bluetooth thread's cycles until the condition holds. */
    void poll(BooleanSupplier until) throws Exception {
        // At most 300 cycles, each sleeping at least 20 ms, so a condition that never holds fails
        // at the assertion below after about 6 s.
        for (int cycle = 0; cycle < 300 && !until.getAsBoolean(); cycle++) {
            boolean open = link.openBluetoothSocketAndRequestSignal();
            robot.plugIn(main);
            Thread.sleep(20);
            // Signals are read only when this cycle's socket opened.
            if (open)
                link.maybeReceiveAndProcessSignals();
            // Runs what the cycle posted to the main thread, such as screen updates, before the
            // condition is checked again.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(until.getAsBoolean());
    }

    static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the work posted during setup so the app is settled when it is returned.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Saves the robot as a device with its two sensors, and its project with the standards. */
    static Project saveProject(DataAccessObject dao, int standards) {
        Device device = newDevice("Minion", RobotPairing.ADDRESS);
        device.arms[0].putSensorSerialNumber("41");
        device.arms[1].putSensorSerialNumber("42");
        device.longitudinalBase = 12.0;
        device.transverseBase = 12.0;
        device.id = dao.insertDevice(device);
        Project project = new Project(device);
        project.project = "Warehouse";
        project.surveyor = "Pat";
        project.surface = "Slab";
        project.section = "A";
        project.sectionLength = 100.0;
        project.sectionWidth = 50.0;
        project.standards = standards;
        project.id = dao.insertRunRecord(project);
        return project;
    }

    static Device newDevice(String name, String bluetoothAddress) {
        Device device = new Device(Device.HardwareType.PROFILEOGRAPH);
        device.name = name;
        device.bluetoothAddress = bluetoothAddress;
        return device;
    }
}
