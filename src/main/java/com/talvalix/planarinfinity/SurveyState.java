package com.talvalix.planarinfinity;

import org.achartengine.chart.PointStyle;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.HTTPSession;

/**
 * Base class for the phases of a survey. Subclasses override the robot command,
 * signal interpretation and entry/exit behaviour of their phase.
 */
class SurveyState {

    /**
     * Survey starts in the chart state.
     */
    static SurveyState state = Transition.CHART_STATE;

    @Deprecated
    static void setState(SurveyState state) {
        SurveyState.state = state;
    }

    static AppPlanarInfinity app;

    /**
     * Override in derived classes to tell the MCU what to do next.
     *
     * @return the command string for the MCU
     */
    String getRobotCommand() {

        // One-shot requests go first and each is cleared once sent.
        if (app.systemReporting) {
            app.systemReporting = false;
            return "report";
        }
        if (app.resetPosition) {
            app.resetPosition = false;
            return "reset position";
        }

        Device device = app.getCurrentDevice();

        // A FLIP collecting a run walks; with no run and no engine popup it goes dark; otherwise
        // it probes.
        if (device != null && device.isFLIP()) {
            if (state.getCollectingRun() != null) {
                return getFootOrientation() + "walking";
            } else if (app.enginePopup == null) {
                return "dark";
            }
        }
        return "probe";
    }


    /**
     * After an odd number of steps we are on the right foot.
     */
    final String getFootOrientation() {
        // This needs a current run, so it must not be called without one.
        Run run = app.getCurrentRun();
        return run.steps.length % 2 == 1 ? "r" : "";
    }

    /**
     * There is a separate string for control commands given to the driver wheel
     * MCU.
     */
    String getDrivePhase() {
        return "ERROR";
    }

    /**
     * Formats a reading for display using its arm.
     */
    String formatSignal(Step.Reading data) {
        return data.getArm().formatCookedDataField(data, false);
    }

    void displaySignal(JSONObject message) {
    }

    /**
     * Style of the points drawn in the chart.
     */
    PointStyle getPointStyle() {
        return PointStyle.POINT;
    }

    /**
     * Tell the user what step we are up to.
     */
    String getNextStepIndex() {
        return "";
    }

    /**
     * Override in derived classes to decide whether we are ready to carry on.
     */
    boolean gate() {
        return true;
    }

    /**
     * Turns web requests away by default.
     */
    void serveWebPage(HTTPSession s) {
        // Only states that override this serve pages.
        MainActivity.turnVisitorAway(s);
    }

    // Collecting states override this
    Run getCollectingRun() {
        return null;
    }

    void interpretRobotSignal() {
    }

    void maybeCaptureStep(boolean success) {
    }

    void maybeUpdateZoomPanel(boolean now) {
    }

    void maybeDetectDefects() {
    }

    void onEntry() {
    }

    void onExit() {
    }
}
