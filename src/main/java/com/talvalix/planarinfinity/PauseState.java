/*
 * Collect state for a paused run. On entry it enlarges the chart, dismisses any stop-run
 * confirmation, enables controls, clears the stop and plant timestamps and turns the rolling feet
 * red. On a START press it first runs the prepare state's entry, and on a STEP press with a FLIP
 * device it captures origin steps. While paused, each robot signal is checked for a foot lift. For
 * FLIP_Q devices the robot command carries fixed zero arguments and any pending steering command.
 */
package com.talvalix.planarinfinity;

import android.graphics.Color;

class PauseState extends CollectState {

    @Override
    String getRobotCommand() {
        // The steering command is read and then cleared, so it goes out in exactly one command.
        // With steering "s", the command is the base command plus " 0.0 0 0 s"; with no steering,
        // only the zeros are added.
        if (app.getCurrentRun().device.isFLIP_Q()) {
            String steeringCommand = app.getCurrentRun().robotics.steeringCommand;
            app.getCurrentRun().robotics.steeringCommand = "";
            return super.getRobotCommand() + " 0.0 0 0" + (steeringCommand.isEmpty() ? "" : (" " + steeringCommand));
        }
        return super.getRobotCommand();
    }


    @Override
    void onEntry() {
        // expand the chart view...
        app.maximizeProfileChart();
        // and dismiss any pending confirmation about stopping the collection run...
        ((MainActivity) app).maybeDismissStopRunConfirmation();
        // appears to matter which button was pressed:
        boolean pressedStep = (app.currentSurveyEvent ==
                SurveyEvent.STEP_BUTTON) &&
                (app.currentDevice.isFLIP());
        // pressedStep is computed before this prepare entry runs. If the state is a chart state
        // once preparing is done, the rest of the pause setup is skipped.
        if (app.currentSurveyEvent ==
                SurveyEvent.START_BUTTON) {
            Transition.PREPARE_STATE.onEntry();
            if (state instanceof ChartState) return;
        }
        app.enableDisableControls(true);
        Run collectingRun = getCollectingRun();
        ((MainActivity) app).stopTime = null;
        ((MainActivity) app).plantTimeStamp = null;
        if (app.controlOverlay != null && app.controlOverlay.findViewById(R.id.rolling_feet) != null)
            app.controlOverlay.findViewById(R.id.rolling_feet).setBackgroundColor(Color.RED);
        // Origin steps are captured only for a STEP press on a FLIP device, and only after
        // controls and timestamps have been reset.
        if (pressedStep)
            ((MainActivity) app).maybeCaptureOriginSteps(collectingRun);
    }

    @Override
    void interpretRobotSignal() {
        double reading = ((MainActivity) app).getFLIPReading();
        // A FLIP reading whose magnitude exceeds five millimetres, on a FLIP chart device, is
        // taken as a lift and fires FLIP_LIFT.
        if (Engineering.FIVE_MILLIMETRES < Math.abs(reading) && app.chart.run.device.isFLIP()) {
            Transition.transit(SurveyEvent.FLIP_LIFT);
        }
    }
}
