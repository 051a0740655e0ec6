/*
 * Collect state for a planted foot. On entry it records the signal's timestamp and the current
 * FLIP reading, and it commands the foot to plant. On each robot signal it compares the reading
 * with the recorded lift: movement beyond a millimetre restarts the settle clock. Otherwise, once
 * the settle time has passed, it transits to SETTLED and creates a step.
 */
package com.talvalix.planarinfinity;

import java.time.Instant;

final class PlantState extends CollectState {

    @Override
    void onEntry() {
        Step signal = app.currentSignal;
        ((MainActivity) app).plantTimeStamp = signal.timeStamp;
        ((MainActivity) app).plantLift = ((MainActivity) app).getFLIPReading();
    }

    @Override
    String getRobotCommand() {
        // The command is the foot orientation prefix followed directly by "plant".
        return getFootOrientation() + "plant";
    }

    @Override
    void interpretRobotSignal() {
        double delta = Math.abs(((MainActivity) app).plantLift - ((MainActivity) app).getFLIPReading());
        // a lift beyond a millimetre restarts the settle timer
        if (delta > Engineering.ONE_MILLIMETRE) {
            interruptPlantState();
        } else timeOutSettle();
    }

    void interruptPlantState() {
        ((MainActivity) app).plantTimeStamp = app.currentSignal.timeStamp;
        ((MainActivity) app).plantLift = ((MainActivity) app).getFLIPReading();
    }

    void timeOutSettle() {
        // Settle seconds of 1.5 give 1500 ms. SETTLED fires only when the first window entry's
        // time is more than 1500 ms after the plant timestamp, and createStep runs only after that
        // transition.
        long settleMillis = (long) (1000 * app.currentDevice.getSensorSettleSeconds());
        Instant latest = ((MainActivity) app).inclinometerSignalWindow.get(0).timeStamp;
        if (((MainActivity) app).plantTimeStamp.toEpochMilli() + settleMillis < latest.toEpochMilli()) {
            Transition.transit(SurveyEvent.SETTLED);
            app.createStep(true);
        }
    }

}
