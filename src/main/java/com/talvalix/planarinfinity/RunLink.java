package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.List;

public class RunLink extends RunHandle {

    List<RunLink> joinDonorRuns;

    RunLink() {
    }

    RunLink(Run run) {
        super(run);
        // Runs without analytics or join donors leave joinDonorRuns null rather than empty.
        if (run.analytics == null || run.analytics.joinDonorRuns == null) return;
        for (Run runThatJoined : run.analytics.joinDonorRuns) {
            // The list is created only once a donor exists, sized to the donor array.
            if (joinDonorRuns == null) joinDonorRuns = new ArrayList<>(run.analytics.joinDonorRuns.length);
            // Each donor is wrapped recursively, so donors of donors are linked too.
            joinDonorRuns.add(new RunLink(runThatJoined));
        }
    }

    final String getRunReportTitle() {
        return "Run " + runName + " - " + section + " - " + surface + " - " + project + " - " + deviceName;
    }

    final String getProjectReportTitle() {
        return deviceName + " Project " + project + " Report";
    }

    /**
     * Writes a link to this run into the report; the target depends on whether the report is shown in the app,
     * mailed without published run reports, or published.
     *
     * @param report the report we are building
     */
    final void buildJoinedRunLink(Report report) {
        // The published target is the run report file named by its title.
        String target = getRunReportTitle() + ".html";
        // Inside the app the link goes to the app: scheme, which opens the run by id.
        if (report.isWebView()) target = "app:display_run?run=" + runId;
        // Mail without published run reports points at the run's anchor inside the project report
        // file, overriding the web view target.
        if (report.edition == Report.Edition.MAIL && !Coeff.settings.publishRunReports())
            target = deviceName + " Project " + project + " Report.html" + "#" + "run_" + runId;

        report.a();
        // Runs that are not included are marked with the join class and title.
        if (!include) report.classAndTitle("join");
        report.href(target).type("text/html");

        report.text(runName);
        report.end("a");
    }
}
