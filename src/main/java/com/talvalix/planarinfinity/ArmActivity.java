/*
 * Base for the per-arm handlers that link one arm of a Device, chosen by getIndex, to that arm's
 * fields on the popup engine form. populateEngineFormFields fills the fields and copies the arm's
 * offset, gain and their timestamps into the four pending new* fields; zeroCalculateOffset can
 * replace those pending values, and readArmDeviceFields writes them back into a device together
 * with the checked base length and the chosen sensor serial. The sensor spinner listener keeps
 * this arm's sensor different from the other spinner's. All form and app state is reached through
 * the static app reference.
 */
package com.talvalix.planarinfinity;

import static com.talvalix.planarinfinity.SurveyState.app;

import android.app.AlertDialog;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

abstract class ArmActivity {

	@Deprecated
	AlertDialog myWizard = null;

	final void populateEngineFormFields(Device eDevice) {

		// Guards against a device with fewer arms than this handler's index, so a handler for
		// index 2 leaves the form alone on a two-arm device.
		if (eDevice.arms.length <= getIndex(eDevice))
			return;

		Device.Arm arm = getArm(eDevice);

		Spinner sensorSpinner = getSensorSpinner();
		// findItemInAdapter gives a position or null; when it is null, the spinner keeps its
		// current selection.
		Integer sensorSerialNumber = MainActivity.findItemInAdapter(app.sensorSerialNumberAdapter, arm.getSensorSerialNumber());
		if (sensorSpinner != null && sensorSerialNumber != null)
			sensorSpinner.setSelection(sensorSerialNumber);

		TextView engineBase = app.popupForm.findViewById(getBaseEditId());
		engineBase.setKeyListener(DigitsKeyListener.getInstance(null, false, true));
		engineBase.setText(arm.formatBase(Engineering.DOUBLE_FORMAT));

		// The arm's current calibration goes into the pending fields, so a later
		// readArmDeviceFields writes the same values back unless zeroing changes them.
		newZeroOffsetTimeStamp = eDevice.getTimeStamp(arm.getZeroTimeStampName());
		newGainTimeStamp = eDevice.getTimeStamp(arm.getGainTimeStampName());

		newZeroOffset = arm.getZeroOffset();
		newGain = arm.getGain();

		displayOffsetAndGain(arm);

	}

