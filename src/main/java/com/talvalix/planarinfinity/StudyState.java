/*
 * Handles the state the app's state machine enters while a project or Run is being studied. On
 * entry it dismisses any open zero-wizard popup, then acts on the survey event that caused the
 * transition. Stop-button and arrival events leave the app as it is. Cancel and stop-run events
 * end the run and post a status message, then every event but those two disables the controls and
 * allows the screen to dim. serveWebPage routes each request from the embedded HTTP server by its
 * URI and parameters to a comparison, project, combined-test-sections, TSV or run report, or a Run
 * Index page. Each page is streamed through a response sender callback. The project report and
 * combined-test-sections pages both work from the projectRuns array held on MainActivity, so it
 * must be filled before either report reads it.
 */
package com.talvalix.planarinfinity;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import static org.nanohttpd.protocols.http.response.Response.newFixedLengthResponse;

/**
 * FSM places app here when the given project and/or Run is under study
 */
final class StudyState extends PassiveState {

    @Override
    @UiThread
    void onEntry() {
        if (app.zeroWizard.popup != null)
            app.zeroWizard.popup.dismiss();

        // Returning here skips disabling the controls and allowing screen dim as well.
        if (app.currentSurveyEvent == SurveyEvent.STOP_BUTTON || app.currentSurveyEvent == SurveyEvent.ARRIVED) {
            return;
        } else if (app.currentSurveyEvent == SurveyEvent.CANCEL) {
            app.stopRun();
            app.setRedStatusBar("Run canceled.");
            app.playSoundResource(R.raw.alert);
        } else if (app.currentSurveyEvent == SurveyEvent.STOP_RUN) {
            app.stopRun();
            ((MainActivity)app).setSilentGreenStatusBar("Collecting stopped.");
        }

        app.enableDisableControls(false);
        app.allowScreenDim();
    }

