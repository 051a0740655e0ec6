package com.talvalix.planarinfinity;

import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The Chart State is a "passive state," meaning the robot has returned to a sentry pause
 * and now the app is waiting for the operator to initiate something other than a Run.
 */
 final class ChartState extends PassiveState {

    /**
     * Entering this state also shuts any open zero wizard popup first.
     */
    @Override void onEntry() {

        // The drive overlay's maximizer shows again in place of the minimized overlay.
        app.findViewById(R.id.minimized_drive_overlay).setVisibility(View.GONE);
        app.findViewById(R.id.drive_overlay_maximizer).setVisibility(View.VISIBLE);
        
        // Close the zero wizard popup, if open.
        if (null != app.zeroWizard.popup) {
            // The zero wizard popup is dismissed before the event is handled, so it closes
            // whichever event brought the app here.
            app.zeroWizard.popup.dismiss();
        }

        // There is no Run to stop if the user stopped collecting, or the Run arrived.
        if (app.currentSurveyEvent == SurveyEvent.STOP_BUTTON ||
                app.currentSurveyEvent == SurveyEvent.ARRIVED) {
            // On stop or arrival, controls and screen dimming are left as they are.
            return;
        } else if (app.currentSurveyEvent == SurveyEvent.CANCEL) {
            
            // A canceled run is stopped and marked with a red status bar and an alert sound.
            app.stopRun();
            
            // Make note of the run cancellation.
            app.setRedStatusBar("Run canceled.");
            app.playSoundResource(R.raw.alert);
        } else if (app.currentSurveyEvent == SurveyEvent.STOP_RUN) {
            
            // A stopped run gets a silent green status message.
            app.stopRun();
            ((MainActivity) app).setSilentGreenStatusBar("Collecting stopped.");
        }

        // Update the enabled/disabled state of the controls.
        app.enableDisableControls(false);
        
        // Now that the robot has stopped, the screen may dim.
        app.allowScreenDim();
    }
    
    /**
     * Return a .html web page of the thing requested in the parameters. Respond with a numeric
     * code, typically 200 for success or 404 for web page not found.
     * @param session the requester.
     */
    @Override void serveWebPage(HTTPSession session) {
        
        // Decode URI and translate it to the web page file name.
        String uri = session.getUri();
        // Query parameters carry the run key as "run=[database_]id[#fragment]".
        Map<String, List<String>> parameters = session.getParameters();
        
        // The database download is handled before any report routing.
        if ("/database".equals(uri)) {
            ((MainActivity) app).serveDatabase(session);
            return;
        }
        
        // See if URL is requesting a comparison between two Runs.
        if (uri.startsWith("/compare_")) {
            // A comparison URL that fails to parse falls through to normal routing.
            com.talvalix.planarinfinity.Run compareRun = parseURIAndCompareRuns(uri.substring(1), parameters);
            
            if (compareRun != null) {
                // Each page uses an empty fixed-length response, and the sender lambda streams the
                // HTML body.
                try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                        "text/html; charset=UTF-8", "")) {
                    // The comparison page is written directly to the client connection.
                    httpResponse.sender(session, writer -> generateComparisonWebPage(writer, compareRun));
                    return;
                } catch (IOException ioe) {
                    Engineering.log("Error serving intrinsic web page", ioe);
                    return;
                }
            }
        }
    
        // Stays null when the run parameter is absent or names an unknown database or run.
        Run run = null;
        List<String> runKeyList = parameters.get("run");

        if (null != runKeyList) {
            String databaseKey;
            // Only the first value of a repeated run parameter is used.
            String runKey = runKeyList.get(0);
        
            // Drop any fragment after '#'.
            String[] hashFields = Engineering.splitString(runKey, "#");
            // "7#top" becomes "7".
            runKey = hashFields[0];
        
            // Split off the Run key to obtain the identity of the desired run.
            if (runKey.contains("_")) {
                // "lab_7" names database "lab" and run "7"; any fields after a second underscore
                // are ignored.
                String[] runFields = Engineering.splitString(runKey, "_");
                databaseKey = runFields[0];
                runKey = runFields[1];
            } else {
                // A run key with no underscore uses the database stored under the empty key.
                databaseKey = "";
            }
        
            // Look up the database.
            DataAccessObject database = DataAccessObject.databases.get(databaseKey);
        
            if (null == database) {
                // An unknown database leaves run null, which later gives NOT_FOUND.
                run = null;
            } else {
                run = database.getActiveRun(runKey);
            
                // If user is inquiring about Run Report for a specific Run, load all records to do it.
                if (null != run) {
                    // All records are loaded so the report has the full data.
                    run.loadRecords(databaseKey);
                }
            }
        }

        /* If no Run was found from the parameters, look at the URL for a Run title.
        */
        if (null == run && uri.startsWith("/Run ") && (uri.endsWith(".html") || uri.endsWith(".tsv"))) {
            // "/Run X.html" becomes the title "Run X".
            run = DataAccessObject.getRunByTitleInAnyDatabase(Engineering.removeExtension(uri.substring(1)));
        }

        // Sometimes a report might need Test Section aggregation analytics. Check for a valid Run first.
        if (null != run) {
            if (null != run.analytics && null == run.analytics.sectionRuns) {
                // Section runs are loaded only once, when analytics exist and have none yet.
                run.maybePreloadSection();
            }
        }
    
        // The comparable page is accepted as a path on its own.
        boolean isComparable = "/comparable.html".equals(uri);
        Status status = Status.OK;
    
        // The status field is provisionally OK. But is the request something we acknowledge?
        if (!"/".equals(uri) && !isComparable || (null != runKeyList) && (null == run)) {
            // This status applies only when the request ends in the run index.
            status = Status.NOT_FOUND;
        }

        // Look for a project whose title matches the URL.
        String projectTitle = DataAccessObject.getProjectNameByTitleInAnyDatabase(Engineering.removeExtension((uri.substring(1))));

        // Is the user asking for a Project report?
        if (null != projectTitle) {
            
            // If no Run specified, make one that names the Project.
            if (null == run) {
                // A placeholder run carries just the project name for the report caption.
                run = new com.talvalix.planarinfinity.Run();
                run.project = projectTitle;
            }

            // Project reports take priority over every other report type.
            maybeServeProjectReport(session, projectTitle, run);
            return;
        }
        
        // A comparable page needs a Run.
        if (isComparable && (null == run)) {
            // NOT_FOUND is set when the comparable page has no run.
            status = Status.NOT_FOUND;
        }

        // Determine which type of report to return to the caller.
        // If nothing more specific is requested, the caller will get a Run Index.
        if (!uri.endsWith(" Run Index.html")) {
            
            // The Combined Test Sections report is served only when some Run is available.
            if (uri.contains(" Combined Test Sections.html")) {
                if (null == run) {
                    
                    // No Run has been identified for this project. No Run is implied in the URL.
                    Run projectRuns[] = DataAccessObject.findAllProjectRuns(Engineering.replaceString(uri.substring(1),
                            " Combined Test Sections.html", ""));
                    
                    // With no run named, the first project run stands for the whole project.
                    if (projectRuns.length > 0) {
                        
                        // We will be generating a CTS report for the entire project, not just one Run.
                        run = projectRuns[0];
                        // The name is cleared so the report covers the project rather than one
                        // run.
                        run.name = null;
                    }
                }
                
                // With no Run at all, the request falls through to the run index.
                if (null != run) {
                    serveCombinedTestSectionsReport(session, run);
                    return;
                }
            }
        
            // Is the user asking for a Run Report?
            boolean requestOneRun = uri.startsWith("/Run ") || uri.startsWith("Run ");
            
            // TSV is checked before HTML so ".tsv" run URLs get tab-separated output.
            if (null != run && requestOneRun && uri.endsWith(".tsv")) {
                serveTSVReport(session, run);
                return;
            }

            // The comparable page falls through to the run index instead of a run report.
            if (null != run && !isComparable && requestOneRun) {
                serveRunReport(session, run);
                return;
            }
        }

        // An explicit Run Index URL is always OK, overriding NOT_FOUND.
        Status runIndexStatus = uri.contains(" Run Index.html") ? Status.OK : status;
        serveRunIndex(session, run, runIndexStatus);
    }

    /**
     * Generate a Project Report for the given project title.
     *
     * @param session server_endpoint requesting the report
     * @param projectTitle String project title to serve
     * @param captionRun Run
     */
    void maybeServeProjectReport(HTTPSession session, String projectTitle, com.talvalix.planarinfinity.Run captionRun) {

        // Find all Runs in the project to be included in the report.
        Run[] projectRuns = DataAccessObject.findAllProjectRuns((null == projectTitle) ? captionRun.project : projectTitle);
    
        // An empty project gets an OK page with a notice rather than NOT_FOUND.
        if (projectRuns.length == 0) {
            try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                    "text/html; charset=UTF-8", "")) {
                
                httpResponse.sender(session,
                        writer -> announceNoProjects(projectRuns, captionRun, writer));
            } catch (IOException ioe) {
                Engineering.log("Error serving Project Report", ioe);
            }
        } else {
    
            // Save the Runs for the report sender.
            ((MainActivity) app).projectRuns = projectRuns;
        
            // Serve the report if there are Runs.
            if (((MainActivity) app).projectRuns.length > 0) {
                // The runs are kept on MainActivity so the sender lambda can read them.
                sendProjectReport(session);
            }
        }
    }
    
    /**
     * Send the entire Run index.
     *
     * @param session The client participating in the URL conversation.
     */
    static void serveRunIndex(HTTPSession session, Run run, Status status) {

        // The HTTP status comes from the caller, so the index can also carry NOT_FOUND.
        try (Response httpResponse = Response.newFixedLengthResponse(status, "text/html; charset=UTF-8", "")) {
            
            // Gather Run Index for all the application's databases into memory.
            List databaseRuns = DataAccessObject.findAllRunIndices(false);

            // Documentation embellishment.
            String deviceName = (null == app.currentDevice) ? null : app.currentDevice.name;
            
            // Translate Run Index of all the databases into an HTML Summary Report.
            httpResponse.sender(session, writer -> {

                // The report is built inside the sender, after the runs are gathered.
                RunIndexReport sysRunIndexReport = new RunIndexReport(writer, Report.Edition.WEB_PAGE, run);

                // Mark the Run the user has selected, if any.
                sysRunIndexReport.selectedRunKey =  (null == run) ? null : new RunHandle(run).getKey();

                RunIndex.streamRunIndexPage
                        (sysRunIndexReport, databaseRuns, run, MainActivity.batteryPercent, deviceName);
            });

        } catch (IOException e) {
            // Send failures are only logged, and the client gets no fallback page.
            Log.e("Error serving Run Index", e.getMessage(), e);
        }
    }

    /**
     * Return a .tsv of the Run requested in the parameters.
     *
     * @param session the requesting client.
     * @param run Run to generate a tab-separated report for.
     */
    void serveTSVReport(HTTPSession session, Run run) {

        // The TSV report uses a text/tsv content type.
        try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                "text/tsv; charset=UTF-8", "")) {

            httpResponse.sender(session, writer -> {
                // The report is built inside the sender, so it is written straight to the client.
                TSVReport tsvReport = new TSVReport(run);
                tsvReport.build(writer);
            });
        } catch (IOException ioe) {
            // The failure is logged only.
            Log.e("Error serving TSV files", ioe.getMessage(), ioe);
        }
    }
    
    /**
     * Generate a report for a given Run.
     *
     * @param session Connection to client.
     * @param run Run
     */
    void serveRunReport(HTTPSession session, com.talvalix.planarinfinity.Run run) {
    
        // A null run produces an empty body, because buildWebsiteRunReport skips it.
        try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                "text/html; charset=UTF-8", "")) {
            
        // The profile chart report is written to the client as it is built.
        httpResponse.sender(session, writer -> buildWebsiteRunReport(run, writer));
        
        } catch (IOException ioe) {
            // Failures are logged only.
            Engineering.log("Error serving Run Report", ioe);
        }
    }
    
    /**
     * Generate a Combined Test Sections report.
     *
     * @param session Connection to the client.
     * @param run Run
     */
    void serveCombinedTestSectionsReport(HTTPSession session, Run run) {
        
        // generateCTSReportWebPage reads run.project, so run must not be null here.
        try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                "text/html; charset=UTF-8", "")) {
            // Runs from every database in the project are gathered again at send time.
            httpResponse.sender(session, writer -> generateCTSReportWebPage(run, writer));
        } catch (IOException ioe) {
            // Failures are logged only.
            Engineering.log("Error generating CTS Report", ioe);
        }
    }

    /**
    * Obtain a comparison request from a web page, and issue a response.
    * compare_[database1_]run1_armCode_[database2_]run2[_reverse].html
    * returns non-null on success. If the Runs in URL do not both have a sensor on the compared arm, return null.
    *
    * @param uri       String the input URI from the browser's GET.
    * @param parameters Map of query parameters.
    * @return the Run that was updated with comparison runs, or null if not found
    */
    Run parseURIAndCompareRuns(String uri, Map<String, List<String>> parameters) {

        // The uri passed in must have its leading "/" already removed.
        if (!uri.startsWith("compare_")) return null;

        // "compare_lab_7_L_8_reverse.html" splits into compare, lab, 7, L, 8, reverse.
        String basicURL = Engineering.removeExtension(uri);

        // Database keys and run keys cannot contain underscores, since underscores separate the
        // fields.
        String[] underscoreFields = Engineering.splitString(basicURL, "_");

        // First field is always compare
        if (1 >= underscoreFields.length) return null;

        // The next field might be the database name or an implicit database "".
        int offset = 1;
        // The empty key selects the default database.
        String databaseKey1 = "";

        // Get the comparative Run key. If it is not numeric, then database name should come first.
        String runKey1;

        // A non-numeric first field is taken as the name of the first database.
        if (!Engineering.isNumeric(underscoreFields[offset])) {

            // The offset moves past the database name before reading the run key.
            databaseKey1 = underscoreFields[offset++];
            if (offset >= underscoreFields.length) return null;
        }

        // The run key is read without checking that it is numeric.
        runKey1 = underscoreFields[offset++];

        // The arm code must be there.
        if (offset >= underscoreFields.length) return null;

        // The arm code is matched against getArmCode of each run arm.
        String armCode = underscoreFields[offset++];

        // If the field is numeric, the database name is implied.
        if (offset >= underscoreFields.length) return null;

        // The field after the arm code decides whether a second database name comes first.
        String field3 = underscoreFields[offset];
        // Both stay empty when the second run key is numeric, which selects the default database.
        String runKey2 = "";
        // An empty key here also means the default database.
        String databaseKey2 = "";

        // A numeric field is the second run key; a trailing "_reverse" field is left for the check
        // at the end.
        if (Engineering.isNumeric(field3)) {
            // The second run comes from the default database.
            runKey2 = underscoreFields[offset++];
        } else {
            // The second database is named before its run key.
            databaseKey2 = underscoreFields[offset++];
            // If name filled, need at least one more field.
            if (offset >= underscoreFields.length) return null;

            // The offset is not advanced again, since nothing after this is parsed by position.
            runKey2 = underscoreFields[offset];
        }

        // Look up the Run for each end of the comparison.
        DataAccessObject database1 = DataAccessObject.databases.get(databaseKey1);
        // An unknown first database gives null.
        if (null == database1) return null;

        // Only active runs can be compared.
        Run compareRun = database1.getActiveRun(runKey1);
        // A missing first run gives null.
        if (null == compareRun) return null;

        // Load the Run's records.
        compareRun.loadRecords(databaseKey1);

        // Look up the Run for each end of the comparison.
        DataAccessObject database2 = DataAccessObject.databases.get(databaseKey2);
        // An unknown second database gives null.
        if (null == database2) return null;

        // The donor run must also be active.
        Run donorRun = database2.getActiveRun(runKey2);
        // A missing donor run gives null.
        if (null == donorRun) return null;

        // Load the Run's records.
        donorRun.loadRecords(databaseKey2);

        // If the compared runs have a sensor at the arm index, set up the comparison.
        for (RunRecord.RunArm compareArm : compareRun.runArms) {
            // Only arms whose code matches are compared.
            if (!compareArm.getArm().getArmCode().equals(armCode)) continue;

            // If the arm index is out of range, or we don't have a sensor, return null.
            if (compareArm.armIndex >= compareRun.runArms.length ||
                    !compareRun.runArms[compareArm.armIndex].hasSensor()) return null;
            // The donor run must have a sensor at the same arm index.
            if (compareArm.armIndex >= donorRun.runArms.length ||
                    !donorRun.runArms[compareArm.armIndex].hasSensor()) return null;

            // Every matching arm sets the donor, so the last match decides compareArmIndex.
            compareRun.analytics.setDonorRun(donorRun);

            // Remember which arm is up for comparison.
            compareRun.analytics.getAnalyticDonorRun().analytics.compareArmIndex = compareArm.armIndex;
        }

        // With no matching arm, no donor is set and the result is null.
        if (null == compareRun.getDonorRun()) {
            return null;
        }

        // Remember if the comparison is to be reversed.
        compareRun.getDonorRun().isReverseCompare = uri.endsWith("_reverse.html");

        // If there are query parameters, look for profile offset parameter overrides.
        if (null != parameters && parameters.containsKey("offset")) {

            // Only the first offset value is used.
            List<String> offsetsList = parameters.get("offset");

            if (null != offsetsList) {
                // The offset is stored as text for the report.
                compareRun.getDonorRun().compareOffset = offsetsList.get(0);
            }
        }

        // The returned run carries its donor for the comparison page.
        return compareRun;
    }

    /**
     * Generate a complete comparison website page.
     *
     * @param writer where the page is written.
     * @param run Run
     */
    static void generateComparisonWebPage(Writer writer, Run run) {

        // The report writes straight to the response writer.
        ComparisonReport sysComparisonReport = new ComparisonReport(run, writer);
        // A chart generator is built for each request.
        sysComparisonReport.buildReport(AppPlanarInfinity.buildProfileChart(null));
    }

    /**
     * Generate a Combined Test Sections report page for web_site rendering.
     */
    static void generateCTSReportWebPage(Run run, Writer writer) {

        ((MainActivity) app).projectRuns = ((MainActivity) app).findRunsInAllDatabasesInProject(run.project, false);

        // projectRuns on MainActivity is replaced on each request, so serving requests at the same
        // time could overwrite it.
        CombinedTestSectionsReport sysCTSReport = new CombinedTestSectionsReport(writer, ((MainActivity) app).projectRuns, Report.Edition.WEB_PAGE);
        // The threshold comes from the run passed in.
        sysCTSReport.isoplethElevationThreshold = DataAccessObject.getContourElevationThreshold(run);
        // The chart generator is fresh for each report.
        sysCTSReport.chartGenerator = AppPlanarInfinity.buildProfileChart(null);

        // Called after the list and settings above have been filled in.
        sysCTSReport.buildCTSReport(run);
    }

    /**
     * Write a message that the project has no Runs to report.
     * @param projectRuns all.
     * @param run one to extract Project name.
     * @param writer to the code.
     */
    void announceNoProjects(Run[] projectRuns, com.talvalix.planarinfinity.Run run, Writer writer) {

        // Nothing to announce if the project has Runs.
        if (projectRuns.length > 0) return;

        // It is possible the project has no Runs.
        String noticeString = "<em>No aggregated Runs for Project " + MarkupUtils.embiggen(run.project) + ".</em>";

        // A write failure is logged and the page stays empty.
        try {
            // The notice is written only when the project has no runs.
            writer.write(noticeString);
        } catch (IOException ioe) {
            Engineering.log("Can't write error message that CTS Report is empty", ioe);
        }
    }

    /**
     * Send the Project Report.
     */
    static void sendProjectReport(HTTPSession session) {

        // The first saved run supplies the report caption, so projectRuns must not be empty.
        try (Response httpResponse = Response.newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status.OK,
                "text/html; charset=UTF-8", "")) {
            
        // The runs are read when the body is sent, not when the sender is set up.
        httpResponse.sender(session, writer -> {
    
            // The first run is used for the caption.
            ProjectReport sysProjectReport = new ProjectReport(((MainActivity) app).projectRuns[0], writer,
                Report.Edition.WEB_PAGE);
    
            // Generate the HTML report.
            sysProjectReport.buildProjectReport(((MainActivity) app).projectRuns, AppPlanarInfinity.buildProfileChart(null));
            });
        } catch (IOException ioe) {
            // Failures are logged only.
            Engineering.log("Error serving Project Report", ioe);
        }
    }

    // Build a website-style HTML Run Report into the writer.
    void buildWebsiteRunReport(com.talvalix.planarinfinity.Run run, Writer writer) {
        
        // A null run leaves the page empty.
        if (null != run) {
            app.buildRunReportWithProfileChart(run, writer, true);
        }
    }
}
