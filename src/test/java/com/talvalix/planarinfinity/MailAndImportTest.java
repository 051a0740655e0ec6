/*
 * Tests for publishing a project by mail and for importing runs back into the app, driven through
 * a real MainActivity. Each test first calls start() and then saves a "Warehouse" project with
 * runs into the host database. To publish, a test presses the mail button, picks the options on
 * the popup form and waits with mail() for the intent the app starts. It then reads each
 * attachment through the content resolver and compares it with reports built directly from the
 * same runs. To import, a test either hands the app a report file with an ACTION_VIEW intent
 * through open() or puts TSV text on the clipboard and calls the import_tsv app scheme, then reads
 * the runs back from the guest or host database.
 */
package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Publishing a project by mail, and importing runs from report files and TSV elevations.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAndImportTest extends AppTestBase {

    /**
     * Kept so that open() can deliver a new intent to the same running activity that start()
     * built.
     */
    ActivityController<MainActivity> app;

    void start() {
        // setup() takes the activity through create, start and resume, so its views and popups
        // exist before a test clicks them.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        // Runs whatever the startup posted to the main looper, so the activity is settled before
        // the test acts on it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Saves a device, its project and two named runs of three steps each, and loads them. Aisle 2
     * is collected first, so the runs' order by name is not their order by time.
     */
    Run[] saveProjectRuns(DataAccessObject dao) {
        // Uses 64 as the project's standards bit mask unless a test passes its own.
        return saveProjectRuns(dao, 64);
    }

    Run[] saveProjectRuns(DataAccessObject dao, int standards) {
        Project project = saveProject(dao, standards);
        for (String name : new String[] {"Aisle 2", "Aisle 1"}) {
            Run run = Run.createRun(name, project.device, project, null);
            run.id = dao.insertRunRecord(run);
            for (int i = 0; i < 3; i++) {
                // Each run's steps are one second apart and start 60 seconds per run id after the
                // base time; for run id 2 they fall at 10:02:00, 10:02:01 and 10:02:02.
                Step step = new Step(run, Instant.parse("2025-06-01T10:00:00Z").plusSeconds(60 * run.id + i));
                // Step distances are 0, 12 and 24.
                step.stepDistance = 12 * i;
                // The first reading grows by 0.1 degree a step plus 0.01 degree per run id, so the
                // two runs' readings differ; for run id 2, step 1 reads 0.12 degrees.
                step.readings[0].setDegrees(0.1 * i + 0.01 * run.id);
                // The second reading is 0, -0.05 and -0.1 degrees on every run.
                step.readings[1].setDegrees(-0.05 * i);
                dao.insertStep(step);
            }
        }
        // Reads the runs back by project name, so the returned runs carry their saved ids and
        // steps.
        return DataAccessObject.findAllProjectRuns("Warehouse");
    }

    /** Entry name to text of each file in the zip. */
    Map<String, String> unzip(Uri uri) throws Exception {
        // A TreeMap keys the entries by name, so lookups and size checks do not depend on the
        // order of the entries in the zip.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(uri))) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
            // entry's text is read separately.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    /** The mail Android is handed once the mail button is pressed, or null. */
    Intent mail() throws Exception {
        main.popupForm.findViewById(R.id.publish_mail_button).performClick();
        Intent mail = null;
        // Polls up to 300 times at 50 ms, about 15 seconds, because the intent is not started
        // synchronously by the click; null is returned if none has come by then.
        for (int wait = 0; wait < 300 && mail == null; wait++) {
            Thread.sleep(50);
            // Idles the main looper on each round so that work posted to it can run and start the
            // activity.
            ShadowLooper.idleMainLooper();
            mail = shadowOf(main).getNextStartedActivity();
        }
        return mail;
    }

    @Test
    public void mailingAProjectHandsAndroidItsRunReportsAndTSVs() throws Exception {
        start();
        Run[] runs = saveProjectRuns(DataAccessObject.hostDatabase);
        main.chart.run = runs[0];

        main.findViewById(R.id.mail_button).performClick();
        // The two items are clicked before the mail button, and the test checks afterwards that
        // both settings are on.
        main.popupForm.findViewById(R.id.publish_tsv_files_item).performClick();
        main.popupForm.findViewById(R.id.publish_run_reports_item).performClick();
        Intent mail = mail();

        assertTrue(Coeff.settings.publishTSVReports() && Coeff.settings.publishRunReports());
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Two attachments are expected: a zip of TSV files first and a zip of HTML run reports
        // second, in that order.
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attachments.size());
        Map<String, String> tsvs = unzip(attachments.get(0));
        Map<String, String> reports = unzip(attachments.get(1));
        for (Run run : runs) {
            StringWriter tsv = new StringWriter();
            new TSVReport(run).build(tsv);
            // Each TSV entry must match, character for character, what TSVReport builds for the
            // same run, and its name is the run's report title plus ".tsv".
            assertEquals(tsv.toString(), tsvs.get(run.getRunReportTitle() + ".tsv"));
            String report = reports.get(run.getRunReportTitle() + ".html");
            assertTrue(report.contains("<article>") && report.contains(run.name));
        }
        // Exactly one entry per run is expected in each zip.
        assertEquals(2, tsvs.size());
        assertEquals(2, reports.size());
    }

    @Test
    public void thePublishPackageOfATR34ProjectHandsAndroidTheCombinedAndProjectReports() throws Exception {
        start();
        // Saves the runs with standards mask 4 instead of the default 64.
        Run[] runs = saveProjectRuns(DataAccessObject.hostDatabase, 4);
        main.chart.run = runs[0];

        main.findViewById(R.id.mail_button).performClick();
        main.popupForm.findViewById(R.id.publish_publish_button).performClick();
        Intent mail = mail();

        assertNotNull(mail);
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the first and third attachments are checked: the combined report first and the
        // project report third.
        assertEquals(3, attachments.size());
        assertEquals("Minion Warehouse Combined Test Sections.html", attachments.get(0).getLastPathSegment());
        assertEquals("Minion Project Warehouse Report.html", attachments.get(2).getLastPathSegment());
        String project = new String(main.getContentResolver().openInputStream(attachments.get(2)).readAllBytes(), StandardCharsets.UTF_8);
        String combined = new String(main.getContentResolver().openInputStream(attachments.get(0)).readAllBytes(), StandardCharsets.UTF_8);
        for (Run run : runs) {
            // The project report must anchor each run as "run_" followed by its id, with the run's
            // name as the link text.
            assertTrue(project.contains("<a name=\"run_" + run.id + "\">" + run.name + "</a>"));
            // Three steps span two intervals.
            assertTrue(combined.contains(">" + run.name + "</a></td><td>2</td>"));
        }
    }

    /** Opens the file with the running app, as a file manager would, and lets the wizard read it. */
    void open(File file) throws Exception {
        // Turns the file into a URI the app can open and delivers it with a text/html type, as a
        // viewing intent from outside the app would.
        Uri uri = AppPlanarInfinity.fileToURI(main, file);
        app.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html"));
        // Waits for the import thread the intent started, so the file has been read before the
        // wizard is checked.
        main.importThread.join();
        // Lets the results the import thread posted, the wizard popup or a status message, reach
        // the views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aProjectReportOpenedWithTheAppBringsItsRunsIntoAGuestDatabase() throws Exception {
        start();
        Run[] runs = saveProjectRuns(DataAccessObject.hostDatabase);
        File file = new File(main.getCacheDir(), "Project Warehouse Report.html");
        try (Writer writer = new FileWriter(file)) {
            // Writes the mail edition of the project report for both runs into the app's cache,
            // where open() can reach it.
            new ProjectReport(runs[0], writer, Report.Edition.MAIL).buildProjectReport(runs, AppPlanarInfinity.buildProfileChart(null));
        }
        // The guest already holds another project's run, whose readings have the file's step ids.
        DataAccessObject guest = DatabaseBuilder.findOrCreateGuestDatabase("Minion");
        Device minion = newDevice("Minion", RobotPairing.ADDRESS);
        // The guest's own device must be saved before the dock run refers to it.
        minion.id = guest.insertDevice(minion);
        Run dock = new Run(minion);
        dock.project = "Depot";
        dock.surveyor = "Pat";
        // Gives the dock run the fixed id 9.
        dock.id = 9;
        guest.insertRunRecord(dock);
        for (int i = 0; i < 3; i++)
            guest.insertStep(new Step(dock));

        open(file);
        // Confirms the import in the wizard.
        main.importWizard.yesButton.performClick();

        // The dock run still has its three steps after the import.
        assertEquals(3, guest.findSteps(dock.id).length);
        Run[] guestRuns = guest.findProjectRuns("Warehouse", "Minion");
        assertEquals(2, guestRuns.length);
        for (Run run : runs) {
            Step[] hostSteps = DataAccessObject.hostDatabase.findSteps(run.id);
            // Guest steps are looked up by the host run ids, so the import must keep each run's
            // id.
            Step[] steps = guest.findSteps(run.id);
            assertEquals(run.name, guest.getRunName(run.id));
            assertEquals(3, steps.length);
            for (int i = 0; i < steps.length; i++) {
                // The host and guest angles must agree to within 1e-9 degrees, step by step.
                assertEquals(hostSteps[i].longitudinalDegrees, steps[i].longitudinalDegrees, 1e-9);
                assertEquals(hostSteps[i].transverseDegrees, steps[i].transverseDegrees, 1e-9);
            }
        }
    }

    @Test
    public void aFileWithNoRunReportIsRefused() throws Exception {
        start();
        File file = new File(main.getCacheDir(), "Notes.html");
        Files.writeString(file.toPath(), "<html><body><p>Minutes</p></body></html>");
        open(file);
        // A page with no article element is refused with this status.
        assertEquals("No Run Reports in Notes.html.", main.statusBar.getText().toString());

        Files.writeString(file.toPath(), "<html><body><article>\n<p>Minutes</p>\n</article></body></html>");
        open(file);
        // A page that has an article but no label containing "Run " is refused with a parse
        // message.
        assertEquals("Missing <label> containing 'Run '.", main.statusBar.getText().toString());
        // No wizard popup is opened for a refused file.
        assertNull(main.importWizard.popup);
        // Only the host database is registered, so the refused imports created no guest database.
        assertEquals(1, DataAccessObject.databases.size());
    }

    @Test
    public void tsvElevationsOfAKnownRunComeBackAsThatRun() throws Exception {
        start();
        Run run = saveProjectRuns(DataAccessObject.hostDatabase)[1];
        StringWriter tsv = new StringWriter();
        // Builds the TSV of the run at index 1 and copies it as plain text, where app:import_tsv
        // reads it.
        new TSVReport(run).build(tsv);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("TSV", tsv.toString()));

        main.handleAppScheme("app:import_tsv");

        Run[] runs = DataAccessObject.findAllProjectRuns("Warehouse");
        // Still two runs after the import, so no third run was added.
        assertEquals(2, runs.length);
        Run saved = runs[1];
        assertEquals(run.id, saved.id);
        for (int i = 0; i < run.steps.length; i++)
            for (int arm = 0; arm < 2; arm++)
                assertEquals(run.steps[i].readings[arm].calculateElevation(), saved.steps[i].readings[arm].calculateElevation(), 1e-9);
    }
}
