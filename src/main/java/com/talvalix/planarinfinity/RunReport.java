/*
 * Builds an HTML report for one survey run by calling inherited markup helpers that open an
 * element and are closed with end(tag), plus raw() and text() output. buildReport writes the page
 * head through buildRunReportHead, which adds CSS and JavaScript according to the edition and
 * donor or join state, and the body through buildRunArticle. The article holds run information,
 * the profile chart figure with its legend, an optional comparisons panel, the results table and a
 * details panel. Output varies with the Edition value and with the isPublished, isWeb and
 * isWebView checks. Several builders change shared state as they go: run.analytics fields, donor
 * compareArmIndex, and this report's previousRunId, elevationHeader, sawButteryBar and
 * inComparisonPanel, so each opener must be matched by end() in the same order.
 */
package com.talvalix.planarinfinity;

import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Run-level report built on IsoplethReport; it overrides the title and the report-kind hooks, and
 * keeps a little per-report state that the article, legend and results table builders read and
 * write while one report is written.
 */
class RunReport extends IsoplethReport {
    /**
     * Copied from the global Coeff.tabletId when the report is constructed; the details panel
     * prints Coeff.tabletId directly rather than this field.
     */
    @Deprecated
    String tabletId;
    /**
     * Printed as the Reporting Version in the details panel; it has no initializer in this class,
     * so it prints whatever was assigned before the report is built.
     */
    static String currentVersion;
    /**
     * Printed as the Reporting Build Date in the details panel; it keeps this placeholder text
     * unless it is reassigned before the report is built.
     */
    static String buildDate = "TEST DATE";
    /**
     * These two arrows are the link text of the direction toggle in buildComparisonControls: the
     * left arrow is shown while the donor is a reverse comparison and the right arrow otherwise.
     */
    static final String FAT_LEFT_ARROW = "\u2b05";
    static final String FAT_RIGHT_ARROW = "\u27a1";
    /**
     * Spliced into a single-quoted JavaScript alert call in buildRunInfo, so the text must not
     * contain a single quote or the generated script breaks.
     */
    static final String SHORT_RUN_WARNING = "This Run is too short to compare.";
    /**
     * Holds the run id of the last step rendered; buildRunResultsTable seeds it with run.id, and
     * buildRunResultsStep adds an extra cell each time a step's runId differs from it, which marks
     * where steps from a joined run begin or end.
     */
    long previousRunId;
    /**
     * Heading used for every elevation column in the results table; buildRunArticle may switch it
     * to the releveled wording, so it must be set before buildRunResultsTableHeader reads it.
     */
    String elevationHeader;

    /**
     * The heading starts as plain "Elevation" and only buildRunArticle changes it.
     */
    RunReport(Run run, Writer writer, Edition edition) {
        super(run, writer, edition);
        tabletId = Coeff.tabletId;
        elevationHeader = "Elevation";
    }

    /**
     * Writes the whole document: doctype, html with the head from buildRunReportHead, then the
     * body holding the run article. The indentation mirrors element nesting, and each end() closes
     * the most recent matching opener.
     */
    final void buildReport(Consumer<Report> buildProfileChart) {
        // The export helper is added only to published pages, which are also the only pages that
        // get the TSV button calling it in the results table header. It joins the caption and the
        // tab-separated rows into a blob and downloads it through a temporary object URL; the
        // doubled backslashes leave the JavaScript with literal tab and newline escapes.
        final var exportTableJS = isPublished() ? """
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
""" : "";
        raw("<!DOCTYPE html>\n");
        html()
            .lang("en");
            // A single-run report passes an array holding just this run as the project runs, plus
            // centred figcaption text and the optional export script.
            buildRunReportHead(new Run[] {run}, """
figcaption > span { text-align-last: center; }
""", exportTableJS);
            body();
                buildRunArticle(buildProfileChart);
            end("body");
        end("html");
    }

    @Override
    String getReportTitle() {
        // With a donor run this is a comparison page, so the title is the comparison address for
        // the device arm selected by the donor's compareArmIndex; that index must be a valid index
        // into run.device.arms.
        if (null != run.getDonorRun()) {
            var armIndex = run.getDonorRun().analytics.compareArmIndex;
            var arm = run.device.arms[armIndex];
            return run.getComparisonAddress(arm, new RunHandle(run.getDonorRun()));
        } else
            return run.getRunReportTitle();
    }

    /**
     * Gathers the stylesheet and script text in two strings, appending pieces by edition and donor
     * or join state, then hands both to buildReportHeader. The caller's extra CSS follows the base
     * rules and the caller's JavaScript follows toggleVisible.
     */
    final void buildRunReportHead(Run[] allProjectRuns, String evenMoreCSS, String moreJavascript) {
        var css = """
            details, figcaption > span { margin-inline-start: 40px; }
            thead tr th { padding-left: 0.5em; padding-right: 0.5em; }
            .time_column { display: none; }
            address { margin-top: 0.5em; margin-bottom: 0.5em; }
            """ + evenMoreCSS;
        // On comparison pages labels marked no_dot lose their leading bullet.
        if (null != run.getDonorRun())
            css +=
            """
            label.no_dot:before { content: "" }
            """;
        // Also on comparison pages, the browser spin buttons of number inputs are hidden, which
        // affects the donor offset field written by buildComparisonControls.
        if (null != run.getDonorRun())
            css +=
            """
            input::-webkit-outer-spin-button,
            input::-webkit-inner-spin-button {
              -webkit-appearance: none;
              margin: 0;
            }
            input[type=number] {
              -moz-appearance: textfield;
            }
            """;
        // toggleVisible switches every element matching a selector between inline and hidden; the
        // elevation adjuster unlock and the details panel toggle both call it.
        var javascript = """
function toggleVisible(selector, visible) {
  var elements = document.querySelectorAll(selector);
  Array.prototype.forEach.call(elements, function(element) {
    element.style.display = visible ? 'inline' : 'none';
  });
}
""" + moreJavascript;
        // In EDIT the adjuster links start hidden; clicking the results table header calls
        // unlockElevationAdjusters, which hides the plain values and shows the links built in
        // buildArmStep.
        if (edition == Edition.EDIT) {
            css +=
            """
            .elevation_adjuster { display: none; }
            """;
            javascript +=
            """
function unlockElevationAdjusters() {
  toggleVisible('.elevation_value', false);
  toggleVisible('.elevation_adjuster', true);
}
""";
        }
        // Runs that are join donors or join recipients highlight elements classed join, such as
        // donor links in the results table.
        if (run.isJoinDonor() || run.isJoinRecipientRun()) {
            css +=
            """
            .join { background-color: #DABC94; }
            """;
        }
        // setOffset is needed only on web comparison pages: it reads the donor_offset input and
        // navigates to the given href with an offset query, for example page.html?offset=12.
        if (null != run.getDonorRun() && isWeb()) {
            javascript +=
            """
function setOffset(href) {
  var donor_offset = document.getElementById('donor_offset').value;
  window.location = href + '?offset=' + donor_offset;
}
""";
        }
        // In EDIT, anchors that wrap a checkbox lose their underline, which matches the include
        // checkbox link from buildIncludeCheckbox.
        buildReportHeader(allProjectRuns,
            edition == Edition.EDIT ? css + """
a:has(input[type='checkbox']):link { text-decoration: none; }
""" : css, javascript);
    }

    /**
     * Lays out the article in a fixed order: run information, chart figure, optional comparisons,
     * results table, then the details panel. The isopleth steps run first because they change
     * elevationHeader before the results table reads it.
     */
    final void buildRunArticle(Consumer<Report> buildProfileChart) {
        article();
            // Defend against reading the section runs twice.
        if (null != run.analytics && null != run.analytics.sectionRuns && run.useIsopleth() &&
        null == run.analytics.sectionMap) {
            // diceRuns works on the section runs before calculateAndBuildMap builds the map from
            // the same list; the result is stored on the analytics, which the null check above
            // relies on.
            var sectionRuns = Arrays.asList(run.analytics.sectionRuns);
            diceRuns(sectionRuns);
            if (null == run.analytics.sectionMap)
                run.analytics.sectionMap = calculateAndBuildMap(sectionRuns);
            // The releveled heading replaces the default one once a section map exists.
            if (null != run.analytics.sectionMap)
                elevationHeader = "ReLeveled\nElevation";
        }
        // Any isopleth run gets the releveled heading, whether or not the section map above was
        // built.
        if (run.useIsopleth())
            elevationHeader = "ReLeveled\nElevation";
        buildRunInformation();
        buildProfileChartFigure(buildProfileChart);
        // The comparisons panel appears only in published output, for a run with saved donor ids
        // and at least one comparison that is not a join, that is not itself a comparison view,
        // and whose analytics holds donor runs.
        if (isPublished() &&
            run.getSavedDonorIDs().length > 0 &&
            run.anyComparisonsAreNotJoins() &&
            null == run.getDonorRun() &&
            null != run.analytics.donorRuns)
            buildComparedRunDetails(buildProfileChart);
        // Project reports put the results in a collapsible panel whose toggle handler opens the
        // matching panels; the later end("details") depends on the same isProjectReport check, so
        // both must stay in step.
        if (isProjectReport()) {
            details()
                .klass("run_results_panel")
                .ontoggle("openAllDetails(this, 'run_results_panel');");
                summary().raw("Run Results ");
                end("summary");
        }
        // FLIP_Q devices get per-arm interval tables instead of the step-by-step results table;
        // the null argument means the results table has no preface.
        if (!run.device.isFLIP_Q())
            buildRunResultsTable(null);
        else
            buildFLIP_QArmTable();
        if (isProjectReport())
            end("details");
        maybeBuildDetailsPanel();
        end("article");
    }

    /**
     * Writes the run's header fields in display order: identity, rear wheel base when set and
     * positive, address, initial elevations, arm and standard blocks, and in EDIT the control
     * panel.
     */
    final void buildRunInformation() {
        buildRunIdentity();
        if (null != run.device.rearWheelBase && run.device.rearWheelBase > 0.0) {
            buildLabelOutput("Rear Wheel Base",
                run.device.formatRearWheelBase(Engineering.GENERAL_FORMAT));
        }
        buildAddress();
        // A zero initial elevation is hidden except in EDIT, where the field must stay visible so
        // it can be set from zero; the initial EF elevation below follows the same rule but is
        // always shown in millimetres.
        if (run.getInitialElevation() != 0.0 || edition == Edition.EDIT) {
            maybeBuildLinkedLabelOutputUnit("Initial Elevation", "edit", "app:adjust_initial_elevation",
                run.formatInitialElevation(), run.device.getShortUnit());
        }
        buildArmAndStandardInformation();
        if (run.getInitialEFElevation() != 0.0 || edition == Edition.EDIT) {
            maybeBuildLinkedLabelOutputUnit("Initial EF Elevation", "edit", "app:adjust_initial_EF_elevation",
                run.formatInitialEFElevation(), "mm");
        }
        // Only EDIT gets the include or aggregate checkbox.
        if (edition == Edition.EDIT)
            buildControlPanel();
    }

    /**
     * Writes the run name, at most one navigation bar per edition rule, the lock button and the
     * run details, and in EDIT the bias link.
     */
    void buildRunIdentity() {
        String key;
        // A run being collected shows its plain name and an empty key; every other edition names
        // it through RunIndex, whose key becomes the anchor and query value in the links below.
        if (edition == Edition.COLLECTING) {
            buildLabelOutput("Run", run.name);
            key = "";
        } else {
            var projectIndex = new RunIndex(run);
            buildRunName("Run ", projectIndex);
            key = projectIndex.getKey();
        }
        // sawButteryBar is shared across this report object, so in WEB_PAGE and MAIL the bar is
        // written for the first run only, however many times this method is called.
        if (edition == Edition.WEB_PAGE && !sawButteryBar) {
            buildWebButteryBar(key);
            sawButteryBar = true;
        } else if (edition == Edition.MAIL && !sawButteryBar) {
            // The mail bar links to the project index file at this run's anchor, for example
            // "<device> Project <project> Index.html#run_<key>", and adds the combined sections
            // link outside project reports.
            final var indexFileName = run.device.name + " Project " + run.project + " Index.html";
            var href = indexFileName + "#run_" + key;
            buildButteryBar(() -> {
                if (!isProjectReport())
                    buildCTSReportLink();
                raw("<a href=\"" + MarkupUtils.escapeElementEntities(href) +
                    "\" type=\"text/html\">\u2630</a>\n");
            });
            sawButteryBar = true;
        }
        // INTERNAL and EDIT always get their own bar, not guarded by sawButteryBar, with a home
        // link and the combined sections link built the same way as buildCTSReportLink.
        if (edition == Edition.INTERNAL || edition == Edition.EDIT) {
            buildButteryBar(() -> {
                a().href("app:/").type("text/html").text("\u2630").end("a");
                var href = isWebView() ? "app:" : "";
                href += run.getCombinedTestSectionReportTitle() + ".html";
                final var handleKey = new RunHandle(run).getKey();
                // A query selecting the run is added only for browser pages outside the in-app
                // view; the fragment is added only when published and the run is included.
                if (!isWebView() && isWeb()) {
                    href += "?run=" + handleKey;
                }
                if (isPublished() && run.include)
                    href += "#run_" + handleKey;
                a().href(href).type("text/html");
                raw("\u7530"); // Combined Test Sections symbol
                end("a");
            });
        }
        buildLockButton();
        buildRunInfo();
        // The bias link shows the first run arm's bias to four significant digits and opens the
        // bias editor.
        if (edition == Edition.EDIT) {
            buildLinkedLabelOutput("Bias", "edit", "app:adjust_bias",
                Engineering.formatSignificantDigits(run.runArms[0].getBias(), 4));
        }
    }