    @Override
    void serveWebPage(@NonNull HTTPSession session) {
        final String uri = session.getUri();
        // A one-element holder for the Run found so far; each later lookup fills it only while it
        // is still null.
        final Run[] thisRun = new Run[1];
        final Map<String, List<String>> parms = session.getParameters();

        if ("/database".equals(uri)) {
            ((MainActivity)app).serveDatabase(session);
            return;
        } else if (uri.startsWith("/compare_")) {
            // A null result means the comparison URI could not be resolved, and routing falls
            // through to the ordinary handling below.
            Run recipient = parseURIAndCompareRuns(uri.substring(1), parms);
            if (recipient != null) {
                try (Response comparePage = newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
                    comparePage.sender(session,writer -> { generateComparisonWebPage(writer,recipient); });
                } catch (IOException ioe) {
                    Engineering.log("Error serving intrinsic web page", ioe);
                }
                return;
            }
        }

        // Find the desired Run, from specific parameters, or by its title
        String dbTitle = "";
        List<String> runParms = parms.get("run");
        if (runParms != null) {
            // The run parameter has the form "[db_]key[#...]", so "main_42#x" gives dbTitle "main"
            // and runKey "42"; without an underscore dbTitle keeps its initial value.
            String[] ids = Engineering.splitString(runParms.get(0),"#");
            String runKey = ids[0];
            if (runKey.contains("_")) {
                String[] dbk = Engineering.splitString(runKey,"_");
                dbTitle = dbk[0];
                runKey = dbk[1];
            }
            DataAccessObject db = DataAccessObject.databases.get(dbTitle);
            if (db != null) {
                thisRun[0] = db.getActiveRun(runKey); // reload its records
                if (thisRun[0] != null)
                    thisRun[0].loadRecords(dbTitle);
            }
        }

        // Fallback lookup by title: "/Run 7.html" strips the slash and extension and searches
        // every database for "Run 7".
        if (thisRun[0] == null && uri.startsWith("/Run ") && (uri.endsWith(".html") || uri.endsWith(".tsv"))) {
            thisRun[0] = DataAccessObject.getRunByTitleInAnyDatabase(Engineering.removeExtension(uri.substring(1)));
        }

        // When a run has analytics whose section runs are not computed yet, they are preloaded
        // before any report is built.
        if (thisRun[0] != null
        && thisRun[0].analytics != null
        && thisRun[0].analytics.sectionRuns == null)
            thisRun[0].maybePreloadSection();

        final boolean wantsBlankPage = "/comparable.html".equals(uri);

        Status status;
        // NOT_FOUND for every URI except "/" and "/comparable.html", and also when a run parameter
        // named no existing run; this status reaches only the Run Index fallback.
        if (   (!"/".equals(uri) && !wantsBlankPage)
            || (runParms != null && thisRun[0] == null))
            status = Status.NOT_FOUND;
        else
            status = Status.OK;

        // A URI naming a project is served as a project report whatever the status is; when no run
        // was found, a placeholder Run carrying only the project name stands in.
        String projectTitle = DataAccessObject.getProjectNameByTitleInAnyDatabase(Engineering.removeExtension(uri.substring(1)));
        if (projectTitle == null) {
            // fall through
        } else {
            if (thisRun[0] == null) {
                thisRun[0] = new Run();
                thisRun[0].project = projectTitle;
            }
            maybeServeProjectReport(session,projectTitle,thisRun[0]);
            return;
        }

        if (wantsBlankPage && (thisRun[0] == null))
            status = Status.NOT_FOUND;

        // The empty branch keeps Run Index URIs out of the branches below, so they reach
        // serveRunIndex with status OK.
        if (uri.endsWith(" Run Index.html"))
            ; // handle below
        else if (uri.contains(" Combined Test Sections.html")) {
            // With no run chosen, the project name comes from the URI, the first of its runs is
            // used with its name cleared, and an empty project gets a NOT_FOUND Run Index instead.
            if (thisRun[0] == null) {
                String proj = Engineering.replaceString(uri.substring(1), " Combined Test Sections.html", "");
                Run[] available = DataAccessObject.findAllProjectRuns(proj);
                if (available.length > 0) {
                    thisRun[0] = available[0];
                    thisRun[0].name = null;
                } else {
                    serveRunIndex(session,null,Status.NOT_FOUND);
                    return;
                }
            }
            serveCombinedTestSectionsReport(session,thisRun[0]);
            return;
        } else if (uri.startsWith("/Run ") || uri.startsWith("Run ")) {
            if (thisRun[0] != null) {
                // A ".tsv" URI gets the tab-separated export; "/comparable.html" never gets a run
                // report and falls through to the index.
                if (uri.endsWith(".tsv")) {
                    serveTSVReport(session,thisRun[0]);
                    return;
                } else if (!wantsBlankPage) {
                    serveRunReport(session,thisRun[0]);
                    return;
                }
            }
            // Fall through to serve up a Run Index
        }

        serveRunIndex(session,thisRun[0],uri.contains(" Run Index.html") ? Status.OK : status);
    }

    /**
     * A null projectTitle takes the project from useThisRun. With no runs, a short message page is
     * sent with status OK. Otherwise the runs are stored on MainActivity before sendProjectReport,
     * which reads them from there.
     */
    void maybeServeProjectReport(@NonNull HTTPSession session, String projectTitle, Run useThisRun) {
        final Run[] runs = DataAccessObject.findAllProjectRuns(null == projectTitle ? useThisRun.project : projectTitle);
        if (runs.length == 0) {
            try (Response noData = newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
                noData.sender(session, writer -> announceNoProjects(runs, useThisRun, writer));
            } catch (IOException ioe) {
                Engineering.log("Error serving Project Report", ioe);
            }
            return;
        }
        ((MainActivity)app).projectRuns = runs;
        if (((MainActivity)app).projectRuns.length > 0) {
            sendProjectReport(session);
        }
    }

