package com.talvalix.planarinfinity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import robot.Minion;

/**
 * Pairs the robot stand-in with the tablet through Robolectric's Bluetooth shadows, and plugs it
 * into each channel the app opens to it.
 */
final class RobotPairing {

    /**
     * Tests that build their own device record use this address too.
     */
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * configure() gives the arms the same serials, 41 and 42.
     */
    final Minion minion = new Minion(100.0, 12.0, "41", "42");
    BluetoothSocket attachedTo;

    /** The robot is switched on and bonded to the tablet. */
    RobotPairing() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice robot = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(robot).setName("Minion");
        shadowOf(adapter).setBondedDevices(Collections.singleton(robot));
    }

    /**
     * Makes the robot of the given type the app's current device, saved, when the app has no
     * device with a sensor yet, and connects to it: its first sensor, and its second where it has
     * a second arm, on 12-inch bases; a wheel, where it drives, turns the stand-in's 100 counts an
     * inch; its sensors settle in half a second.
     */
    void configure(MainActivity main, Device.HardwareType type) {
        // A current device with a sensor on its first arm is kept, so repeated calls save no
        // second device.
        if (main.currentDevice != null && main.currentDevice.arms[0].hasSensor())
            return;
        Device device = new Device(type);
        device.name = "Minion";
        device.bluetoothAddress = ADDRESS;
        device.arms[0].putSensorSerialNumber("41");
        if (device.arms.length > 1)
            device.arms[1].putSensorSerialNumber("42");
        device.longitudinalBase = 12.0;
        device.transverseBase = 12.0;
        if (device.hasDrive()) {
            // Diameter 10/π gives a 10-inch circumference; 1000 counts a revolution is then 100
            // counts an inch.
            device.driveWheelDiameter = 10 / Math.PI;
            device.countsPerRevolution = 1000;
        }
        device.putSensorSettleSeconds(0.5);
        device.id = DataAccessObject.hostDatabase.insertDevice(device);
        main.currentDevice = device;
        main.connectToMinion();
    }

    /**
     * Plugs the robot into each new channel the app opens to it. Robolectric hands out one socket
     * until it is reset, so once the app has dropped a broken link the next connection gets a new
     * one.
     */
    synchronized void plugIn(MainActivity main) {
        BluetoothSocket socket = main.bluetoothSocket;
        if (socket != null && socket != attachedTo) {
            attachedTo = socket;
            minion.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        } else if (socket == null && attachedTo != null) {
            attachedTo = null;
            ShadowBluetoothDevice.reset();
        }
    }
}
