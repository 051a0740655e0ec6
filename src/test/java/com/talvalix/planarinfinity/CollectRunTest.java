package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robot.Minion;

/**
 * A project set up in its form, and runs collected against the robot stand-in from the app's own buttons:
 * stepped by a profileograph, walked by a FLIP, paused, marked, stopped and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectRunTest extends AppTestBase {

    /**
     * Casts to TextView, so the id must name a text view inside the project form.
     */
    void type(int id, String text) {
        ((TextView) main.projectForm.findViewById(id)).setText(text);
    }

    /** Fills the open project form, with ASTM E1155 and DIN 18202, and saves it. */
    void fillProjectForm() {
        type(R.id.project_edit, "Warehouse");
        type(R.id.surveyor_edit, "Pat");
        type(R.id.surface_edit, "Slab");
        type(R.id.section_edit, "A");
        ((CheckBox) main.projectForm.findViewWithTag("64")).setChecked(true);
        ((CheckBox) main.projectForm.findViewWithTag("128")).setChecked(true);
        // The checkbox tags are the standards' bit values, so ticking both saves 64 | 128 = 192,
        // as the first test asserts.
        main.projectForm.findViewById(R.id.project_save_button).performClick();
    }

    /** The robot of the given type reads, and a project is set up. */
    void setUp(Device.HardwareType type) throws Exception {
        connect(type);
        // For a FLIP the wait ends at connection alone; other types also wait for a current
        // signal.
        poll(() -> main.isBluetoothConnected && (type == Device.HardwareType.FLIP || main.currentSignal != null));
        main.projectFormButton.performClick();
        fillProjectForm();
    }

    /** Collect, then the run's name in the requester. */
    void startRun(String name) {
        main.collectRunButton.performClick();
        main.collectRunRequester.editText.setText(name);
        main.collectRunRequester.yesButton.performClick();
    }

    /** Step, once the robot has counted its distance afresh for the run. */
    void step() throws Exception {
        poll(() -> !main.resetPosition);
        main.startButton.performClick();
    }

    Run stopRun() {
        main.stopRunButton.performClick();
        main.stopRunConfirmation.yesButton.performClick();
        assertSame(Transition.CHART_STATE, SurveyState.state);
        return new RunHandle("", main.chart.run.id).loadRun();
    }

    @Test
    public void startingWithoutAProjectOpensTheProjectFormThatSavesIt() throws Exception {
        connect();
        poll(() -> main.isBluetoothConnected);

        // With no project saved, collect keeps the chart state, reports the missing project in the
        // status bar and opens the project form instead of the name requester.
        main.collectRunButton.performClick();

        assertSame(Transition.CHART_STATE, SurveyState.state);
        assertEquals("Configure the Project before starting a Run.", main.statusBar.getText().toString());
        assertTrue(main.projectPopup.isShowing());
        fillProjectForm();
        WebView preview = main.projectForm.findViewById(R.id.standards_preview);
        // The preview's last loaded HTML names DIN 18202, the standard ticked under tag 128.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("DIN 18202"));
        assertFalse(main.projectPopup.isShowing());
        Project saved = DataAccessObject.hostDatabase.getLatestProject();
        assertEquals("Warehouse", saved.project);
        assertEquals("A", saved.section);
        assertEquals(12.0, saved.stepSize, 0);
        assertEquals(64 | 128, saved.standards);

        main.collectRunButton.performClick();
        assertSame(Transition.REQUEST_RUN_NAME_STATE, SurveyState.state);
        assertTrue(main.collectRunRequester.popup.isShowing());
    }

    @Test
    public void aRunNameTheFileNameCheckRefusesIsRefused() throws Exception {
        setUp(Device.HardwareType.PROFILEOGRAPH);

        // The slash makes the name fail the file-name check, so the state stays at the name
        // request, the field shows an error and no run is created.
        startRun("Run 1/2");

        assertSame(Transition.REQUEST_RUN_NAME_STATE, SurveyState.state);
        assertNotNull(main.collectRunRequester.editText.getError());
        assertNull(main.chart.run);
    }

    @Test
    public void aProfileographRunStepsAlongTheFloorAndIsSaved() throws Exception {
        setUp(Device.HardwareType.PROFILEOGRAPH);
        startRun("Run 1");
        assertSame(Transition.PAUSE_STATE, SurveyState.state);
        assertTrue(main.controlOverlayPopup.isShowing());

        step();
        // A single step press is enough, because polling alone carries the run on to three steps.
        poll(() -> main.chart.run.steps.length == 3);
        Run run = stopRun();

        assertEquals("Run 1", run.name);
        assertEquals("Warehouse", run.project);
        assertEquals(3, run.steps.length);
        for (int k = 0; k < 3; k++) {
            assertEquals(k, run.steps[k].stepDistance, 1e-9);
            assertEquals(Minion.floor(12 * k + 12) - Minion.floor(12 * k), run.steps[k].readings[0].cookElevation(), 1e-4);
        }
        assertFalse(main.controlOverlayPopup.isShowing());
    }

    @Test
    public void aFLIPRunWalksLiftShuffleAndPlantAndIsSaved() throws Exception {
        setUp(Device.HardwareType.FLIP);
        startRun("Walk 1");
        assertSame(Transition.PREPARE_STATE, SurveyState.state);
        assertEquals(View.VISIBLE, main.flipBumpButton.getVisibility());

        main.startButton.performClick();
        poll(() -> main.chart.run.steps.length == 4);
        Run run = stopRun();

        assertEquals(4, run.steps.length);
        for (int k = 0; k < 4; k++) {
            assertEquals(k, run.steps[k].stepDistance, 1e-9);
            // FLIP elevations are relative to the floor at 12, not at the step's start: k = 0
            // gives 0, and k = 2 gives Minion.floor(36) - Minion.floor(12).
            assertEquals(Minion.floor(12 * k + 12) - Minion.floor(12), run.steps[k].readings[0].calculateElevation(), 1e-4);
        }
    }

    @Test
    public void aRunResumingTheProxyRunJoinsItAtTheProxysOffset() throws Exception {
        setUp(Device.HardwareType.PROFILEOGRAPH);
        startRun("Run 3");
        step();
        poll(() -> main.chart.run.steps.length == 2);
        Run resumed = stopRun();

        main.collectRunButton.performClick();
        main.collectRunRequester.resumeButton.performClick();
        assertTrue(main.isResumeRun());
        main.collectRunRequester.editText.setText("Run 3 again");
        main.collectRunRequester.yesButton.performClick();
        step();
        poll(() -> main.chart.run.steps.length == 1);
        Run donor = stopRun();

        // The donor run is marked not included. Its single step takes the place of the resumed
        // run's second step, so the joined run keeps two steps, not three: the first from the
        // resumed run and the second from the donor.
        assertFalse(donor.include);
        Run joined = new RunHandle("", resumed.id).loadRun();
        assertEquals(2, joined.steps.length);
        assertEquals(resumed.id, joined.steps[0].runId);
        assertEquals(donor.id, joined.steps[1].runId);
    }

    @Test
    public void noInTheStopConfirmationGoesBackToThePauseWhereAMarkIsStoredAndTheRunGoesOn() throws Exception {
        setUp(Device.HardwareType.PROFILEOGRAPH);
        startRun("Run 2");
        step();
        poll(() -> main.chart.run.steps.length == 1);
        main.startButton.performClick();

        // Stop asks for confirmation, and No returns to the pause rather than ending the run.
        main.stopRunButton.performClick();
        assertSame(Transition.REQUEST_STOP_STATE, SurveyState.state);
        main.stopRunConfirmation.noButton.performClick();
        assertSame(Transition.PAUSE_STATE, SurveyState.state);

        // In the pause, a mark stores the annotation "Crack"; start then resumes, and the run
        // reaches a second step.
        main.markButton.performClick();
        main.annotationRequester.editText.setText("Crack");
        main.annotationRequester.yesButton.performClick();
        main.startButton.performClick();
        poll(() -> main.chart.run.steps.length == 2);

        // The stored steps carry the mark on the first one.
        Step[] saved = DataAccessObject.hostDatabase.findStepsOld(main.chart.run.id);
        assertEquals(2, saved.length);
        assertEquals("Crack", saved[0].getAnnotation());
    }
}
