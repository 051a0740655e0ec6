/*
 * Base for survey standards, each identified by one bit of a run's standards mask.
 * describeStandard writes the standard's name as an h3 heading. In the edit edition for a
 * profileograph device it also writes a checkbox, checked when the run's mask contains the bit;
 * for the ACI F-min and TR34 DM bits a click goes to an app: link that switches that standard on
 * or off. Subclasses supply the bit and name and may override the verbiage, tolerance and slope
 * hooks, which by default do nothing or return null.
 */
package com.talvalix.planarinfinity;

abstract class SurveyStandard {

    /**
     * Each constant is a distinct power of two, so they can be OR-ed into one mask; for example 1
     * | 4 = 5 marks ACI F-min and TR34 FM.
     */
    static final int STANDARD_ASTM_E1155_BIT = 64;
    static final int STANDARD_DIN_18202_BIT = 128;
    static final int STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT = 256;
    @Deprecated
    static final int STANDARD_UNUSED_BIT = 512;
    static final int STANDARD_ISOPLETH_BIT = 1024;
    static final int STANDARD_ACI_F_MIN_BIT = 1;
    static final int STANDARD_TR34_DM_BIT = 2;
    static final int STANDARD_TR34_FM_BIT = 4;
    static final int STANDARD_EN_15620_CLASS_200_BIT = 8;
    static final int STANDARD_EN_15620_CLASS_300_BIT = 16;
    static final int STANDARD_EN_15620_CLASS_400_BIT = 32;

    final RunRecord run;

    SurveyStandard(RunRecord run) {
        this.run = run;
    }

    final void describeStandard(RunReport report) {
        Device device = report.run.device;
        int bit = getStandardBit();
        report.h3();
        // The same two conditions decide whether the input is closed after the name, so the name
        // sits inside the checkbox element.
        if (report.edition == Report.Edition.EDIT && device.isProfileograph()) {
            report.input().type("checkbox");
            if ((report.run.standards & bit) == bit)
                report.checked();
            if (bit == STANDARD_ACI_F_MIN_BIT)
                if (report.run.useACI_Fmin()) {
                    report.onclick("window.location.href='app:rebuke_aci_f_min_standard';");
                } else {
                    report.onclick("window.location.href='app:assume_aci_f_min_standard';");
                }
            else if (bit == STANDARD_TR34_DM_BIT)
                if (report.run.useTR34_DM()) {
                    report.onclick("window.location.href='app:rebuke_tr34_dm_standard';");
                } else {
                    report.onclick("window.location.href='app:assume_tr34_dm_standard';");
                }
        }
        report.raw(getStandardName());
        if (report.edition == Report.Edition.EDIT && device.isProfileograph()) report.end("input");
        report.end("h3");
    }

    abstract int getStandardBit();

    abstract String getStandardName();

    /**
     * Defaults to the full standard name.
     */
    String getShortName() {
        return getStandardName();
    }

    void buildStandardArmVerbiage(Report report, RunRecord.RunArm arm) {

    }

    void buildStandardVerbiage(RunReport report, RunRecord run) {
    }

    /**
     * Null means the standard gives no tolerance for this arm.
     */
    Double calculateArmTolerance(RunRecord.RunArm arm) {
        return null;
    }

    Double calculateArmMaximumSlope(RunRecord.RunArm arm) {
        return null;
    }

    boolean isAggregate() {
        return false;
    }
}
