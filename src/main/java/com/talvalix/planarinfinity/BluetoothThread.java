package com.talvalix.planarinfinity;

import android.graphics.Color;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/***
 * This object is the Thread that handles Bluetooth.
 * 
 * The Bluetooth thread polls at 100 millisecond intervals.
 */

final class BluetoothThread implements Runnable {

    // A reference to this device's app.
    @Deprecated
    MainActivity main;
    
    /**
     * The Bluetooth thread awakens at 100-millisecond intervals to 
     * (a) detect a connected peripheral, (b) request a sample from 
     * the peripheral, (c) receive new sample(s) from the peripheral
     * if available, and (d) preprocess the samples for Survey State.
     */
    @Override public void run() {

        // Set once when the thread starts; every later check reads device and socket state through
        // this reference.
        main = (MainActivity)(SurveyState.app);
        // Each cycle aims to start 100 ms after the previous one began.
        int bleThreadDelay = 100; // milliseconds
    
        //noinspection InfiniteLoopStatement
        while (true) {

            // Each cycle is wrapped so an interrupt cancels the run but the loop keeps going.
            try {
                // Bluetooth polling is purely time-based.
                // Schedule the next polling cycle based on the current time.
                long threadStartTime = SystemClock.currentThreadTimeMillis();

                // Open the socket channel, send a request, then receive any response.
                if (!openBluetoothSocketAndRequestSignal()) {

                    // If the connection was lost, try again after a second.
                    TimeUnit.MILLISECONDS.sleep(1000);
                    // Skips receiving on this cycle and polls again after the one-second pause.
                    continue;
                }

                // Look around to see if a signal has been received and, if so, process it.
                maybeReceiveAndProcessSignals();

                // How long until the next poll?
                long timeRemaining = bleThreadDelay - (SystemClock.currentThreadTimeMillis() - threadStartTime);

                // The actual work may take the whole interval or more.
                if (timeRemaining > 0) {
                    // When work takes longer than 100 ms, the next cycle starts at once with no
                    // sleep.
                    TimeUnit.MILLISECONDS.sleep(timeRemaining);
                }
            } catch (InterruptedException interruptedExceptionExit) {
                
                // An interrupt shows the orange indicator and cancels the run; the loop does not
                // exit.
                ImageView bluetoothIndicator = SurveyState.app.findViewById(R.id.bluetooth_indicator_image);
                bluetoothIndicator.setBackgroundColor(Color.rgb(255, 102, 0));
                String reason = "Error collecting data: " + interruptedExceptionExit.getMessage();
                Engineering.log(reason, interruptedExceptionExit);
                main.maybeCancelRun(reason);
            }
        }
    }
    
    /**
     * Establish a Bluetooth communication channel (aka "socket") with the connected
     * peripheral if not already open. After the channel opens, send a signal for readings.
     * @return boolean false if the connection was lost while requesting a signal.
     */
    boolean openBluetoothSocketAndRequestSignal() {

        // Once the peripheral is known, a socket can be opened.
        if (main.currentBluetoothDevice != null) {

            // Only need to open a socket once.
            if (main.bluetoothSocket == null) {

                // Initiate the communication channel.
                main.connectToServerSocket();

                if (main.bluetoothSocket != null) {
                    // Initialization runs only on the cycle where the socket was first opened.
                    main.initializeBluetooth(main.bluetoothIndicatorImage);
                }
            }

            // If we have a connection to the server, we can request a signal.
            if (main.bluetoothSocket != null) {

                // Send a polling signal to the peripheral.
                main.sendCommandToMinion();

                // If the communication channel has dropped, stop this interval.
                if (main.bluetoothSocket == null) {

                    // Update the colors of the Bluetooth indicator.
                    main.mainHandler.post(() -> main.bluetoothIndicatorImage.setBackgroundColor(Color.rgb(255, 102, 0)));
                    // sendCommandToMinion may have cleared the socket, which is how a lost
                    // connection shows up here.
                    SurveyState.app.setRedStatusBar("Lost connection.");
                    main.playSoundResource(R.raw.alert);
                    return false;
                }
            }
        } else {

            // No Bluetooth device connected.
            SurveyState.app.setRedStatusBar("Connect over Bluetooth to a Level Signal Controller before starting a Run.");
            // With no device this warns on every cycle, yet returns true so the full 100 ms
            // interval passes.
            SurveyState.app.playSoundResource(R.raw.alert);
        }

        // True also covers having no device or a socket that failed to open; only a drop after
        // sending returns false.
        return true;
    }

    /**
     * Read and process signals received from the Bluetooth peripheral.
     */
        void maybeReceiveAndProcessSignals() {
        
        // Requires a device, a socket and a GATT object before reading.
        if (isReadyForSignals()) {
            receiveSignalsAndProcessThem();
        }
    }

        /**
         * Is the app ready to receive signals from the peripheral?
         * @return Indicator of whether signals may be received.
         */
        boolean isReadyForSignals() {

            // All three must be present; receiveSignalsAndProcessThem checks this again before
            // reading.
            return (main.currentBluetoothDevice != null &&
                    main.bluetoothSocket != null &&
                    main.myGatt != null);
        }

    /**
     * Now go looking for signals.
     */
    void receiveSignalsAndProcessThem() {

        // Check that the connection is in place.
        if (isReadyForSignals()) {

            // Receive the signals waiting on the socket.
            String signalString = main.receiveBluetoothString(main.bluetoothSocket);

            // Record the signal for the System Report.
            main.signalsForSystemReport.add(signalString);

            // Make sure the signal string is worth processing.
            if (!signalString.isEmpty()) {

                // Output that does not parse as JSON is dropped, but it was already recorded for
                // the System Report.
                JSONObject jsonObj = Engineering.createJSONObject(signalString);

                // If the string is JSON-parsable, then interpret it.
                if (jsonObj != null) {

                    // Interpret the signal on the main thread.
                    main.mainHandler.post(() -> SurveyState.app.interpretSignal(jsonObj));
                }
            }
        }
    }
}
