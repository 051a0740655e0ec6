package com.talvalix.planarinfinity;

/**
 * Rolling state for the cruise phase of a drive.
 */
final class CruiseState extends RollingState {

    /** Does nothing on entry */
    @Override
    void onEntry() {
    }

    /**
     * Reports this rolling state as belonging to the cruise phase of a drive.
     */
    @Override
    String getDrivePhase() {
        return "cruise";
    }
}
