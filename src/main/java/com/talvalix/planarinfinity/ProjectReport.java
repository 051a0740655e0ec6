/*
 * Writes a complete HTML project report. The head carries styles that depend on whether any run is
 * a join donor, plus scripts for syncing details elements and exporting tables as TSV. The body is
 * a title followed by one article per run, in the given order, separated by rules. When the device
 * is missing, each run's records and donor runs are loaded just before its article. After all
 * articles, the runs' steps and analytics are released unless under test or keepRuns is set.
 */
package com.talvalix.planarinfinity;

import java.io.Writer;
import java.util.function.Consumer;

final class ProjectReport extends RunReport {

    ProjectReport(Run run, Writer writer, Report.Edition edition) {
        super(run, writer, edition);
    }

    void buildProjectReport(Run[] sorted, Consumer<Report> buildProfileChart) {

        raw("<!DOCTYPE html>\n");
        html().lang("en");
        // Join donors get a tan rule for join rows. Without any join donor, figure caption spans
        // instead get their last line centred.
        String insert = runsContainJoinDonors(sorted)
                ? ".join { background-color: #DABC94; }\n"
                : "figcaption > span { text-align-last: center; }\n";
        // openAllDetails copies one details element's open state to all others of the same class.
        // exportTable turns a caption and rows into tab-separated lines and downloads them as
        // "<caption>.tsv", or "table.tsv" without a caption.
        buildRunReportHead(sorted, insert, """
function openAllDetails(that, klass) {
  var allDetails = document.querySelectorAll("details." + klass);
  Array.prototype.forEach.call(allDetails, function(element) {
    if (!(element === that))
      element.open = that.open;
    });
}
function exportTable(data) {
  let lines = [];
  if (data.caption) lines.push(data.caption);
  data.rows.forEach(r => lines.push(r.join("\\t")));
  let blob = new Blob([lines.join("\\n")], {type:"text/tab-separated-values"});
  let url = URL.createObjectURL(blob);
  let a = document.createElement("a");
  a.href = url;
  a.download = (data.caption||"table") + ".tsv";
  a.click();
  URL.revokeObjectURL(url);
}
""");
        body();
        h1().raw("品 ").text(getReportTitle()).end("h1");

        for (int runIndex = 0; runIndex < sorted.length; runIndex++) {
            if (runIndex > 0) raw("<hr/>");
            // The report's current run is reassigned for each article, so getReportTitle and the
            // article builders read from this run.
            run = sorted[runIndex];
            if (run.device == null) {
                run.loadRecords(run.analytics.databaseKey);
                run.loadSavedDonorRuns();
            }
            buildRunArticle(buildProfileChart);
        }
        // Steps and analytics are freed after the last article, as an article's section figures
        // read the section's other runs, except under test or when keepRuns is set.
        if (DatabaseBuilder.testDatabase == null && !Project.keepRuns)
            for (Run built : sorted) {
                built.steps = null;
                built.analytics = null;
            }
        end("body");
        end("html");
    }

    @Override
    String getReportTitle() {
        return run.getProjectReportTitle();
    }

    static boolean runsContainJoinDonors(Run[] sorted) {
        // True as soon as any run is a join donor; false for an empty array.
        for (Run run : sorted) if (run.isJoinDonor()) return true;
        return false;
    }

    @Override
    boolean isRunReport() { return false; }

    @Override
    boolean isProjectReport() { return true; }

}
