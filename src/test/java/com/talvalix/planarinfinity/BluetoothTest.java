package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The link to the robot: the Bluetooth thread's cycle polls the robot stand-in, and its answers
 * become readings on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTestBase {

    /**
     * Assumes the indicator's background is a ColorDrawable; any other drawable throws here.
     */
    int indicatorColor() {
        return ((ColorDrawable) main.bluetoothIndicatorImage.getBackground()).getColor();
    }

    @Test
    public void theRobotsAnswersBecomeReadings() throws Exception {
        connect();

        poll(() -> main.currentStep != null && main.currentStep.readings[0].getDegrees() != null
                && main.inclinometerSignalWindow.size() >= 3);

        assertEquals(Color.GREEN, indicatorColor());
        // Serial 41 must sit at position 1 of the adapter, while 42 only has to be present.
        assertEquals(Integer.valueOf(1), MainActivity.findItemInAdapter(main.sensorSerialNumberAdapter, "41"));
        assertNotNull(MainActivity.findItemInAdapter(main.sensorSerialNumberAdapter, "42"));
        assertEquals(robot.minion.degrees(0), main.currentStep.readings[0].getDegrees(), 1e-4);
        assertEquals(robot.minion.degrees(1), main.currentStep.readings[1].getDegrees(), 1e-4);
        assertTrue(main.statusBar.getText().toString().startsWith("Reading"));
    }

    @Test
    public void aDroppedLinkShowsOrangeAndItsReadingsComeBack() throws Exception {
        connect();
        poll(() -> main.isBluetoothConnected && !main.inclinometerSignalWindow.isEmpty());

        robot.minion.detach();
        link.openBluetoothSocketAndRequestSignal();
        // Idling the main looper applies the updates that the cycle posted before the asserts read
        // them.
        ShadowLooper.idleMainLooper();

        assertEquals(Color.rgb(255, 102, 0), indicatorColor());
        assertEquals("Lost connection.", main.statusBar.getText().toString());
        poll(() -> main.isBluetoothConnected && main.statusBar.getText().toString().startsWith("Reading"));
        assertEquals(Color.GREEN, indicatorColor());
    }
}
