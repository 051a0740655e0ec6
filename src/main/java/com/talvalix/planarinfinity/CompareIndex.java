package com.talvalix.planarinfinity;

import org.json.JSONObject;

/**
 * A {@link RunLink} that keeps the device and run stashes of a Run for comparison.
 */
class CompareIndex extends RunLink {
    /** For Compare, isolated hardware type of Run. */
    Device.HardwareType hardwareType;

    /** For Compare, isolated Device. */
    JSONObject deviceStash;

    /** For Compare, isolated Transverse Sensor */
    String transverseSensor;

    /** For Compare, isolated RunRecord string columns etc. */
    JSONObject runStash;

    /** Comparison marker */
    String marker = "";

    CompareIndex() {
    }

    CompareIndex(Run run) {
        super(run);
        // Keeps the device and run stash objects themselves, so later changes to them are seen
        // here.
        deviceStash = run.device.deviceStash;
        hardwareType = run.device.hardwareType;
        transverseSensor = run.device.transverseSensor;
        runStash = run.runStash;
    }
}
