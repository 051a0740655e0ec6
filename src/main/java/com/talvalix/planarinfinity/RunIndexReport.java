/*
 * Report whose title is Run Index, prefixed by the current run's device name when only one
 * database is open and a current run with a device exists.
 */
package com.talvalix.planarinfinity;

import java.io.Writer;
import java.time.Instant;

class RunIndexReport extends Report {

    String formattedDate;

    Instant lastDate;
    String lastMeridiem = "nada";
    String lastSurveyor = "";
    int lastStandards = 0;

    RunIndexReport(Writer out, Edition edition, Run run) {
        super(out, edition, run);
    }

    @Override
    String getReportTitle() {
        // With more than one database the plain title is returned without looking at the current
        // run. With one database and a device named X, the title is X Run Index.
        if (DataAccessObject.databases.size() > 1) return "Run Index";
        Run run;
        String deviceName = "";
        if (SurveyState.app != null && (run = SurveyState.app.getCurrentRun()) != null && run.device != null)
            deviceName = run.device.name + " ";
        return deviceName + "Run Index";
    }
}