    /**
     * Inside a project report the home link goes to the site root; elsewhere it selects and
     * scrolls to this run, as in "/?run=K#run_K". The bar also holds the combined sections link,
     * the help link and the tablet link.
     */
    void buildWebButteryBar(String key) {
        final var href = isProjectReport() ? "/" : "/?run=" + key + "#run_" + key;
        buildButteryBar(() -> {
            a().href(href).type("text/html").raw("\u2630").end("a");
            if (!isProjectReport())
                buildCTSReportLink();
            buildButteryBarHelpLink("");
            // The tablet link targets a hidden iframe.
            final var tabletURL = "http" + "://" + Coeff.settings.getHost() + ":" +
                    "7999" + "/to_tablet?run=" + new RunHandle(run).getKey();
            // The tablet URL is built from the configured host and the run handle key; the title
            // tooltip is added only on published pages.
            raw("<a href=\"" + tabletURL + "\" target=\"hidden_iframe\"");
            if (isPublished())
                raw(" title=\"Select this Run in the tablet\"");
            raw(">\uD83D\uDCFA</a><iframe name=\"hidden_iframe\" style=\"display: none;\"></iframe>\n");
        });
    }

    /**
     * Wraps the combined test sections link in a label so it sits among the other label outputs;
     * it is used only in project reports outside INTERNAL.
     */
    void buildCTSReportLabelLink() {
        label();
            buildCTSReportLink();
        end("label");
    }

    /**
     * Builds the link to the combined test sections page. For example, in the in-app view it is
     * "app:<title>.html"; in a browser outside it, "<title>.html?run=K", with "#run_K" appended
     * when published and the run is included.
     */
    void buildCTSReportLink() {
        var href = isWebView() ? "app:" : "";
        href += run.getCombinedTestSectionReportTitle() + ".html";
        final var key = new RunHandle(run).getKey();
        if (!isWebView() && isWeb()) {
            href += "?run=" + key;
        }
        if (isPublished() && run.include)
            href += "#run_" + key;
        a().href(href).type("text/html");
        raw("\u7530"); // Combined Test Sections symbol
        end("a");
    }

    /**
     * The empty paragraph after the checkbox only adds vertical space before the next block.
     */
    void buildControlPanel() {
        buildIncludeCheckbox();
        raw("<p/>");
    }

    /**
     * The checkbox sits inside an anchor to app:toggle_aggregate, and its onclick clicks that
     * anchor so that ticking the box also follows the link and the toggle takes effect.
     */
    final void buildIncludeCheckbox() {
        p();
            a().style("margin-inline-start: 40px;").href("app:toggle_aggregate");
                input().type("checkbox");
                    if (run.include)
                        checked();
                    onclick("this.parentNode.click();");
                end("input");
                // When the run aggregates standards, the label names those standards instead of
                // saying Include.
                if (run.useAggregateStandard()) {
                    raw(" Aggregate for ");
                    raw(run.getAggregateStandardNames());
                } else {
                    raw(" Include");
                }
            end("a");
        end("p");
    }

    /**
     * Prints the date and time of the first step, in the run's own time zone. Steps are loaded on
     * demand if they were not read yet.
     */
    final void buildRunDate() {
        if (null == run.steps)
            run.loadRecords("");
        if (run.steps.length > 0) {
            // run.timeZone must be a valid zone id, since ZoneId.of throws for an unknown one.
            final var dateFormatter = Engineering.LONG_DATE_FORMATTER.withZone(ZoneId.of(run.timeZone));
            final var timeFormatter = Engineering.LONG_TIME_FORMATTER.withZone(ZoneId.of(run.timeZone));
            if (null != run.steps && run.steps.length >= 1) {
                var runStep = run.steps[0];
                var dateString = dateFormatter.format(runStep.timeStamp);
                var timeString = timeFormatter.format(runStep.timeStamp);
                // Internal, collecting, edit, preview and legend outputs show plain labels; other
                // outputs wrap them in a time element carrying the ISO-8601 instant and a
                // data-timezone attribute for scripts on the page.
                if (edition == Edition.INTERNAL || edition == Edition.COLLECTING ||
                    edition == Edition.EDIT || edition == Edition.PREVIEW ||
                    edition == Edition.LEGEND) {
                    buildLabelOutput("", dateString);
                    buildLabelOutput("", timeString);
                } else {
                    final String iso8601Datestamp = runStep.timeStamp.toString();
                    time().datetime(iso8601Datestamp)
                            .attr("data-timezone", run.timeZone);
                    buildLabelOutput("", dateString);
                    buildLabelOutput("", timeString);
                    end("time");
                }
            }
        }
    }

    /**
     * The address block is written when any of address, telephone, latitude or longitude is
     * present; the address text is written even if empty, because another field may have triggered
     * the block.
     */
    final void buildAddress() {
        if (!run.getAddress().isEmpty() ||
            !run.telephone.isEmpty() ||
            null != run.getLatitude() ||
            null != run.getLongitude()) {
            address();
                // Unicode faux bullet separator
                div().style("white-space: pre; float: left; margin-right: 1em;");
                    raw(" \u00b7 ");
                    text(run.getAddress());
                end("div");
                // A telephone number becomes a tel: link so a tap can dial it.
                if (!run.telephone.isEmpty())
                    label()
                        .a().href("tel:" + run.telephone)
                            .text(run.telephone)
                        .end("a")
                        .end("label");
                boolean isCollecting = edition == Edition.COLLECTING;
                // Coordinates come from the run's string settings; missing or empty values become
                // "N/A", and the map link is shown only when both are known and the run is not
                // being collected. For example, 51.5 and -0.12 give a link ending
                // "@51.5,-0.12,14z".
                var latitude = run.getString("Latitude", "N/A");
                var longitude = run.getString("Longitude", "N/A");
                if (latitude.isEmpty())
                    latitude = "N/A";
                if (longitude.isEmpty())
                    longitude = "N/A";
                var mapsUrl = "https://www.google.com/maps/@" +
                    latitude + "," + longitude + ",14z";
                boolean isPlottable = !"N/A".equals(latitude) && !"N/A".equals(longitude);
                if (!isCollecting && isPlottable) {
                    label().output()
                        .a().href(mapsUrl)
                            .raw("\ud83d\uddfa");
                        end("a")
                    .end("output")
                    .end("label");
                }
            end("address");
            raw("<br/>");
        }
    }

    /**
     * Writes section, dimensions, surface, project, device, date, surveyor, racking, step size,
     * run length, minutes, rank and the report links, each only where its condition below allows.
     */
    final void buildRunInfo() {
        // A run being collected gets an empty handle, so its rename links carry that handle's key.
        RunHandle handle = (edition != Edition.COLLECTING) ? new RunHandle(run) : new RunHandle();
        final var key = handle.getKey();
        if (null != run.section && !run.section.isEmpty())
            maybeBuildLinkedLabelOutput("Section", "edit", "app:rename_section?run=" + key, run.section);
        var device = run.device;
        DecimalFormat format;
        // Metric devices format length and width with the precise format and imperial devices with
        // the general one; only the width carries its unit.
        if (device.metrics)
            format = Engineering.PRECISE_FORMAT;
        else
            format = Engineering.GENERAL_FORMAT;
        String units = device.getLongUnit();
        maybeBuildLinkedLabelOutput("Length", "edit", "app:adjust_section_length",
            Engineering.formatDoubleOrNull(device.maybeConvertLongUnits(run.sectionLength), format));
        maybeBuildLinkedLabelOutputUnit("Width", "edit", "app:adjust_section_width",
            Engineering.formatDoubleOrNull(device.maybeConvertLongUnits(run.sectionWidth), format), units);
        if (null != run.surface && !run.surface.isEmpty())
            maybeBuildLinkedLabelOutput("Surface", "edit", "app:rename_surface?run=" + key, run.surface);
        // The in-app view gets an editable project name; elsewhere the project is plain text
        // inside a project report or a link to the project report, anchored to this run when it is
        // included.
        if (isWebView()) {
            maybeBuildLinkedLabelOutput("Project", "edit", "app:rename_project?run=" + key, run.project);
        } else {
            label();
                raw("Project ");
                output();
                if (isProjectReport()) {
                    text(run.project);
                } else {
                    var hrefNotLink = run.getProjectReportTitle() + ".html";
                    if (run.include)
                        hrefNotLink += "#run_" + run.id;
                    a().href(hrefNotLink).type("text/html")
                        .text(run.project)
                        .end("a");
                }
            end("output");
            end("label");
        }
        // The device name carries an anchor named device_<deviceId>, giving other links on the
        // page a target.
        String anchor = "device_" + run.deviceId;
        label();
            raw("Device ");
            output();
                a().name(anchor).classAndTitle(null);
                    text(run.device.name);
                end("a");
            end("output");
        end("label");
        buildRunDate();
        if (!run.testLab.isEmpty())
            buildLabelOutput("Test Lab", run.testLab);
        buildLabelOutput("Surveyor", run.surveyor);
        // Racking top beam height and side shift appear when the height is set, or always in EDIT;
        // in EDIT the side shift box navigates to app:toggle_side_shift when clicked.
        if (0.0 != run.rackingTopBeamHeight || edition == Edition.EDIT) {
            maybeBuildLinkedLabelOutputUnit("Racking Top Beam Height", "edit", "app:adjust_rtbh",
                run.formatRackingTopBeamHeight(), units);
            if (edition == Edition.EDIT) {
                raw("<label><input type=\"checkbox\" " +
                    (run.sideShift ? "checked=\"checked\" " : "") +
                    "onclick=\"window.location.href='app:toggle_side_shift';\">" +
                    "Side Shift</input></label>\n");
            } else {
                buildBoolean("Side Shift", run.sideShift);
            }
        }
        // Step size is printed with an "X" before the short unit.
        maybeBuildLinkedLabelOutputUnitRaw("Step Size", "edit", "app:adjust_step_size",
            run.formatStepSize(), "X " + run.device.getShortUnit());
        var formattedRunLength = run.formatRunLength();
        var runLengthUnits = run.device.getLongUnit();
        // In EDIT the run length is always a link; when it is "N/A" the link drops the edit class
        // and the units are left off, since there is no value to qualify.
        if (edition == Edition.EDIT) {
            final var unknown = "N/A".equals(formattedRunLength);
            label();
                raw("Run Length ");
                output()
                    .a(); // Edit Run Length
                        if (!unknown)
                            classAndTitle("edit");
                        href("app:adjust_run_length");
                        text(formattedRunLength);
                    end("a");
                end("output");
                if (!unknown && !runLengthUnits.isEmpty()) {
                    raw(" ");
                    raw(runLengthUnits);
                }
            end("label");
        } else {
            buildClassLabelOutputPlusRaw("Run Length", null,
                    formattedRunLength.isEmpty() ? "N/A" : formattedRunLength, run.device.getLongUnit());
        }
        // An empty array stands in for unloaded steps so the length checks below never meet null.
        final var steps = (null != run.steps) ? run.steps : new Step[]{};
        // Elapsed minutes show only in unpublished output for runs with more than one step, and
        // are skipped when they format as "0:00".
        if (!isPublished() && null != run.getLastStep() && steps.length > 1) {
            var time = run.formatMinutes();
            if (!"0:00".equals(time))
                buildLabelOutput("Minutes", time);
        }
        // Rank needs at least two steps, otherwise it stays "N/A". With exactly one standard bit
        // set, the label names that standard, or TR34 Good for TR34 FM; with none or several, a
        // plain Rank label is used. For example, standards 0b100 has one bit and gets a named
        // label.
        if (isAnalyze() && run.detectsDefects()) {
            var rank = "N/A";
            if (steps.length > 1)
                rank = run.formatRank();
            if (Integer.bitCount(run.standards) == 1) {
                if (run.useTR34_FM()) {
                    buildLabelOutput("Rank (TR34 <em>Good</em>)", rank);
                } else {
                    var roster = run.getSelectedStandards();
                    for (SurveyStandard standard : roster)
                        buildLabelOutput(standard.getShortName() + " Rank", rank);
                }
            } else {
                buildLabelOutput("Rank", rank);
            }
        }
        // Collecting output gets no report links; the combined sections label link is added only
        // to project reports outside INTERNAL.
        if (edition != Edition.COLLECTING) {
            if (edition != Edition.INTERNAL && isProjectReport())
                buildCTSReportLabelLink();
            buildTSVLink();
        }
        // The balance link opens the comparable-runs page for runs with more than one step;
        // shorter runs get an alert with SHORT_RUN_WARNING. This reads run.steps directly, so
        // steps must be loaded by now, which buildRunDate above does.
        if (isWeb()) {
            label().a();
                if (run.steps.length > 1) {
                    href("comparable.html?run=" + key + "#run_" + key).type("text/html");
                } else {
                    href("javascript:alert('" + SHORT_RUN_WARNING + "');");
                }
                raw("\u2696"); // Scales to compare multiple runs
            end("a");
            end("label");
        }
    }
 