	final AdapterView.OnItemSelectedListener getSensorSpinnerHandler() {

		return (new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				changeSensorSpinner(pos);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				// do nothing
			}
		});
	}

	abstract int getBaseEditId();

	abstract int getOffsetAndGainTextId();

	void displayOffsetAndGain(Device.Arm arm) {

		// An id of -1 means this arm has no offset-and-gain text view, and nothing is shown.
		if (getOffsetAndGainTextId() > -1) {
			((TextView) app.popupForm.findViewById(getOffsetAndGainTextId())).setText(arm.formatZeroOffset() + "        " +
					arm.formatGain());
		}

	}

	abstract int getIndex(Device dev);

	abstract int getSensorSpinnerId();

	abstract int getOtherSensorSpinnerId();

	/**
	 @param selected - which Sensor the user preferred
	 */
	void keepSensorSerialNumberSpinnersDifferent(int selected, Spinner mySpinner, Spinner otherSpinner) {

		// Acts only when the user picked a real sensor (position above 0) that the other spinner
		// already holds.
		if (selected > 0 && mySpinner.getSelectedItem().equals(otherSpinner.getSelectedItem())) {

			// We don't have enough Sensors to switch.
			if (app.sensorSerialNumberAdapter.getCount() == 2) {

				// none is fine.
				otherSpinner.setSelection(0);
				return;

			}

			String signal1 = mySpinner.getSelectedItem().toString();

			// An empty first signal value means no live signals are known, so the fixed fallback
			// below is used.
			if (!((MainActivity) app).latestSignalValue1.isEmpty()) {

				// Which Sensors do we know are currently plugged in?

				Iterable<String> allSignals = Step.convertSignalsToSerialNumbers(
						((MainActivity) app).latestSignalValue1, ((MainActivity) app).latestSignalValue2,
						((MainActivity) app).latestSignalValue3, ((MainActivity) app).latestSignalValue4, ((MainActivity) app).latestSignalValue5);

				// Takes the first live serial that differs from the user's choice and returns
				// after it, whether or not the adapter holds that serial.
				for (String e : allSignals) {

					if (e.equals(signal1))
						continue;

					Integer i = MainActivity.findItemInAdapter(app.sensorSerialNumberAdapter, e);

					if (i != null)
						otherSpinner.setSelection(i);

					return;

				}

			}

			// We only know one
			// Sensor we are
			// currently sure is
			// plugged in; pick
			// another.

			otherSpinner.setSelection(selected == 2 ? 1 : 2);

		}

	}

	/**
	 Pops the Zero Wizard up, if the Sensor and its Reading are available.
	 */
	final boolean popZeroWizardUp() {

		// The checks run in order, and each failure returns false before any wizard state is
		// changed.
		if (app.zeroWizard.popup != null)
			return false;

		if (!app.isBluetoothConnected) {

			app.setRedStatusBar("Connect over Bluetooth to a Level Signal Controller before zeroing.");
			app.playSoundResource(R.raw.alert);

			return false;

		}

		if (app.currentStep == null) {

			app.setRedStatusBar("Collect signals from a Level Signal Controller before zeroing.");
			app.playSoundResource(R.raw.alert);

			return false;

		}

		Engineering.clearAllErrors(app.popupForm);
		// The engine form is read with noisyErrors on, so readArmDeviceFields reports a short base
		// on the field and the status bar.
		app.noisyErrors = true;

		app.zeroWizard.device = app.readEngineForm();

		if (app.zeroWizard.device == null)
			return false;

		if (!getArm(app.zeroWizard.device).hasSensor()) {

			String deviceName = getDeviceName();

			// Device names starting with "R" take "an ", and all others take "a ".
			String article = "R".equals(deviceName.substring(
					0, 1)) ? "an " : "a ";

			app.setRedStatusBar("Select " + article + deviceName + " Sensor before zeroing.");
			app.playSoundResource(R.raw.error);

			return false;

		}

		if (getArm(app.zeroWizard.device).getReading(app.currentStep).getDegrees() == null) {

			app.setRedStatusBar("Need next Reading.");
			app.playSoundResource(R.raw.alert);

			return false;

		}

		// Resets the forward step so that none from an earlier zeroing carries over.
		app.zeroWizard.zeroForwardStep = null;

		String device = getHardwareName(app.zeroWizard.device);

		// Only the pending gain is reset; neutralizeOffsetAndGain shows zero offset and unit gain
		// using a fresh Device of the form's hardware type, leaving the device being zeroed
		// unchanged.
		newGain = 1.0F;

		neutralizeOffsetAndGain();

		String message = "Move the " + device + " to level ground, with each side marked, and tap Next.";

		// The Next callback moves the survey state machine on with WIZARD_NEXT and returns false.
		app.zeroWizard.popUp(message, ignored -> {

			Transition.transit(SurveyEvent.WIZARD_NEXT);

			return false;

		});

		return true;

	}

	void neutralizeOffsetAndGain() {

		Device eDevice = new Device(((MainActivity) app).getFormHardwareType());
		Device.Arm arm = getArm(eDevice);

		arm.setZeroOffset(0.0D);
		arm.putGain(1.0D);

		displayOffsetAndGain(arm);

	}

	String getHardwareName(Device dev) {

		if (dev.isProfileograph())
			return "Longitudinal Arm";

		return dev.hardwareType.name();

	}

	/**
	 Calculates the zero offset from the forward and the current Readings.
	 */
	final void zeroCalculateOffset(Device device) {

		Engineering.clearAllErrors(app.popupForm);

		Device.Arm arm = getArm(device);

		// Offset 0 and gain 1 are applied here, and again below to this arm and to each Reading's
		// arm, before the two elevations are calculated.
		arm.setZeroOffset(0.0D);
		arm.putGain(1.0D);

		try {

			Step.Reading referenceFromWhichToBranch = arm.getReading(app.zeroWizard.zeroForwardStep);
			Step.Reading currentReading = arm.getReading(app.currentStep);

			app.zeroWizard.referenceReading = currentReading;

			referenceFromWhichToBranch.elevation = null;
			currentReading.elevation = null;

			arm.setZeroOffset(0.0D);
			arm.putGain(1.0D);
			referenceFromWhichToBranch.getArm().setZeroOffset(0.0D);
			referenceFromWhichToBranch.getArm().putGain(1.0D);
			currentReading.getArm().setZeroOffset(0.0D);
			currentReading.getArm().putGain(1.0D);

			Double zeroForward = arm.getReading(app.zeroWizard.zeroForwardStep).calculateElevation();
			Double zeroBack = arm.getReading(app.currentStep).calculateElevation();

			if (zeroForward != null && zeroBack != null) {

				// Averages the forward and back elevations and negates them: forward 0.4 and back
				// -0.2 give -(0.2)/2 = -0.1, and a FLIP device turns that into 0.1.
				double zeroOffset = -(zeroForward + zeroBack) / 2.0D;

				if (device.isFLIP())
					zeroOffset = -1.0D * zeroOffset;

				// Both timestamps get the same instant, cut to whole seconds, even though only the
				// offset is recomputed here.
				newZeroOffsetTimeStamp = newGainTimeStamp = Instant.now().truncatedTo(ChronoUnit.SECONDS);

				newZeroOffset = zeroOffset;
				arm.setZeroOffset(zeroOffset);

			} else {

				String deviceName = getDeviceName();

				// With either elevation missing, the pending values stay as they were and the arm
				// keeps offset 0.
				app.setRedStatusBar(deviceName + " signal not found.");

			}

		} finally {

			// Runs even if reading or calculating throws, so the form always shows the arm's
			// values as they end up.
			displayOffsetAndGain(arm);

		}

	}

	final void readArmDeviceFields(Device eDevice) {

		if (eDevice.arms.length <= getIndex(eDevice))
			return;

		Spinner sensorSpinner = getSensorSpinner();
		Device.Arm arm = getArm(eDevice);

		if (sensorSpinner != null) {

			// With no selected item, the arm keeps the serial number it already had.
			if (sensorSpinner.getSelectedItem() != null)
				arm.putSensorSerialNumber(sensorSpinner.getSelectedItem().toString());

			double base = ((MainActivity) app).getEditTextDoubleById(getBaseEditId());

			TextView engineBase = app.popupForm.findViewById(getBaseEditId());

			// A metric form holds the base in millimetres and is checked against 249 mm; an
			// imperial form holds inches and is checked against 249 mm converted to inches. Foot
			// devices skip the check in both cases.
			if (eDevice.metrics) {

				if (!eDevice.isFoot() && base < 249.0D) {

					// Only arms 0 and 1 can clear allFieldsValid; a short base on a higher arm is
					// still flagged but does not fail the form.
					if (getIndex(eDevice) < 2)
						app.allFieldsValid = false;

					// An error that is already on the field is not overwritten, and with
					// noisyErrors off nothing is shown.
					if (engineBase.getError() == null && app.noisyErrors) {
						String errorMessage = (String) engineBase.getTag() + " cannot be less than 250 mm.";
						engineBase.setError(errorMessage);
						((MainActivity) app).setFieldErrorRedStatusBar(errorMessage);
					}

				}

				base = Engineering.convertMillimetresToInches(base);

			} else {

				if (!eDevice.isFoot() && base < Engineering.convertMillimetresToInches(
						249.0D)) {

					if (getIndex(eDevice) < 2)
						app.allFieldsValid = false;

					if (engineBase.getError() == null && app.noisyErrors) {
						String errorMessage = (String) engineBase.getTag() + " cannot be less than 250 mm.";
						engineBase.setError(errorMessage);
						((MainActivity) app).setFieldErrorRedStatusBar(errorMessage);
					}

				}

			}

			// In both branches the stored base is in inches.
			arm.putBase(base);

			// Timestamps are written only when set, while the pending offset and gain are always
			// written.
			if (newZeroOffsetTimeStamp != null)
				eDevice.setTimeStamp(arm.getZeroTimeStampName(), newZeroOffsetTimeStamp);

			if (newGainTimeStamp != null)
				eDevice.setTimeStamp(arm.getGainTimeStampName(), newGainTimeStamp);

			arm.setZeroOffset(this.newZeroOffset);
			arm.putGain(this.newGain);

		}

	}

	/**
	 * Pending calibration for this arm, filled by populateEngineFormFields or zeroCalculateOffset
	 * and written into a device by readArmDeviceFields.
	 */
	Instant newGainTimeStamp;
	double newGain;

	Instant newZeroOffsetTimeStamp;
	double newZeroOffset;

	final Spinner getSensorSpinner() {

		if (app.popupForm == null)
			return null;

		return app.popupForm.findViewById(getSensorSpinnerId());

	}

	Device.Arm getArm(Device eDevice) {

		// Expects getIndex to be within the arms array; populateEngineFormFields and
		// readArmDeviceFields check this before calling it.
		return eDevice.arms[getIndex(eDevice)];

	}

	public String getDeviceName() {

		Device eDevice;

		if (app.popupForm == null)
			eDevice = app.currentDevice;
		else
			eDevice = app.readProvisionalEngineForm();

		Device.Arm arm = eDevice.arms[getIndex(eDevice)];

		return arm.getDeviceName();

	}

	/**
	 During OnItemSelected for a Sensor Serial Number, don't let the user select
	 one that is already in the other Sensor Serial Number slot.

	 @param position which one the user tapped
	 */
	final void changeSensorSpinner(int position) {

		// Returns quietly when there is no app or no open form, because the spinner lookups below
		// need popupForm.
		if (app == null || app.popupForm == null)
			return;

		Spinner mySpinner = getSensorSpinner();

		if (mySpinner == null)
			return;

		keepSensorSerialNumberSpinnersDifferent(position, mySpinner, app.popupForm.findViewById(getOtherSensorSpinnerId()));

	}

}
