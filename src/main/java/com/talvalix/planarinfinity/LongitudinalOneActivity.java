/*
 * Arm screen for the first longitudinal sensor: gives ArmActivity its view ids, arm index 0 for
 * any device, and the transverse spinner as the other sensor; the other longitudinal screens
 * extend it.
 */
package com.talvalix.planarinfinity;

class LongitudinalOneActivity extends ArmActivity {

    @Override
    int getBaseEditId() {
        return R.id.longitudinal_base_1_edit;
    }

    @Override
    int getIndex(Device d) {
        return 0;
    }

    @Override
    int getOffsetAndGainTextId() {
        return R.id.longitudinal_offset_and_gain_text;
    }

    @Override
    int getOtherSensorSpinnerId() {
        return R.id.transverse_sensor_spinner;
    }

    @Override
    int getSensorSpinnerId() {
        return R.id.longitudinal_sensor_1_spinner;
    }
}
