package com.talvalix.planarinfinity;

/** ******************************************************************************************************************
 * Drive state used while collecting the 1 Step Calibration run.
 */
class CalibrateStepState extends DriveState {

    /**
     * Leaving 1-Step calibration always plays the cowbell sound.
     */
    @Override void onExit() {
        
        // Play tune.
        app.playSoundResource(R.raw.cowbell);
    }
    
    /**
     * Samples collected in this state go to the calibration run.
     */
    @Override Run getCollectingRun() {
        return ((MainActivity) app).calibrateStepRun;
    }
    
    /**
     * The returned string is the command sent to the robot on each cycle.
     */
    @Override String getRobotCommand() {
        
        // The drive command is computed before the charting check, so it is computed even when
        // only a probe is returned.
        String steeringDirection = ((MainActivity) app).calibrateStepRun.robotics.calculateDriveCommand(
        Transition::transit);
        
        // When charting, only ask for a probe.
        if (state instanceof ChartState) return "probe";
        
        // Don't steer while in 1-Step calibration.
        ((MainActivity) app).calibrateStepRun.robotics.steeringCommand = "";
        
        // A reset request wins over driving once and is cleared, so it is sent a single time.
        if (app.resetPosition) {
            app.resetPosition = false;
            // The reset is sent without a drive phase.
            return "reset position";
        }

        // Give the drive phase along with the drive command.
        return state.getDrivePhase() + steeringDirection;
    }
}
