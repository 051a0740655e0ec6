package com.talvalix.planarinfinity;

/**
 * Holds the device stopped while the sensors settle; the stop time is recorded on entry.
 */
final class SettleState extends CollectState {

    @Override
    void onEntry() {
        ((MainActivity) app).stopTime = app.currentSignal.timeStamp;
    }

    @Override
    String getRobotCommand() {
        return getDrivePhase();
    }

    @Override
    String getDrivePhase() {
        return "stop";
    }

    @Override
    void interpretRobotSignal() {
        ((MainActivity) app).detectSensorSettleSeconds();
    }
}
