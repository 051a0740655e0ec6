package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The engine form: the device is configured and saved, an arm is zeroed with the zero wizard,
 * and the drive is tried on one calibration step, each against the robot stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineFormTest extends AppTestBase {

    /** Starts the app with the robot as its device and pops the engine form up from its button. */
    void openForm(boolean reading) throws Exception {
        connect();
        // Waiting for a first degree reading is optional; tests that need no angles skip it.
        if (reading)
            poll(() -> main.currentStep != null && main.currentStep.readings[0].getDegrees() != null);
        main.findViewById(R.id.engine_form_button).performClick();
        assertTrue(main.enginePopup.isShowing());
    }

    void type(int id, String text) {
        ((EditText) main.popupForm.findViewById(id)).setText(text);
    }

    void click(int id) {
        main.popupForm.findViewById(id).performClick();
    }

    @Test
    public void savingTheFormStoresTheDeviceAndItReadsBack() throws Exception {
        openForm(true);
        ((CheckBox) main.popupForm.findViewById(R.id.metric_check)).setChecked(true);
        // With metric ticked, 305 mm is saved as 305 / 25.4 = 12.008 inches.
        type(R.id.longitudinal_base_1_edit, "305");
        // 280 mm is saved as 280 / 25.4 = 11.024 inches.
        type(R.id.transverse_base_edit, "280");
        type(R.id.sensor_settle_seconds_edit, "1.5");
        type(R.id.launch_drive_power_edit, "4");
        type(R.id.cruise_drive_power_edit, "6");
        type(R.id.arrive_drive_power_edit, "2");
        type(R.id.steering_center_edit, "120");
        type(R.id.steering_jink_edit, "-7");
        // The wheel diameter of 101.6 mm is saved as 101.6 / 25.4 = 4.0 inches.
        type(R.id.drive_wheel_diameter_edit, "101.6");
        type(R.id.counts_per_revolution_edit, "1000");
        long before = main.currentDevice.id;

        click(R.id.save_engine_button);

        // Saving closes the form and clears both popup fields.
        assertNull(main.enginePopup);
        assertNull(main.popupForm);
        // The id is unchanged, so saving updates the current device rather than adding one.
        assertEquals(before, main.currentDevice.id);
        Device saved = DataAccessObject.hostDatabase.getDevice(main.currentDevice.id);
        assertEquals(RobotPairing.ADDRESS, saved.bluetoothAddress);
        assertEquals("Minion", saved.name);
        assertTrue(saved.metrics);
        assertEquals(12.008, saved.longitudinalBase, 1e-3);
        assertEquals(11.024, saved.transverseBase, 1e-3);
        assertEquals("41", saved.arms[0].getSensorSerialNumber());
        assertEquals("42", saved.arms[1].getSensorSerialNumber());
        assertEquals(1.5, saved.getSensorSettleSeconds(), 0);
        // Drive powers come back as strings, and steering values come back through keyed getLong
        // calls.
        assertEquals("4", saved.getLaunchDrivePower());
        assertEquals("6", saved.getCruiseDrivePower());
        assertEquals("2", saved.getArriveDrivePower());
        assertEquals(Long.valueOf(120), saved.getLong("Steering Center"));
        assertEquals(Long.valueOf(-7), saved.getLong("Steering Jink"));
        assertEquals(4.0, saved.driveWheelDiameter, 1e-9);
        assertEquals(1000, saved.countsPerRevolution);

        main.findViewById(R.id.engine_form_button).performClick();
        // Reopened, the form shows the millimetre values as typed, not the stored inches.
        assertEquals("305", main.getFormText(R.id.longitudinal_base_1_edit));
        assertEquals("101.6", main.getFormText(R.id.drive_wheel_diameter_edit));
        assertEquals("6", main.getFormText(R.id.cruise_drive_power_edit));
    }

    @Test
    public void aBaseBelowTheMinimumIsRefusedAndNothingIsSaved() throws Exception {
        openForm(false);
        // The latest device id is kept to prove that no row is added.
        long latest = DataAccessObject.hostDatabase.getLatestDevice().id;
        // 9.8 falls under the 250 mm minimum that the error names.
        type(R.id.longitudinal_base_1_edit, "9.8");

        click(R.id.save_engine_button);

        String error = "Longitudinal Base cannot be less than 250 mm.";
        assertEquals(error, ((EditText) main.popupForm.findViewById(R.id.longitudinal_base_1_edit)).getError().toString());
        assertEquals(error, main.statusBar.getText().toString());
        assertTrue(main.enginePopup.isShowing());
        assertEquals(latest, DataAccessObject.hostDatabase.getLatestDevice().id);
    }

    @Test
    public void aRobotBondedAfterStartIsListedAndSavedUnderItsOwnName() throws Exception {
        main = startApp();
        robot = new RobotPairing();
        main.findViewById(R.id.engine_form_button).performClick();
        type(R.id.longitudinal_base_1_edit, "12");
        type(R.id.transverse_base_edit, "12");

        click(R.id.save_engine_button);

        Device saved = DataAccessObject.hostDatabase.getLatestDevice();
        assertEquals("Minion", saved.name);
        assertEquals(RobotPairing.ADDRESS, saved.bluetoothAddress);
        assertEquals(saved.id, main.currentDevice.id);
    }

    @Test
    public void theFormShowsOnlyTheArmsOfItsHardwareType() throws Exception {
        openForm(false);
        // Rows follow ZERO_BUTTON_IDS order: a profileograph shows the first and fifth, and a
        // FLIP_Q shows all five.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE), armRowVisibilities());

        ((Spinner) main.popupForm.findViewById(R.id.hardware_type_spinner)).setSelection(Device.HardwareType.FLIP_Q.ordinal());
        // Idling lets the spinner's selection take effect before the rows are read.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), armRowVisibilities());
    }

    List<Integer> armRowVisibilities() {
        List<Integer> visibilities = new ArrayList<>();
        for (int id : MainActivity.ZERO_BUTTON_IDS)
            visibilities.add(((View) main.popupForm.findViewById(id).getParent()).getVisibility());
        return visibilities;
    }

    /** Taps Next and lets the robot's readings settle into the next prompt. */
    void nextAndSettle(Class<? extends SurveyState> prompt) throws Exception {
        main.zeroWizard.yesButton.performClick();
        // Waits until SurveyState.state is the given prompt, for as many cycles as that takes
        // within poll's limit.
        poll(() -> prompt.isInstance(SurveyState.state));
    }

    @Test
    public void zeroingTheFirstLongitudinalArmSavesANewZeroOffset() throws Exception {
        openForm(true);

        click(R.id.longitudinal_zero_1_button);
        assertTrue(SurveyState.state instanceof ZeroForwardPromptState);
        nextAndSettle(ZeroReversePromptState.class);
        nextAndSettle(ZeroCheckPromptState.class);
        nextAndSettle(ZeroCheckState.class);
        // The final Yes ends the wizard back at the chart and clears its popup.
        main.zeroWizard.yesButton.performClick();

        assertTrue(SurveyState.state instanceof ChartState);
        assertNull(main.zeroWizard.popup);
        // The robot stood still, so forward and reverse read the same angle.
        double offset = -12.0 * Math.sin(Math.toRadians(robot.minion.degrees(0)));
        // Worked: at 1 degree the offset is -12 × sin(1°) ≈ -0.2094.
        assertEquals(offset, main.longitudinalOneActivity.newZeroOffset, 1e-4);
        // The offset text's first word must be the new offset formatted to four significant
        // digits.
        assertEquals(Engineering.formatSignificantDigits(main.longitudinalOneActivity.newZeroOffset, 4),
                ((TextView) main.popupForm.findViewById(R.id.longitudinal_offset_and_gain_text)).getText().toString().trim().split("\\s+")[0]);
        click(R.id.save_engine_button);
        assertEquals(offset, DataAccessObject.hostDatabase.getDevice(main.currentDevice.id).longitudinalOffset, 1e-4);
    }

    @Test
    public void theCalibrationStepLaunchesCruisesArrivesAndReturnsToTheChart() throws Exception {
        openForm(true);
        main.currentDevice.driveWheelDiameter = 4.0;
        main.currentDevice.countsPerRevolution = 1000;
        List<Class<?>> states = new ArrayList<>();

        click(R.id.calibrate_step_button);

        assertEquals(View.VISIBLE, main.findViewById(R.id.minimized_drive_overlay).getVisibility());
        // While driving, the drive overlay shows minimized and its maximizer is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.drive_overlay_maximizer).getVisibility());
        // Records each state class once per change, so the list holds the drive's phases in order,
        // without repeats from cycles spent in one state.
        poll(() -> {
            if (states.isEmpty() || states.get(states.size() - 1) != SurveyState.state.getClass())
                states.add(SurveyState.state.getClass());
            return SurveyState.state instanceof ChartState;
        });
        assertEquals(List.of(LaunchCalibrateStepState.class, CruiseCalibrateStepState.class,
                ArriveCalibrateStepState.class, ChartState.class), states);
        // The calibration step's stashed distance is 12 within 0.05.
        assertEquals(12.0, main.calibrateStepRun.robotics.stashedDistance, 0.05);
        // Back at the chart, the maximizer reopens the control overlay.
        main.findViewById(R.id.drive_overlay_maximizer).performClick();
        assertTrue(main.controlOverlayPopup.isShowing());
    }
}