    /**
     * The run caches and device name are read before the sender runs; the served run, when
     * present, is marked as the selected entry in the index.
     */
    static void serveRunIndex(@NonNull HTTPSession session,Run served,Status status) {
        try (Response runIndex = newFixedLengthResponse(status, "text/html; charset=UTF-8", "")) {
            final List<RunCache> runCaches = DataAccessObject.findAllRunIndices(false);
            final String deviceName = app.currentDevice == null ? null : app.currentDevice.name;
            runIndex.sender(session, writer -> {
                RunIndexReport runIndexReport = new RunIndexReport(writer, Report.Edition.WEB_PAGE,served);
                runIndexReport.selectedRunKey = served == null ? null : new RunHandle(served).getKey();
                RunIndex.streamRunIndexPage(runIndexReport,runCaches,served, MainActivity.batteryPercent, deviceName);
            });
        } catch (IOException ioe) {
            Log.e("Error serving Run Index", ioe.getMessage(), ioe);
        }
    }

    void serveTSVReport(@NonNull HTTPSession session,Run served) {
        try (Response tsv = newFixedLengthResponse(Status.OK, "text/tsv; charset=UTF-8", "")) {
            tsv.sender(session,writer -> new TSVReport(served).build(writer));
        } catch (IOException ioe) {
            Log.e("Error serving TSV files", ioe.getMessage(), ioe);
        }
    }

    void serveRunReport(@NonNull HTTPSession session,Run served) {
        try (Response runPage = newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
            runPage.sender(session,writer -> {buildWebsiteRunReport(served,writer); });
        } catch (IOException ioe) {
            Engineering.log("Error serving Run Report", ioe);
        }
    }

    void serveCombinedTestSectionsReport(@NonNull HTTPSession session,Run served) {
        try (Response combo = newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
            combo.sender(session,writer -> generateCTSReportWebPage(served,writer));
        } catch (IOException ioe) {
            Engineering.log("Error generating CTS Report", ioe);
        }
    }

    /**
     * Parses "compare_[dbRecipient_]runRecipient_arm_[dbDonor_]runDonor"; a numeric segment is a
     * run key and any other is a database title. For "compare_main_12_X_other_15.html": cmd[1]
     * "main" is not numeric, so ndx is 2, runRecipient "12", arm "X", and cmd[4] "other" gives
     * dbDonor with runDonor "15". Any trailing "_reverse" segment lies past the indexes read and
     * is ignored. A short URI, an unknown database or run, or no matching arm yields null.
     */
    Run parseURIAndCompareRuns(String uri, Map<String, List<String>> parms) {
        if (!uri.startsWith("compare_"))
            return null;

        Run recipientOfComparison = null;
        String uriArgs = Engineering.removeExtension(uri);
        String[] cmd = Engineering.splitString(uriArgs,"_");
        if (1 >= cmd.length)
            return null;

        // compare_[dbRecipient_]runRecipient_arm_[dbDonor_]runDonor
        String dbRecipient = "", runRecipient, dbDonor = "", runDonor;
        final boolean runFirst = Engineering.isNumeric(cmd[1]);
        final String arm;
        int ndx;
        if (runFirst) {
            runRecipient = cmd[1];
            ndx = 1;
        } else {
            dbRecipient = cmd[1];
            ndx = 2;
            if (ndx >= cmd.length)
                return null;
            runRecipient = cmd[ndx];
        }
        if (ndx + 1 >= cmd.length)
            return null;
        arm = cmd[ndx + 1];
        if (ndx + 2 >= cmd.length)
            return null;
        if (Engineering.isNumeric(cmd[ndx + 2])) {
            runDonor = cmd[ndx + 2];
        } else {
            dbDonor = cmd[ndx + 2];
            if (ndx + 3 >= cmd.length)
                return null;
            runDonor = cmd[ndx + 3];
        }
        DataAccessObject db = DataAccessObject.databases.get(dbRecipient);
        if (db == null)
            return null;

        recipientOfComparison = db.getActiveRun(runRecipient);
        if (null == recipientOfComparison)
            return null;

        recipientOfComparison.loadRecords(dbRecipient);
        DataAccessObject donorDB = DataAccessObject.databases.get(dbDonor);
        if (donorDB == null)
            return null;

        Run donor = donorDB.getActiveRun(runDonor);
        if (null == donor)
            return null;

        donor.loadRecords(dbDonor);
        // For each recipient arm whose code matches, both runs need a sensor at that arm index,
        // otherwise the whole comparison is refused; the donor is attached and told which arm
        // index to compare.
        for (RunRecord.RunArm ra : recipientOfComparison.runArms) {
            if (!ra.getArm().getArmCode().equals(arm))
                continue;
            if (ra.armIndex >= recipientOfComparison.runArms.length || !recipientOfComparison.runArms[ra.armIndex].hasSensor())
                return null;
            if (ra.armIndex >= donor.runArms.length || !donor.runArms[ra.armIndex].hasSensor())
                return null;
            recipientOfComparison.analytics.setDonorRun(donor);
            recipientOfComparison.analytics.getAnalyticDonorRun().analytics.compareArmIndex = ra.armIndex;
        }
        // The donor is set only when an arm matched; "_reverse.html" flips the comparison
        // direction and the first "offset" parameter value becomes the compare offset.
        if (null != recipientOfComparison.getDonorRun()) {
            recipientOfComparison.getDonorRun().isReverseCompare = uri.endsWith("_reverse.html");
            if (null != parms)
                if (parms.containsKey("offset")) {
                    List<String> offsets = parms.get("offset");
                    if (null != offsets)
                        recipientOfComparison.getDonorRun().compareOffset = offsets.get(0);
                }
            return recipientOfComparison;
        }
        return null;
    }

