/*
 * A calibrate-step state whose drive phase is "cruise".
 */
package com.talvalix.planarinfinity;

final class CruiseCalibrateStepState extends CalibrateStepState {
    @Override
    String getDrivePhase() {
        return "cruise";
    }
}
