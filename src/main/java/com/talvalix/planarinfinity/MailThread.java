/*
 * Builds the attachments for a project's report mail in a Runnable, then either hands them to a
 * mail app or copies them into a Downloads subfolder. The constructor reads which publish
 * checkboxes are ticked in the popup form and sizes a progress dialog from those choices. run()
 * then clears the cache folder, reorders the runs in place, and writes each chosen report into the
 * cache folder, collecting content URIs in uris. Those URIs go into a multiple-send intent, which
 * may be swapped for a single-zip intent, and the dialog is dismissed in a finally block. Static
 * helpers restore checkbox states from settings, build the device and location text, and mail a
 * system report.
 */
package com.talvalix.planarinfinity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MailThread implements Runnable {
    /**
     * Runs to report on. collateRuns reorders this array in place before any report is built, so
     * every later step sees it sorted by first-step time and grouped by surface and then section.
     */
    final Run[] projectRuns;
    /**
     * Every report and zip is written here. It is emptied of regular files at the start of each
     * mail build, so files from an earlier mail are not attached again.
     */
    final File cacheFolder;
    /**
     * Starts as the app's dialog, is replaced by a new dialog when there are runs, and is set to
     * null after run(); every use checks for null first.
     */
    ProgressDialog progressBar;
    final ViewGroup root;
    /**
     * The app's current run. When it is null no reports are built, uris stays null and the subject
     * stays "Registration".
     */
    Run run;
    /**
     * Content URIs of the attachments, filled by putReportsInMail. It stays null when run is null,
     * which skips both zipping and any stream extra.
     */
    ArrayList<Uri> uris;
    /**
     * These flags are read from the checkboxes once, in the constructor, so ticking or unticking
     * boxes later does not change a mail that is already being built.
     */
    final boolean tsvOn;
    final boolean runOn;
    final boolean projOn;
    final boolean combinedOn;
    final boolean indexOn;
    final boolean runIndexOn;
    /**
     * When true, buildMailIntentUnguarded saves the attachments to Downloads and returns no
     * intent.
     */
    boolean download = false;

    /**
     * Maximum value of the progress dialog, and the initial capacity of uris.
     */
    int progressBarTotal = 0;

    MailThread(Run[] projectRuns) {
        this.projectRuns = projectRuns;
        // The total starts at one step per run, and the checks below add to it. For example, 5
        // runs with TSV, run reports, combined and index all ticked give 5+5+5+1+1 = 17. The
        // project report adds nothing.
        progressBarTotal = projectRuns.length;
        cacheFolder = SurveyState.app.getCacheDir();
        progressBar = SurveyState.app.getProgressBar();
        root = SurveyState.app.getPopupForm();
        run = SurveyState.app.getCurrentRun();
        this.tsvOn = ((CheckBox) root.
                findViewById(R.id.publish_tsv_files_item)).
                isChecked();
        this.runOn = ((CheckBox) root.
                findViewById(R.id.publish_run_reports_item)).
                isChecked();
        this.projOn = ((CheckBox) root.
                findViewById(R.id.publish_project_report_item)).
                isChecked();
        this.combinedOn = ((CheckBox) root.
                findViewById(R.id.publish_combined_test_sections_report_item)).
                isChecked();
        this.indexOn = ((CheckBox) root.
                findViewById(R.id.publish_project_index_item)).
                isChecked();
        this.runIndexOn = ((CheckBox) root.
                findViewById(R.id.publish_run_index_item)).
                isChecked();
        if (tsvOn)
            progressBarTotal += projectRuns.length;
        if (runOn)
            progressBarTotal += projectRuns.length;
        if (combinedOn)
            progressBarTotal++;
        if (indexOn)
            progressBarTotal++;

        // Used only for the dialog message, which falls back to "Registration" when there is no
        // current run.
        Run currentRun = SurveyState.app.getCurrentRun();
        if (projectRuns.length > 0) {
            // A runtime failure while creating or showing the dialog is ignored, so mailing still
            // goes ahead without a visible bar.
            try {
                progressBar = new ProgressDialog(SurveyState.app);
                progressBar.setCancelable(false);
                progressBar.setMessage(
                        "Mailing Project " + (currentRun != null ? currentRun.project : "Registration") + "…");
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setMax(progressBarTotal);
                progressBar.setProgress(0);
                progressBar.show();
            } catch (RuntimeException ignored) {
            }
        }

    }

    /**
     * Does nothing unless the chart has a run. Each checkbox in the popup form is ticked from the
     * boolean stored under "Publish " plus its label's database key, and it is unticked when no
     * value is stored. Any label containing "Confidence Intervals" is shortened to that phrase, so
     * all such labels share one key.
     */
    static void populateMailMenu() {
        if (SurveyState.app.chart.run != null) {
            MailMenuPackageButtonHandler.setMailPatchboard();
            for (CheckBox checkBox : Engineering.findDescendantViews(
                    SurveyState.app.popupForm,CheckBox.class)) {
                String text = checkBox.getText().toString();
                if (text.contains("Confidence Intervals"))
                    text = "Confidence Intervals";
                String key = "Publish " + Engineering.toDatabaseKey(text);
                boolean save = Coeff.settings.settingsStash.optBoolean(key, false);
                checkBox.setChecked(save);
            }
        }
    }

    @Override
    public void run() {
        // A null intent, from an IOException or from download mode, means nothing is launched.
        try {
            Intent intent = buildMailIntent();
            if (intent != null)
                popGmailUp(intent);
        } finally {
            // The finally block dismisses the dialog even when a RuntimeException, such as the one
            // from buildMailTSVReport, escapes.
            if (progressBar != null)
                progressBar.dismiss();
            progressBar = null;
        }
    }

    /**
     * If no installed activity can handle the intent, the failure is shown in the red status bar
     * and logged instead of being thrown.
     */
    static void popGmailUp(Intent intent) {
        try {
            SurveyState.app.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String msg = "Failed to find viewer: " + e.getMessage();
            SurveyState.app.setRedStatusBar(msg);
            Engineering.log("Unexpected error in", e);
        }
    }

    /**
     * Only IOException is turned into a logged message, a red status and a null return. Unchecked
     * exceptions pass through to run().
     */
    Intent buildMailIntent() {
        try {
            return buildMailIntentUnguarded();
        } catch (IOException e) {
            String msg = "Error generating mail: " + e.getMessage();
            Engineering.log(msg, e);
            SurveyState.app.setRedStatusBar(msg);
            return null;
        }
    }

    Intent buildMailIntentUnguarded() throws IOException {
        // Clearing happens first so that only files written during this build end up in the cache
        // folder. Collating then happens before any report, so every report sees the same run
        // order.
        cleanCacheFolder(cacheFolder);
        collateRuns(projectRuns);
        if (run != null)
            putReportsInMail();
        // The intent is built even in download mode, and doing so advances the progress bar by
        // one.
        Intent intent = buildMailIntentWithAllURIs();
        if (download) {
            downloadAttachments();
            return null; // void actual email
        } else if (Coeff.settings.publishZip() && uris != null)
            return zipUpAttachments(intent);
        else
            return intent;
    }

    /**
     * Copies every attachment into Downloads/talvalix, creating the folder when it is missing. A
     * failure to create it throws an IOException, which buildMailIntent reports.
     */
    void downloadAttachments() throws IOException {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetDir = new File(downloadsDir, "talvalix");
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                throw new IOException("Failed to create directory: " + targetDir.getAbsolutePath());
            }
        }
        if (uris != null) {
            for (Uri uri : uris) {
                copyUriIntoFolder(uri, targetDir);
            }
            // The count is uris.size(). Files that failed to copy are only logged in
            // copyUriIntoFolder, so they are still counted here.
            String message = "Saved "
                    + MarkupUtils.embiggen("" + uris.size())
                    + " files to "
                    + MarkupUtils.embiggen("Downloads/talvalix")
                    + ". Tap to open the Files app.";
            // The snackbar is posted to the UI thread because this method runs inside run().
            // Tapping it wraps the folder as a FileProvider content URI and offers a chooser for a
            // directory viewer, with read permission granted.
            SurveyState.app.runOnUiThread(() -> {
                SurveyState.app.snackHTML(message,
                        () -> {
                    File internalDownloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "talvalix");
                    Uri contentUri = FileProvider.getUriForFile(SurveyState.app, "com.talvalix.planarinfinity.reports", internalDownloadsDir);

                    Intent launchFilesAppIntent = new Intent(Intent.ACTION_VIEW);
                    launchFilesAppIntent.setDataAndType(contentUri, "vnd.android.document/directory");
                    launchFilesAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    SurveyState.app.startActivity(Intent.createChooser(launchFilesAppIntent, "Open Downloads/talvalix"));
                });
            });
            Engineering.log(message);
        }
    }

    /**
     * The output name comes from the URI, so a file of the same name in the target folder is
     * overwritten. Data is copied in 8 KiB chunks. Any exception is logged and swallowed, so one
     * bad file does not stop the rest from being copied.
     */
    private void copyUriIntoFolder(Uri uri, File targetDir) {
        String filename = Engineering.getFileNameFromUri(uri);
        File outputFile = new File(targetDir, filename);
        try (InputStream inputStream = SurveyState.app.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            Engineering.log("Downloaded: " + outputFile.getAbsolutePath());
        } catch (Exception e) {
            Engineering.log("Failed to download " + filename, e);
        }
    }

    /**
     * Packs every attachment into one cache file, talvalix_reports.zip, with one entry per URI
     * named after its file name. Two URIs with the same file name make putNextEntry throw a
     * ZipException, which is an IOException.
     */
    Intent zipUpAttachments(Intent mailIntent) throws IOException {
        File zipFile = new File(cacheFolder, "talvalix_reports.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (Uri uri : uris) {
                String fileName = Engineering.getFileNameFromUri(uri);
                ZipEntry entry = new ZipEntry(fileName);
                zos.putNextEntry(entry);

                try (InputStream inputStream = SurveyState.app.getContentResolver().openInputStream(uri)) {
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        zos.write(buffer, 0, length);
                    }
                }
                zos.closeEntry();
            }
        }

        // The zip is shared as a FileProvider content URI, with a read grant, because the
        // receiving app cannot read the private cache folder directly.
        Uri zipUri = FileProvider.getUriForFile(SurveyState.app, "com.talvalix.planarinfinity.reports", zipFile);
        // The subject and body are taken from the multiple-send intent and placed on a new
        // single-attachment send intent whose type is application/zip.
        CharSequence subject = mailIntent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        CharSequence body = mailIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        if ((subject != null))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            emailIntent.putExtra(Intent.EXTRA_TEXT,body);
        emailIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return emailIntent;
    }

    /**
     * True when any of the listed device checks passes. The checks are evaluated left to right and
     * stop at the first true one.
     */
    static boolean isDevTablet() {
        return
                MainActivity.isRoamingTablet() ||
                        Coeff.isScreamoTablet() ||
                        Coeff.isNevadaTablet() ||
                        Coeff.isGamerTablet() ||
                        Coeff.isNinezyTablet() ||
                        Coeff.isEmAnEmTablet();
    }

    //  ------------------
    //  Mail Report Support
    //  ------------------

    void putReportsInMail() throws IOException {
        // A fresh list is made on every call. Reports are added in a fixed order: TSV zip,
        // run-report zip, combined report, project index, then project report.
        uris = new ArrayList<>(progressBarTotal);
        if (tsvOn) {
            File tsvZip = createZippedTSVReports(projectRuns);
            // A null zip, caused by no runs or by an IOException inside the builder, adds no
            // attachment.
            if (tsvZip != null)
                uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, tsvZip));
        } else
            if (progressBar != null)
                progressBar.setProgress(progressBar.getProgress() + projectRuns.length);
        if (runOn) {
            File zip = createZippedRunReports(projectRuns);
            if (zip != null)
                uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, zip));
        }
        if (combinedOn)
            buildMailCTSReport();
        if (indexOn)
            buildMailProjectIndex();
        if (projOn)
            buildMailProjectReport();
    }

    /**
     * Writes one HTML report per run into "Project <project> Runs.zip", named after the first
     * run's project. Any earlier zip of that name is deleted first. Returns null for an empty
     * array or on an IOException.
     */
    File createZippedRunReports(Run[] projectRuns) {
        if (projectRuns.length == 0)
            return null;
        String zipFileName = "Project " + projectRuns[0].project + " Runs.zip";
        File zipFile = new File(cacheFolder + File.separator + zipFileName);
        if (zipFile.exists())
            zipFile.delete();

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (Run run : projectRuns) {
                // The bar moves once per run, plus once more after the loop. For example, 3 runs
                // give 4 steps.
                bumpProgressBar();
                File tempFile = buildTempRunReportFile(run, ".html");
                if (tempFile != null && tempFile.exists()) {
                    ZipEntry entry = new ZipEntry(tempFile.getName());
                    zos.putNextEntry(entry);
                    // The entry's bytes come from writing the report into the temp file through a
                    // new writer, which truncates the file, and then copying the file into the zip
                    // stream. The temp file is deleted afterwards.
                    try (FileWriter fileWriter = new FileWriter(tempFile)) {
                        SurveyState.app.buildRunReportWithProfileChart(run, fileWriter, false);
                        fileWriter.close();
                        java.nio.file.Files.copy(tempFile.toPath(), zos);
                    }
                    zos.closeEntry();
                    tempFile.delete(); // Delete the temporary file after adding to ZIP
                }
            }
        } catch (IOException e) {
            Engineering.log("Unexpected error creating zip file: " + zipFileName, e);
            return null;
        }
        bumpProgressBar();
        return zipFile;
    }

    /**
     * Builds "Project <project> TSVs.zip" from the first run's project. FLIP_Q runs get one entry
     * per arm that has a sensor, named "<title> <abbreviation>.tsv". Other runs get a single
     * "<title>.tsv". Returns null for an empty array or on an IOException.
     */
    File createZippedTSVReports(Run[] projectRuns) {
        if (projectRuns.length == 0)
            return null;
        String zipFileName = "Project " + projectRuns[0].project + " TSVs.zip";
        File zipFile = new File(cacheFolder + File.separator + zipFileName);
        if (zipFile.exists())
            zipFile.delete();

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (Run run : projectRuns) {
                bumpProgressBar();
                if (run.device.isFLIP_Q()) {
                    for (RunRecord.RunArm arm : run.runArms) {
                        if (arm.hasSensor()) {
                            TSVReport tsvReport = new TSVReport(arm);
                            String suffix = " " + arm.getAbbreviation() + ".tsv";
                            File tempFile = buildTempTSVReportFile(run, suffix);
                            ZipEntry entry = new ZipEntry(tempFile.getName());
                            zos.putNextEntry(entry);
                            try {
                                // A failure while writing one arm's TSV is only logged, and
                                // whatever the temp file holds is still copied into the zip.
                                FileWriter fileWriter = new FileWriter(tempFile);
                                tsvReport.buildArm(fileWriter);
                                fileWriter.close();
                            } catch (IOException e) {
                                Engineering.log("Unexpected error creating TSV file: " + tempFile, e);
                            }
                            java.nio.file.Files.copy(tempFile.toPath(), zos);
                            tempFile.delete(); // Delete the temporary file after adding to ZIP
                        }
                    }
                } else {
                    // Non-FLIP_Q runs advance the bar twice, at the top of the loop and inside
                    // this block. For example, 2 such runs plus the final bump give 5 steps.
                    File tempFile = buildTempTSVReportFile(run, ".tsv");
                    ZipEntry entry = new ZipEntry(tempFile.getName());
                    zos.putNextEntry(entry);
                    try (FileWriter fileWriter = new FileWriter(tempFile)) {
                        bumpProgressBar();
                        TSVReport tsvReport = new TSVReport(run);
                        tsvReport.build(fileWriter);
                        fileWriter.close();
                        java.nio.file.Files.copy(tempFile.toPath(), zos);
                    }
                    tempFile.delete(); // Delete the temporary file after adding to ZIP
                }
                // One closeEntry per run is enough, because putNextEntry closes the previous arm's
                // entry by itself.
                zos.closeEntry();
            }
        } catch (IOException e) {
            Engineering.log("Unexpected error creating zip file: " + zipFileName, e);
            return null;
        }
        bumpProgressBar();
        return zipFile;
    }

    /**
     * Passed as the combined report's extra-legs callback. It writes "<run title>.tsv" into the
     * cache folder and attaches it. An IOException is rethrown unchecked, so it goes past
     * buildMailIntent's handler into run().
     */
    void buildMailTSVReport(Run run) {
        bumpProgressBar();
        String baseName = run.getRunReportTitle();
        TSVReport tsvReport = new TSVReport(run);
        String reportFileName = cacheFolder + File.separator + baseName + ".tsv";
        File reportFile = new File(reportFileName);
        try {
            Writer fileWriter = new FileWriter(reportFile);
            tsvReport.build(fileWriter);
            fileWriter.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, reportFile));
    }

    /**
     * Advances the bar twice and prepares a zoomed-out chart for the run before writing its HTML
     * report. The file is attached even when writing failed, because that failure is only logged.
     */
    void buildMailRunReport(Run run) {
        bumpProgressBar();
        ProfileChart chart = new ProfileChart();
        chart.refreshChartData(run);
        chart.zoomChartOut(true, false);
        String baseName = run.getRunReportTitle();
        String reportFileName = cacheFolder + File.separator + baseName + ".html";
        File reportFile = new File(reportFileName);
        bumpProgressBar();
        try {
            FileWriter fileWriter = new FileWriter(reportFile);
            SurveyState.app.buildRunReportWithProfileChart(run, fileWriter, false);
            fileWriter.close();
        } catch (IOException e) {
            Engineering.log("Unexpected error building mail", e);
        }
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, reportFile));
    }

    /**
     * Writes the run's HTML report to "<title><suffix>" in the cache folder. On an IOException it
     * only logs and still returns the file, so callers check exists().
     */
    File buildTempRunReportFile(Run run, String suffix) {
        ProfileChart chart = new ProfileChart();
        chart.refreshChartData(run);
        chart.zoomChartOut(true, false);
        String baseName = run.getRunReportTitle();
        String reportFileName = cacheFolder + File.separator + baseName + suffix;
        File reportFile = new File(reportFileName);
        try {
            FileWriter fileWriter = new FileWriter(reportFile);
            SurveyState.app.buildRunReportWithProfileChart(run, fileWriter, false);
            fileWriter.close();
        } catch (IOException e) {
            Engineering.log("Unexpected error building mail", e);
        }
        return reportFile;
    }

    /**
     * Only computes the path. The file is created later by the caller's FileWriter.
     */
    File buildTempTSVReportFile(Run run, String suffix) {
        String baseName = run.getRunReportTitle();
        String reportFileName = cacheFolder + File.separator + baseName + suffix;
        return new File(reportFileName);
    }

    /**
     * One HTML report covers all the project runs and is titled from the current run. Its contour
     * threshold comes from the current run. The extra-legs callback can add TSV attachments
     * through buildMailTSVReport while the report is built.
     */
    void buildMailCTSReport() throws IOException {
        bumpProgressBar();
        final String baseName = run.getCombinedTestSectionReportTitle();
        String reportFileName = cacheFolder + File.separator + baseName + ".html";
        File reportFile = new File(reportFileName);
        Writer fileWriter = new FileWriter(reportFile);
        CombinedTestSectionsReport report =
                new CombinedTestSectionsReport(fileWriter, projectRuns, Report.Edition.MAIL);
        report.isoplethElevationThreshold = DataAccessObject.getContourElevationThreshold(run);
        report.chartGenerator = LiveProfileChart.buildProfileChart(null);
        report.runOnExtraLegs = this::buildMailTSVReport;
        report.buildCTSReport(run);
        fileWriter.close();
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, reportFile));
    }

    /**
     * The title comes from a temporary WEB_PAGE-edition report with no writer, while the streamed
     * page uses the MAIL edition.
     */
    void buildMailProjectIndex() throws IOException {
        final String baseName =
                new ProjectIndexReport(null, Report.Edition.WEB_PAGE, run).getReportTitle();
        File reportFile = new File(cacheFolder + File.separator + baseName + ".html");
        Writer fileWriter = new FileWriter(reportFile);
        RunIndex[] donorIndexes = new RunIndex[projectRuns.length];
        // Saved donor runs are loaded only when they are missing. The indexes follow the collated
        // order of projectRuns and are passed as a single group.
        for (int i = 0; i < projectRuns.length; ++i) {
            Run projectRun = projectRuns[i];
            if (projectRun.analytics.donorRuns == null)
                projectRun.loadSavedDonorRuns();
            donorIndexes[i] = new RunIndex(projectRun);
        }
        RunIndex.streamRunIndexPage(
                new ProjectIndexReport(fileWriter, Report.Edition.MAIL, run
                ), Arrays.asList(new RunIndex[][]{donorIndexes}),
                null,
                MainActivity.batteryPercent, run.device.name);
        fileWriter.close();
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, reportFile));
    }

    void buildMailProjectReport() throws IOException {
        String baseName;
        Device device = run.device;
        // With fewer than two databases, the device name is prefixed. For example, device "X" and
        // project "7" give "X Project 7 Report.html"; with two or more databases the name is
        // "Project 7 Report.html".
        if (DataAccessObject.databases.size() < 2)
            baseName = device.name + " ";
        else
            baseName = "";
        baseName += "Project " + run.project + " Report";
        File reportFile = new File(cacheFolder + File.separator + baseName + ".html");
        Writer fileWriter = new FileWriter(reportFile);
        ProjectReport report = new ProjectReport(projectRuns[0], fileWriter, Report.Edition.MAIL);
        // The chart generator advances the progress bar as the report draws its charts.
        Consumer<Report> chartGenerator = AppPlanarInfinity.buildProfileChart(this::bumpProgressBar);
        report.buildProjectReport(projectRuns, chartGenerator);
        fileWriter.close();
        uris.add(AppPlanarInfinity.fileToURI(SurveyState.app, reportFile));
    }

    /**
     * The subject is "Reports - <device> - <project>" when the current run has a device, and
     * otherwise "Registration". The carbon copy is added only with a test database or on one
     * specific tablet.
     */
    Intent buildMailIntentWithAllURIs() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        String subject = "Registration";
        if (run != null && run.device != null)
            subject = "Reports" + " - " + run.device.name + " - " + run.project;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Engineering.setCarbonCopy(emailIntent, DatabaseBuilder.testDatabase != null || Coeff.isScreamoTablet(),
                "admin@company.example");
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildMailLocationReport());
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read permission is granted so the mail app can open the FileProvider URIs in uris.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        bumpProgressBar();
        return emailIntent;
    }

    /**
     * Produces the tablet ID line, followed by latitude, longitude and altitude when a last known
     * location exists, then a blank line and the version name and build date resources.
     */
    static String buildMailLocationReport() {
        Location lastKnownLocation = SurveyState.app.getLastKnownLocation();
        StringBuilder builder = new StringBuilder();
        builder.append("\n" + "· Tablet ID " + Coeff.tabletId);
        if (lastKnownLocation != null) {
            builder.append(" · Latitude ").append(lastKnownLocation.getLatitude());
            builder.append(" · Longitude ").append(lastKnownLocation.getLongitude());
            builder.append(" · Altitude ").append(lastKnownLocation.getAltitude());
        }
        builder.append("\n\n");
        Resources resources = SurveyState.app.getResources();
        builder.append("· ");
        builder.append(resources.getString(R.string.version_name));
        builder.append(" - ");
        builder.append(resources.getString(R.string.build_date));
        return builder.toString();
    }

    /**
     * Adds one step. It does nothing when there is no dialog.
     */
    void bumpProgressBar() {
        if (progressBar != null)
            progressBar.setProgress(progressBar.getProgress() + 1);
    }


    /**
     * Reorders projectRuns in place: runs are sorted by first-step time, then grouped by lowercase
     * surface and, within each surface, by lowercase section. Groups appear in the order of their
     * earliest run. Each run needs at least one step and a non-null surface and section.
     */
    static void collateRuns(Run[] projectRuns) {
        int index = 0;
        List<Run> takes = Arrays.asList(projectRuns);
        // Arrays.asList is backed by the array, so this stable sort already reorders projectRuns
        // itself. Runs with equal times keep their original order.
        takes.sort(Comparator.comparingLong(run -> run.steps[0].timeStamp.toEpochMilli()));
        Map<String, List<Run>> surfaces = takes.stream().
                collect(
                        Collectors.groupingBy(
                                run -> run.surface.toLowerCase(),
                                LinkedHashMap::new,
                                Collectors.toList()));

        // Example: B("road", t=1), C("Deck", t=2) and A("Road", t=3) sort to B, C, A. Grouping
        // gives road: [B, A] and deck: [C], so the array becomes B, A, C.
        for (List<Run> samePavement : surfaces.values()) {
            Map<String, List<Run>> sections =
                    samePavement.stream().collect(
                            Collectors.groupingBy(
                                    run -> run.section.toLowerCase(),
                                    LinkedHashMap::new,
                                    Collectors.toList()));
            for (List<Run> sameSection : sections.values()) {
                for (Run run : sameSection) {
                    projectRuns[index] = run;
                    index++;
                }
            }
        }
    }

    /**
     * Builds the system report text, wraps it in an intent for the current device and starts it.
     * An IOException from building the intent is shown in the red status bar and logged.
     */
    static void mailSystemReport(List<String> messages) {
        try {
            StringBuilder report = MailThread.createSystemReportText(messages);
            Intent intent = DatabaseBuilder.buildSystemReportIntent(
                    SurveyState.app.currentDevice,
                    report.toString()
            );
            SurveyState.app.startActivity(intent);
        } catch (IOException e) {
            SurveyState.app.setRedStatusBar("Can't mail system report: " + e.getMessage());
            Engineering.log("Can't mail system report", e);
        }
    }

    /**
     * Each message goes through replaceString with the two-character text backslash-n and a real
     * newline, then gets its own line. The location and version block and the full settings stash
     * follow.
     */
    static StringBuilder createSystemReportText(List<String> messages) {
        StringBuilder builder = new StringBuilder();
        for (String message : messages)
            builder.append(Engineering.replaceString(message, "\\n", "\n")).append("\n");
        builder.append(buildMailLocationReport());
        builder.append("\nSettings: ").append(Coeff.settings.settingsStash.toString());
        return builder;
    }

    /**
     * Walks the folder recursively and deletes only regular files, leaving subfolders in place. It
     * returns how many files were deleted. A file that cannot be deleted is logged and skipped,
     * and a failure of the walk itself is logged and returns the count reached so far.
     */
    static int cleanCacheFolder(File cacheDir) {
        AtomicInteger counter = new AtomicInteger();
        try (Stream<Path> paths = Files.walk(Paths.get(cacheDir.getPath()))) {
            paths
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            java.nio.file.Files.delete(path);
                            counter.incrementAndGet();
                        } catch (IOException e) {
                            Engineering.log("Error deleting " + path, e);
                        }
                    });
        } catch (IOException e) {
            Engineering.log("Error cleaning cache folder", e);
        }
        return counter.get();
    }
}
