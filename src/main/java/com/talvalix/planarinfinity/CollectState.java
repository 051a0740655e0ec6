package com.talvalix.planarinfinity;

import org.achartengine.chart.PointStyle;

/**
 * Parent class of states that collect Steps into a Run.
 */
class CollectState extends DriveState {

    /**
     * @return The Run we're collecting Steps into.
     */
    @Override
    final Run getCollectingRun() {
        // Always the chart's Run, which may be null when nothing is being collected.
        return app.chart.run;
    }

    @Override
    final String formatSignal(Step.Reading reading) {
        return reading.getArm().formatCookedDataField(reading, true);
    }

    /** Detects defects in the current Step when the collecting Run detects defects */
    @Override
    void maybeDetectDefects() {
        final Run collectingRun = getCollectingRun();
        if (collectingRun != null && collectingRun.detectsDefects()) {
            app.currentStep.detectDefects();
        }
    }

    /**
     * Sets the current {@link Step}'s distance and maybe captures it into the active {@link Run}.
     * Clears the chart series when out of memory.
     */
    @Override
    void maybeCaptureStep(boolean captureStep) {
        final Run run = getCollectingRun();
        if ((run != null)) {
            // With no stashed distance the Step's distance is its index in the Run: 5 collected
            // Steps give 5, and no step array gives 0.
            if (run.robotics.stashedDistance == null) {
                app.currentStep.stepDistance = run.steps == null ? 0 : run.steps.length;
            } else
                app.currentStep.stepDistance = app.chart.run.robotics.getDistanceInSteps();
            if (captureStep) {
                app.dismissAllPopups();
                try {
                    ((MainActivity) app).captureStep();
                } catch (OutOfMemoryError e) {
                    // Clears both chart series to free memory before reporting, so the error can
                    // still be shown.
                    app.chart.longitudinalXYSeries.clear();
                    app.chart.transverseXYSeries.clear();
                    // In a rolling or settle state a STEP_BUTTON event is sent so the collection
                    // does not go on moving.
                    if (state instanceof RollingState || state instanceof SettleState)
                        Transition.transit(SurveyEvent.STEP_BUTTON);
                    app.setRedStatusBar("Out of memory!");
                    app.playSoundResource(R.raw.alert);
                    Engineering.sleep(750);
                    app.playSoundResource(R.raw.error);
                    Engineering.log("Unexpected out of memory error while capturing Step", e);
                }
            }
        }
    }

    /**
     * Label with the index of the collecting Run's latest Step.
     */
    @Override
    String getNextStepIndex() {
        Run run = getCollectingRun();
        // A Run without a step array shows no label. With 4 Steps the label shows index 3.
        if (run != null && run.steps != null && run.steps.length > 0) {
            return "Step " + MarkupUtils.embiggen("" + (run.steps.length - 1)) + " \u00b7 ";
        } else return "";
    }

    /**
     * Collected Steps are drawn as circles.
     */
    @Override
    PointStyle getPointStyle() {
        return PointStyle.CIRCLE;
    }
}