    /**
     * The TSV link appears on web pages always, and in mail only when the settings publish TSV
     * reports; it points to the run report title with a .tsv extension.
     */
    final void buildTSVLink() {
        if (isWeb() || (isMail() && Coeff.settings.publishTSVReports())) {
            var tsvVPath = run.getRunReportTitle() + ".tsv";
            label();
                a().href(tsvVPath)
                    .type("text/tab-separated-values")
                    .raw("TSV")
                .end("a");
            end("label");
        }
    }

    /**
     * Each arm with a sensor gets its own details block inside the swivel div, then come the
     * standards, the straight edge fields in EDIT when GUSE is not used, and the FLIP spacing.
     */
    final void buildArmAndStandardInformation() {
        div().klass("swivel");
            for (var arm : run.runArms)
                if (arm.hasSensor()) {
                    details();
                        // Runs with one or two arms open their arm blocks by default; three or
                        // more start collapsed.
                        if (run.runArms.length < 3)
                            open();
                        buildArmInformation(arm);
                    end("details");
                }
        end("div");
        buildStandardRoster();
        var buildStraightEdgeDetails = edition == Edition.EDIT;
        if (!run.useGUSE() && buildStraightEdgeDetails)
            buildStraightEdgeDetails();
        maybeBuildSpacing();
    }

    /**
     * Shows straight edge length, its step count and the maximum allowed gap. A zero gap defaults
     * to 0.125 inches; metric devices convert it, and a metric value between 2.999 and 3.176
     * prints as "3". For example, 0.125 in becomes 3.175 mm and is printed as 3.
     */
    void buildStraightEdgeDetails() {
        var maximumAllowedGap = run.getMaximumAllowedGap();
        if (0.0 == maximumAllowedGap)
            maximumAllowedGap = 0.125;
        if (run.device.metrics)
            maximumAllowedGap = Engineering.convertInchesToMillimetres(maximumAllowedGap);
        var straightEdgeLength = run.getStraightEdgeLength();
        final StringBuilder sb = new StringBuilder();
        var formatted = Engineering.formatSignificantDigits(maximumAllowedGap, 4);
        if (run.device.metrics &&
            maximumAllowedGap > 2.999 && maximumAllowedGap < 3.176) {
            sb.append("3");
        } else {
            sb.append(formatted);
        }
        maybeBuildLinkedLabelOutputUnitRaw("Straight Edge Length", "edit", "app:adjust_straight_edge_length",
            run.device.formatLongUnits(run.getStraightEdgeLength()), run.device.getLongUnit());
        // Straight edge steps are listed only when a straight edge length is set.
        if (0.0 != straightEdgeLength)
            buildLabelOutput("Straight Edge Steps", "" + run.getStraightEdgeSteps());
        maybeBuildLinkedLabelOutputUnit("Maximum Allowed Gap", "edit", "app:adjust_maximum_allowed_gap",
            sb.toString(), run.device.getShortUnit());
    }

    /**
     * Writes a description of each standard in the roster, and, for each active standard, its
     * verbiage and per-arm details. A standard is active when all of its bits are set in
     * run.standards, tested as (standards & bit) == bit.
     */
    void buildStandardRoster() {
        // Only EDIT on a profileograph lists every standard, so inactive ones can be switched on;
        // other outputs list just the selected standards.
        final var allNotJustActive = edition == Edition.EDIT && run.device.isProfileograph();
        var roster = allNotJustActive ? run.getAllStandards() : run.getSelectedStandards();
        for (SurveyStandard standard : roster) {
            var bit = standard.getStandardBit();
            // Inactive standards with these bits are left out of the full roster.
            if (!(allNotJustActive &&
                    (run.standards & bit) != bit &&
                    (bit == SurveyStandard.STANDARD_TR34_FM_BIT ||
                    bit == SurveyStandard.STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT ||
                    bit == SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT ||
                    bit == SurveyStandard.STANDARD_ASTM_E1155_BIT))) {
                standard.describeStandard(this);
                if ((run.standards & bit) == bit) {
                    standard.buildStandardVerbiage(this, run);
                    for (var arm : run.runArms)
                        buildStandardArmInformation(arm, standard);
                }
            }
        }
    }

    /**
     * Fills the arm's details block opened by buildArmAndStandardInformation: a class naming the
     * arm, data attributes on published pages, the summary base line, then normal, defined slope,
     * extrema, trailer steps, tolerance, zero offset and range.
     */
    final void buildArmInformation(RunRecord.RunArm runArm) {
        if (null != runArm &&
            runArm.hasSensor()) {
            var arm = runArm.getArm();
            var device = run.device;
            var codeAndUnit = runArm.getStandardCode() + " " + device.getShortUnit();
            var armDeviceName = arm.getDeviceName();
            var summary = armDeviceName + " Base";
            var armClass = runArm.getArm().getArmClass();
            // klass and attr apply to the element currently open, so they run only when some
            // element is open, which here is the caller's details block.
            if (!tagStack.isEmpty()) {
                klass(armClass);
            }
            // Published pages, except FLIP_Q, expose the arm's zero offset and gain as
            // data-<name>_offset and data-<name>_gain attributes with the device name lowercased.
            if (!tagStack.isEmpty() && isPublished() && !run.device.isFLIP_Q()) {
                attr("data-" + armDeviceName.toLowerCase() + "_offset", "" + arm.getZeroOffset());
                attr("data-" + armDeviceName.toLowerCase() + "_gain", "" + arm.getGain());
            }
            summary();
                buildArmBase(runArm, summary, codeAndUnit);
            end("summary");
            if (edition == Edition.EDIT) {
                maybeBuildNormal(runArm);
            }
            var definedSlope = run.definedSlope;
            // Defined slope is shown for the longitudinal arm of FLIP devices when nonzero, or
            // always in EDIT; the details panel shows the zero case outside EDIT.
            if (run.device.isFLIP() && arm.isLongitudinalArm() &&
                (definedSlope != 0.0 || edition == Edition.EDIT)) {
                maybeBuildLinkedLabelOutputUnitRaw("Defined Slope", "edit", "app:adjust_defined_slope",
                    runArm.formatDefinedSlope(), device.getShortUnit() + " per Step");
            }
            // The extrema table needs loaded steps and is written only in analyze output.
            if (isAnalyze() && null != run && null != run.steps && run.steps.length > 0)
                buildExtremaStatisticsTable(runArm);
            // Profileograph longitudinal arms that do not use trailer steps state false here; the
            // true case is printed in the details panel.
            if (device.isProfileograph() && arm.isLongitudinalArm() && !runArm.useTrailerSteps()) {
                buildBoolean("Use Trailer Steps", false);
            }
            // A custom tolerance shows when positive, or always in EDIT, and links to an editor
            // named by the arm class.
            var customTolerance = run.getCustomTolerance(runArm);
            if (customTolerance > 0.0 || edition == Edition.EDIT) {
                var formattedTolerance = run.device.formatShortUnits(customTolerance);
                maybeBuildLinkedLabelOutputUnit("Custom " + runArm.getArm().getDeviceName() + " Tolerance",
                    "edit", "app:adjust_custom_" + runArm.getArm().getArmClass() + "_tolerance",
                    formattedTolerance, run.device.getShortUnit());
            }
        }
        // These lines run outside the sensor check above, so in EDIT every arm passed in gets its
        // zero offset and range.
        if (edition == Edition.EDIT)
            buildMaybeEditZeroOffset(runArm);
        // && binds tighter than ||, so range is shown when it is neither 0 nor 1, or always in
        // EDIT. For example, a range of 2.0 shows, while 1.0 shows only in EDIT.
        double range = runArm.getRange();
        if (range != 0.0 && range != 1.0 || edition == Edition.EDIT) {
            maybeBuildLinkedLabelOutputUnitRaw("Range", "edit",
                "app:adjust_" + runArm.getArm().getArmClass() + "_range",
                "" + range, null);
        }
    }

    /**
     * Writes the summary line for an arm's base; the second parameter receives the "<device name>
     * Base" label, not the bare device name. Foot devices show a fixed base in inches or
     * millimetres; other devices get an editable base with the standard code and unit, and FLIP_Q
     * adds the sampling interval.
     */
    void buildArmBase(RunRecord.RunArm runArm, String armDeviceName, String codeAndUnit) {
        var device = run.device;
        var arm = runArm.getArm();
        if (device.isFoot()) {
            double armLength = -1;
            // armLength stays -1 when the step size equals the device's longitudinal base. In that
            // case it is shown as "N/A" like a zero base.
            if (!Engineering.floatEquality(run.stepSize, device.longitudinalBase))
                armLength = arm.getBase();
            // A base within 0.01 of 12 inches prints as "12 X in"; any other positive base is
            // converted to millimetres, and the -1 or zero cases print "N/A". For example, 10
            // inches prints as 254 in the general format.
            if (armLength > 11.99 && armLength < 12.01)
                buildClassLabelOutputPlusRaw(armDeviceName, null, "12", "X in");
            else {
                final String convertedArmLength;
                if (0 >= armLength)
                    convertedArmLength = "N/A";
                else {
                    var convertedToMM = Engineering.convertInchesToMillimetres(armLength);
                    convertedArmLength = Engineering.GENERAL_FORMAT.format(convertedToMM);
                }
                buildClassLabelOutputPlusRaw(armDeviceName, null, convertedArmLength, "X mm");
            }
        } else {
            // The base link's editor is named by arm class, as in app:adjust_<class>_base.
            maybeBuildLinkedLabelOutputUnit(armDeviceName, "edit",
                "app:adjust_" + runArm.getArm().getArmClass() + "_base",
                        arm.formatBase(Engineering.GENERAL_FORMAT), codeAndUnit);
            if (run.device.isFLIP_Q())
                buildClassLabelOutputPlus(runArm.getArm().getDeviceName() + " Interval",
                    arm.getArmClass(), "" + runArm.getIntervalMM(), "mm");
        }
    }

    /**
     * Writes the standard's per-arm text inside a div classed longitudinal or transverse, which
     * the legend stylesheet colours; arms without a sensor, or missing arm data, write nothing.
     */
    void buildStandardArmInformation(RunRecord.RunArm runArm, SurveyStandard standard) {
        if (null == runArm)
            return;
        var arm = runArm.getArm();
        if (null == arm)
            return;
        var orientation = arm.isLongitudinalArm() ? "longitudinal" : "transverse";
        if (runArm.hasSensor()) {
            div().klass(orientation);
                standard.buildStandardArmVerbiage(this, runArm);
            end("div");
        }
    }

    /**
     * Shows the normalisation shift of the first run arm whatever arm is passed, only in
     * unpublished output and only for arms that can normalise. A stored normal is used when
     * present, otherwise it is computed from the first device arm.
     */
    void maybeBuildNormal(RunRecord.RunArm runArm) {
        if (runArm.canNormalize() && !isPublished()) {
            // A null result from the unit conversion omits the row; when the run should not
            // normalise, "off" is shown in place of the value.
            var normal =
                (null != run.runArms[0].normal) ? run.runArms[0].normal :
                 run.device.arms[0].normalizeElevation(run);
            Double shortShift = run.device.maybeConvertShortUnitsToView(normal);
            if (null != shortShift) {
                if (run.shouldNormalize())
                    buildClassLabelOutputPlusRaw("Normal", null,
                        Engineering.formatSignificantDigits(shortShift.doubleValue(), 4),
                        run.device.getShortUnit());
                else
                    buildLabelOutput("Normal", "off");
            }
        }
    }

