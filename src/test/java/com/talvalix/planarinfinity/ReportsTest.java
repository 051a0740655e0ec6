/*
 * Tests for the reports shown inside the app. saveRun stores a 30-step profile of a known floor,
 * and each test charts a run and presses the reports button, which loads an HTML page into the
 * report projector WebView. shownReport reads the last page loaded there, and follow taps an app:
 * link by passing a request to the projector's WebViewClient. The expected figures are recomputed
 * in the test from the same floor heights: ASTM F-numbers, the DIN one-metre step, the profile
 * polyline and the straight-edge gap. Tests that edit the run first follow app:free_run through
 * showFreedReport, then answer the rename or number requesters and check both the database and the
 * page shown again.
 */
package com.talvalix.planarinfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robot.Minion;

/**
 * The reports inside the app: the Reports button shows the current run's report in the
 * projector, and the report's app: links show other pages and runs and edit the run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestBase {

    /**
     * Also sizes the arrays of derived samples: 28 second differences and 20 spans of ten steps.
     */
    static final int STEPS = 30;

    /** The floor the run profiles, in inches, at each 12-inch step. */
    static double height(int step) {
        return Minion.floor(12 * step);
    }

    /** Saves a profileograph run of the floor, in a project that uses ASTM E1155 and DIN 18202. */
    static Run saveRun(String name) {
        return saveRun(name, 64 | 128, ReportsTest::height);
    }

    /** Saves a profileograph run of the given floor, in a project that uses the standards. */
    static Run saveRun(String name, int standards, IntToDoubleFunction height) {
        DataAccessObject dao = DataAccessObject.hostDatabase;
        Project project = saveProject(dao, standards);
        Run run = Run.createRun(name, project.device, project, null);
        run.id = dao.insertRunRecord(run);
        for (int i = 0; i < STEPS; i++) {
            // Steps are one second apart.
            Step step = new Step(run, Instant.ofEpochSecond(1_700_000_000L + i));
            // The step distance is the index, not a multiple of 12.
            step.stepDistance = i;
            // The angle whose sine is the height over the 12-inch base; a height of 0.06 inch
            // gives asin(0.005), about 0.2865 degrees.
            step.readings[0].setDegrees(Math.toDegrees(Math.asin(height.applyAsDouble(i) / 12)));
            // The second reading is a fixed 0.1 degree on every step.
            step.readings[1].setDegrees(0.1);
            dao.insertStep(step);
        }
        return run;
    }

    /** ASTM E1155's F-number, 4.57 or 12.5 over three sample deviations plus the absolute mean. */
    static String fNumber(double constant, double[] values) {
        double mean = 0, squares = 0;
        // Builds the mean as a sum of value over count, one term per value.
        for (double value : values)
            mean += value / values.length;
        for (double value : values)
            squares += (value - mean) * (value - mean);
        // Uses the sample standard deviation, dividing the sum of squares by count minus one, and
        // formats the result the way the report does, so the strings can be compared exactly.
        return Engineering.formatStatistic(constant / (3 * Math.sqrt(squares / (values.length - 1)) + Math.abs(mean)));
    }

    static String shownReport(MainActivity main) {
        WebView projector = main.findViewById(R.id.report_projector);
        // The report must be showing before its page is read.
        assertEquals(View.VISIBLE, projector.getVisibility());
        // The HTML text of the last page loaded into the projector.
        return shadowOf(projector).getLastLoadDataWithBaseURL().data;
    }

    /** Charts the run and shows its report, freed for its links. */
    static void showFreedReport(MainActivity main, Run run) {
        // Makes the run the current chart, since the reports button shows the current run's
        // report.
        main.profileRunById("", run.id);
        main.findViewById(R.id.reports_button).performClick();
        follow(main, "app:free_run");
    }

    /** Taps a link in the projector's page. */
    static void follow(MainActivity main, String link) {
        WebView projector = main.findViewById(R.id.report_projector);
        // Checks that the link is on the page first, so a missing link fails here rather than
        // being tapped blindly.
        assertTrue(shownReport(main).contains("href=\"" + link + "\""));
        // A tap on the main frame, with a gesture, using GET and no headers.
        WebResourceRequest tap = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The client must claim the app: link and return true, so the WebView does not try to load
        // it as a page.
        assertTrue(shadowOf(projector).getWebViewClient().shouldOverrideUrlLoading(projector, tap));
    }

    @Test
    public void theReportsButtonShowsTheRunsStandardsAndProfileChart() {
        MainActivity main = startApp();
        Run run = saveRun("A1");
        main.profileRunById("", run.id);

        main.findViewById(R.id.reports_button).performClick();

        String html = shownReport(main);
        assertEquals(View.GONE, main.findViewById(R.id.chart_panel).getVisibility());
        // Second differences need three heights each, and level spans need two heights ten steps
        // apart, which gives 28 and 20 samples.
        double[] qs = new double[STEPS - 2], zs = new double[STEPS - 10];
        for (int i = 0; i < qs.length; i++)
            qs[i] = height(i + 2) - 2 * height(i + 1) + height(i);
        for (int i = 0; i < zs.length; i++)
            zs[i] = height(i + 10) - height(i);
        // Each F-number is matched with the space after it, so a longer number that merely starts
        // with these digits does not pass.
        assertTrue(html.contains("Floor Flatness <output>" + fNumber(4.57, qs) + " "));
        assertTrue(html.contains("Floor Levelness <output>" + fNumber(12.5, zs) + " "));
        double dinOneMetre = 0;
        for (int i = 4; i < STEPS; i++)
            dinOneMetre = Math.max(dinOneMetre, Math.abs(height(i) - height(i - 4)) * 25.4); // 4 steps span 1 m
        // The largest change, to two decimals, in a cell followed by a cell of 3.
        assertTrue(html.contains("<td>" + String.format(Locale.ROOT, "%.2f", dinOneMetre) + "</td><td>3</td>"));

        // With DOTALL and a lazy match, this takes the points of the first polyline after the
        // first svg tag, even across line breaks.
        Matcher profile = Pattern.compile("<svg .*?<polyline points=\"([^\"]*)\"", Pattern.DOTALL).matcher(html);
        assertTrue(profile.find());
        String[] points = profile.group(1).split(" ");
        // The profile has one point per step.
        assertEquals(STEPS, points.length);
        int highest = 0, highestOnScreen = 0;
        for (int i = 0; i < STEPS; i++) {
            if (height(i) > height(highest))
                highest = i;
            // SVG y grows downwards, so the highest point on screen has the smallest y; the strict
            // comparisons keep the first index on ties.
            if (Float.parseFloat(points[i].split(",")[1]) < Float.parseFloat(points[highestOnScreen].split(",")[1]))
                highestOnScreen = i;
        }
        // The floor's highest step must be drawn as the topmost point.
        assertEquals(highest, highestOnScreen);
        // Distance runs left to right.
        assertTrue(Float.parseFloat(points[0].split(",")[0]) < Float.parseFloat(points[STEPS - 1].split(",")[0]));

        // Back leaves the report and shows the chart panel again.
        main.handleBackButton(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.chart_panel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.report_projector).getVisibility());
    }

    @Test
    public void theFreedReportRenamesTheRunButRefusesAnEmptyName() {
        MainActivity main = startApp();
        Run run = saveRun("A1");
        showFreedReport(main, run);

        follow(main, "app:rename_run");
        // An empty name is rejected: the requester stays open and the stored name is unchanged.
        main.renameRequester.editText.setText("");
        main.renameRequester.yesButton.performClick();
        assertNotNull(main.renameRequester.popup);
        assertEquals("A1", DataAccessObject.hostDatabase.getRunName(run.id));

        main.renameRequester.editText.setText("Bay 2");
        main.renameRequester.yesButton.performClick();
        assertEquals("Bay 2", DataAccessObject.hostDatabase.getRunName(run.id));
        // After the rename, the report shown again carries the new name as link text.
        assertTrue(shownReport(main).contains(">Bay 2</a>"));
    }

    @Test
    public void theAggregateCheckboxTogglesTheRunsInclusion() {
        MainActivity main = startApp();
        Run run = saveRun("A1");
        showFreedReport(main, run);

        follow(main, "app:toggle_aggregate");

        // The toggle changes the saved run and the run held by the activity alike.
        assertFalse(DataAccessObject.hostDatabase.getRunById(run.id).include);
        assertFalse(main.getCurrentRun().include);
    }

    @Test
    public void theRunIndexListsTheRunsAndShowsTheOneChosen() {
        MainActivity main = startApp();
        saveRun("A1");
        Run second = saveRun("A2");

        // With no run charted, the reports button shows the index of all runs.
        main.findViewById(R.id.reports_button).performClick();
        String index = shownReport(main);
        assertTrue(index.contains(">A1</a>") && index.contains(">A2</a>"));
        // The run is chosen by its id in the link's query.
        follow(main, "app:display_run?run=" + second.id);

        assertEquals(second.id, main.getCurrentRun().id);
        // Choosing a run makes it current, puts its report title in the status bar and shows its
        // report.
        assertEquals(second.getRunReportTitle(), main.statusBar.getText().toString());
        assertTrue(shownReport(main).contains("Run <output><a name=\"run_" + second.id + "\">A2</a>"));
    }

    /** A 0.3-inch dip at step 10 lies under the 4-foot straight edge, 0.175 in past the allowed 0.125 in. */
    @Test
    public void aStraightEdgeSetOnTheReportShowsTheGapOfTheRunsDip() {
        MainActivity main = startApp();
        // Standards mask 256 and a flat floor, apart from a 0.3-inch dip at step 10.
        Run run = saveRun("G1", 256, i -> i == 10 ? -0.3 : 0);
        showFreedReport(main, run);

        follow(main, "app:adjust_straight_edge_length");
        // Sets the straight edge to 4 through the number requester.
        main.numberRequester.editText.setText("4.0");
        main.numberRequester.yesButton.performClick();

        // The edge is laid from step 8 to step 12 across the dip at step 10, with the gap and its
        // excess printed.
        assertTrue(shownReport(main).contains("(From 8 \u2013 At 10 \u2013 To 12)<br/>Gap 0.300000 (0.175)<br/>"));
    }
}
