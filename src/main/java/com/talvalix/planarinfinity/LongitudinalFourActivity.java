/*
 * Arm screen for the fourth longitudinal sensor: overrides the base edit and spinner ids and
 * returns arm index 3 for any device, with no offset-and-gain text (-1).
 */
package com.talvalix.planarinfinity;

final class LongitudinalFourActivity extends LongitudinalOneActivity {
    @Override
    int getBaseEditId() {
        return R.id.longitudinal_base_4_edit;
    }

    @Override
    int getIndex(Device d) {
        return 3;
    }

    @Override
    int getOffsetAndGainTextId() {
        return -1;
    }

    @Override
    int getSensorSpinnerId() {
        return R.id.longitudinal_sensor_4_spinner;
    }
}