    /**
     * The chart builder writes its markup into this report, and the legend goes into the
     * figcaption after it; a null builder means no figure.
     */
    final void buildProfileChartFigure(Consumer<Report> buildChart) {
        if (null != buildChart) {
            // The in-app view collapses the figure into a details block behind the chart glyph;
            // other outputs show it directly.
            if (!isWebView()) {
                raw("<figure style=\"display: table-cell; width: 800;\">");
                buildChart.accept(this);
                    figcaption();
                        buildLegend();
                    end("figcaption");
                raw("</figure>\n");
            } else {
                details();
                    summary().raw("\ud83d\udcc8").end("summary");
                    raw("<figure style=\"display: table-cell; width: 800;\">");
                        buildChart.accept(this);
                        figcaption();
                            buildLegend();
                        end("figcaption");
                    raw("</figure>");
                end("details");
            }
        }
    }

    /**
     * Builds a standalone legend fragment for the tablet: a fresh LEGEND-edition report writes a
     * style block and the legend into a string. The CSS defines the warn, fail, unused, join and
     * arm colour classes that the legend spans use.
     */
    static String generateTabletLegend(Run run) {
        var writer = new StringWriter();
        var report = new RunReport(run, writer, Edition.LEGEND);
        var css =
        """
        span { margin-inline-start: 40px; }
        label::before { content: " \u00b7 "; color: black; }
        output { font-weight: bold; }
        .warn { background-color: #FED8B1; }
        .fail { background-color: #FFB3DE; }
        .unused { background-color: silver; }
        .longitudinal { color: darkRed; }
        .transverse { color: darkBlue; }
        """;
        // As in the full page head, comparison views hide the bullet on no_dot labels.
        if (null != run.getDonorRun()) {
            css +=
            """
            label.no_dot:before { content: "" }
            """;
        }
        // Join highlighting applies when this run or its donor is a join donor.
        if (run.isJoinDonor() || (null != run.getDonorRun() && run.getDonorRun().isJoinDonor())) {
            css +=
            """
            .join { background-color: #DABC94; }
            """;
        }
        report.style()
            .type("text/css")
            .raw(css)
            .end("style");
        report.buildLegend();
        return writer.toString();
    }

    /**
     * Writes one coloured line per donor with an arm, then the recipient's arm lines. With exactly
     * one donor everything sits in a two-cell table whose second cell holds the comparison
     * controls; with several donors the LEGEND edition adds a gray ramp checkbox.
     */
    final void buildLegend() {
        var donors = run.getDonorCount();
        if (donors == 1) {
            table().style("width: 100%;")
            .tbody()
            .tr()
            .td();
        }
        Run lastDonor = null;
        if (donors > 0) {
            int color = 0;
            var firstDonorPass = true;
            // The colour index advances only for donors that have an arm, so colours stay
            // consecutive when some donors are skipped.
            for (Run donor : run.analytics.analyticDonorRuns) {
                if (null != donor) {
                    var donorRunArm = donor.getDonorRunArm();
                    if (null != donorRunArm) {
                        span();
                            // Excluded donors are marked join when they are join donors or unsaved
                            // with id 0, and unused otherwise; the class and title come together.
                            if (!donor.include)
                                classAndTitle("donor_legend " +
                                    (donor.isJoinDonor() || 
                                        0 == donor.id ? "join" : "unused"));
                            else
                                klass("donor_legend");
                            // The colour is masked to 24 bits and printed as six hex digits; for
                            // example, 0xFF336699 becomes "336699". The palette is the gray ramp
                            // when that setting is on.
                            style("color: #" +
                                String.format("%06X", 0xFFFFFF &
                                    (Coeff.settings.getGrayComparisonRamp() ?
                                        Engineering.GRAYS :
                                        ProfileChart.DONOR_COLORS)[color]) +
                                "; display: inline-block;");
                            ++color;
                            raw("\u23bc ");
                            buildArmLegend(donorRunArm, run);
                        end("span");
                        // In the in-app view with more than one donor, only the first donor line
                        // gets the save button. A stored offset "reverse_12" means offset 12 in
                        // reverse, and the comparison counts as saved only when both offset and
                        // direction match.
                        if (isWebView() && firstDonorPass && run.getDonorCount() > 1) {
                            var compareID = donor.getComparisonKey();
                            var storedOffsetString = run.getString(compareID, "");
                            var storedOffsetIsReversed = false;
                            if (storedOffsetString.startsWith("reverse_")) {
                                storedOffsetString = storedOffsetString.substring("reverse_".length());
                                storedOffsetIsReversed = true;
                            }
                            var isSavedComparison = !storedOffsetString.isEmpty() &&
                                donor.compareOffset.equals(storedOffsetString) &&
                                storedOffsetIsReversed == donor.isReverseCompare;
                            raw("&nbsp;");
                            buildInternalSaveComparisonButton(isSavedComparison);
                        }
                        raw("<br/>");
                        firstDonorPass = false;
                    }
                    lastDonor = donor;
                }
            }
        }
        // Recipient arms are listed for every sensor arm when there are no donors; otherwise only
        // the arm whose index matches the last non-null donor's compareArmIndex is listed.
        for (int armIndex = 0; armIndex < run.runArms.length; ++armIndex) {
            var runArm = run.runArms[armIndex];
            if (runArm.hasSensor() &&
                (lastDonor == null || lastDonor.analytics.compareArmIndex == armIndex)) {
                buildRunArmLegend(runArm);
                if (armIndex < run.runArms.length - 1)
                    raw("<br/>");
            }
        }
        // With one donor the first cell closes and a second cell holds controls for each saved
        // donor, enlarged outside the comparisons panel.
        if (donors == 1) {
            end("td");
                td();
                if (!inComparisonPanel)
                    style("font-size: 175%;");
                for (var donor : run.analytics.analyticDonorRuns) {
                    if (null != donor && donor.id != 0)
                        buildComparisonControls(donor);
                }
            end("td")
            .end("tr")
            .end("tbody")
            .end("table");
        } else if (donors > 1 && edition == Edition.LEGEND)
            buildGrayRampCheckBox();
    }

    /**
     * The arm class gives the line its colour; an excluded run adds join or unused, with a title,
     * the same way donor lines do.
     */
    void buildRunArmLegend(RunRecord.RunArm runArm) {
        var armName = runArm.getArm().getArmClass();
        span();
            if (!run.include) {
                if (run.isJoinDonor())
                    classAndTitle(armName + " join");
                else
                    classAndTitle(armName + " unused");
            } else
                klass(armName);
            styleLegendArmColor();
            raw("\u23bc ");
            buildArmLegend(runArm, null);
        end("span");
    }

    /**
     * Writes the run name and its standard statistics for one arm. The local run is the arm's own
     * run, which may be a donor, and recipientRun is non-null only for donor lines.
     */
    final void buildArmLegend(RunRecord.RunArm runArm, Run recipientRun) {
        var run = (Run)runArm.getRun();
        var arm = runArm.getArm();
        var hasBeenSaved = runArm.getRun().id != 0;
        output();
        // Secondary arm names of a plain run, whose first arm has a sensor and which has no
        // donors, are hidden but still take up space.
        if ((runArm.armIndex > 0) &&
            run.runArms[0].hasSensor() &&
            run.getDonorCount() == 0 &&
            null == recipientRun) {
            style("visibility: hidden;");
        }
        var buildRunAnchor = false;
        var buildPopupLink = false;
        // Only saved donor lines become links: a report file link on web pages, or app:display_run
        // in the in-app view.
        if (isWeb())
            buildRunAnchor = null != recipientRun;
        else
            buildPopupLink = isWebView() && null != recipientRun;
        if (hasBeenSaved) {
            if (buildRunAnchor)
                a().href(run.getRunReportTitle() + ".html").type("text/html");
            else if (buildPopupLink) {
                final var key = new RunHandle(run).getKey();
                a().href("app:display_run?run=" + key);
            }
        }
        // A non-empty database key is printed before the name with a colon, as in "key:name".
        final var databaseTag = run.getDatabaseKey();
        if (!databaseTag.isEmpty())
            text(databaseTag + ":");
        text(run.name);
        if (hasBeenSaved && (buildRunAnchor || buildPopupLink))
            end("a");
        end("output");
        if (hasBeenSaved) {
            raw(" ");
            // Profileograph lines add the first letter of the arm device name, which therefore
            // must be non-empty.
            if (run.device.isProfileograph()) {
                label()
                    .raw(arm.getDeviceName().substring(0, 1))
                .end("label");
            }
            // The figures shown depend on the standard: ASTM E1155 longitudinal arms get flatness
            // and levelness, ACI F-min gets its legend values, and the percent-good group gets the
            // arm's good percentage; longitudinal arms alone count for EN 15620 Class 200.
            if (run.useASTM_E1155() && arm.isLongitudinalArm()) {
                run.build1155FlatnessStatistics(this, "F<sub>f</sub>", "");
                run.build1155LevelnessStatistics(this, "F<sub>l</sub>", "");
            } else if (run.useACI_Fmin())
                run.buildLegendFmin(this, arm);
            else if (run.useTR34_DM() ||
                run.useDIN_18202() ||
                run.useEN_15620_Class_300() ||
                run.useEN_15620_Class_400() ||
                (arm.isLongitudinalArm() && run.useEN_15620_Class_200()))
                label()
                    .buildOutput(runArm.formatArmGoodPercent())
                .end("label");
        }
    }

