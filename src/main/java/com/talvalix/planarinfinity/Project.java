/*
 * Project-level run record. It builds HTML previews of selected survey standards and formats the
 * project header line. It also reads exported project files, treating each article element as one
 * serialized run, and imports runs into per-device databases. Further helpers gather a project's
 * runs from every open database and check whether a section's step sizes agree.
 */
package com.talvalix.planarinfinity;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class Project extends RunRecord {

    @Deprecated
    Project() {}

    Project(Device device) {
        super(device);
    }

    /**
     * When set, ProjectReport keeps each run's steps and analytics after building instead of
     * releasing them.
     */
    static boolean keepRuns = false;

    /**
     * Builds preview HTML for every selected standard except ASTM E1155. Each standard gets its
     * description and verbiage, then per-arm verbiage for each non-null arm, all written into one
     * shared preview report.
     */
    String buildStandardsPreview() {
        RunReport report = buildStandardsPreviewReport();
        for (SurveyStandard standard : getSelectedStandards()) {
            if (!(standard instanceof ASTM_E1155Standard)) {
                standard.describeStandard(report);
                standard.buildStandardVerbiage(report, this);
                for (RunArm arm : runArms) if (arm != null)
                    buildArmPreview(report, arm, standard);
            }
        }
        return report.getWriter().toString();
    }

    /**
     * The report has no run and writes into a StringWriter in PREVIEW edition. Its style sheet
     * greys elements marked unused, bolds outputs, centres all text and breaks the line after each
     * label.
     */
    static RunReport buildStandardsPreviewReport() {
        StringWriter writer = new StringWriter();
        RunReport report = new RunReport(null, writer, Report.Edition.PREVIEW);
        report.raw("<style>.unused { background-color: silver; }\noutput { font-weight: bold; }\nlabel:after { content: \"\\000A\"; white-space: pre; }\nh3 { margin: 0; margin-top: .5em; padding: 0; }\n* { text-align: center; }</style>\n");
        return report;
    }

    /**
     * Arms without a sensor are skipped. On profileograph devices the arm's verbiage is wrapped in
     * a div classed longitudinal or transverse, so the two azimuths can be styled apart.
     */
    void buildArmPreview(Report report, RunArm arm, SurveyStandard standard) {
        if (arm.hasSensor()) {
            String azimuth = arm.getArm().isLongitudinalArm() ? "longitudinal" : "transverse";
            if (device.isProfileograph())
                report.div().klass(azimuth);
            standard.buildStandardArmVerbiage(report, arm);
            if (device.isProfileograph())
                report.end("div");
        }
    }

    void putLatitude(String value) { putString("Latitude", value); }
    void putLongitude(String value) { putString("Longitude", value); }
    void putAltitude(String value) { putString("Altitude", value); }

    /**
     * Joins the labelled project, surveyor, surface and section values in that order, separated by
     * a spaced middle dot.
     */
    String formatProjectSurveyorSurfaceSection() {
        String accounting = Engineering.labelValue("Project", project);
        accounting += " · ";
        accounting += Engineering.labelValue("Surveyor", surveyor);
        accounting += " · ";
        accounting += Engineering.labelValue("Surface", surface);
        accounting += " · ";
        accounting += Engineering.labelValue("Section", section);
        return accounting;
    }

    /**
     * Reads the Runs stored in an exported Project file.
     * @param uri specifies the file to read.
     * @param runNameConsumer receives the name of each Run read.
     * @return the List of Runs read, empty if the file could not be opened.
     */
    static List<Run> readRunsInURI(Uri uri, Consumer<String> runNameConsumer)
            throws IllegalArgumentException {

        InputStream in = null;
        try {
            in = SurveyState.app.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException ex) {
            Engineering.log("Error importing Project file", ex);
        }
        // A file that could not be opened yields a fresh empty list instead of an exception.
        return (in != null) ? eatRunsInStream(in, runNameConsumer) : new ArrayList<>();
    }

    /**
     * Each article body is wrapped again in article tags before parsing, because eatArticles hands
     * over only the inner text.
     */
    static List<Run> eatRunsInStream(InputStream in, Consumer<String> runNameConsumer)
            throws IllegalArgumentException {

        List<Run> runs = new ArrayList<>();
        eatArticles(in, all -> {
            Run run = RunEater.eatRunArticle("<article>" + all + "</article>");
            // Articles that parse to null are dropped silently and are not reported to runNameConsumer.
            if (run != null) {
                runs.add(run);
                runNameConsumer.accept(run.name);
            }
        });
        return runs; }

    /**
     * Callback that receives the inner text of each article.
     */
    @FunctionalInterface interface GetOrThrowIllegalArgumentException {
        void invoke(String article) throws IllegalArgumentException;
    }

    static void eatArticles(InputStream in, GetOrThrowIllegalArgumentException articulator)
            throws IllegalArgumentException {
        // hands the text between each <article> and </article> pair to the articulator
        StringBuilder master = new StringBuilder();
        // Lines outside an article are ignored. Text before an opening tag, or after a closing tag
        // on the same line, is dropped.
        boolean inArticle = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line; while((line = reader.readLine()) != null) {
                if (inArticle) {
                    if (line.contains("</article>")) {
                        line = line.substring(0, line.indexOf("</article>"));
                        master.append(line);
                        articulator.invoke(master.toString());
                        master = new StringBuilder();
                        inArticle = false;
                        continue;
                    }
                    // Every line inside the article keeps its line separator. For example,
                    // "<article>a", "b", "c</article>" gives "a", "b" and "c" joined by
                    // separators, with no separator after "c".
                    master.append(line).append(System.lineSeparator());
                    continue;
                }
                if (line.contains("<article>")) {
                    master = new StringBuilder();
                    line = line.substring(line.indexOf("<article>") + "<article>".length());
                    master.append(line).append(System.lineSeparator());
                    inArticle = true;
                }
            }
        } catch (IOException ex) {
            // The articulator has already received the articles finished before the error. An
            // article with no closing tag is never handed over.
            Engineering.log("Error reading Project file", ex);
            return;
        }
    }

    /**
     * Imports runs into databases keyed by device name, starting with the given database. The list
     * must not be empty, since the first run's device name is read up front. The database switches
     * to a guest database whenever a run's device name differs from the previous run's, so runs
     * grouped by device cause the fewest switches. Devices and runs are updated when they exist
     * and inserted otherwise.
     */
    static void importRuns(DataAccessObject database, List<Run> runs) {
        Set<String> deviceIds = new HashSet<>();
        String now = Instant.now().toString();
        String deviceName = runs.get(0).device.name;
        for (Run run : runs) {
            Log.e("PLANAR_INFINITY import wizard", "Importing " + run.getRunReportTitle());
            if (!run.device.name.equals(deviceName)) {
                deviceName = run.device.name;
                database = DatabaseBuilder.findOrCreateGuestDatabase(deviceName);
            }
            // The key joins device name and id, because the same device id may appear in different
            // guest databases. Each device is written only once per import.
            if (!deviceIds.contains(deviceName + ":" + run.deviceId)) {
                if (database.doesDeviceExist(run.deviceId)) {
                    database.updateDevice(run.device);
                } else {
                    // A newly inserted device takes the database's id, and the run is pointed at
                    // it so the run record refers to the right device.
                    run.device.id = database.insertDevice(run.device);
                    run.deviceId = run.device.id;
                }
                deviceIds.add(deviceName + ":" + run.deviceId);
            }

            run.putString("Import Date", now);
            if (database.doesRunExist(run.id)) {
                database.updateRunRecord(run);
            } else {
                run.id = database.insertRunRecord(run);
            }

            // Existing readings for the run are deleted before its steps are reinserted, so
            // importing a run again does not duplicate readings. Each step is re-bound to the
            // run's id with its own id reset to 0.
            database.querySteps("DELETE FROM Reading WHERE runId = " + run.id);
            for (Step step : run.steps) {
                step.runId = run.id;
                step.id = 0;
                database.insertStep(step);
            }
        }    }

    /**
     * Collects the title's runs from every open database. Each run is reloaded with its database
     * key and the sibling runs from that database, and its saved donor runs are loaded. The result
     * is an empty array when no database has the project.
     */
    static Run[] findProjectRunsOrNothing(String title) {
        List<Run> runs = new ArrayList<>();
        for (Map.Entry<String, DataAccessObject> entry : DataAccessObject.databases.entrySet()) {
            Run[] projectRuns = entry.getValue().findRunsInProject(title, false);
            for (Run run : projectRuns) {
                run.reloadRecords(entry.getKey(), projectRuns);
                run.loadSavedDonorRuns();
            }
            runs.addAll(Arrays.asList(projectRuns));
        }
        return runs.toArray(new Run[0]);
    }

    @Override
    String getDatabaseKey() {
        return "";
    }

    /**
     * @param sectionRuns in a section of runs
     * @return true if there is only one consistent step size, and false if more than one
     */
    static boolean allStepSizesAreEqual(List<Run> sectionRuns) {
        // Counting stops after two distinct step sizes. For example, sizes 0.25, 0.25 and 0.5 give
        // two distinct values, so the result is false; an empty list gives zero, so the result is
        // true.
        return sectionRuns.stream()
                .map(r -> r.stepSize)
                .distinct()
                .limit(2)
                .count() <= 1;
    }
}
