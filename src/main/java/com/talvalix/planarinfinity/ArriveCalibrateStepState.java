/*
 * Calibrate-step state whose drive phase is reported as "arrive".
 */
package com.talvalix.planarinfinity;

final class ArriveCalibrateStepState extends CalibrateStepState {
	
	@Override
	String getDrivePhase() {
		return "arrive";
	}
	
}
