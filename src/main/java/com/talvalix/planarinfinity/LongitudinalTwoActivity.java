/*
 * Arm screen for the second longitudinal sensor: overrides the base edit and spinner ids and
 * returns arm index 1 for any device, with no offset-and-gain text (-1).
 */
package com.talvalix.planarinfinity;

final class LongitudinalTwoActivity extends LongitudinalOneActivity {

    @Override
    int getBaseEditId() {
        return R.id.longitudinal_base_2_edit;
    }

    @Override
    int getIndex(Device d) {
        return 1;
    }

    @Override
    int getOffsetAndGainTextId() {
        return -1;
    }

    @Override
    int getSensorSpinnerId() {
        return R.id.longitudinal_sensor_2_spinner;
    }
}
