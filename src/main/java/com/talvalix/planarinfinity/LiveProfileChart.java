/*
 * Drives the on-screen profile chart. A zoom panel's step and elevation fields push axis limits
 * into the shared renderer. Touches on the chart area are read as gestures: horizontal drags
 * change the donor run's compare offset, and vertical drags show or hide the zoom panel. A WebView
 * legend is regenerated after changes. buildControls and initializeProfileChartLegend must run
 * before any touch or field edit, because the handlers read the views they assign. A static
 * builder also renders a separate chart for a report into an SVG writer.
 */
package com.talvalix.planarinfinity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.util.function.Consumer;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

final class LiveProfileChart extends ProfileChart {
    /**
     * Labels for the save button; the checked form marks that the elevation shown equals the
     * stored chart elevation for the run's device metrics.
     */
    static final String SAVE_ZOOM_BUTTON_CHECKED = "✔ Save";
    static final String SAVE_ZOOM_BUTTON_UNCHECKED = "   Save";

    /**
     * Pattern "#" prints no fraction digits, so an axis limit of 12.0 appears as "12" in a step
     * field.
     */
    static final DecimalFormat integerFormat = new DecimalFormat("#");
    /**
     * A single static 800x600 bitmap that backs every SVGCanvas created by buildProfileChart.
     */
    static Bitmap canvasBitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);

    /**
     * Legend view that is rebuilt by loadProfileChartLegend; legendXHTML keeps the last markup
     * produced by refreshStatistics.
     */
    WebView profileChartLegend;
    String legendXHTML;
    /**
     * True while populateZoomPanel writes the fields, so onZoomFieldsChanged ignores those
     * programmatic edits instead of feeding them back into the renderer.
     */
    boolean internalUpdate = false;

    /**
     * Old coordinates are the pixel position at ACTION_DOWN; new ones are the latest event.
     * handleActionMove and handleActionUp compare the two to classify the drag.
     */
    float oldTouchX = 0.0f;
    float oldTouchY = 0.0f;
    float newTouchX;
    float newTouchY;

    /**
     * Reference point of the current swipe, in chart x units and in pixels; set on down, advanced
     * after each applied move, and the unit value cleared on up.
     */
    Double swipeOrigin = null;
    float swipeOriginPixel = 0.0f;

    LinearLayout zoomPanel;
    Button saveZoomButton;
    EditText zoomMinimumStepEdit;
    EditText zoomMaximumStepEdit;
    EditText zoomElevationEdit;
    ImageView zoomOutButton;

    /**
     * Stores the typed value as a custom tolerance for the run's first arm every time the text
     * changes.
     */
    final TextWatcher CUSTOM_TOLERANCE_WATCHER = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            double tolerance = Engineering.safelyParseDouble(s.toString());
            run.putCustomTolerance(run.runArms[0], tolerance);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    // Wires up the zoom panel fields, key listeners and chart touch handling.
    void buildControls() {
        zoomPanel = SurveyState.app.findViewById(R.id.zoom_panel);
        zoomMinimumStepEdit = zoomPanel.findViewById(R.id.zoom_minimum_step_edit);
        zoomMaximumStepEdit = zoomPanel.findViewById(R.id.zoom_maximum_step_edit);
        zoomElevationEdit = zoomPanel.findViewById(R.id.zoom_elevation_edit);
        saveZoomButton = zoomPanel.findViewById(R.id.save_zoom_button);

        // Step fields accept unsigned digits only (sign and decimal both false); the elevation
        // field below also allows a sign and a decimal point.
        final DigitsKeyListener digitsOnly = DigitsKeyListener.getInstance(null, false, false);
        zoomMinimumStepEdit.setKeyListener(digitsOnly);
        zoomMaximumStepEdit.setKeyListener(digitsOnly);

        final DigitsKeyListener signedDecimal = DigitsKeyListener.getInstance(null, true, true);
        zoomElevationEdit.setKeyListener(signedDecimal);
        zoomOutButton = zoomPanel.findViewById(R.id.zoom_out_button);
        // Zoom-out repaints with autoChart and retainGrid set, then forces the panel to show the
        // new limits.
        zoomOutButton.setOnClickListener(v -> {
            repaint(true, true);
            maybeUpdateZoomPanel(true);
        });

        // One watcher is shared by all three fields; onZoomFieldsChanged tells which one changed
        // by checking focus.
        final TextWatcher watcher = buildTextWatcher();
        zoomMinimumStepEdit.addTextChangedListener(watcher);
        zoomMaximumStepEdit.addTextChangedListener(watcher);
        zoomElevationEdit.addTextChangedListener(watcher);

        zoomMinimumStepEdit.setOnFocusChangeListener(SurveyState.app.MOVE_SELECTION_TO_END);
        zoomMaximumStepEdit.setOnFocusChangeListener(SurveyState.app.MOVE_SELECTION_TO_END);
        zoomElevationEdit.setOnFocusChangeListener(SurveyState.app.MOVE_SELECTION_TO_END);

        // Returning true consumes every event, so the chart keeps receiving the MOVE and UP events
        // that follow a DOWN.
        chartArea.setOnTouchListener((v, e) -> {
            listenToTouches(e);
            return true;
        });
    }

    void initializeProfileChartLegend() {
        profileChartLegend = SurveyState.app.findViewById(R.id.profile_chart_legend);
        profileChartLegend.setOnFocusChangeListener(SurveyState.app.SET_FOCUS_BEHAVIOR);
        Engineering.configureWebView(profileChartLegend);
    }

    TextWatcher buildTextWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onZoomFieldsChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
    }

    /**
     * Loads the markup with no base URL, then resizes the view for single or multi-donor content.
     */
    void loadProfileChartLegend(String legendHTML) {
        profileChartLegend.loadDataWithBaseURL(null, legendHTML, "text/html", "utf-8", null);
        adjustLegendHeight(run.getDonorCount() > 1);
    }

    /**
     * Chooses 140 dp when more than one donor is compared and 70 dp otherwise. If the view has no
     * layout params yet, new match-parent ones are created before the height is set.
     */
    void adjustLegendHeight(boolean profileComparison) {
        int unscaledHeight = profileComparison ? 140 : 70;
        float scale = profileChartLegend.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams p = profileChartLegend.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Converts dp to pixels with rounding, e.g. 70 dp at density 2.0 gives (int) 140.5 = 140
        // px.
        p.height = (int) (unscaledHeight * scale + 0.5f);
        profileChartLegend.setLayoutParams(p);
    }

    /**
     * Leaves the decision to the run's analytics, whose isJoinable flag handleActionMove reads
     * when rounding offsets.
     */
    @Override
    void findJoinableRuns() {
        run.analytics.setIsJoinable();
    }

    void listenToTouches(MotionEvent event) {
        final int action = event.getActionMasked();
        newTouchX = event.getX();
        newTouchY = event.getY();
        // Both coordinates are stored before dispatch, so other actions such as a second pointer
        // update them without doing anything else.
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            handleActionMove();
            break;
        case MotionEvent.ACTION_DOWN:
            handleActionDown(event);
            break;
        case MotionEvent.ACTION_UP:
            handleActionUp();
            break;
        }
    }

    void handleActionDown(MotionEvent event) {
        oldTouchX = event.getX();
        oldTouchY = event.getY();
        // toRealPoint turns pixels into chart units; element 0 is the x value, the swipe origin
        // used by handleActionMove.
        swipeOrigin = chart.toRealPoint(event.getX(), event.getY())[0]; //converted from pixel data
        swipeOriginPixel = oldTouchX;
    }

    /**
     * Only acts while a donor run is compared. Direction is judged from the gesture start, but the
     * offset change uses the distance since the last applied move, so the offset follows the
     * finger step by step.
     */
    void handleActionMove() {
        final float xmove = oldTouchX - newTouchX;
        final float ymove = oldTouchY - newTouchY;
        if (this.run != null && this.run.getDonorRun() != null) {
            if (Math.abs(xmove) > Math.abs(ymove)) {
                final double[] newPointsInChart = chart.toRealPoint(newTouchX, newTouchY);
                // Chart-unit distance moved since the previous reference point; positive when
                // dragging right.
                double sidewaysSwipe = newPointsInChart[0] - swipeOrigin;
                // Swipes shorter than 10 pixels nudge the offset by a fixed tenth.
                if (swipeOriginPixel - newTouchX > 0 && (swipeOriginPixel - newTouchX) < 10)
                    sidewaysSwipe = -0.1;
                else if ((swipeOriginPixel - newTouchX) < 0 && (swipeOriginPixel - newTouchX) > -10)
                    sidewaysSwipe = 0.1;
                // Adds the swipe to the donor's current offset, e.g. "3.0" plus 0.4 gives 3.4.
                // With a joinable run Math.round snaps it to 3, so offsets stay whole steps.
                double newOffset = Engineering.safelyParseDouble(run.getDonorRun().compareOffset) + sidewaysSwipe;
                newOffset = run.analytics.isJoinable ? Math.round(newOffset) : newOffset;
                SurveyState.app.jsInterface.setCompareOffset(Engineering.formatDoubleOrNull(newOffset, Engineering.SIMPLER_DECIMAL));
                refreshStatistics();
                // Advancing the reference prevents the same distance being added again on the next
                // move event.
                swipeOrigin = newPointsInChart[0];
                swipeOriginPixel = newTouchX;
            }
        }
    }

    /**
     * Ends the swipe. A mostly vertical drag downward (y grew) shows the zoom panel and one upward
     * hides it. Then, if a run is loaded, the statistics are refreshed and the chart is zoomed out
     * without auto-charting.
     */
    void handleActionUp() {
        swipeOrigin = null;
        final float xmove = oldTouchX - newTouchX;
        final float ymove = oldTouchY - newTouchY;
        // Horizontal drags already changed the offset and leave the panel as it is.
        if (Math.abs(xmove) > Math.abs(ymove)) {}
        else if (newTouchY > oldTouchY) {
            maybeUpdateZoomPanel(false);
        } else {
            zoomPanel.setVisibility(View.GONE);
        }
        if (this.run != null) {
            refreshStatistics();
            zoomChartOut(false, false);
        }
    }

    /**
     * Only the donor series' point style is changed; its data is untouched.
     */
    @Override
    void refreshInteractiveChartData(PointStyle currentDonorPointStyle) {
        XYSeriesRenderer donorXYRenderer = getDonorXYRenderer();
        donorXYRenderer.setPointStyle(currentDonorPointStyle);
    }

    /**
     * Each field is applied only while it has focus, so text set on unfocused fields does not move
     * the axes. The NumberFormatException catch absorbs partial input such as an empty
     * maximum-step field.
     */
    void onZoomFieldsChanged() {
        try {
            if (!internalUpdate) {
                boolean doRepaint = false;

                if (zoomMinimumStepEdit.hasFocus()) {
                    renderer.setXAxisMin(Engineering.safelyParseDouble(zoomMinimumStepEdit.getText().toString()));
                    doRepaint = true;
                }

                if (zoomMaximumStepEdit.hasFocus()) {
                    // Clamps the maximum to the step count: with 50 steps, typing 80 sets the x
                    // maximum to 50. The minimum is not clamped.
                    int nmax = Integer.parseInt(zoomMaximumStepEdit.getText().toString());
                    if (nmax > run.steps.length) nmax = run.steps.length;
                    renderer.setXAxisMax(nmax);
                    doRepaint = true;
                }

                if (zoomElevationEdit.hasFocus()) {
                    String s = zoomElevationEdit.getText().toString();
                    double elevation = Engineering.safelyParseDouble(s);
                    if (Math.abs(elevation) < 1e-11) {//don't collapse the chart to zero height
                        return;
                    }
                    // The elevation sets a range symmetric about zero, e.g. 2.5 gives -2.5 to 2.5.
                    renderer.setYAxisMax(elevation);
                    renderer.setYAxisMin(-elevation);
                    doRepaint = true;
                    // Re-checks the save label against the stored elevation as the user types.
                    toggleZoomSaveButton(s);
                }
                if (doRepaint) chartArea.repaint();
            }
        } catch (NumberFormatException e) {/* squelch any intermediate field input errors */}
    }

    /**
     * Forwards to the app only when a run and the app both exist.
     */
    void maybeUpdateZoomPanel(boolean forcePage) {
        if (run != null && SurveyState.app != null) SurveyState.app.maybeUpdateZoomPanel(forcePage);
    }

    /**
     * Fills the fields from the renderer's current limits while internalUpdate suppresses the
     * watchers. A negative x minimum is shown as 0, and a run with no steps shows "0" for both
     * step fields.
     */
    void populateZoomPanel(boolean forcePage) {
        zoomPanel.setVisibility(View.VISIBLE);
        String nmin = "0", nmax = "0";
        internalUpdate = true;
        if (run.steps.length > 0) {
            double xMin = renderer.getXAxisMin();
            nmin = integerFormat.format(xMin < 0 ? 0 : xMin);
            nmax = integerFormat.format(renderer.getXAxisMax());
        }

        zoomMinimumStepEdit.setText(nmin);
        zoomMaximumStepEdit.setText(nmax);
        // The axis maximum is the current elevation; zoomToWhat is the stored one, where "0.0"
        // means none is stored.
        String elevation = Engineering.GENERAL_FORMAT.format(renderer.getYAxisMax());
        String zoomToWhat = Coeff.settings.getChartElevation(run.device.metrics);
        // A forced page shows the live axis value. Otherwise a stored elevation, when one exists,
        // is shown and marked saved.
        if (forcePage) {
            zoomElevationEdit.setText(elevation);
            saveZoomButton.setText(elevation.equals(zoomToWhat) ? SAVE_ZOOM_BUTTON_CHECKED : SAVE_ZOOM_BUTTON_UNCHECKED);
        } else if (!"0.0".equals(zoomToWhat)) {
            zoomElevationEdit.setText(zoomToWhat);
            ((Button) zoomPanel.findViewById(R.id.save_zoom_button)).setText(SAVE_ZOOM_BUTTON_CHECKED);
        } else {
            zoomElevationEdit.setText(elevation);
            saveZoomButton.setText(SAVE_ZOOM_BUTTON_UNCHECKED);
        }
        internalUpdate = false;
    }

    /**
     * Compares the strings exactly, so "2.50" does not match a stored "2.5" and leaves the button
     * unchecked.
     */
    void toggleZoomSaveButton(String currentZoom) {
        boolean zoomToWhatIsSet = currentZoom.equals(Coeff.settings.getChartElevation(run.device.metrics));
        saveZoomButton.setText(zoomToWhatIsSet ? SAVE_ZOOM_BUTTON_CHECKED: SAVE_ZOOM_BUTTON_UNCHECKED);
    }

    /**
     * Acts as a toggle. A value near zero is ignored. Saving the value that is already stored
     * stores "0.0" instead, which clears it. Any other value is stored and the button is checked.
     */
    void saveZoomElevation() {
        String zoomToWhat = zoomElevationEdit.getText().toString();
        if (Math.abs(Engineering.safelyParseDouble(zoomToWhat)) < 1e-10) {
            return;
        } else if (zoomToWhat.equals(Coeff.settings.getChartElevation(run.device.metrics))) {
            zoomToWhat = "0.0";
            saveZoomButton.setText(SAVE_ZOOM_BUTTON_UNCHECKED);
        }
        Coeff.settings.putChartElevation(zoomToWhat, run.device.metrics);
        if (!"0.0".equals(zoomToWhat)) saveZoomButton.setText(SAVE_ZOOM_BUTTON_CHECKED);
    }

    /**
     * While the panel is visible and defaults are not requested, a non-empty elevation field
     * overrides the caller's maxY; otherwise maxY is returned unchanged.
     */
    @Override
    double useZoomPanel(boolean initializeToDefaults, double maxY) {
        if (!initializeToDefaults && zoomPanel.getVisibility() == View.VISIBLE) {
            String s = zoomElevationEdit.getText().toString();
            if (!s.isEmpty()) maxY = Engineering.safelyParseDouble(s);
        }
        return maxY;
    }

    public void hideZoomPanel() {
        zoomPanel.setVisibility(View.GONE);
    }

    /**
     * Makes points visible, then rebuilds the legend for the current run and reloads it into the
     * WebView.
     */
    @Override
    void refreshStatistics() {
        maybeMakePointsVisible();
        if (SurveyState.app != null) {
            legendXHTML = RunReport.generateTabletLegend(this.run);
            loadProfileChartLegend(legendXHTML);
        }
    }

    /**
     * Does nothing without a donor. Otherwise it drops the donor, makes both main series visible
     * again and rebuilds the chart data for the run.
     */
    void clearRunComparison() {
        if (this.run != null && this.run.getDonorRun() != null) {
            this.run.analytics.setDonorRun(null);
            longitudinalXYRenderer.setVisibility(View.VISIBLE);
            transverseXYRenderer.setVisibility(View.VISIBLE);
            refreshChartData(this.run);
        }
    }

    void repaint(boolean autoChart, boolean retainGrid) {
        zoomChartOut(autoChart, retainGrid);
        chartArea.repaint();
    }

    /**
     * Returns a consumer that builds a new ProfileChart for each report. The chart shows either
     * one series per run of the report's grid, or the single run with its donor comparisons. After
     * the optional progress callback, it draws the chart through an SVGCanvas to the report's
     * writer.
     */
    static Consumer<Report> buildProfileChart(Runnable progressBarPumper) {
        return report -> {
            ProfileChart chart = new ProfileChart();
            final IDicer grid = report.aspectDicer;
            if (grid != null && grid.runs != null && grid.runs.length > 0) {
                chart = new ProfileChart();
                final Run sampleRun = grid.runs[0];
                chart.renderer.setChartTitle("· " + sampleRun.project + " · " + sampleRun.surface + " · " + sampleRun.section);
                for (int i = 0; i < grid.runs.length; i++) {
                    final Run run = grid.runs[i];
                    final XYSeries series = new XYSeries();
                    final XYSeriesRenderer xyrenderer = new XYSeriesRenderer();

                    // In "we" orientation colors follow run order; otherwise they are reversed,
                    // e.g. with 4 runs, run 0 gets ramp index 3.
                    final int rampIndex = grid.orientation.equals("we") ? i : grid.runs.length - i - 1;
                    if (Coeff.settings.getGrayComparisonRamp()) {
                        // The gray ramp is divided into runs.length + 1 levels.
                        int rgb = Engineering.grayFromIndex(rampIndex, grid.runs.length + 1);
                        xyrenderer.setColor(Color.rgb(rgb, rgb, rgb));
                    } else {
                        // Runs beyond the DONOR_COLORS palette are drawn in black.
                        xyrenderer.setColor(rampIndex < DONOR_COLORS.length ? DONOR_COLORS[rampIndex] : Color.BLACK);
                    }

                    xyrenderer.setPointStyle(PointStyle.POINT);
                    xyrenderer.setLineWidth(2);
                    chart.addSeriesAndRenderer(series, xyrenderer);
                    if (run != null) {
                        final Device.Arm firstArm = run.device.arms[0];
                        if (firstArm != null) {
                            series.clear();
                            for (Step step : run.steps) {
                                // Each step's elevation is plotted at its offsetted step; readings
                                // whose converted elevation is null are skipped.
                                Double runElevation = firstArm.getReading(step).calculateElevation();
                                runElevation = run.device.maybeConvertShortUnitsToView(runElevation);
                                if (runElevation != null) series.add(1.0 * step.getOffsettedStep(), 0.0 + runElevation);
                            }
                            // Widens the y range symmetrically when a series falls outside it,
                            // e.g. a series spanning -3 to 2 gives -3 to 3.
                            double runningYMin = chart.renderer.getYAxisMin();
                            double runningYMax = chart.renderer.getYAxisMax();
                            double minY = series.getMinY();
                            double maxY = series.getMaxY();
                            if (runningYMin > minY || runningYMax < maxY) {
                                double threshold = Math.max(Math.abs(minY), Math.abs(maxY));
                                chart.renderer.setYAxisMin(-threshold);
                                chart.renderer.setYAxisMax(threshold);
                            }
                        }
                        // chart.run ends up as the last non-null run. The x maximum only grows to
                        // fit each run's zoom limits.
                        chart.run = run;
                        double maxX = chart.new ZoomLimits(true).maxX;
                        if (maxX > chart.renderer.getXAxisMax()) {
                            chart.renderer.setXAxisMax(maxX);
                        }
                    }
                }

                if (chart.run != null) {
                    chart.maybeMakePointsVisible();
                    chart.zoomChartOut(true, false);
                }
                // Second pass: labels each run's name on the y axis at its first-step elevation,
                // with a gray level from the same ramp order.
                for (int i = 0; i < grid.runs.length; i++) {
                    final Run run = grid.runs[i];
                    if (run != null && run.steps.length > 0) {
                        Double runElevation = run.steps[0].readings[0].calculateElevation();
                        if (runElevation != null) {
                            runElevation = run.device.maybeConvertShortUnitsToView(runElevation);
                            final int rampIndex = grid.runs.length - (i + 1);
                            final int rgb = Engineering.grayFromIndex(grid.orientation.equals("we") ? i : rampIndex, grid.runs.length + 1);
                            chart.renderer.addYTextLabel(runElevation, run.name, rgb, false);
                        }
                    }
                }
            } else {
                // Without a grid, the report's own run is charted and each non-null donor run is
                // overlaid.
                chart.refreshChartData(report.run);
                chart.maybeMakePointsVisible();
                for (Run compareRun : report.run.analytics.analyticDonorRuns) {
                    if (compareRun != null) {
                        SurveyState.app.chart.renderer.mXLabels = 0;
                        chart.compareProfile(compareRun);
                        SurveyState.app.chart.renderer.mXLabels = 0;
                    }
                }
                if (chart.run != null) {
                    chart.zoomChartOut(true, false);
                }
            }
            // The progress callback runs once per report, before drawing.
            if (progressBarPumper != null) progressBarPumper.run();
            // The lambda needs an effectively final reference, and chart is reassigned above.
            ProfileChart chartForCanvas = chart;
            new SVGCanvas(canvasBitmap, report.getWriter(), canvas -> chartForCanvas.chartArea.draw(canvas));
        };
    }
}