    /**
     * Writes the offset controls for one donor. Inside the comparisons panel the offset is shown
     * read-only; on web or in the in-app view, with a donor arm, an editable offset is built with
     * nudge buttons, a direction link and a save or Set button.
     */
    final void buildComparisonControls(Run donor) {
        var donorArm = donor.getDonorArm();
        if (inComparisonPanel) {
            var comparisonOffset = donor.compareOffset;
            donor.getViewCompareOffset();
            var offsetLabel = "Offset";
            if (donor.isReverseCompare) {
                // A reverse offset is stored with its "reverse_" prefix, so the prefix is removed
                // before display; for example, "reverse_12" shows as 12 with a left arrow.
                comparisonOffset = comparisonOffset.substring("reverse_".length());
                offsetLabel = "<output style=\"font-size: 140%;\">" + "\u2190" + "</output> Offset";
            }
            raw(offsetLabel)
            .raw(" ")
            .buildOutput(comparisonOffset)
            .raw(" steps");
        } else if ((isWeb() || isWebView()) && null != donorArm) {
            // The page name has the form compare_<run key>_<arm abbreviation>_<donor key>, and
            // gets an app: prefix in the in-app view.
            String armDisambiguator = donorArm.getAbbreviation();
            var armSuffix = "compare_" + new RunHandle(run).getKey() + "_" +
                armDisambiguator + "_" + new RunHandle(donor).getKey();
            // Unsaved donors, with id 0, get no direction link and no save button, and their field
            // is labelled as the last known good step.
            final var unsaved = donor.id == 0;
            if (!unsaved) {
                a();
                    if (isWebView())
                        armSuffix = "app:" + armSuffix;
                    // The arrow links to the opposite direction.
                    var offsetSuffix = !donor.isReverseCompare ? armSuffix + "_reverse" : armSuffix;
                    offsetSuffix += ".html";
                    // On the web the arrow calls setOffset, which carries the current offset field
                    // value to the reversed page; the in-app view follows a plain link.
                    if (isWeb())
                        onclick("setOffset('" + offsetSuffix + "');");
                    else {
                        href(offsetSuffix);
                        type("text/html");
                    }
                    raw(donor.isReverseCompare ?
                        FAT_LEFT_ARROW : FAT_RIGHT_ARROW);
                end("a");
            }
            // The saved offset is read from the recipient run's settings under the donor's
            // comparison key, with the same prefix rule as in buildLegend.
            var oldComparisonID = donor.getComparisonKey();
            var storedOffsetString = this.run.getString(oldComparisonID, "");
            var storedOffsetIsReversed = false;
            if (storedOffsetString.startsWith("reverse_")) {
                storedOffsetString = storedOffsetString.substring("reverse_".length());
                storedOffsetIsReversed = true;
            }
            var hasSavedOffset = !storedOffsetString.isEmpty();
            var isTheSavedComparison = hasSavedOffset &&
                donor.compareOffset.equals(storedOffsetString) &&
                storedOffsetIsReversed == donor.isReverseCompare;
            // nudge moves the offset field by delta: non-numbers count as 0, results below min or
            // above max are clamped, and others are truncated. For example, 5 nudged by -1 with
            // min -40 gives 4; in the in-app view it also reports the value through onInput.
            var nudgeScript = """
                function nudge(delta) {
                  var element = document.getElementById('donor_offset');
                  var value = parseFloat(element.value, 10);
                  var min = parseFloat(element.min);
                  var max = parseFloat(element.max);
                  value = isNaN(value) ? 0 : value;
                  value += delta;
                  if (min > value)
                    element.value = min;
                  else if (value > max)
                    element.value = max;
                  else
                    element.value = Math.trunc(value);
                """ + (isWebView() ? "  onInput(element.value);\n" : "") + "}";
            // onInput passes the value to the app and shows the saved check only when the value
            // equals the stored offset, or "0" when none is stored; the stored string is placed
            // inside a quoted JavaScript literal.
            if (isWebView())
                nudgeScript +=
                    "\nfunction onInput(value) {\n  JSInterface.setCompareOffset(value);\n  var isSaved = value === '" +
                    (hasSavedOffset ? storedOffsetString : "0") +
                    "';\n  document.getElementById('saved_check').style = isSaved ? " +
                    "\"visibility: visible;\" : \"visibility: hidden;\";\n}";
            script()
                .type("text/javascript")
                .raw(nudgeScript)
            .end("script");
            // The field allows any offset from minus the donor's step count up to the recipient's
            // step count. For example, 50 donor steps and 80 recipient steps allow -50 to 80; a
            // joinable LEGEND comparison instead starts at 0 in whole steps.
            final var donorPoints = donor.steps.length;
            final var recipientPoints = run.steps.length;
            if (unsaved)
                raw("Last Known Good Step");
            else
                raw("Offset");
            raw(" <button style=\"font-size: 75%; padding-left: 20px; padding-right: 20px;\" " +
                "onclick=\"nudge(-1);\"> " + "\u2039" + " </button>");
            input().id("donor_offset").type("number");
                size("6");
                // The field value drops any "reverse_" prefix, since direction is shown by the
                // arrow.
                var adjustableOffset = donor.compareOffset;
                if (adjustableOffset.startsWith("reverse_"))
                    adjustableOffset = adjustableOffset.substring("reverse_".length());
                if (donor.isReverseCompare) // Reverse compare can't join.
                    run.analytics.isJoinable = false;
                value(adjustableOffset);
                // isJoinable is read here after the reverse check above has had the chance to
                // clear it, so a reverse comparison is never limited to joinable offsets.
                if (edition == Edition.LEGEND && run.analytics.isJoinable)
                    min("0");
                else
                    min("-" + donorPoints);
                max("" + recipientPoints);
                if (edition == Edition.LEGEND && run.analytics.isJoinable)
                    step("1");
                // With a stored offset, input goes through onInput so the saved check updates;
                // otherwise each value goes straight to the app.
                if (isWebView()) {
                    if (hasSavedOffset)
                        oninput("onInput(this.value);");
                    else
                        oninput("JSInterface.setCompareOffset(this.value);");
                }
            end("input");
            raw("<button style=\"font-size: 75%; padding-left: 20px; padding-right: 20px;\" " +
                "onclick=\"nudge(1);\"> " + "\u203a" + " </button> ");
            var donorID = donor.getComparisonKey();
            // A web comparison already held in the run's stash gets a check mark; a join donor
            // gets a separate marker instead.
            if (isWeb() && !donor.isJoinDonor() && run.runStash.has(donorID))
                raw("\u2714").raw(" ");
            if (isWeb() && donor.isJoinDonor())
                raw("\ud83e\ude79").raw(" ");
            if (!unsaved) {
                if (isWebView()) {
                    buildInternalSaveComparisonButton(isTheSavedComparison);
                } else if (isWeb()) {
                    // The web Set button calls setOffset with the page name compare_<run key>_<arm
                    // code>_<donor key>, plus _reverse for reverse comparisons; the arm code falls
                    // back to "L" when compareArmIndex is beyond the donor's arms.
                    button();
                        style("font-size: 75%;");
                        var saveOffset = "compare_" + new RunHandle(run).getKey();
                        // This name uses the arm code, while the direction link above uses the arm
                        // abbreviation.
                        saveOffset += "_" + (donor.analytics.compareArmIndex < donor.device.arms.length ?
                            donor.device.arms[donor.analytics.compareArmIndex].getArmCode() : "L") + "_";
                        saveOffset += new RunHandle(donor).getKey();
                        if (donor.isReverseCompare)
                            saveOffset += "_reverse";
                        saveOffset += ".html";
                        onclick("setOffset('" + saveOffset + "');");
                        raw("Set");
                    end("button");
                }
            }
        }
    }

    /**
     * Writes the app save button with a span whose id onInput looks up to show or hide the mark.
     * The mark and the button text depend on isJoinable, which buildComparisonControls may have
     * cleared for reverse comparisons, so that call must come first.
     */
    void buildInternalSaveComparisonButton(boolean isTheSavedComparison) {
        button();
            style("font-size: 75%;");
            onclick("JSInterface.saveComparison();");
            // Joinable comparisons get the join marker and the word Join; others get a check mark
            // and Save.
            final var mark = (run.analytics.isJoinable ? "\ud83e\ude79" : "\u2714");
            if (isTheSavedComparison)
                span()
                    .id("saved_check")
                    .style("visibility: visible;")
                    .raw(mark)
                .end("span");
            else {
                onclick("JSInterface.saveComparison();");
                span()
                    .id("saved_check")
                    .style("visibility: hidden;")
                    .raw(mark)
                .end("span");
            }
            raw(" ");
            raw(run.analytics.isJoinable ? "Join" : "Save");
        end("button");
    }

    /**
     * Sets only inline-block display; the colour of each arm line comes from its class names and
     * the stylesheet.
     */
    void styleLegendArmColor() {
        style("display: inline-block;");
    }

    /**
     * The gray ramp checkbox reflects the current setting and reports changes to the app through
     * JSInterface.checkGrayRamp.
     */
    void buildGrayRampCheckBox() {
        raw(" \u00b7 ");
        input();
            type("checkbox");
            if (Coeff.settings.getGrayComparisonRamp())
                checked();
            attr("onclick", "JSInterface.checkGrayRamp(this.checked);");
            raw("Gray Ramp");
        end("input"); 
    }

    /**
     * Writes a labelled timestamp, truncated to seconds, in the run's zone with commas removed,
     * wrapped in a time element. Internal, collecting, edit, preview and legend outputs show "N/A"
     * instead.
     */
    void buildTimeStamp(String timeName, Instant timeStamp) {
        label();
            raw(timeName);
            raw(" ");
            output();
                boolean hideTimestamp = (this.edition == Edition.INTERNAL ||
                                        this.edition == Edition.COLLECTING ||
                                        this.edition == Edition.EDIT ||
                                        this.edition == Edition.PREVIEW ||
                                        this.edition == Edition.LEGEND);
                // Null timestamps, and those no more than 100,000 ms after the epoch, count as
                // unset and show "N/A".
                var timeStampIsSane = null != timeStamp && timeStamp.toEpochMilli() > 100_000L;
                final String displayString = (timeStampIsSane && !hideTimestamp) ?
                    Engineering.replaceString(formatShortTime(timeStamp.truncatedTo(ChronoUnit.SECONDS)), ",", "")
                    : "N/A";
                if (timeStampIsSane && !hideTimestamp)
                    time().datetime(timeStamp.truncatedTo(ChronoUnit.SECONDS).toString());
                text(displayString);
                if (timeStampIsSane && !hideTimestamp)
                    end("time");
            end("output");
        end("label");
    }

    /**
     * run.timeZone must be a valid zone id, or ZoneId.of throws.
     */
    final String formatShortTime(Instant timeStamp) {
        var zone = ZoneId.of(run.timeZone);
        return Engineering.SHORT_DATE_TIME_FORMATTER.withZone(zone).format(timeStamp);
    }

    /**
     * Writes a two-row table for the arm's lowest and highest points: step index, distance,
     * elevation and, for ACI F-min runs, the property F-min. A missing step index turns that row's
     * values into "N/A".
     */
    final void buildExtremaStatisticsTable(RunRecord.RunArm runArm) {
        var arm = runArm.getArm();
        table().klass("statistics_" + arm.getArmClass());
            thead();
                tr();
                    th().end("th");
                    th("Step");
                    th(run.device.getCapitalizedLongUnit());
                    th("Elevation");
                    if (run.useACI_Fmin())
                        th("F-min");
                end("tr");
            end("thead");
            List<Step> steps = Arrays.asList(run.steps);
            // The arm stores step indices, which are looked up in run.steps, so they must lie
            // within that array.
            Step minimumStep = runArm.minimumStepIndex == null ? null : steps.get(runArm.minimumStepIndex);
            Step maximumStep = runArm.maximumStepIndex == null ? null : steps.get(runArm.maximumStepIndex);
            Double minimumStepDistance = minimumStep == null ? null : minimumStep.stepDistance;
            Double maximumStepDistance = maximumStep == null ? null : maximumStep.stepDistance;
            var no = "N/A";
            // Distance is the step distance times the step size in inches, converted to feet; for
            // example, step distance 10 with a 12-inch step gives 120 inches, which is 10 feet.
            var minimumStepDistanceString = minimumStepDistance == null ? no :
                run.formatStepDistance(Engineering.convertInchesToFeet(minimumStepDistance * run.stepSize));
            var maximumStepDistanceString = maximumStepDistance == null ? no :
                run.formatStepDistance(Engineering.convertInchesToFeet(maximumStepDistance * run.stepSize));
            var minimumElevationString = minimumStep == null ? no :
                runArm.getReading(minimumStep).formatElevation();
            var maximumElevationString = maximumStep == null ? no :
                runArm.getReading(maximumStep).formatElevation();
            Double minimumPropertyFmin = minimumStep == null ?
                null : runArm.getReading(minimumStep).calculatePropertyFmin();
            Double maximumPropertyFmin = maximumStep == null ?
                null : runArm.getReading(maximumStep).calculatePropertyFmin();
            var fminMinimumString = Step._formatPropertyFmin(minimumPropertyFmin);
            var fminMaximumString = Step._formatPropertyFmin(maximumPropertyFmin);
            var fminStatus = runArm.getMinimumFmin();
            // A property F-min below the arm's minimum F-min, compared with its int value, is
            // marked fail.
            final String minimumFminClass = minimumPropertyFmin != null &&
                    fminStatus != null && minimumPropertyFmin < fminStatus.intValue() ? "fail" : "";
            final String maximumFminClass = maximumPropertyFmin != null &&
                    fminStatus != null && maximumPropertyFmin < fminStatus.intValue() ? "fail" : "";
            String statisticsRowSuffix = run.useACI_Fmin() ? " Elevation" : "";
            tbody();
                tr();
                    th("Minimum" + statisticsRowSuffix);
                    td().raw(runArm.minimumStepIndex != null ? ("" + runArm.minimumStepIndex) : no)
                    .end("td");
                    td().raw(minimumStepDistanceString)
                    .end("td");
                    td().raw(minimumElevationString)
                    .end("td");
                    if (run.useACI_Fmin()) {
                        td();
                            maybeBuildMark(minimumFminClass, fminMinimumString);
                        end("td");
                    }
                end("tr");
                tr();
                    th("Maximum" + statisticsRowSuffix);
                    // The maximum step index comes from the arm's own formatter, while the minimum
                    // index is formatted inline above.
                    td().raw(runArm.formatMaximumStepIndex())
                    .end("td");
                    td().raw(maximumStepDistanceString)
                    .end("td");
                    td().raw(maximumElevationString)
                    .end("td");
                    if (run.useACI_Fmin()) {
                        td();
                            maybeBuildMark(maximumFminClass, fminMaximumString);
                        end("td");
                    }
                end("tr");
            end("tbody");
        end("table");
    }

    /**
     * The step column is dropped on web pages and in mail. Otherwise it shows for metric devices,
     * or when the step size is outside 11.99 to 12.01 inches; for example, an imperial 6-inch step
     * shows it, and a 12-inch step does not.
     */
    boolean showStepColumn() {
        if (edition == Edition.WEB_PAGE ||
                edition == Edition.MAIL)
            return false;
        else
            return run.device.metrics ||
                run.stepSize < 11.99 || run.stepSize > 12.01;
    }

