/*
 * Arm screen for the third longitudinal sensor: overrides the base edit and spinner ids and
 * returns arm index 2 for any device, with no offset-and-gain text (-1).
 */
package com.talvalix.planarinfinity;

final class LongitudinalThreeActivity extends LongitudinalOneActivity {
    @Override
    int getBaseEditId() {
        return R.id.longitudinal_base_3_edit;
    }

    @Override
    int getIndex(Device d) {
        return 2;
    }

    @Override
    int getOffsetAndGainTextId() {
        return -1;
    }

    @Override
    int getSensorSpinnerId() {
        return R.id.longitudinal_sensor_3_spinner;
    }
}
