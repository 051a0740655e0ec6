/*
 * Supplies the transverse arm's settings to the shared arm screen: a device index, a fixed
 * hardware name and its layout ids.
 */
package com.talvalix.planarinfinity;

final class TransverseActivity extends ArmActivity {

	@Override
	int getIndex(final Device device) {
		// Profileograph devices put this arm at index 1; all others use index 4.
		return device.isProfileograph() ? 1 : 4;
	}

	@Override
	String getHardwareName(final Device device) {
		return "Transverse Arm";
	}

	@Override
	int getBaseEditId() {
		return R.id.transverse_base_edit;
	}

	@Override
	int getOffsetAndGainTextId() {
		return R.id.transverse_offset_and_gain_text;
	}

	@Override
	int getOtherSensorSpinnerId() {
		return R.id.longitudinal_sensor_1_spinner;
	}

	@Override
	int getSensorSpinnerId() {
		return R.id.transverse_sensor_spinner;
	}
}