    /**
     * inComparisonPanel stays true while the panel is built, which makes buildComparisonControls
     * and buildLegend use their read-only panel layout; it is reset after the panel closes. A
     * single-arm device lists its comparisons directly, and others nest one block per sensor arm.
     */
    void buildComparedRunDetails(Consumer<Report> buildProfileChart) {
        inComparisonPanel = true;
        details();
            summary()
                .text("Comparisons")
            .end("summary");
            if (run.device.arms.length == 1)
                buildComparedRuns(buildProfileChart, run.device.arms[0]);
            else
                for (Device.Arm arm : run.device.arms) {
                    if (arm.hasSensor()) {
                        details()
                            .summary()
                                .text(arm.getDeviceName())
                            .end("summary");
                        buildComparedRuns(buildProfileChart, arm);
                        end("details");
                    }
                }
        end("details");
        inComparisonPanel = false;
    }

    /**
     * Groups the donors that are not joins to this run into sets of at most five, each drawn as
     * one chart; for example, 12 donors give sets of 5, 5 and 2.
     */
    void buildComparedRuns(Consumer<Report> buildProfileChart, Device.Arm arm) {
        var donors = new ArrayList<Run>();
        for (var donor : run.analytics.donorRuns) {
            if (!donor.isJoinDonorToRun(run.id)) {
                donors.add(donor);
                if (donors.size() >= 5) {
                    buildComparedRunSet(buildProfileChart, donors, arm);
                    donors = new ArrayList<>();
                }
            }
        }
        if (!donors.isEmpty())
            buildComparedRunSet(buildProfileChart, donors, arm);
    }

    /**
     * Draws one chart for a set of donors on one arm. The set is placed in analyticDonorRuns for
     * the chart and legend to read, each donor's compareArmIndex is set to the arm, and the donor
     * run is cleared afterwards. runs must be non-empty, since the first donor's arm decides
     * whether anything is drawn.
     */
    void buildComparedRunSet(Consumer<Report> buildProfileChart, List<Run> runs, Device.Arm arm) {
        run.analytics.analyticDonorRuns = runs.toArray(new Run[0]);
        var runArm = run.runArms[arm.armIndex];
        var donorArm = run.analytics.analyticDonorRuns[0].runArms[arm.armIndex];
        if (runArm.hasSensor() && donorArm.hasSensor()) {
            details()
                .summary();
                var isFirst = true;
                for (var donor : runs) {
                    if (!isFirst)
                        raw(", ");
                    text(new RunIndex(donor).getShortRunName());
                    donor.analytics.compareArmIndex = arm.armIndex;
                    isFirst = false;
                }
            end("summary");
            buildProfileChartFigure(buildProfileChart);
            end("details");
        }
        // Runs even when no chart was drawn, so the next set starts with no donor run.
        run.analytics.setDonorRun(null);
    }

    /**
     * FLIP_Q runs get one collapsible table per arm, titled with the arm name and its interval in
     * millimetres.
     */
    final void buildFLIP_QArmTable() {
        div().klass("table-grid");
        for (var runArm : run.runArms) {
            var summary = runArm.getArm().getArmName() + " Elevations at " + runArm.getIntervalMM() + " mm Intervals";
            details()
                .summary(summary);
                buildArmTables(runArm);
            end("details");
        }
        end("div");
    }

    /**
     * Renders an arm's readings by interval: the view's accumulation starts at the run's initial
     * elevation, and the arm's degree readings are culled to the counts per interval and stored on
     * the arm. Each row shows its index, the reading converted to elevation, and the accumulation
     * as it stands when that cell is drawn.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void buildArmTables(RunRecord.RunArm runArm) {
        var view = new TSVReport(runArm);
        view.accumulation = run.getInitialElevation();
        runArm.culledDegrees = CountDegreePair.cullDegreesByInterval(TSVReport.collectRunCountDegrees(runArm),
                runArm.getCountsPerInterval());
        var columns = List.of(
                new ReportProperty<CountDegreePair>(cell -> cell.raw("Step"),
                        cell -> cell.raw(cell.myIndex + "")),
                new ReportProperty<CountDegreePair>(cell -> cell.raw("Reading"),
                        cell -> cell.raw(view.convertDegreeToElevation(cell.run.degree) + "")),
                new ReportProperty<CountDegreePair>(cell -> cell.raw("Elevation"),
                        cell -> cell.raw(view.accumulation + "")));
        buildPropTable(columns, runArm.culledDegrees.toArray(new CountDegreePair[0]), null);
    }

    /**
     * Writes the results table: header first, then a row per step, plus annotation rows.
     */
    final void buildRunResultsTable(Runnable preface) {
        // Seeding with this run's id means the first step gets a boundary cell only if it belongs
        // to a different run.
        previousRunId = run.id;
        if (!isProjectReport() && !isCombinedTestSectionsReport()) {}
        table().klass("run_results");
            buildRunResultsTableHeader(preface);
            tbody();
                for (Step step : run.steps) {
                    buildRunResultsStep(step);
                }
            end("tbody");
        end("table");
    }

    /**
     * Builds the header rows: a title row spanning all columns, a group row naming arms on
     * non-FLIP devices, and a row of column names. The preface, when given, runs inside the table
     * before the head and also hides the time column.
     */
    void buildRunResultsTableHeader(Runnable preface) {
        var noTimeStamps = isPublished() || null != preface;
        var showTimeColumn = !noTimeStamps;
        // The span counts the time column, the distance column and every arm column, plus the step
        // column when shown. For example, unpublished with 3 longitudinal and 2 transverse columns
        // gives 1 + 1 + 3 + 2 = 7, or 8 with the step column.
        var colspan = (showTimeColumn ? 1 : 0) + 1 + countLongitudinalColumns() +
            countTransverseColumns();
        if (this.showStepColumn())
            colspan += 1;
            if (null != preface) {
                preface.run();
            }
        thead();
            // Clicking anywhere in the head in EDIT reveals the elevation adjuster links.
            if (edition == Edition.EDIT)
                onclick("unlockElevationAdjusters();");
            tr()
                .th().colspan(colspan);
            if (edition == Edition.EDIT)
                button();
            raw("Run Results");
            if (edition == Edition.EDIT)
                raw(" " + "\ud83d\udcdd")
                    .end("button");
            // The published TSV button collects the enclosing table's caption and the trimmed text
            // of every body row cell and passes them to exportTable from the page head.
            if (isPublished())
                raw(" <button onclick=\"exportTable((p=this.closest('table'),{\n        caption:p.querySelector('caption')?.textContent.trim()||''," +
                    "\n        rows:Array.from(p.querySelectorAll('tbody tr')).map(r=>\n            Array.from(r.cells).map(c=>c.textContent.trim()))" +
                    "\n    }));\">" + "TSV \u21a7" + "</button>");
            end("th")
                .end("tr");
            var device = run.device;
            // FLIP devices have no arm group row; other devices name each sensor arm above its
            // columns.
            if (!device.isFLIP()) {
                tr();
                    // New top row
                    if (showStepColumn())
                        th().end("th");
                    th().end("th");
                    if (showTimeColumn)
                        th().klass("time_column").end("th");
                    if (device.isFLIP_Q()) {
                        for (Device.Arm arm : device.arms) {
                            th().klass(arm.getArmClass())
                                .raw(arm.getDeviceName())
                            .end("th");
                        };
                    } else {
                        // Just the main arms for now
                        var arm = device.arms[0];
                        if (run.runArms[0].hasSensor()) {
                            // The first arm spans all longitudinal or all transverse columns,
                            // depending on its orientation.
                            var armColspan = run.runArms[0].getArm().isLongitudinalArm() ?
                                    this.countLongitudinalColumns() : this.countTransverseColumns();
                            th();
                            if (!device.isFoot())
                                klass(run.runArms[0].getArm().getArmClass());
                            colspan(armColspan)
                                .raw(arm.getDeviceName());
                            end("th");
                        }
                        for (int armIndex = 1; armIndex < run.runArms.length; ++armIndex) {
                            if (run.runArms[armIndex].hasSensor()) {
                                var armColspan = run.runArms[armIndex].getArm().isLongitudinalArm() ?
                                        this.countLongitudinalColumns() : this.countTransverseColumns();
                                if (run.runArms[armIndex].getArm().isLongitudinalArm()) {
                                    // Further longitudinal arms span a quarter of the longitudinal
                                    // column count, with integer division; for example, 8 columns
                                    // give a span of 2.
                                    armColspan /= 4;
                                }
                                th();
                                klass(run.runArms[armIndex].getArm().getArmClass());
                                colspan(armColspan);
                                raw(device.arms[armIndex].getDeviceName());
                                end("th");
                            }
                        }
                    }
                end("tr");
            }
            // New bottom row
            tr();
                // The first column is headed Step instead of Distance on published pages, because
                // buildRunResultsStep writes the step index there.
                if (showStepColumn())
                    th().raw("Step")
                    .end("th");
                th().raw(!isPublished() ? "Distance" : "Step").end("th");
                if (showTimeColumn)
                    th().klass("time_column").raw("Time")
                    .end("th");
                // The first arm's headings list, when each applies: the foot reading, the
                // elevation, the FLIP absolute pair, grind, F-min, flatness error, property E and
                // property F. A nonzero defined slope makes the readings relative.
                if (run.runArms[0].hasSensor()) {
                    if (device.isFoot()) {
                        th();
                            if (0.0 != run.definedSlope)
                                raw("Relative\n")
                                    .raw("Reading ");
                            else
                                raw("Reading\n");
                            buildShortUnit();
                        end("th");
                    }
                    th();
                        if (!device.isFoot())
                            klass(run.runArms[0].getArm().getArmClass());
                        if (0.0 != run.definedSlope)
                            raw("Relative\n").raw(elevationHeader).raw(" ");
                        else
                            raw(elevationHeader).raw("\n"); 
                        buildShortUnit();
                    end("th");
                    if (device.isFLIP() && 0.0 != run.definedSlope) {
                        th();
                            raw("Absolute\nReading").raw(" ").buildShortUnit();
                        end("th");
                        th();
                            raw("Absolute\nElevation").raw(" ").buildShortUnit();
                        end("th");
                    }
                    if (hasLongitudinalGrindColumn()) {
                        th();
                            if (!device.isFoot())
                                klass("longitudinal");
                            raw("Grind\nin (mm)");
                        end("th");
                    }
                    if (showFminColumn()) {
                        th();
                            if (device.isProfileograph())
                                klass("longitudinal");
                            raw("Property\nX F-min");
                        end("th");
                    }
                    if (showSlopeColumn()) {
                        th();
                            if (device.isProfileograph())
                                klass("longitudinal");
                            raw("Flatness\nError").raw(" ").buildShortUnit();
                        end("th");
                    }
                    if (run.shouldCalculatePropertyE()) {
                        th();
                            if (device.isProfileograph())
                                klass("longitudinal");
                            raw("Property\nE mm");
                        end("th");
                    }
                    if (run.useTR34_FM()) {
                        th();
                        if (device.isProfileograph())
                            klass("longitudinal");
                        raw("Property\nF mm");
                        end("th");
                    }
                }
                // Each further sensor arm adds its elevation heading and, when each applies,
                // transverse grind, F-min and flatness columns.
                for (int armIndex = 1; armIndex < run.runArms.length; ++armIndex) {
                    if (run.runArms[armIndex].hasSensor()) {
                        th().klass(run.runArms[armIndex].getArm().getArmClass());
                            raw(elevationHeader).raw("\n");
                            buildShortUnit();
                        end("th");
                        if (hasTransverseGrindColumn()) {
                            th().klass("transverse");
                                raw("Grind\nin (mm)");
                            end("th");
                        }
                        if (showFminColumn()) {
                            th()
                                .klass("transverse")
                                .raw("Property\nZ F-min");
                            end("th");
                        }
                        if (showSlopeColumn()) {
                            th()
                                .klass("transverse")
                                .raw("Flatness\nError ");
                                buildShortUnit();
                            end("th");
                        }
                    }
                };
            end("tr");
        end("thead");
    }

