/*
 * Shared settling stage: it is entered only once a signal exists, disables Yes, takes that
 * signal's timestamp as the stop time, and fires SETTLED once the device's window is settled.
 */
package com.talvalix.planarinfinity;

class ZeroSettleState
    extends ZeroState {

    @Override
    boolean gate() {
        return app.currentSignal != null;
    }

    @Override
    void onEntry() {
        app.zeroWizard.setInformationField("Collecting Readings...");
        app.zeroWizard.yesButton.setEnabled(false);
        ((MainActivity) app).stopTime = app.currentSignal.timeStamp;
    }

    @Override
    void interpretRobotSignal() {
        if (((MainActivity) app).isSettledWindow(app.zeroWizard.device))
            Transition.transit(SurveyEvent.SETTLED);
    }
}
