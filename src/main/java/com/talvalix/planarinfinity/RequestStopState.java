/*
 * Entering this collecting state shows the stop-run confirmation, and while active it reports
 * "stop" as the robot command.
 */
package com.talvalix.planarinfinity;

class RequestStopState extends CollectState {
    // SurveyState
    @Override
    void onEntry() {
	((MainActivity) app).popStopRunConfirmationUp();
    }

    // SurveyState
    @Override
    String getRobotCommand() { return "stop"; }
} // RequestStopState