    /**
     * Writes one step row, then an annotation row when the step has a mark, an orientation or
     * longitudinal defects.
     */
    final void buildRunResultsStep(Step step) {
        var device = run.device;
        var noTimeStamps = isPublished();
        tr()
            .klass("step_" + step.id);
            // Published rows start with the step index; others may start with a step column,
            // showing the formatted step distance when a drive wheel diameter is set, or the index
            // otherwise.
            if (noTimeStamps)
                td().raw("" + step.getIndex()).end("td");
            else if (showStepColumn()) {
                if (device.driveWheelDiameter != 0.0) {
                    var formattedStep = Device.formatStep(step.stepDistance, Device.STEP_FORMAT);
                    td().raw(formattedStep).end("td");
                } else {
                    var index = step.getIndex();
                    var formattedIndex = Engineering.GENERAL_FORMAT.format(index);
                    td().raw(formattedIndex).end("td");
                }
            }
            if (!noTimeStamps) {
                // Distance is converted from inches to feet, then to metres on metric devices; for
                // example, 120 inches is 10 feet, which is 3.048 metres.
                var inFeet = Engineering.convertInchesToFeet(step.getDistanceInInches());
                var withUnits = device.metrics ? Engineering.convertFeetToMetres(inFeet) : inFeet;
                var distanceFormat = device.metrics ? Engineering.PRECISE_FORMAT : Engineering.GENERAL_FORMAT;
                var formatted = distanceFormat.format(withUnits);
                td().raw(formatted).end("td");
            }
            // The time cell is left out when the row is part of a transcluded panel; the in-app
            // view writes plain time text, and other outputs wrap it in a time element.
            if (!noTimeStamps && !transcludedPanel) {
                if (isWebView()) {
                    td().klass("time_column")
                        .raw(step.getTime())
                    .end("td");
                } else {
                    final String iso8601Datestamp = step.timeStamp.toString();
                    td().klass("time_column");
                        time().datetime(iso8601Datestamp);
                            raw(step.getTime());
                        end("time");
                    end("td");
                }
            }
            // Readings are matched to device arms by index; readings with no device arm, or whose
            // arm has no sensor, produce no cells.
            for (var i = 0; i < step.readings.length; ++i)
                if (i < device.arms.length &&
                    device.arms[i].hasSensor()) {
                    var reading = step.readings[i];
                    if (reading.getArm().isLongitudinalArm())
                        buildLongitudinalStep(reading);
                    else
                        buildArmStep(reading);
                }
            // The first step from another run gets an extra cell, holding a donor link in EDIT;
            // previousRunId then takes that step's run id, so the next change is flagged too.
            if (previousRunId != step.runId) {
                previousRunId = step.runId;
                td();
                    if (edition == Edition.EDIT)
                        buildDonorRunLink(step);
                end("td");
            }
        end("tr");
        var defects = step.describeLongitudinalDefects();
        var legend = step.getOrientationOrNull();
        // The annotation row shows the orientation marker and the mark text, with stored <br/>
        // breaks turned into newlines, then the defect text across the longitudinal columns when
        // the first arm has a sensor.
        if ((!transcludedPanel && step.hasMark()) || null != legend || !defects.isEmpty()) {
            tr();
                td()
                    .style("white-space: pre;"); // don't eat contiguous bullet separators
                    // The label spans two columns when the step column is shown.
                    if (showStepColumn())
                        colspan(2);
                    var userLabel = step.getMarkAndAnnotation();
                    if (null != legend && !"N/A".equals(legend)) {
                        raw(legend + "\ud83e\udded");
                        if (!userLabel.isEmpty())
                            raw(" \u00b7 ");
                    }
                    text(Engineering.replaceString(userLabel, "<br/>", "\n"));
                end("td");
                td().klass("time_column").end("td");
                if (device.arms[0].hasSensor()) {
                    var colspan = countLongitudinalColumns();
                    td()
                        .colspan(colspan);
                        raw(defects);
                    end("td");
                }
            end("tr");
        }
    }

    /**
     * Steps from another run get a join marker and a link to that run; steps from this run show
     * "From" and the run name.
     */
    final void buildDonorRunLink(Step step) {
        if (step.runId != run.id) {
            raw("\ud83e\ude79");
            raw(" ");
            // Mail project reports without separate run reports link to the run's anchor on the
            // same page; the in-app view opens the run through the app; otherwise the link is that
            // run's report file.
            var href = isProjectReport() && edition == Edition.MAIL && !Coeff.settings.publishRunReports() ?
                    "#run_" + step.runId : isWebView() ?
                    "app:display_run?run=" + step.runId :
                    ((Run)step.run).getRunReportTitle() + ".html";
            output()
                .a().classAndTitle("join")
                    .href(href)
                    .type("text/html")
                    .text(step.run.name)
                    .end("a")
                .end("output");
        } else {
            raw("From ");
            buildOutput(step.run.name);
        }
    }

    /**
     * Writes the longitudinal cells for a step: the foot reading when applicable, the common arm
     * cells, the FLIP absolute pair when a slope is defined, then property E and property F.
     */
    final void buildLongitudinalStep(Step.Reading reading) {
        var defect = false;
        Step step = reading.getStep();
        var device = run.device;
        var index = step.getIndex();
        double elevation = 0.0;
        // Foot devices show the cooked elevation minus the defined slope, in view units; the first
        // step, index 0, shows 0.
        if (device.isFoot()) {
            Double correctedElevation = 0.0;
            if (index > 0) {
                elevation = reading.reallyCookElevation();
                correctedElevation = device.maybeConvertShortUnitsToView(elevation - run.definedSlope);
            }
            td();
                raw(Engineering.formatDoubleOrNull(correctedElevation,
                    device.metrics ? Engineering.MILLIMETRE_FORMAT : Engineering.PRECISE_FORMAT));
            end("td");
        }
        buildArmStep(reading);
        // The absolute elevation adds the defined slope once per earlier step; for example, index
        // 5 with slope 0.1 adds 0.1 × 4 = 0.4.
        if (device.isFLIP() && 0.0 != run.definedSlope) {
            int indexOrDefault = index > 0 ? index - 1 : index;
            td();
                raw(device.formatShortUnits(elevation));
            end("td");
            td();
                raw(device.formatShortUnits(elevation + run.definedSlope * indexOrDefault));
            end("td");

        }
        // Property E is filled on every tenth step only, and other steps show "--". Step 0 uses
        // the initial EF elevation in millimetres.
        if (run.shouldCalculatePropertyE()) {
            var formattedPropertyE = "";
            String className = null;
            if (device.isProfileograph())
                className = "longitudinal";
            if (index % 10 == 0) {
                Double propertyE = step.calculatePropertyE();
                if (index == 0)
                    propertyE = Engineering.convertInchesToMillimetres(run.getInitialEFElevation());
                if (propertyE != null) {
                    formattedPropertyE = Engineering.formatPreciseDouble(propertyE);
                    // A value is marked warn when it exceeds the positive TR34 FM 95th percentile
                    // limit, or the positive EN 15620 Class 400 standard deviation limit.
                    defect = (run.useTR34_FM() && run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE != null && run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE > 0.0 &&
                            run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE <  Math.abs(propertyE)) ||
                            (run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation > 0.0 &&
                                    Math.abs(propertyE) > run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation);
                }
            }
            td()
                .klass(className);
                if (!formattedPropertyE.isEmpty())
                    maybeBuildMark(defect ? "warn" : null, formattedPropertyE);
                else
                    raw("--");
            end("td");
        }
        // Property F is filled on even steps only, with step 0 taken from the initial EF
        // elevation; odd steps show "--".
        if (run.useTR34_FM()) {
            double elevationPropertyF = run.getInitialEFElevation();
            var className = "warn";
            Double propertyF = null;
            if (index % 2 != 0) {
                className = null;
            } else {
                if (index == 0) {
                    propertyF = Engineering.convertInchesToMillimetres(elevationPropertyF);
                } else {
                    propertyF = step.calculatePropertyF();
                }
                if (propertyF != null && run.tr34_FMStandard.ninetyFifthPercentilePropertyF != null && run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyF != null) {
                    // It is marked warn above the 95th percentile value and fail above the
                    // maximum; for example, with 2.0 and 3.0, a value of 2.5 is warn and 3.5 is
                    // fail.
                    defect = (Math.abs(propertyF) > Math.abs(run.tr34_FMStandard.ninetyFifthPercentilePropertyF));
                    className = null;
                    if (defect)
                        className = "warn";
                    if (Math.abs(propertyF) > run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyF)
                        className = "fail";
                } else
                    className = null;
            }
            var profileString = !device.isProfileograph() ? null : "longitudinal";
            td()
                .klass(profileString);
                if (null != propertyF)
                    maybeBuildMark(className, Engineering.formatPreciseDouble(propertyF));
                else
                    raw("--");
            end("td");
        }
    }

    /**
     * Writes an arm's elevation cell, its grind cell when the arm has a tolerance, the F-min cell
     * when enabled, and the slope cell.
     */
    final void buildArmStep(Step.Reading reading) {
        Step step = reading.getStep();
        final RunRecord.RunArm runArm = reading.getRunArm();
        final var elevation = reading.calculateViewElevation();
        // Only EDIT with a known elevation gets the hidden adjuster link beside the value, which
        // unlockElevationAdjusters reveals.
        final var canAdjust = edition == Edition.EDIT && null != elevation;
        var formattedElevation = reading.formatElevation();
        if (run.device.isFLIP_Q() && formattedElevation.equals("N/A"))
            formattedElevation = "--";
        td();
            if (!run.device.isFoot())
                klass(runArm.getArm().getArmClass());
            if (canAdjust)
                span().klass("elevation_value");
            var arm = runArm.getArm();
            // Published cells carry the raw degrees as data-flip_degrees on FLIP devices, or as
            // data-<arm class>_degrees on other devices.
            if (isPublished()) {
                attr("data-" + (run.device.isFLIP() ? "flip" : arm.getArmClass()) + "_degrees",
                        "" + reading.getDegrees());
            }
            raw(formattedElevation);
            if (canAdjust) {
                end("span");
                // The adjust link names the step and, when the arm has a name, its first letter,
                // as in app:adjust_step?step=7;arm=X.
                var href = "app:adjust_step?step=" + step.id;
                var armName = arm.getArmName();
                href = armName.isEmpty() ? href  : href + ";arm=" + armName.charAt(0);
                a().href(href).klass("elevation_adjuster edit").raw(formattedElevation).end("a");
            }
        end("td");
        // The grind cell appears exactly when the arm has a narrowest tolerance, matching the
        // column counts; readings without a grind ticket show "--".
        var narrowestTolerance = runArm.calculateNarrowestTolerance();
        if (null != narrowestTolerance) {
            td();
                String className = null;
                if (run.device.isProfileograph()) {
                    className = runArm.getArm().isLongitudinalArm() ?
                        "longitudinal" : "transverse";
                }
                info: {
                    if (null != className)
                        klass(className);
                    var armGrindTicket = reading.getArmGrindTicket();
                    if (null != armGrindTicket)
                        raw(armGrindTicket);
                    else {
                        raw("--");
                    }
                }
            end("td");
        }
        // Profileograph cells are classed by arm orientation so the longitudinal and transverse
        // colours apply.
        if (showFminColumn()) {
            td();
                String className = null;
                if (run.device.isProfileograph()) {
                    className = runArm.getArm().isLongitudinalArm() ?
                        "longitudinal" : "transverse";
                }
                if (null != className)
                    klass(className);
                raw(reading.formatPropertyFmin());
            end("td");
        }
        buildSlopeCell(reading);
    }

    /**
     * The flatness error is this reading's elevation minus the previous step's reading on the same
     * arm index. It shows "--" when either value is missing, and is marked fail when the reading
     * has a slope defect and a value exists.
     */
    void buildSlopeCell(Step.Reading reading) {
        Step step = reading.getStep();
        if (showSlopeColumn()) {
            // The first step has no previous step, so its cell shows "--".
            Step priorStep = step.getPreviousStep(1);
            Double actualSlope = null;
            if (null != priorStep) {
                var elevation = reading.calculateElevation();
                var priorElevation =
                    priorStep.readings[reading.armIndex]
                        .calculateElevation();
                if (null != elevation &&
                    null != priorElevation) {
                    actualSlope = elevation - priorElevation;
                }
            }
            var cellContents = null != actualSlope ?
                run.device.formatShortUnits(actualSlope) : "--";
            // A slope defect is marked only when a difference could be computed.
            var defect = reading.slopeDefect && null != actualSlope;
            td();
                String className = null;
                if (run.device.isProfileograph()) {
                    className = reading.getArm().isLongitudinalArm() ?
                        "longitudinal" : "transverse";
                }
                info: {
                    if (null != className)
                        klass(className);
                    maybeBuildMark(defect ? "fail" : null,
                        cellContents);
                }
            end("td");
        }
    }