    static void generateComparisonWebPage(Writer output,Run recipient) {
        new ComparisonReport(recipient,output).buildReport(AppPlanarInfinity.buildProfileChart(null));
    }

    /**
     * Rebuilds projectRuns from every database for the served run's project, then builds the
     * report with that project's contour elevation threshold and a profile chart.
     */
    static void generateCTSReportWebPage(Run served,Writer output) {
        ((MainActivity)app).projectRuns = ((MainActivity)app).findRunsInAllDatabasesInProject(served.project,false);
        CombinedTestSectionsReport report = new CombinedTestSectionsReport(output, ((MainActivity) app).projectRuns, Report.Edition.WEB_PAGE);
        report.isoplethElevationThreshold = DataAccessObject.getContourElevationThreshold(served);
        report.chartGenerator = AppPlanarInfinity.buildProfileChart(null);
        report.buildCTSReport(served);
    }

    /**
     * Writes nothing when runs exist; a failed write is logged, not thrown.
     */
    void announceNoProjects(Run[] runs, Run useThisRun, Writer out) {
        if (runs.length > 0)
            return;

        String what = "<em>No aggregated Runs for Project " + MarkupUtils.embiggen(useThisRun.project);
        what += ".</em>";
        try {
            out.write(what);
        } catch (IOException e) {
            Engineering.log("Can't write error message that CTS Report is empty",e);
        }
    }

    /**
     * The first stored project run is the report's primary run, so projectRuns must be assigned
     * and non-empty before this is called.
     */
    static void sendProjectReport(@NonNull HTTPSession session) {
        try (Response project = newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
            project.sender(session,writer -> new ProjectReport(((MainActivity)app).projectRuns[0],writer,Report.Edition.WEB_PAGE).buildProjectReport(((MainActivity) app).projectRuns, AppPlanarInfinity.buildProfileChart(null)));
        } catch (IOException ioe) {
            Engineering.log("Error serving Project Report", ioe);
        }
    }

    /**
     * A null run writes nothing, leaving the response body empty.
     */
    @AnyThread
    void buildWebsiteRunReport(Run served, final Writer stringWriter) {
        if (null != served)
            app.buildRunReportWithProfileChart(served,stringWriter,true);
    }
}
