/*
 * Rolling state for the "arrive" drive phase; entering it does nothing.
 */
package com.talvalix.planarinfinity;

final class ArriveState extends RollingState {
	
	@Override
	String getDrivePhase() {
		return "arrive";
	}
	
	@Override
	void onEntry() {
	
	}

	
}
