/*
 * Guards entry into run naming: gate checks the device, the Bluetooth link, device validity,
 * storage, sensor selection, activity visibility, an open run-name popup and project validity in
 * that order, playing an alert and refusing at the first failure. Only when every check passes
 * does onEntry raise the run-name requester.
 */
package com.talvalix.planarinfinity;

final class RequestRunNameState extends PassiveState {
    @Override // PassiveState
    boolean gate() {
	app.dismissAllPopups();
	if (app.currentDevice == null) {
	    app.setRedStatusBar(
		"Configure the Device before starting a Run.");
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	if (!app.isBluetoothConnected) {
	    app.setRedStatusBar(
		"Connect over Bluetooth to a "
		+ "Level Signal Controller before starting a Run.");
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	if (! ((MainActivity) app).isDeviceValid() ) {
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	if (((MainActivity) app).isLowStorage() ) {
	    app.setRedStatusBar( "Out of storage. Cannot start Runs." );
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	// requireAtLeastOneSerialNumber sets its own red status message, so only the sound is played
	// here.
	if (! requireAtLeastOneSerialNumber() ) {
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	if (!((MainActivity) app).isVisible) {
	    app.playSoundResource( R.raw.alert );
	    return false;
	}
	// A run-name requester that is already showing blocks a second one.
	if (app.collectRunRequester.popup != null) {
	    app.playSoundResource( R.raw.alert );
	    return false;
	}

	if (!((MainActivity) app).isProjectValid()) {
	    app.setRedStatusBar(
		"Configure the Project before starting a Run.");
	    app.playSoundResource( R.raw.alert );
	    ((MainActivity) app).handleProjectFormButton(null);
	    return false;
	}
	return true;
    }

    @Override // PassiveState
    void onEntry() {
	((MainActivity) app).popCollectRunRequesterUp();
    } // onEntry

    /**
     * Dereferences currentDevice, so it relies on gate's earlier null check. Returns true at the
     * first arm with a sensor; otherwise sets the red status and returns false.
     */
    boolean requireAtLeastOneSerialNumber() {
	for (Device.Arm arm : app.currentDevice.arms) {
	    if (arm.hasSensor()) return true;
	}
	app.setRedStatusBar("Select at least one sensor serial number to collect a Run.");
	return false;
    }
} // RequestRunNameState
