/*
 * These tests start the app with one saved project and a run of three steps, then call it over
 * real HTTP on the loopback address. They check the website's index, report, TSV and 404 pages,
 * and the busy page shown while a run is collected. They also import the tablet's own database as
 * a peer through the logo menu, and send a to_tablet request to port 7999 that makes the run
 * current and charts it. Every test begins with startWithARun, and stopWebsite runs after each one
 * to stop the static website.
 */
package com.talvalix.planarinfinity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupMenu;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The website on port 8000, the intrinsic pages on port 7999 and the import of a peer's database,
 * over real HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest extends AppTestBase {

    static final String WEBSITE = "http://127.0.0.1:8000/";

    /**
     * Set by startWithARun; its id is assigned by the insert, so later tests can look the run up
     * by that id.
     */
    Run run;

    /** Starts the app with a project and its run of three steps saved, and the website. */
    void startWithARun() {
        main = startApp();
        Project project = saveProject(DataAccessObject.hostDatabase, 0);
        run = Run.createRun("7", project.device, project, null);
        run.id = DataAccessObject.hostDatabase.insertRunRecord(run);
        // Step distances become 0, 1 and 2, longitudinal degrees 0.0, 0.1 and 0.2, and every
        // transverse value is -0.05.
        for (int i = 0; i < 3; i++) {
            Step step = new Step(run);
            step.stepDistance = i;
            step.longitudinalDegrees = 0.1 * i;
            step.transverseDegrees = -0.05;
            DataAccessObject.hostDatabase.insertStep(step);
        }
        // The server starts after the rows are saved, so its first page already lists this run.
        main.startWebServer();
    }

    @After
    public void stopWebsite() {
        if (MainActivity.website != null)
            MainActivity.website.stop();
        // The field is static and outlives the test instance, so it is cleared even when no server
        // was started.
        MainActivity.website = null;
    }

    /** The status and body of a GET. */
    static String[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is read first because HttpURLConnection's getInputStream throws for 4xx and
        // 5xx answers, whose body is only on the error stream.
        int status = connection.getResponseCode();
        try (var in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The status is turned into a string so that status and body fit in one String array.
            return new String[]{"" + status, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    static String page(String title) {
        // URLEncoder encodes spaces as '+', which a URL path does not decode, so they are
        // replaced: "Nothing Combined Test Sections.html" becomes
        // "Nothing%20Combined%20Test%20Sections.html".
        return WEBSITE + URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Test
    public void theWebsiteServesTheRunIndexTheRunReportAndItsTSV() throws Exception {
        startWithARun();
        String title = run.getRunReportTitle();

        String[] index = get(WEBSITE);
        String[] report = get(page(title + ".html"));
        String[] tsv = get(page(title + ".tsv"));
        String[] unknown = get(page("nothing.html"));
        String[] noRuns = get(page("Nothing Combined Test Sections.html"));

        assertEquals("200", index[0]);
        assertTrue(index[1].contains("href=\"" + title + ".html\""));
        assertEquals("200", report[0]);
        assertTrue(report[1].contains("<title>" + title + "</title>"));
        assertEquals("200", tsv[0]);
        assertTrue(tsv[1].contains("Surveyor\tPat\n"));
        // The lines from the column header onward are the header plus one line per step, 4 in all,
        // and the last one holds distance 2, printed as "2.0".
        String[] rows = tsv[1].substring(tsv[1].indexOf("Distance\tLongitude\tTransverse\n")).split("\n");
        assertEquals(4, rows.length);
        assertTrue(rows[3].startsWith("2.0\t"));
        // Both unknown names get a 404 whose page still links to the existing report.
        assertEquals("404", unknown[0]);
        assertTrue(unknown[1].contains("href=\"" + title + ".html\""));
        assertEquals("404", noRuns[0]);
        assertTrue(noRuns[1].contains("href=\"" + title + ".html\""));
    }

    @Test
    public void whileARunIsCollectedVisitorsGetTheBusyPage() throws Exception {
        startWithARun();
        SurveyState.state = Transition.PAUSE_STATE;

        String[] report = get(page(run.getRunReportTitle() + ".html"));

        assertTrue(report[1].contains("This tablet is busy collecting."));
    }

    @Test
    public void aPeerFoundByTheScanIsImportedFromTheLogoMenu() throws Exception {
        startWithARun();
        main.profileRun(run);
        // The peer is this same tablet, found by fetching its own website; the peer list then
        // holds the name "Minion" that the answer gives.
        Coeff.settings.maybeRecordFriend("127.0.0.1", Engineering.hitWebPage(WEBSITE));
        assertArrayEquals(new String[]{"Minion"}, Coeff.settings.getPeerList());

        main.logoButton.performClick();
        PopupMenu logoMenu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Import Minion", logoMenu.getMenu().getItem(0).getTitle().toString());
        logoMenu.getMenu().performIdentifierAction(logoMenu.getMenu().getItem(0).getItemId(), 0);
        // The import finishes on another thread, so this polls for the "Minion" database for at
        // most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !DataAccessObject.databases.containsKey("Minion"); i++)
            Thread.sleep(50);

        Run imported = DataAccessObject.databases.get("Minion").getActiveRun("" + run.id);
        imported.loadRecords("Minion");
        assertEquals(run.getRunReportTitle(), imported.getRunReportTitle());
        assertEquals(3, imported.steps.length);
    }

    @Test
    public void toTabletOnTheIntrinsicServerPutsTheRunInTheChart() throws Exception {
        startWithARun();
        if (!Chore.choreMap.containsKey("to_tablet"))
            IntrinsicHTTPD.createIntrinsicWebServer();

        String[] answer = null;
        // Up to 50 tries, 100 ms apart, give the intrinsic server about 5 s to start listening;
        // only ConnectException is retried.
        for (int i = 0; i < 50 && answer == null; i++)
            try {
                answer = get("http://127.0.0.1:7999/to_tablet?run=" + new RunHandle(run).getKey());
            } catch (ConnectException notYetListening) {
                Thread.sleep(100);
            }
        // Running the queued main-looper tasks applies the run change that the request causes
        // before the current run and chart are checked.
        ShadowLooper.idleMainLooper();

        assertEquals("200", answer[0]);
        assertEquals(run.id, main.getCurrentRun().id);
        assertEquals(3, main.chart.run.steps.length);
    }
}
