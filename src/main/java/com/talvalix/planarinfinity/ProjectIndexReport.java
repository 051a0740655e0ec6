/*
 * Builds the project index title "Project <project> Index", with the device name and a space in
 * front when the run's database key is empty.
 */
package com.talvalix.planarinfinity;

import java.io.Writer;

final class ProjectIndexReport extends RunIndexReport {

    ProjectIndexReport(Writer writer, Edition edition, Run run) {
        super(writer, edition, run);
    }

    @Override
    String getReportTitle() {
        String suffix = "Project " + run.project + " Index";
        if (run.getDatabaseKey().isEmpty())
            suffix = run.device.name + " " + suffix;
        return suffix;
    }
}
