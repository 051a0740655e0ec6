/*
 * Collecting state for a rolling robot: entry turns the rolling-feet control green when the
 * overlay exists. getRobotCommand has two paths. When isFLIP_Q is true it may capture a step and
 * builds a "launch" command from power and steering settings; otherwise it prefixes the current
 * drive phase to the robotics drive command.
 */
package com.talvalix.planarinfinity;

import android.graphics.Color;

import java.util.Locale;

class RollingState extends CollectState {
    // SurveyState
    @Override
    void onEntry() {
	if (app.controlOverlay != null) {
	    app.controlOverlay.findViewById( R.id.rolling_feet ).setBackgroundColor( Color.GREEN );
	}
    }

    // SurveyState
    @Override
    String getRobotCommand() {
	if (app.chart.run.device.isFLIP_Q()) {
	    // While any arm still lags the encoder, advance the lagging arms, clear the
	    // readings of the others, and capture a step.
	    boolean armHungry = false;
	    for (RunRecord.RunArm runArm : app.chart.run.runArms) {
		if (runArm.nextIntervalCount < app.chart.run.robotics.encoderCount)
		    armHungry = true;
	    }
	    // For example, with the encoder at 250, an arm whose next count is 200 and whose interval
	    // is 100 moves to 300, while an arm already at 300 has its reading blanked for this step.
	    if (armHungry) {
		for (RunRecord.RunArm runArm: app.chart.run.runArms) {
		    if (runArm.nextIntervalCount < app.chart.run.robotics.encoderCount) {
			runArm.nextIntervalCount += runArm.getCountsPerInterval();
		    } else {
			app.currentStep.readings[runArm.armIndex].setDegrees( null );
			app.currentStep.readings[runArm.armIndex].elevation = null;
		    }
		}
		app.runOnUiThread( () -> ((MainActivity) app).captureStep() );
	    }
	    Long steeringCenter = app.chart.run.device.getLong( "Steering Center" );
	    Long steeringJink = app.chart.run.device.getLong( "Steering Jink" );
	    String launchDrivePower = app.chart.run.device.getLaunchDrivePower();
	    // "10" becomes "1.0"; any other value becomes a fraction, so "7" becomes "0.7".
	    if ("10".equals( launchDrivePower )) launchDrivePower = "1.0"; else launchDrivePower = "0." + launchDrivePower;
	    String argument = String.format(
		Locale.ROOT,
		" %s %.0f %d %d",
		launchDrivePower,
		99_999_999_999_999.0D,
		steeringCenter == null ? 0 : steeringCenter,
		steeringJink == null ? 0 : steeringJink );
	    // A pending steering command is appended once and then cleared.
	    if (! app.chart.run.robotics.steeringCommand.isEmpty()) {
		argument += " " + app.chart.run.robotics.steeringCommand;
		app.chart.run.robotics.steeringCommand = "";
	    }
	    return "launch" + argument;
	} else {
	    String driveCommand =
		app.chart.run.robotics.<String>calculateDriveCommand(Transition::transit);
	    return state.getDrivePhase() + driveCommand;
	}
    }
} // RollingState
