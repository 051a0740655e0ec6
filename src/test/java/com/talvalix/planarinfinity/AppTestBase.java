package com.talvalix.planarinfinity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric keeps statics between tests: each test starts with no databases, no app and the
 * chart state. Tests run the threads' work themselves, so the app starts none.
 */
public abstract class AppTestBase {

    @Before
    public void resetStatics() {
        DataAccessObject.hostDatabase = null;
        DataAccessObject.databases.clear();
        DatabaseBuilder.testDatabase = null;
        SurveyState.app = null;
        SurveyState.state = Transition.CHART_STATE;
        MainActivity.threadsStarted = true;
    }

    @After
    public void closeDatabases() {
        for (DataAccessObject dao : DataAccessObject.databases.values())
            if (dao.databaseBuilder != null)
                dao.databaseBuilder.close();
    }

    static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Device newDevice(String name, String bluetoothAddress) {
        Device device = new Device(Device.HardwareType.PROFILEOGRAPH);
        device.name = name;
        device.bluetoothAddress = bluetoothAddress;
        return device;
    }
}