    /**
     * Opening the details panel shows the time columns, and in project reports also opens the
     * other admin panels. The panel appears in the in-app view, or when the settings publish
     * details.
     */
    void maybeBuildDetailsPanel() {
        String detailsScript = isProjectReport() ? "toggleVisible('.time_column', this.open); openAllDetails(this, 'admin');" :
                               "toggleVisible('.time_column', this.open);";
        if (isWebView() || Coeff.settings.publishDetails()) {
            details()
                .klass("admin")
                .ontoggle(detailsScript);
                summary().raw("Details").end("summary");
                buildAdministrivia();
            end("details");
        }
    }

    /**
     * Lists device, software, time, location and per-arm calibration facts, then the standard's
     * reference link and the TSV upload link.
     */
    final void buildAdministrivia() {
        var device = run.device;
        // The import date is stored as an ISO-8601 instant; Instant.parse throws if it is
        // malformed.
        var importTimeStamp = run.getString("Import Date", null);
        if (null != importTimeStamp)
            buildLabelOutput("Import Date", formatShortTime(Instant.parse(importTimeStamp)));
        var hardwareTypeString = device.convertHardwareTypeToString();
        label();
            raw("Hardware ");
            output()
                .classAndTitle(null);
                raw(hardwareTypeString);
            end("output");
        end("label");
        buildLabelOutput("Bluetooth", device.bluetoothAddress);
        buildLabelOutput("Tablet ID", Coeff.tabletId);
        var collectingBuildDate = run.getBuild();
        // A missing build date is replaced by a marker that keeps the row hidden, and a collecting
        // version of "Error" is hidden the same way.
        if (null == collectingBuildDate ||
            collectingBuildDate.isEmpty()) {
            collectingBuildDate = "test fault";
        }
        var collectingVersion = run.getCollectingVersion();
        if (!"Error".equals(collectingVersion))
            buildLabelOutput("Collecting Version", collectingVersion);
        if (!"test fault".equals(collectingBuildDate))
            buildLabelOutput("Collecting Build Date", collectingBuildDate);
        buildLabelOutput("Reporting Version", RunReport.currentVersion);
        buildLabelOutput("Reporting Build Date", RunReport.buildDate);
        if (0.0 != device.countsPerRevolution)
            buildLabelOutput("Counts Per Revolution", Engineering.INTEGER_FORMAT.format(device.countsPerRevolution));
        if (0.0 != device.driveWheelDiameter)
            buildClassLabelOutputPlusRaw("Drive Wheel Diameter", null,
                    device.formatDriveWheelDiameter(), device.getShortUnit());
        var timerIncrement = device.getSensorSettleSeconds();
        if (timerIncrement > 0.0)
            buildClassLabelOutputPlusRaw("Sensor Settle", null,
                    Engineering.formatDoubleOrNull(timerIncrement, Engineering.GENERAL_FORMAT), "seconds");
        if (device.isRoller()) {
            buildOptionalSetting("Launch Drive Power");
            buildOptionalSetting("Cruise Drive Power");
            buildOptionalSetting("Arrive Drive Power");
        }
        var deviceModifiedTime = device.getDeviceModified();
        var runTime = run.getProjectModifiedTime();
        buildTimeStamp("Device Modified", deviceModifiedTime);
        buildTimeStamp("Project Modified", runTime);
        // Location values are read like those in buildAddress; a single "N/A" row is shown only
        // when all three are unknown.
        var latitude = run.getString("Latitude", "N/A");
        var longitude = run.getString("Longitude", "N/A");
        var altitude = run.getString("Altitude", "N/A");
        if (latitude.isEmpty())
            latitude = "N/A";
        if (longitude.isEmpty())
            longitude = "N/A";
        if (altitude.isEmpty())
            altitude = "N/A";
        if ("N/A".equals(latitude) && "N/A".equals(longitude) && "N/A".equals(altitude))
            buildLabelOutput("\ud83d\uddfa" + " GPS Location", "N/A");
        else {
            label();
                raw("\ud83d\uddfa" + " Latitude, Longitude, Altitude ");
                output(latitude);
                raw("\u00b0, ");
                output(longitude);
                raw("\u00b0, ");
                output(altitude);
                raw("m");
            end("label");
        }
        // Signal window and bias come from the first arm, with the bias in a div classed for that
        // arm.
        buildLabelOutput("Signal Window", "" + run.device.arms[0].getSignalWindow());
        div().klass(run.runArms[0].getArm().getArmClass());
        buildLabelOutput("Bias", Engineering.formatSignificantDigits(run.runArms[0].getBias(), 4));
        end("div");
        // Each run arm gets its own classed div with its calibration facts.
        for (var armIndex = 0; armIndex < run.runArms.length; ++armIndex) {
            var runArm = run.runArms[armIndex];
            div().klass(runArm.getArm().getArmClass());
            buildArmAdministrivia(runArm);
            end("div");
        }
        p();
        if (run.useACI_Fmin())
            a().href("https://floor-metrics.example/").raw("https://floor-metrics.example/")
            .end("a");
        else
            a().href("https://survey-vendor.example/").raw("https://survey-vendor.example/")
            .end("a");
        end("p");
        raw("<label class=\"edit\"><output>" +
                "<a href=\"app:import_tsv\">Upload TSV Elevations</a></output></label>");
    }

    /**
     * FLIP devices list both grid spacings, except a spacing of exactly "1" in metres, which is
     * left out; for example, 1 foot or 2 metres is shown.
     */
    void maybeBuildSpacing() {
        if (run.device.isFLIP()) {
            var name = "West East Spacing";
            String spacing =  run.getWestEastSpacingString();
            var metrics = run.getWestEastSpacingMetrics();
            if (!(spacing.equals("1") && metrics))
                buildClassLabelOutputPlusRaw(name, null, spacing, metrics ? "metres" : "feet");
            name = "South North Spacing";
            spacing =  run.getSouthNorthSpacingString();
            metrics = run.getSouthNorthSpacingMetrics();
            if (!(spacing.equals("1") && metrics))
                buildClassLabelOutputPlusRaw(name, null, spacing, metrics ? "metres" : "feet");
        }
    }

    /**
     * Lists an arm's sensor serial and, for arms with a sensor, calibration times, zero offset,
     * gain, defined slope, edit history and trailer steps; INTERNAL also shows the normal.
     */
    final void buildArmAdministrivia(RunRecord.RunArm runArm) {
        var arm = runArm.getArm();
        buildLabelOutput(arm.getArmName() + "Sensor", arm.getSensorSerialNumber());
        if (runArm.hasSensor()) {
            if (!run.device.isFLIP_Q()) {
                    var zeroTimeStamp = arm.getZeroTimeStampName();
                    buildTimeStamp("Zero Calibration Time", run.device.getTimeStamp(zeroTimeStamp));
            }
            // EDIT skips the zero offset here because buildArmInformation already shows it as an
            // editable field.
            If: {
                if (edition == Edition.EDIT)
                    break If;
                buildMaybeEditZeroOffset(runArm);
            }
            if (!run.device.isFLIP_Q()) {
                buildTimeStamp("Gain Time", run.device.getTimeStamp(arm.getGainTimeStampName()));
                buildLabelOutput("Gain", arm.formatGain());
            }
            // The zero defined slope on FLIP devices appears here outside EDIT, the case
            // buildArmInformation leaves out.
            if (0.0 == run.definedSlope && edition != Edition.EDIT && run.device.isFLIP())
                buildLabelOutput("Defined Slope", runArm.formatDefinedSlope());
            // In EDIT, each reading with a stored adjustment time and a known original elevation
            // gets a notice of its original value.
            if (edition == Edition.EDIT)
                runArm.eachReading(reading -> {
                    var adjustmentKey = reading.getAdjustmentKey();
                    var adjustmentTimeString = reading.getRun().getString(adjustmentKey, "");
                    var originalElevation = reading.elevation;
                    if (!adjustmentTimeString.isEmpty() &&
                        null != originalElevation)
                        buildAdjustmentNotice(reading);
                });
            // The true case of Use Trailer Steps is shown here; buildArmInformation shows the
            // false case.
            if (run.device.isProfileograph() && arm.isLongitudinalArm()) {
                    var trailerStepsFlag = runArm.useTrailerSteps();
                    if (trailerStepsFlag)
                        buildBoolean("Use Trailer Steps", true);
            }
        }
        // INTERNAL shows the normal in the details, since maybeBuildNormal skips published output.
        if (edition == Edition.INTERNAL) {
            maybeBuildNormal(runArm);
        }
    }

    /**
     * The zero offset link names its editor by arm class and shows the value in short units.
     */
    void buildMaybeEditZeroOffset(RunRecord.RunArm runArm) {
        var arm = runArm.getArm();
        String armDeviceName;
        // The arm name prefix is added only with three or more run arms, where the offsets must be
        // told apart.
        if (run.runArms.length < 3)
            armDeviceName = "";
        else
            armDeviceName = arm.getArmName();
        maybeBuildLinkedLabelOutputUnitRaw(armDeviceName + "Zero Offset", "edit",
            "app:adjust_" + arm.getArmClass() + "_zero_offset",
            runArm.formatZeroOffsetInShortUnits(), run.device.getShortUnit());
    }

    /**
     * Missing or empty device settings show as "N/A".
     */
    void buildOptionalSetting(String key) {
        String setting = run.device.getString(key, "");
        buildLabelOutput(key, setting.isEmpty() ? "N/A" : setting);
    }

    /**
     * Shows a reading's original elevation before adjustment, with its step and arm name.
     */
    final void buildAdjustmentNotice(Step.Reading reading) {
        Double original = reading.elevation;
        String shortUnitsString = run.device.formatShortUnits(original);
        label();
            raw("Original Step ");
            Step step = reading.getStep();
            buildOutput(Device.formatStep(step.stepDistance, null));
            raw(" ");
            raw(reading.getArm().getArmName() + "Elevation");
            raw(" ");
            buildOutput(shortUnitsString);
            // When the step came from another run, the notice adds a link to that run.
            if (run.id != step.runId) {
                raw(" ");
                buildDonorRunLink(step);
            }
        end("label");
    }

    /**
     * Counts the results table columns for sensor longitudinal arms: each adds its elevation
     * column, plus one on foot devices and two more with a defined slope, and one each for grind,
     * F-min, flatness error, property E and property F when they apply. For example, a foot arm
     * with a defined slope and grind counts 1 + 1 + 2 + 1 = 5.
     */
    final int countLongitudinalColumns() {
        var count = 0;
        for (var runArm : run.runArms)
            if (runArm.hasSensor() &&
                runArm.getArm().isLongitudinalArm()) {
                ++count;
                if (run.device.isFoot()) {
                    count += 1;
                    if (0.0 != run.definedSlope)
                        count += 2;
                }
                // The grind check reads the first run arm's tolerance for every longitudinal arm.
                if (hasLongitudinalGrindColumn())
                    ++count;
                if (showFminColumn())
                    ++count;
                if (showSlopeColumn())
                    ++count;
                if (run.shouldCalculatePropertyE())
                    ++count;
                if (run.useTR34_FM())
                    ++count;
                }
        return count;
    }

    /**
     * The flatness error column is used only on profileographs that detect slope defects.
     */
    boolean showSlopeColumn() {
        return run.device.isProfileograph() && run.detectSlopeDefects;
    }

    /**
     * Counts the columns for sensor transverse arms: each adds its elevation column, a grind
     * column when that arm has a narrowest tolerance, and the F-min and flatness columns when
     * enabled.
     */
    final int countTransverseColumns() {
        var columns = 0;
        for (var runArm : run.runArms) {
            var arm = runArm.getArm();
            if (!arm.isLongitudinalArm() &&
                arm.hasSensor()) {
                ++columns;
                // Here the grind check uses each arm's own tolerance, unlike the longitudinal
                // count.
                if (null != runArm.calculateNarrowestTolerance())
                    ++columns;
                if (showFminColumn())
                    ++columns;
                if (showSlopeColumn())
                    ++columns;
                }
        }
        return columns;
    }

    /**
     * F-min columns need both the publish setting and a run using ACI F-min.
     */
    boolean showFminColumn() {
        return Coeff.settings.publishFminColumn() && run.useACI_Fmin();
    }

    /**
     * Whether the first arm has grind columns depends only on whether its narrowest tolerance
     * exists.
     */
    boolean hasLongitudinalGrindColumn() {
        return run.runArms[0].calculateNarrowestTolerance() != null;
    }

    /**
     * It is called only from loops over arm indices of 1 and above, so runArms has at least two
     * entries whenever it runs.
     */
    boolean hasTransverseGrindColumn() {
        return run.runArms[1].calculateNarrowestTolerance() != null;
    }

    /**
     * These overrides tell the base report that this is a run report and not a run index.
     */
    @Override
    final boolean isRunIndex() { return false; }
    @Override
    boolean isRunReport() { return true; }
}
