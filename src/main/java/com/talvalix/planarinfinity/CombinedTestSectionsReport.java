/*
 * Builds an HTML report that combines a project's survey runs, grouped into sections and surfaces,
 * and writes it to a Writer. The constructor opens the html and body elements, one of the build
 * entry points (buildCTSReport, buildIntrinsicSectionWebPage or renderLargeMap) writes the
 * content, and buildReportEnd closes both elements. For each surface, summarizeSurface and
 * accumulateRunFlatnessAndLevelness total area-weighted ASTM E1155 flatness and levelness ratings
 * in instance fields, and buildSurfaceStatistics reads those fields back. Each section then goes
 * through calculateFlatnessAndLevelness, buildSection and buildSectionSummary, which share the
 * accumulators, the step-size flag, the per-standard column flags and sectionMap. The section
 * output covers the run table, TR34 free-movement tables, the section map or isopleth, and
 * gap-under-straight-edge property grids.
 */
package com.talvalix.planarinfinity;

import androidx.core.util.Pair;

import java.io.Writer;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * One instance writes one document. Build methods must run after the constructor, which leaves
 * body open, and before buildReportEnd, which closes body and html.
 */
class CombinedTestSectionsReport extends IsoplethReport
{
    /**
     * Section-level accumulators rebuilt by each calculateFlatnessAndLevelness call. buildSection
     * formats them and passes their text and colour to the section footer, and it checks them for
     * null because they stay null until the first call.
     */
    ASTM_E1155Statistics floorFlatnessAccumulator, floorLevelnessAccumulator;
    /**
     * Inline CSS that turns a heading into right-to-left vertical text 1.2em wide. The property
     * grids use it to print the run-spacing label down the side of their tables.
     */
    final static String STUPID_VERTICAL_GUTTER_TEXT = "writing-mode: vertical-rl; text-orientation: mixed; vertical-align: top; width: 1.2em;";
    /**
     * Every run the report covers. Element 0 supplies the project-wide banner, the spacing links
     * and the isopleth checkbox, so the array must hold at least one run; the constructor already
     * reads runs[0].
     */
    final Run[] projectRuns;
    /**
     * Sum of the section areas for the surface being summarised, reset by summarizeSurface and
     * used by buildSurfaceStatistics to turn the weighted sums into averages.
     */
    double totalSurfaceArea = 0;
    /**
     * Despite its name, this holds the running sum of section flatness rating times section area
     * until buildSurfaceStatistics divides it by totalSurfaceArea.
     */
    double averageFloorFlatness = 0;
    /**
     * The levelness counterpart of averageFloorFlatness: a sum of rating times area, not yet
     * divided.
     */
    double averageFloorLevelness = 0;
    /**
     * Area of the section currently being accumulated. Its rating is weighted by this value when
     * the next section starts or when summarizeSurface finishes.
     */
    double sectionArea = 0;
    /**
     * Merges the flatness statistics of every included run in the current section during the
     * surface summary; accumulateRunFlatnessAndLevelness replaces it at each section change.
     */
    ASTM_E1155Statistics accumulateFloorFlatness;
    /**
     * Levelness counterpart of accumulateFloorFlatness, replaced at the same section boundaries.
     */
    ASTM_E1155Statistics accumulateFloorLevelness;
    /**
     * Map of the current section, set by buildSection, renderLargeMap or buildSectionSummary. The
     * step-count, run-length, contour and property builders all test it for null before use.
     */
    SectionMap sectionMap;
    /**
     * Section name of the last run merged into the surface totals.
     * accumulateRunFlatnessAndLevelness compares it case-insensitively to detect a section
     * boundary.
     */
    String lastSection;
    /**
     * Recomputed before each use: per section group in buildCTSReport, for all runs in
     * buildCTSProjectDetails and per table in buildRunList. The row and header builders read it to
     * decide whether the step-size column exists.
     */
    boolean allStepSizesEqual;
    /**
     * Set by buildRunList from the section's runs so that buildCTSRunRow can pad blank cells for
     * runs lacking a standard, keeping the columns under their headers.
     */
    boolean sectionHasTR34_FM, sectionHasEN_15620_Class_400;
    /**
     * Optional chart callback. The aspect builders set aspectDicer and then hand this report to
     * it; while it is null, no charts are drawn.
     */
    Consumer<Report> chartGenerator = null;

    CombinedTestSectionsReport(Writer writer, Run[] runs, Edition edition)
    {
        super(runs[0], writer, edition);
        projectRuns = runs;
        // The nobr rule is added only when confidence intervals are published.
        String conditionalCss = Coeff.settings.publishConfidenceIntervals() ? """
                nobr { white-space: nowrap; }
                """ : "";
        // The highlight rule for the selected run row applies only to the web view and web
        // editions.
        if (isWebView() || isWeb())
        {
            conditionalCss += """
                .selected { background-color: #39ff14; }
                """;
        }
        // if the case, insert rules for coloured junction runs
        if (Arrays.stream(runs).anyMatch(r -> r.isJoinDonor()))
        {
                // Runs whose join-donor flag is set get a tan cell background;
                // buildFloorRatingCell gives excluded donor runs the join class.
                conditionalCss += """
                .join { background-color: #DABC94; }
                """;
        }
        // add general-purpose stylesheets
        String css = conditionalCss + """
                details table th, details table td { padding: 0 .25em; }
                table > caption { text-align: left; }
                """;
        // Only published reports carry the TSV export script. It joins each row with tabs and the
        // rows with newlines, puts the caption first if there is one, and downloads a blob named
        // after the caption, or "table" without one. The doubled backslashes give JavaScript the
        // escapes \t and \n.
        String publishedOnly = isPublished() ? """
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
                """ : ""; // conditionally define script for TSV reports

        // build the HTML header stuff
        raw("""
            <!DOCTYPE html>
            """);
        // Opens html and writes the head. body is opened and left open so that later calls append
        // tables into it, and flush pushes the header out before the slower section work starts.
        html().lang("en");
        buildReportHeader(runs, css, publishedOnly);
        body(); // stay open to generate tables
        flush();
    }

    /**
     * Builds the pop-up page for one section from its runs. The calls must stay in this order:
     * calculateFlatnessAndLevelness fills the accumulators that buildSection reads, and
     * buildSection sets sectionMap before buildSectionSummary uses it.
     */
    static void buildIntrinsicSectionWebPage(
        Writer writer,
        List<Run> runs,
        Run legendRun,
        Consumer<Report> chartGenerator
    )
    {
        SectionPopupReport report = new SectionPopupReport(
            writer,
            runs.toArray(Run[]::new),
            Edition.INTERNAL
        );
        // With no legend run, selectedRunKey stays null and no row is marked as selected.
        report.selectedRunKey = legendRun != null
            ? new RunHandle(legendRun).getKey()
            : null;
        // The isopleth flag is switched on through the shared settings object before the page is
        // built, and the contour threshold is read for the first run.
        Coeff.settings.publishingIsopleth(true);
        report.isoplethElevationThreshold = DataAccessObject.getContourElevationThreshold(runs.get(0));
        report.chartGenerator = chartGenerator;
        String title = "Combined " + runs.get(0).section + " Section Tests";
        report.buildOutput(title);
        report.calculateFlatnessAndLevelness(runs);
        // The toolbar gets a link to the combined report named after the legend run's title, only
        // when a legend run is given, followed by the enlarge-map icon that sends the
        // app:enlarge_map action.
        report.buildButteryBar(() ->
        {
            // if the legend run is set, add the combined report link
            if (legendRun != null)
            {
                String mapLink = "app:" + legendRun.getCombinedTestSectionReportTitle() + ".html";
                report
                    .a().href(mapLink).raw("田").end("a");
            }
            // add the enlarge map icon
            report.raw("""
                <a href="app:enlarge_map"><svg width="24px" height="24px" viewBox="0 0 16 16" xmlns="http://www.w3.org/2000/svg" fill="#000000" class="bi bi-box-arrow-down-left"><path fill-rule="evenodd" d="M7.364 12.5a.5.5 0 0 0 .5.5H14.5a1.5 1.5 0 0 0 1.5-1.5v-10A1.5 1.5 0 0 0 14.5 0h-10A1.5 1.5 0 0 0 3 1.5v6.636a.5.5 0 1 0 1 0V1.5a.5.5 0 0 1 .5-.5h10a.5.5 0 0 1 .5.5v10a.5.5 0 0 1-.5.5H7.864a.5.5 0 0 0-.5.5z"/><path fill-rule="evenodd" d="M0 15.5a.5.5 0 0 0 .5.5h5a.5.5 0 0 0 0-1H1.707l8.147-8.146a.5.5 0 0 0-.708-.708L1 14.293V10.5a.5.5 0 0 0-1 0v5z"/></svg></a>
                """);
        });
        // Project details come first, then the section tables and map, then the left-column
        // summary; buildReportEnd closes body and html.
        report.buildCTSProjectDetails();
        report.buildSection(runs);
        report.buildSectionSummary(
            true,
            runs);
        report.buildReportEnd();
        report.flush();
    }

    /**
     * Main entry for the full report. Runs are grouped by collation key, the keys are sorted, and
     * each group becomes one section. A new blockquote opens whenever the group's first run names
     * a different surface from the previous group, compared without regard to case. For example,
     * groups whose surfaces read "Deck", "deck" and "Roof" produce two blockquotes, with the first
     * two groups sharing one.
     */
    void buildCTSReport(Run run)
    {
        // Sets the report's current run, which getReportTitle, displayRunLength and
        // getBurgerMenuTarget read.
        this.run = run;
        // Build Map: Section[] under each surface.
        Map<String, List<Run>> sections = partitionBySection(projectRuns);
        String[] keys = sections.keySet().toArray(String[]::new);
        // A surface gets a single summary only if its keys sort next to each other, because a
        // surface change is detected only against the previous group.
        java.util.Arrays.sort(keys);
        // write the report header
        String lastSurface = "";
        boolean isInSurface = false;
        buildCTSReportHeader();
        for (int i = 0; i < keys.length; ++i)
        {
            List<Run> groupedRuns = sections.get(keys[i]);
            if (groupedRuns == null) continue;
            // Set before buildSurfaceStatistics so its Step Size row reflects this group;
            // buildRunList recomputes the flag for the table.
            allStepSizesEqual = Project.allStepSizesAreEqual(groupedRuns);
            // This reassigns the local parameter only; this.run keeps the value set above.
            run = groupedRuns.get(0);
            // open a new surface?
            if (!lastSurface.equalsIgnoreCase(run.surface))
            {
                // The previous surface's blockquote is closed before the next opens, so surface
                // blocks never nest.
                if (isInSurface)
                {
                    end("blockquote");
                }
                String surfaceId = new RunHandle(run).getKey();
                blockquote().id("surface_summary_" + surfaceId);
                // summarizeSurface scans from group i onward and fills the surface fields, which
                // are then passed into buildSurfaceStatistics.
                summarizeSurface(sections, keys, i, run);
                buildSurfaceStatistics(run, totalSurfaceArea, averageFloorFlatness, averageFloorLevelness);
                // register this Surface as the one we are generating Tables for
                lastSurface = run.surface;
                isInSurface = true;
            }
            // generate the Section's report fragment
            buildSurface(groupedRuns);
        } // for each section of this project
        // close the last Surface
        if (isInSurface)
        {
            // The last surface is never followed by a surface change, so its blockquote is closed
            // here.
            end("blockquote").flush();
        }
        buildReportEnd();
    } // buildCTSReport()

    /**
     * The banner, a line break and the project details form the top of the full report.
     */
    void buildCTSReportHeader()
    {
        buildBanner(projectRuns[0]);
        raw("<br/>");
        buildCTSProjectDetails();
    }

    /**
     * Writes project-wide details shared by the full report and the section pop-up. Each
     * standard's limits come from the first run found with that standard.
     */
    void buildCTSProjectDetails()
    {
        final Run projectRun = projectRuns[0];
        if (projectRun.useIsopleth())
        {
            h3("Isopleth");
        }

        List<Run> projectRunList = Arrays.asList(projectRuns);
        // ASTM E1155
        Run ASTM_E1155Run = findStandardRun(
            projectRunList, 
            SurveyStandard.STANDARD_ASTM_E1155_BIT
        );
        // TR34 Free Movement
        Run TR34_FM_Run = findStandardRun(
            projectRunList,
            SurveyStandard.STANDARD_TR34_FM_BIT
        );
        // EN 15620 Class 400
        Run EN_15620_Class_400Run = findStandardRun(
            projectRunList,
            SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT
        );
        findStandardRun(
            projectRunList,
            SurveyStandard.STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT
        );

        // The four ASTM E1155 limits are shown only when some run uses that standard. Each value
        // is formatted with formatLimit and passed with its app: action for editing that limit.
        if (ASTM_E1155Run != null)
        {
            h3("ASTM E1155");
            String specifiedOverallFlatness = formatLimit(ASTM_E1155Run.specifiedOverallValueFloorFlatness);
            String specifiedOverallLevelness = formatLimit(ASTM_E1155Run.specifiedOverallValueFloorLevelness);
            String minimumLocalFlatness = formatLimit(ASTM_E1155Run.minimumLocalValueFloorFlatness);
            String minimumLocalLevelness = formatLimit(ASTM_E1155Run.minimumLocalValueFloorLevelness);

            maybeBuildLinkedLabelOutputUnitRaw(
                "Specified Overall Flatness",
                "edit",
                "app:adjust_specified_overall_flatness",
                specifiedOverallFlatness,
                "F<sub>F</sub>"
            );
            maybeBuildLinkedLabelOutputUnitRaw(
                "Specified Overall Levelness",
                "edit",
                "app:adjust_specified_overall_levelness",
                specifiedOverallLevelness,
                "F<sub>L</sub>"
            );
            maybeBuildLinkedLabelOutputUnitRaw(
                "Minimum Local Flatness",
                "edit",
                "app:adjust_minimum_local_flatness",
                minimumLocalFlatness,
                "F<sub>f</sub>"
            );
            maybeBuildLinkedLabelOutputUnitRaw(
                "Minimum Local Levelness",
                "edit",
                "app:adjust_minimum_local_levelness",
                minimumLocalLevelness,
                "F<sub>l</sub>"
            );
        } // if...
        // Both spacing links carry the first run's id, so an edit targets that run.
        String runSpacing = "app:adjust_we_spacing?run_id=" + projectRun.id;
        String sectionSpacing = "app:adjust_sn_spacing?run_id=" + projectRun.id;
            maybeBuildLinkedLabelOutputUnitRaw(
                "West East Spacing",
                "edit",
                runSpacing,
                projectRun.getWestEastSpacingString(), 
                projectRun.getWestEastSpacingMetrics() 
                    ? "metres" 
                    : "feet"
            );
            maybeBuildLinkedLabelOutputUnitRaw(
                "South North Spacing",
                "edit",
                sectionSpacing,
                projectRun.getSouthNorthSpacingString(),
                projectRun.getSouthNorthSpacingMetrics() 
                    ? "metres" 
                    : "feet"
            );
        // The TR34 heading names the floor class of the first TR34 run.
        if (TR34_FM_Run != null)
        {
            h3("TR34 " + TR34_FM_Run.getFloorClass().getName());
        } // if...
            // The per-run metadata is prepared before any cell is built. Each TR34 run gets its
            // floor class's 95th percentile Property E maximum, which the fail marks later compare
            // against. An EN 15620 run whose maximum standard deviation is still 0 has its
            // classification computed.
            for (Run run : projectRuns)
            {
                if (run.useTR34_FM())
                {
                    RunRecord.FloorClass floorClass = run.getFloorClass();
                    run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE = floorClass.getMaximum95thPercentilePropertyE();
                }
                if (run.useEN_15620_Class_400())
                {
                    // make sure the metadata are ready
                    if (run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation == 0)
                    {
                            run.calculateEN_15620Classification();
                    }
                }
            }
            // build combined table cells for both CTSReports and SectionPopupReports
            if (TR34_FM_Run != null)
            {
                // The combined limit cells come from the first run of each standard only.
                TR34_FM_Run.tr34_FMStandard.buildMaximumNinetyFifthPercentilePropertyE(this);
                TR34_FM_Run.tr34_FMStandard.buildMaximumNinetyFifthPercentilePropertyF(this);
            }
            if (EN_15620_Class_400Run != null)
            {
                EN_15620_Class_400Run.buildMaximumPropertyEStandardDeviation(
                    this, 
                    "Property E Standard Deviation"
                );
            }

        // show the step size here only if all Runs share it
        allStepSizesEqual = Project.allStepSizesAreEqual(Arrays.asList(projectRuns));
        // In the pop-up, the shared step size appears here. In the full report,
        // buildSurfaceStatistics shows it per surface instead.
        if (isSectionPopup() && allStepSizesEqual)
        {
            buildClassLabelOutputPlusRaw(
                "Step Size",
                null,
                projectRuns[0].formatStepSize(),
                projectRuns[0].device.getShortUnit()
            );
        }
        // In the edit edition the isopleth checkbox sits inside a link. Its onclick forwards the
        // click to the parent link, so toggling it fires app:toggle_contour_standard, and it
        // starts checked when the first run uses the isopleth.
        if (edition == Edition.EDIT)
        {
            p();
            a().style("margin-inline-start: 40px;").href("app:toggle_contour_standard");
                input().type("checkbox");
                if (projectRun.useIsopleth()) checked();
                onclick("this.parentNode.click();");
                raw("Isopleth");
                end("input");
            end("a");
            end("p");
        }
    } // buildCTSProjectDetails()

    @Override
    String getReportTitle()
    {
        // The title comes from the current run set by buildCTSReport or the constructor.
        return run.getCombinedTestSectionReportTitle();
    }

    /**
     * Writes the h1 with the report glyph, the device name when all runs share one, and the
     * project name. The project name becomes a rename link in the edit edition or a link to the
     * project report when published. The toolbar and lock icon follow.
     */
    void buildBanner(Run run)
    {
        h1().style("display: inline; margin-right: 2em;");
        // report shortcut
        raw("田");
        raw(" ");
        // device name
        if (Arrays.asList(projectRuns).stream().map(r -> r.device.name).distinct().count() == 1)
        {
            text(projectRuns[0].device.name);
            raw(" ");
        }

        if (edition == Report.Edition.EDIT)
        {
            a().classAndTitle("edit").href("app:rename_project?run=" + new RunHandle(run).getKey());
        }
        else if (isPublished())
        {
            a()
                .href(run.getProjectReportTitle() + ".html")
                .type("text/html");
        }
        text(run.project);

        // The end tag mirrors the branch that opened a link above, so an unlinked edition writes
        // no closing a.
        if (edition == Edition.EDIT)
        {
            end("a");
        }
        else if (isPublished())
        {
            end("a");
        }
        raw(" Combined Test Sections");
        end("h1");
        // The burger menu goes to app:/ inside the web view, and otherwise to the index page
        // chosen by getBurgerMenuTarget.
        buildButteryBar(() -> 
        {
            if (isWebView())
            {
                a().href("app:/")
                    .text("☰")
                .end("a");                
            }
            else
            {
                String indexLink = getBurgerMenuTarget(run);
                a().href(indexLink)
                    .type("text/html")
                    .text("☰")        
                .end("a");
            }
        });

        // In the web view, the internal edition shows a locked icon linking to app:free_run and
        // the edit edition an unlocked icon linking to app:lock_run. Other editions get an empty
        // link inside the label.
        if (isWebView())
        {
            label().a();
            if (edition == Edition.INTERNAL)
            {
                href("app:free_run").style("font-size: 175%;").raw("🔒");
            }
            else if (edition == Edition.EDIT)
            {
                href("app:lock_run").style("font-size: 175%;").raw("🔓");
            }
            end("a")
            .end("label");
        }
    } // buildBanner()

    /**
     * The mail edition points at a project-specific index page; every other edition points at the
     * device's run index. On the web a query and fragment are added from the key of this.run, not
     * of the parameter. For example, device "D1" with key "k" gives "D1 Run
     * Index.html?run=k#run_k".
     */
    String getBurgerMenuTarget(Run run)
    {
        // suggest the Run Index Page URL as the burger target
        String index = edition == Edition.MAIL
            ? run.device.name + " " + run.project + " Index.html"
            : run.device.name + " Run Index.html";
        if (isWeb())
        {
            String runKey = new RunHandle(this.run).getKey();
            index += "?run=" + runKey + "#run_" + runKey;
        }
        return index;
    }

    /*********************************************************************
    * Accumulate the area-weighted flatness and levelness of all the
    * Sections belonging to the anchor Run's Surface.
    *********************************************************************/
    void summarizeSurface(Map<String, List<Run>> keyed, String[] keys, int k, Run run)
    {
        // Only groups from index k onward are scanned. Groups whose first run names a different
        // surface, compared without case, are skipped, and only included runs that use ASTM E1155
        // contribute. For example, section A with area 100 and rating 30 plus section B with area
        // 50 and rating 24 give a weighted sum of 3000 + 1200 = 4200 over 150, which
        // buildSurfaceStatistics divides to 28.
        String surface = run.surface;
        maybeBuildLinkedLabelOutput("Surface", "edit", "app:rename_surface?run=" + new RunHandle(run).getKey(), surface);

        // All surface totals and the per-section accumulators are reset here, so values from a
        // previous surface never carry over.
        totalSurfaceArea = 0;
        averageFloorFlatness = 0;
        averageFloorLevelness = 0;
        accumulateFloorFlatness  = new ASTM_E1155Statistics(null);
        accumulateFloorLevelness = new ASTM_E1155Statistics(null);
        sectionArea = 0;
        for (int i = k; i < keys.length; ++i)
        {
            List<Run> runs = keyed.get(keys[i]);
            if (runs == null) continue;
            if (runs.get(0).surface.equalsIgnoreCase(surface))
            {
                // Resetting lastSection per group makes the group's first qualifying run register
                // as a section change, unless its section name is empty.
                lastSection = "";
                for (Run r : runs)
                {
                    if (r.include && r.useASTM_E1155())
                    {
                        accumulateRunFlatnessAndLevelness(r);
                    }
                }
            }
        }
        // tally the running total for the final section
        if (accumulateFloorFlatness.floorRating != null)
        {
            averageFloorFlatness += accumulateFloorFlatness.floorRating * sectionArea;
        }
        if (accumulateFloorLevelness.floorRating != null)
        {
            averageFloorLevelness += accumulateFloorLevelness.floorRating * sectionArea;
        }
    } // summarizeSurface()

    /**
     * On a section change, the previous section's ratings are weighted by its area first;
     * sectionArea still holds that old area at this point. Then the new area is fetched and added
     * to the total, and fresh accumulators start. The run's own statistics are then computed and
     * merged, so its values replace any set earlier.
     */
    void accumulateRunFlatnessAndLevelness(Run run)
    {
        // calculate Section metadata and flatness ratings
        if (!lastSection.equalsIgnoreCase(run.section))
        {
            // kick the Section running total
            if (accumulateFloorFlatness.floorRating != null)
            {
                averageFloorFlatness += accumulateFloorFlatness.floorRating * sectionArea;
            }
            if (accumulateFloorLevelness.floorRating != null)
            {
                averageFloorLevelness += accumulateFloorLevelness.floorRating * sectionArea;
            }

            sectionArea = run.calculateSectionArea();
            totalSurfaceArea += sectionArea;

            // accumulate Section flatness and levelness
            accumulateFloorFlatness  = new ASTM_E1155Statistics(null);
            accumulateFloorLevelness = new ASTM_E1155Statistics(null);
        } // sectionArea and accumulators
        double[] qs = run.calculateQs();
        double[] zs = run.calculateZs();
        run.floorFlatnessStatistics = new ASTM_E1155Statistics(qs);
        run.floorFlatnessStatistics.calculateFloorFlatness();
        
        run.floorLevelnessStatistics = new ASTM_E1155Statistics(zs);
        run.floorLevelnessStatistics.calculateFloorLevelness();

        accumulateFloorFlatness.accumulate(run.floorFlatnessStatistics);
        accumulateFloorLevelness.accumulate(run.floorLevelnessStatistics);
        lastSection = run.section;
    } // accumulateRunFlatnessAndLevelness()

    /**
     * The parameters shadow the fields of the same name, so callers decide which totals are shown.
     */
    void buildSurfaceStatistics(Run surfaceRun, double totalSurfaceArea,
        double averageFloorFlatness, double averageFloorLevelness)
    {
        Device d = surfaceRun.device;
        // When the device is metric, the area is divided by 10.764, the number of square feet in a
        // square metre. For example, 1076.4 becomes 100 in the long unit squared.
        double area = d.metrics ? totalSurfaceArea / 10.764 : totalSurfaceArea;
        String s2 = d.getLongUnit() + "\u00b2";
        String ssa = Engineering.formatStatistic(area);

        buildClassLabelOutputPlusRaw("Area", null, ssa, s2);
        if (allStepSizesEqual)
        {
            buildClassLabelOutputPlusRaw(
                "Step Size", null, surfaceRun.formatStepSize(), d.getShortUnit());
        }
        if (surfaceRun.useASTM_E1155())
        {
            // With a zero total area there is no average. Both ratings become null, which
            // ratingToColor leaves unmarked, and the statistic is formatted from null.
            Double actualFlatness  = totalSurfaceArea > 0 ? averageFloorFlatness  / totalSurfaceArea : null;
            Double actualLevelness = totalSurfaceArea > 0 ? averageFloorLevelness / totalSurfaceArea : null;
            String flatnessColor = ratingToColor(actualFlatness, surfaceRun.getSpecifiedOverallValueFloorFlatness());
            String levelnessColor = ratingToColor(actualLevelness, surfaceRun.getSpecifiedOverallValueFloorLevelness());
            String statisticFlatness = Engineering.formatStatistic(actualFlatness);
            String statisticLevelness = Engineering.formatStatistic(actualLevelness);

            buildClassLabelOutputPlusRaw(
                "Overall Flatness",
                flatnessColor,
                statisticFlatness,
                "F<sub>F</sub>"
            );
            buildClassLabelOutputPlusRaw(
                "Overall Levelness",
                levelnessColor,
                statisticLevelness,
                "F<sub>L</sub>"
            );
        } // if ASTM_E1155
    } // buildSurfaceStatistics()

    /**
     * A null or zero rating gets no mark. A rating below a non-null specification gets "fail", and
     * anything else, including a missing specification, gets "pass". For example, a rating of 24.5
     * against 25 fails, while 25 against 25 passes.
     */
    static String ratingToColor(Double rating, Integer specified)
    {
        return rating == null || rating == 0
        ? null
        : (specified != null && rating < specified)
        ? "fail"
        : "pass";
    } // ratingToColor()

    static Map<String, List<Run>> partitionBySection(Run[] runs)
    {
        // groupingBy gives an unordered map, which is why buildCTSReport sorts the keys. Within a
        // group, runs keep their order from the array.
        return Arrays.stream(runs)
            .collect(Collectors.groupingBy(Run::getCollationKey));
    } // partitionBySection()

    void buildSurface(List<Run> runs)
    {
        // The map counts as the left-most column inside the web view or when isopleth publishing
        // is on; buildSectionSummary uses this to decide on the contour summary.
        boolean isLeftMostColumn = isWebView() || Coeff.settings.publishIsopleth();

        // This must run before buildSection, which reads the accumulators it rebuilds.
        calculateFlatnessAndLevelness(runs);

        // Each section is wrapped in a blockquote with the swivel class and an id made from its
        // first run's key.
        blockquote()
            .id("section_summary_" + new RunHandle(runs.get(0)).getKey())
            .klass("swivel");

        if (!runs.isEmpty())
        {
            buildSection(runs);
        } // if the section is not empty
        buildSectionSummary(isLeftMostColumn, runs);
        raw("<hr/>");
        end("blockquote")
            .flush()
            ;
    } // buildSurface()

    /*************************************************************************
    *  Calculate flatness and levelness ratings for this section.
    *************************************************************************/
    void calculateFlatnessAndLevelness(List<Run> runs)
    {
        // calculate flatness q, levelness z statistics
        for (Run run : runs)
        {
            // Statistics are computed for every ASTM E1155 run, including excluded ones, so their
            // rows still show values. Only included runs are merged below.
            if (run.useASTM_E1155())
            {
                double[] qs = run.calculateQs();
                double[] zs = run.calculateZs();
                run.floorFlatnessStatistics = new ASTM_E1155Statistics(qs);
                run.floorLevelnessStatistics = new ASTM_E1155Statistics(zs);
                run.floorFlatnessStatistics.calculateFloorFlatness();
                run.floorLevelnessStatistics.calculateFloorLevelness();
            }
        }
        // accumulate flatness and levelness stats for this Run's Section
        floorFlatnessAccumulator = new ASTM_E1155Statistics(new double[0]);
        floorLevelnessAccumulator = new ASTM_E1155Statistics(new double[0]);
        // the Section needs at least one Run
        if (!runs.isEmpty())
        {
            for (Run r : runs)
            {
                // Runs that are excluded or lack statistics never reach the section total, though
                // their rows still display.
                if (r.include && r.useASTM_E1155())
                {
                    if (r.floorFlatnessStatistics != null)
                    {
                        floorFlatnessAccumulator.accumulate(r.floorFlatnessStatistics);
                    }
                    if (r.floorLevelnessStatistics != null)
                    {
                        floorLevelnessAccumulator.accumulate(r.floorLevelnessStatistics);
                    }
                }
            } // for each Section Run
        } // if this Section has any Runs
    } // calculateFlatnessAndLevelness()

    void buildSection(List<Run> runs)
    {
        // The first ASTM E1155 run supplies the specified limits, and the runs are shown in
        // RUN_COMPARATOR order on a sorted copy, leaving the caller's list unchanged.
        Run legacyRun = findStandardRun(runs, SurveyStandard.STANDARD_ASTM_E1155_BIT);
        Run run = runs.get(0);
        List<Run> sortedRuns = new ArrayList<>(runs);
        sortedRuns.sort(RUN_COMPARATOR);
        // calculate some statistics
        String flatnessColor = null;
        String levelnessColor = null;
        // Pass or fail colours are computed only when all four limits are set. Otherwise both
        // colours stay null and the footer values are unmarked.
        if (legacyRun != null
            && floorFlatnessAccumulator != null
            && floorLevelnessAccumulator != null
            && legacyRun.specifiedOverallValueFloorFlatness != null
            && legacyRun.specifiedOverallValueFloorLevelness != null
            && legacyRun.minimumLocalValueFloorFlatness != null
            && legacyRun.minimumLocalValueFloorLevelness != null
        )
        {
            // Formatting stores formattedFloorStatistic in each accumulator, which is read below
            // for the footer cells.
            floorFlatnessAccumulator.formatConfidentStatistic(isPublished(), true);
            floorLevelnessAccumulator.formatConfidentStatistic(isPublished(), true);
            flatnessColor = floorFlatnessAccumulator.getColor(
                legacyRun.getSpecifiedOverallValueFloorFlatness());
            levelnessColor = floorLevelnessAccumulator.getColor(
                legacyRun.getSpecifiedOverallValueFloorLevelness());
        } // if ASTM_E1155
        // generate IDicers
        diceRuns(sortedRuns);
        // display Section metadata
            String lengthUnits = run.device.getLongUnit();
            // Metric devices show section length and width in the precise format, others in the
            // general format.
            DecimalFormat format = run.device.metrics
                ? Engineering.PRECISE_FORMAT
                : Engineering.GENERAL_FORMAT;
            // The length and width edit links target the first run of the unsorted list, the same
            // run whose values are shown.
            String q = "?run=" + new RunHandle(run).getKey();
            String sectionLength = "app:adjust_section_length" + q;
            String sectionWidth = "app:adjust_section_width" + q;
        // Caption entries that buildRunList writes into the table caption. The first writes the
        // section name (outside the pop-up) and the length and width as edit links. The second
        // writes a warning when one device changed step size within the section.
        List<ReportProperty<Run>> properties = Arrays.<ReportProperty<Run>>asList(
            new ReportProperty<Run>(
                c -> { }, // header
                c -> 
                {
                    if (!c.report.isSectionPopup())
                    {
                        c.report.maybeBuildLinkedLabelOutput(
                            "Section", 
                            "edit", 
                            "app:rename_section?run=" + new RunHandle(run).getKey(), 
                            run.section
                        );
                    }
                    c.report.maybeBuildLinkedLabelOutputUnitRaw( 
                        "Length",
                        "edit",
                        sectionLength,
                        Engineering.formatDoubleOrNull(
                            run.device.maybeConvertLongUnits(run.sectionLength),
                            format
                        ),
                        lengthUnits
                    );              
                    // build a width entry too
                    c.report.maybeBuildLinkedLabelOutput(
                        "Width", 
                        "edit", 
                        sectionWidth, 
                        Engineering.formatDoubleOrNull(
                            run.device.maybeConvertLongUnits(run.sectionWidth),
                            format
                        )
                    );
                }
            )
        ,
            new ReportProperty<Run>(
                c -> { }, // header
                c -> 
                {
                    // This is false when any device shows more than one step size across the
                    // section's runs.
                    if (!recalibrateAfterChangingFootSize(runs))
                    {
                        div().raw("Warning: This Section changed Foot sizes without recalibrating.").end("div");
                    }
                }
            )
        );

        // A missing accumulator leaves the footer cells empty instead of failing.
        String flatnessValue = floorFlatnessAccumulator != null
            ? floorFlatnessAccumulator.formattedFloorStatistic
            : null;
        String levelnessValue = floorLevelnessAccumulator != null
            ? floorLevelnessAccumulator.formattedFloorStatistic
            : null;

        // The run table must come before buildGridSummary, because the TR34 caption is placed into
        // the caption element this table writes.
        buildRunList(
            sortedRuns,
            flatnessColor,
            flatnessValue,
            levelnessColor,
            levelnessValue,
            properties
        );
        flush();
        buildGridSummary(sortedRuns);

        // The map SVG is drawn inside the web view, when isopleth publishing is on, or when any
        // run uses the isopleth standard.
        Run contourStandardRun = findStandardRun(sortedRuns, SurveyStandard.STANDARD_ISOPLETH_BIT);
        boolean useIsopleth = isWebView()
            || Coeff.settings.publishIsopleth()
            || contourStandardRun != null
            ;

        // Both dicers come from diceRuns above. When either is missing, no map is built and
        // sectionMap keeps its previous value.
        if (westEastDicer != null && southNorthDicer != null)
        {
        // if neither dicer has Runs, feed the West East dicer with the section Runs
        if (southNorthDicer.runs.length == 0 
            && westEastDicer.runs.length == 0)
        {
            // With no diced runs at all, the west-east dicer gets the sorted runs with a null
            // after each one. For example, runs a, b and c become [a, null, b, null, c, null].
            Run[] spacedRuns = new Run[sortedRuns.size() * 2];
            for (int i = 0, j = 0; i < sortedRuns.size(); ++i)
            {
                spacedRuns[j++] = sortedRuns.get(i);
                spacedRuns[j++] = null;
            }         
            westEastDicer.runs = spacedRuns;
        }
        // send all of the section runs into the map for analysis
            sectionMap = calculateAndBuildMap(sortedRuns);
            // The map is always computed when the dicers exist, and its SVG is written only when
            // the isopleth is in use. The step-count and run-length marks still read the computed
            // map.
            if (useIsopleth && sectionMap != null)
            {
                buildMapOrIsopleth(true);
            }
        } // if both dicers exist
        flush();
    } // buildSection()

    /**
     * Writes one section table: a caption with the property entries and an aria label, a header
     * whose columns depend on the standards and step sizes present, one row per run, and a footer
     * with totals and warnings. buildCTSRunRow and buildCTSSectionTFoot must emit cells in this
     * same column order.
     */
    void buildRunList(List<Run> sectionRuns, String ffColor, String sectionFF, String flColor, String sectionFL, List<ReportProperty<Run>> properties)
    {
        // look for any ASTM E1155 legacy runs
        Run legacyRun = findStandardRun(
            sectionRuns, 
            SurveyStandard.STANDARD_ASTM_E1155_BIT
        );
        // look for any TR34 FM runs
        Run TR34_FM_Run = findStandardRun(
            sectionRuns, 
            SurveyStandard.STANDARD_TR34_FM_BIT
        );
        // look for any EN 15620 Class 400 runs
        Run EN_15620_Class_400Run = findStandardRun(
            sectionRuns,
            SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT
        );

        // show the step size column only if the Runs differ in step size
        allStepSizesEqual = Project.allStepSizesAreEqual(sectionRuns);
        // These flags make buildCTSRunRow pad blank cells for runs that lack a standard which
        // other runs in the section use.
        sectionHasTR34_FM = TR34_FM_Run != null;
        sectionHasEN_15620_Class_400 = EN_15620_Class_400Run != null;

        // use first Run's device units for all rows
        Device d = sectionRuns.get(0).device;
        div();
            table();
            caption();
            // Each property writes its header and then its cell for the first run, all inside the
            // caption.
            if (properties != null)
            {
                for (var property : properties)
                {
                    property.buildHeader(this, sectionRuns.get(0)).buildCell(sectionRuns.get(0));
                }
            }
            // The aria label id "analysis_summary_" plus the first run's id is the target that
            // buildTR34_FMSectionCaption later moves its content into.
            buildAriaLabel("analysis_summary_" + sectionRuns.get(0).id);
            end("caption");

            // build the table header
            thead();
                tr();
                    th("Run");

                    if (!allStepSizesEqual)
                    {
                        th("Step Size\n" + d.getShortUnit());
                    }
                    // The length column depends on the report's current run, not on the section's
                    // runs, so every row follows the same decision.
                    if (displayRunLength(this.run))
                    {
                        th("Length\n" + d.getLongUnit());
                    }
                    th("Steps");
                    if (legacyRun != null)
                    {
                        th("Flatness\nF<sub>f</sub>");
                        th("Levelness\nF<sub>l</sub>");
                    }
                    if (TR34_FM_Run != null)
                    {
                        th("Property\nE P<sub>95%</sub>");
                        th("Property\nF P<sub>95%</sub>");
                    }
                    if (EN_15620_Class_400Run != null)
                    {
                        th("Property\nE<sub>SD</sub>");
                    }

                end("tr");
            end("thead");
            // write the section rows
            tbody();
            // The static device-name memory in RunHandle is cleared before each table's rows are
            // built.
            RunHandle.lastSeenDeviceName = null;
            int totalSteps = 0;
            // Outside the edit edition, runs with a join recipient id get no row, and their steps
            // are not added to the footer total.
            for (Run r : sectionRuns)
            {
                // TODO compress consecutive Pages from one join all together
                if (r.getString("join_recipient_run_id", null) == null
                    || edition == Report.Edition.EDIT
                ) {
                buildCTSRunRow(r, legacyRun);
                totalSteps += r.steps.length;
                }
            } // for each section run row
            end("tbody");
            // write the sum row
            buildCTSSectionTFoot(sectionRuns, ffColor, sectionFF, flColor, sectionFL, totalSteps);
        end("table");
        end("div");
    } // buildRunList()

    void buildGridSummary(List<Run> runs)
    {

        // calculate some TR34_FM summary statistics
        Run TR34_FM_Run = findStandardRun(
            runs, 
            SurveyStandard.STANDARD_TR34_FM_BIT
        );
        // The F limit comes from the first TR34 run's floor class and is copied to every TR34 run
        // in the section before that run's Property F and E are calculated. The section caption is
        // built only afterwards.
        if (TR34_FM_Run != null)
        {
            double limit = TR34_FM_Run.getFloorClass()
                .getMaximum95thPercentilePropertyF();
            Run[] TR34_FMallRuns = sliceAllStandardRuns(
                runs, 
                SurveyStandard.STANDARD_TR34_FM_BIT
            );
            // calculate all TR34_FM property scores for the section
            for (Run run: TR34_FMallRuns)
            {
                TR34_FMStandard standard = run.tr34_FMStandard;
                standard.maximumNinetyFifthPercentilePropertyF = limit;
                run.calculateNinetyFifthPercentilePropertyF();
                standard.calculateNinetyFifthPercentilePropertyE();
            }
            buildTR34_FMSectionCaption(Arrays.asList(TR34_FMallRuns));
        } // if...

    } // buildGridSummary(...)



    /*************************************************************************
    * Generate the TR34_FM section summary caption and the free movement
    * report tables.
    *************************************************************************/
    void buildTR34_FMSectionCaption(List<Run> sectionRuns)
    {
        // Only runs using TR34 take part, and with none the method writes nothing.
        final Run[] TR34_FMruns = sliceAllStandardRuns(sectionRuns, SurveyStandard.STANDARD_TR34_FM_BIT);
        if (TR34_FMruns.length == 0) return;
        final Run run = TR34_FMruns[0];

        // The section calculations read analytics.sectionRuns, so it is set to all TR34 runs of
        // the section first.
        run.analytics.sectionRuns = sliceAllStandardRuns(sectionRuns, SurveyStandard.STANDARD_TR34_FM_BIT); 
        final Double sectionMPV_E = run.calculateSectionNinetyFifthPercentilePropertyE();
        final String strScoreE = Engineering.formatPreciseDouble(sectionMPV_E);      
        final Double sectionMPV_F = run.calculateSectionNinetyFifthPercentilePropertyF();
        final String strScoreF = Engineering.formatPreciseDouble(sectionMPV_F);
        // A section value fails when its magnitude exceeds the stored maximum, which
        // buildCTSProjectDetails (for E) and buildGridSummary (for F) set.
        final boolean isOverdueE = sectionMPV_E != null 
            && run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE < Math.abs(sectionMPV_E);
        final boolean isOverdueF = sectionMPV_F != null 
            && run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyF < Math.abs(sectionMPV_F);
        final String markE = isOverdueE ? "fail" : null;
        final String markF = isOverdueF ? "fail" : null;

        // recalculate the section Property F and E samples
        run.calculateSectionNinetyFifthPercentilePropertyF();
        run.calculateSectionNinetyFifthPercentilePropertyE();

        // Fixed limits in millimetres: at least 95% of samples within 3.5 for F and 8 for E, and
        // all samples within 5.5 for F and 12 for E. Samples are compared by magnitude.
        Double limit95E_2003 = 8.0;
        Double limit95F = 3.5;
        Double limit100E_2003 = 12.0;
        Double limit100F = 5.5;
        
        int limitE95Count = 0;
        int limitF95Count = 0;
        int limitE100Count = 0;
        int limitF100Count = 0;

        for (Double x: run.sectionPropertiesF) 
        {
            if (Math.abs(x) <= limit95F) limitF95Count++;
            if (Math.abs(x) <= limit100F) limitF100Count++;
        }
        for (Double x: run.propsE) 
        {
            if (Math.abs(x) <= limit95E_2003) limitE95Count++;
            if (Math.abs(x) <= limit100E_2003) limitE100Count++;
        }

        // Percentages are rounded, so 19 of 20 gives 95. An empty list divides 0 by 0 in double
        // arithmetic, giving NaN, which Math.round turns into 0.
        final int PERCENT_F_LESS_THAN_3_5 = (int)Math.round(100.0 * limitF95Count / run.sectionPropertiesF.size()); 
        final int PERCENT_F_LESS_THAN_5_5 = (int)Math.round(100.0 * limitF100Count / run.sectionPropertiesF.size()); 
        final int PERCENT_E_LESS_THAN_8 = (int)Math.round(100.0 * limitE95Count / run.propsE.size()); 
        final int PERCENT_E_LESS_THAN_12 = (int)Math.round(100.0 * limitE100Count / run.propsE.size());

        // calculate in-datum percentage
        AtomicInteger numberIn = new AtomicInteger(0);
        AtomicInteger numberAll = new AtomicInteger(0);
        // The 15 mm datum band is converted to inches for comparison with each step's relative
        // elevation. Steps with no elevation count toward the total but not as inside the band.
        double limitDatum = Engineering.convertMillimetresToInches(15.0);
        for (Run r: TR34_FMruns)
        {
            numberAll.addAndGet(r.steps.length);
            for (Step s: r.steps)
            {
                Double y = s.calculateRelativeElevation();
                if (y != null && Math.abs(y) < limitDatum)
                {
                    numberIn.incrementAndGet();
                }
            }
        }

        // Integer division truncates, so 199 in-datum steps out of 200 gives 99 and fails the 100%
        // requirement. Zero steps gives 0.
        final int PERCENT_IN_DATUM = numberAll.get() == 0 ? 0 : numberIn.get()*100 / numberAll.get();

        // The section passes only when all five percentages meet their thresholds.
        final String OVERALL_TR34_FM_RESULT = PERCENT_F_LESS_THAN_3_5 >= 95 
            && PERCENT_F_LESS_THAN_5_5 >= 100
            && PERCENT_E_LESS_THAN_8 >= 95
            && PERCENT_E_LESS_THAN_12 >= 100
            && PERCENT_IN_DATUM >= 100? "passes" : "fails";

        
        // The labels are written into the caption carrying the aria id from buildRunList, so that
        // table must already exist in the output.
        buildAndMoveTo("analysis_summary_" + sectionRuns.get(0).id, r -> 
        {
            label()
                .raw("Levelness E Property ")
                .output()
                    .maybeBuildMark(markE, strScoreE)
                .end("output")
            .end("label");
            label()
                .raw("Flatness F Property ")
                .output()
                    .maybeBuildMark(markF, strScoreF)
                .end("output")
            .end("label");

            label()
                .raw("Section ")
                .text(run.section)
                .raw(" ")
                .output()
                    .raw(OVERALL_TR34_FM_RESULT)
                .end("output")
                .raw(" ")
                .raw(run.tr34_FMStandard.getStandardName())
                .raw(" certification")
            .end("label");
        });

        buildTR34_Free_MovementReports(
            PERCENT_F_LESS_THAN_3_5, 
            PERCENT_F_LESS_THAN_5_5, 
            PERCENT_E_LESS_THAN_8, 
            PERCENT_E_LESS_THAN_12, 
            PERCENT_IN_DATUM, 
            run, 
            TR34_FMruns);
    } // buildTR34_FMSectionCaption(...)




    /**
     * Writes three tables: a summary of the five requirements with pass or fail, the Property F
     * table built from PROPERTY_F_SUMMARY_TABLE, and a per-run Property E table. The percentages
     * come from buildTR34_FMSectionCaption.
     */
    void buildTR34_Free_MovementReports(int PERCENT_F_LESS_THAN_3_5, 
        int PERCENT_F_LESS_THAN_5_5, int PERCENT_E_LESS_THAN_8, 
        int PERCENT_E_LESS_THAN_12, int PERCENT_IN_DATUM, Run run,
        Run[] TR34_FMruns)
    {        
        div();
        div();
            table();
                tr();
                    th("Property");
                    th().klass("above").raw("Limit").end("th");
                    th().klass("above").raw("Required").end("th");
                    th().klass("above").raw("Actual").end("th");
                    th().klass("above").raw("Good?").end("th");
                end("tr");

                tr();
                    th().klass("beside").raw("Flatness").end("th");
                    td("3.5 mm");
                    td(">=95%");
                    td(PERCENT_F_LESS_THAN_3_5 + "%");
                    td(PERCENT_F_LESS_THAN_3_5 >= 95 
                        ? "Pass"
                        : "Fail");
                end("tr");

                tr();
                    th().klass("beside").raw("F (II)").end("th");
                    td("5.5");
                    td("100");
                    td(""+(PERCENT_F_LESS_THAN_5_5));
                    td(PERCENT_F_LESS_THAN_5_5 >= 100 
                        ? "Pass"
                        : "Fail");
                end("tr");

                tr();
                    th().klass("beside").raw("Levelness").end("th");
                    td("8");
                    td(">=95");
                    td(""+(PERCENT_E_LESS_THAN_8));
                    td(PERCENT_E_LESS_THAN_8 >= 95 
                        ? "Pass"
                        : "Fail");
                end("tr");

                tr();
                    th().klass("beside").raw("E (IV)").end("th");
                    td("12");
                    td("100");
                    td(""+(PERCENT_E_LESS_THAN_12));
                    td(PERCENT_E_LESS_THAN_12 >= 100 
                        ? "Pass"
                        : "Fail");
                end("tr");

                tr();
                    th().klass("beside").raw("Datum").end("th");
                    td("15");
                    td("100");
                    td(""+(PERCENT_IN_DATUM));
                    td(PERCENT_IN_DATUM < 100 
                        ? "Fail"
                        : "Pass");
                end("tr");

            end("table");
        end("div");

        div();
            table();
                thead();
                    caption().h3("Flatness Property F (II)").end("caption");
                    // The column list returned with the header row drives the rows below, one row
                    // per TR34 run.
                    List<ReportColumn<Run>> propertyHeaderRow = 
                        buildPropertyTableHeaderRow(PROPERTY_F_SUMMARY_TABLE, run);
                end("thead");
                tbody();
                    buildPropertyTableRows(
                        propertyHeaderRow, 
                        TR34_FMruns
                    );
                end("tbody");
            end("table");
        end("div");
        div();
            table();
                thead();
                    tr();
                        caption().h3("Levelness Property E (IV)").end("caption");
                        th("Run Name");
                        th("Tested");
                        th().text("% of E\n>=95%\n<=3.5 mm\nLimit").end("th");
                        th().text("% of E\n=100%\n<=5.5 mm\nLimit").end("th");
                    end("tr");
                end("thead");
                tbody();

                // Runs with no 95th percentile Property E get a single "too few samples" cell
                // spanning four columns. Otherwise the percentages within 8 and 12 are truncated;
                // for example, 39 of 40 within 8 gives 97.
                for (Run r: TR34_FMruns)
                {
                    List<Double> effs = r.calculatePropertiesE();
                    if (r.tr34_FMStandard.ninetyFifthPercentilePropertyE != null)
                    {
                        int coll95Count = 0;
                        int coll100Count = 0;

                        for (Double x: effs)
                        {
                            if (Math.abs(x) <= 8.0)  coll95Count++;
                            if (Math.abs(x) <= 12.0) coll100Count++;
                        }
                        String strCount = java.lang.Integer.toString(effs.size());
                        final int pc95 = coll95Count*100 / effs.size();
                        final int pc100 = coll100Count*100 / effs.size();

                        String strPc95 = "" + pc95;
                        String strPc100 = "" + pc100;

                        tr();
                            td().text(r.name).end("td");
                            td().text(strCount).end("td");
                            td().text(strPc95).end("td");
                            td().text(strPc100).end("td");
                        end("tr");
                    } 
                    else tr().td().colspan(4).raw("too few samples").end("td").end("tr");
                } // for each TR34 Run

                end("tbody");
            end("table");        
        end("div");

        end("div");

    } // end of buildTR34_Free_MovementReports.


    /*************************************************************************
    * If we can see multiple values for stepSize for one device across this
    * group of Runs, return false.
    *************************************************************************/
    static boolean recalibrateAfterChangingFootSize(List<Run> projectRuns)
    {
        // Step sizes are gathered per database key and device id, and a device with more than one
        // distinct value makes the result false. For example, one device with runs at 12.0 and
        // 10.0 fails. A null step size is stored like any other value, since HashSet accepts null.
        Map<String, Set<Double>> stepSizesByDevice = new HashMap<>();
        for (Run run : projectRuns)
        {
            Double stepSize = run.stepSize;
            String k = run.getDatabaseKey() + "_" + run.deviceId;
            stepSizesByDevice.computeIfAbsent(k, x -> new HashSet<>()).add(stepSize);
        } // for all Runs
        for (Set<Double> stepSizes : stepSizesByDevice.values())
        {
            if (stepSizes.size() > 1)
            {
                return false;
            }
        } // for all step sizes
        return true;
    } // recalibrateAfterChangingFootSize()


    /**
     * Cells follow the header order from buildRunList: name, step size when sizes differ, length
     * when shown, step count, the two ASTM E1155 cells, the two TR34 cells and the EN 15620 cell.
     * Runs missing a standard get blank cells so later columns stay aligned.
     */
    void buildCTSRunRow(Run run, Run ASTM_E1155Run)
    {
        // highlight the selected Run
        boolean isSelected = isRunSelected(run);

        RunIndex runIndex = new RunIndex(run);
        tr();
            td();
                // The selected highlight is left out of the mail edition.
                if (isSelected && edition != Report.Edition.MAIL) classAndTitle("selected");
                buildRunName("", runIndex);
            end("td");

            if (!allStepSizesEqual)
            {
                td();
                    buildCTSStepSize(run);
                end("td");
            }

            if (displayRunLength(this.run))
            {
                td();
                    buildCTSRunLength(run);
                end("td");
            }

            td();
                buildCTSRunStepCount(run);
            end("td");
            run.format1155Statistics(this);
            if (ASTM_E1155Run != null)
            {

                if (run.useASTM_E1155())
                {
                    // Ratings are shown only when both local minima are set; otherwise two blank
                    // cells keep the columns aligned.
                    if (run.minimumLocalValueFloorFlatness != null
                        && run.minimumLocalValueFloorLevelness != null
                    ) 
                    {
                        buildFloorRatingCell(run, run.floorFlatnessStatistics,  
                            run.minimumLocalValueFloorFlatness);
                        buildFloorRatingCell(run, run.floorLevelnessStatistics, 
                            run.minimumLocalValueFloorLevelness);
                    }
                    else
                    {
                        raw("<td></td><td></td>");
                    }
                }
                else 
                {
                    raw("<td></td><td></td>");
                }
            } // if legacyRun
            if (run.useTR34_FM())
            {
                buildCTSTR34_FMCells(run);
            } // if...
            else if (sectionHasTR34_FM)
            {
                raw("<td></td><td></td>");
            }
            if (run.useEN_15620_Class_400())
            {
                buildCTSEN_15620_Class_400Cells(run);
            } // if...
            else if (sectionHasEN_15620_Class_400)
            {
                raw("<td></td>");
            }
        end("tr");
    } // buildCTSRunRow()

    /*************************************************************************
    * Show the Run Length only when the Run's step size differs from the
    * base of its device's first arm.
    *************************************************************************/
    private boolean displayRunLength(Run displayed_run)
    {
        // The length column appears when the run's step size differs from the base of its device's
        // first arm; a null run hides it.
        return displayed_run != null 
            && !Engineering.doubleEquality(
                displayed_run.stepSize, 
                displayed_run.device.arms[0].getBase());
    } // displayRunLength(...)


    /**
     * The count shown is the number of steps minus one, or N/A with no steps, and a custom run
     * length overrides both. When the map has legs, leg 3 must match leg 1's step count and leg 4
     * leg 2's. For example, a leg 3 with 41 steps against 40 adds the warning "should have 40
     * Steps" and a fail mark.
     */
    void buildCTSRunStepCount(Run run)
    {
        String shape = null; // used to mismatch mark a bent leg
        Integer customStepCount = run.getInt(
            "Custom Run Length",
            null
        );
        String stepCount = ""+(run.steps.length - 1 );
        if (run.steps.length == 0)
        {
            stepCount = "N/A";
        }
        if (customStepCount != null)
        {
            stepCount = ""+customStepCount;
        }
        // was the run bent?
        if (sectionMap != null 
            && sectionMap.weDicer.hasLegs()
        ) {
            if (sectionMap.weDicer.isLeg(run, 3)
                && run.steps.length != sectionMap.weDicer.leg1Run.steps.length
            ) {
                String warning = "Run " + run.name + " should have " +  
                    (sectionMap.weDicer.leg1Run.steps.length)
                + " Steps to match " + sectionMap.weDicer.leg1Run.name + ".";
                // Warnings gathered while rows are built are printed by buildWarnings in the
                // footer.
                warnings.add(warning);
                shape = "fail";
            }
            if (sectionMap.weDicer.isLeg(run, 4)
                && run.steps.length != sectionMap.weDicer.leg2Run.steps.length
            ) {
                String warning = "Run " + run.name + " should have " +  
                    (sectionMap.weDicer.leg2Run.steps.length)
                + " Steps to match " + sectionMap.weDicer.leg2Run.name + ".";
                warnings.add(warning);
                shape = "fail";
            }
        } // if the Section has bent legs
        maybeBuildMark(shape, stepCount);
    } // buildCTSRunStepCount()


    void buildCTSStepSize(Run run)
    {
            raw(run.formatStepSize());
    } // buildCTSStepSize()

    // TODO use the runIndex from buildCTSRunRow to build the OK... link
    void buildCTSRunLength(Run run)
    {
        // was the run bent?
        String shape = null; // used to mismatch mark a bent leg
        // The fail mark is set first and then cleared unless the run is diced and longer, in feet,
        // than either matching leg: legs 1 or 3 for west-east, legs 2 or 4 for south-north. Each
        // over-length run also adds a warning.
        if (sectionMap != null 
            && sectionMap.weDicer.hasLegs()
        ) {
            boolean isBentWE = sectionMap.weDicer.isDicedRibRun(run);
            boolean isBentSN = sectionMap.snDicer != null 
                && sectionMap.snDicer.isDicedRibRun(run);
            shape = "fail";
            if (isBentWE
                && ( 
                    run.getRunLengthInFeet() > sectionMap.weDicer.leg1Run.getRunLengthInFeet()
                || run.getRunLengthInFeet() > sectionMap.weDicer.leg3Run.getRunLengthInFeet()
                )
            ) {
                String warning = "Run " + run.name + " is longer than the West-East legs.";
                warnings.add(warning);
            } // if run is longer than the west-east leg(s)
            else if (isBentSN 
                && ( 
                    run.getRunLengthInFeet() > sectionMap.weDicer.leg2Run.getRunLengthInFeet()
                || run.getRunLengthInFeet() > sectionMap.weDicer.leg4Run.getRunLengthInFeet()
                )
            ) {
                String warning = "Run " + run.name + " is longer than the South-North legs.";
                warnings.add(warning);
            } // if run is longer than the south-north leg(s)
            else
            {
                shape = null;
            }
        } // if the Section has bent legs


        maybeBuildMark(shape, run.formatRunLength());
    } // ...buildCTSRunLength()


    /**
     * Writes the separator row and the totals row in header column order. The steps total is
     * followed by the section ratings when an ASTM E1155 run exists, and then by the TR34 and EN
     * 15620 section cells, followed by the gathered warnings.
     */
    void buildCTSSectionTFoot(
        List<Run> sectionRuns,
        String ffColor,
        String sectionFF,
        String flColor,
        String sectionFL,
        int totalSteps
    ) {
        Run legacyRun = findStandardRun(sectionRuns, SurveyStandard.STANDARD_ASTM_E1155_BIT);

        tfoot();
            // A colspan of 99 lets the separator span however many columns the table has.
            raw("<tr><th colspan=\"99\" style=\"border-top: 1px solid black;\"></th></tr>\n");
            tr();
            if (legacyRun != null)
            {
                    raw("<th>F<sub>F</sub> F<sub>L</sub> Sum</th>\n");

                    if (!Project.allStepSizesAreEqual(sectionRuns))
                        raw("<td></td>");
                    
                    if (displayRunLength(this.run)) {
                    raw("<td></td>");
                    }
                
                raw ("<td>" + totalSteps + "</td>");

                // Table Cell: Section Flatness
                td().maybeBuildMark(ffColor, sectionFF).end("td");

                // Table Cell: Section Levelness
                td().maybeBuildMark(flColor, sectionFL).end("td");
            } 
            else
            {
                    raw("<th>Sum</th>\n");
                    if (!Project.allStepSizesAreEqual(sectionRuns))
                    {
                        raw("<td></td>");
                    }
                    if (displayRunLength(this.run)) {
                    raw("<td></td>");
                    }
                 
                raw ("<td>" + totalSteps + "</td>");

            }
            // Table Cell: TR34 Property E
            // find TR34_FM_Run to see if we need to build TR34_FM Table Cells
            Run TR34_FM_Run = findStandardRun(sectionRuns, SurveyStandard.STANDARD_TR34_FM_BIT);
            if (TR34_FM_Run != null)
            {
                buildCTSTR34_FMSectionSummary(sectionRuns, TR34_FM_Run);
            } // if... build TR34 Section Summary Table Cells
            Run EN_15620_Class_400Run = findStandardRun(
                sectionRuns, 
                SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT
            );
            if (EN_15620_Class_400Run != null)
            {
                // The section standard deviation fails when its magnitude exceeds the maximum
                // stored on the first EN 15620 run.
                Double propertyE = EN_15620_Class_400Run.en_15620_Class_400Standard
                    .calculateSectionPropertyEStandardDeviation();
                String strPropertyE = Engineering.formatPreciseDouble(propertyE);      
                String mark = propertyE != null 
                    && Math.abs(propertyE) > EN_15620_Class_400Run.en_15620_Class_400Standard
                        .maximumPropertyEStandardDeviation
                    ? "fail" 
                    : null;
                td();
                    maybeBuildMark(mark, strPropertyE);
                end("td");
            } // if...
        end("tr");
        buildWarnings();
        end("tfoot");
    } // buildCTSSectionTFoot()



    /**
     * The statistic is always formatted with confidence. A fail mark appears only when
     * highlighting failures is on and the rating falls below the tolerance; for example, 18
     * against 20 fails. Excluded runs are shaded as join or unused, except cells showing N/A.
     */
    void buildFloorRatingCell(Run run, ASTM_E1155Statistics runStats, int 
        specifiedTolerance)
    {
        runStats.formatConfidentStatistic(
            true,
            true);
        String strFloorStatistic = runStats.formattedFloorStatistic;
        String mark = runStats.floorRating != null 
            && Coeff.settings.publishHighlightFailures()
            && runStats.floorRating < specifiedTolerance
            ? "fail"
            : null;


        td();

        boolean isNotApplicable = "N/A".equals(strFloorStatistic);
        if (!run.include && !isNotApplicable)
        {
            // mark excluded Runs
            classAndTitle(run.isJoinDonor() ? "join" : "unused");
        }
        maybeBuildMark(mark, strFloorStatistic);
        end("td");
    } // buildFloorRatingCell()

    /**
     * Property E is recalculated and compared with the maximum set in buildCTSProjectDetails. The
     * F maximum is refreshed from the run's floor class before its comparison, and magnitudes
     * above either maximum are marked as failing.
     */
    void buildCTSTR34_FMCells(Run run)
    {
        TR34_FMStandard TR34_FMStan = run.tr34_FMStandard;
        TR34_FMStan.calculateNinetyFifthPercentilePropertyE();
        // Table Cell: 95th Percentile Property E
        String strNinetyFifthPercentilePropertyE = 
            TR34_FMStan.formatNinetyFifthPercentilePropertyE();
        boolean isOverdueE = TR34_FMStan.ninetyFifthPercentilePropertyE != null
            && Math.abs(TR34_FMStan.ninetyFifthPercentilePropertyE) > TR34_FMStan
                .maximumNinetyFifthPercentilePropertyE;
        Double propertyF = run.calculateNinetyFifthPercentilePropertyF();
        String strPropertyF = Engineering.formatPreciseDouble(propertyF);
        
        TR34_FMStan.maximumNinetyFifthPercentilePropertyF = run.getFloorClass()
                .getMaximum95thPercentilePropertyF();
        boolean isOverdueF = propertyF != null
            && Math.abs(propertyF) > TR34_FMStan.maximumNinetyFifthPercentilePropertyF;
        String markE = isOverdueE ? "fail" : null;
        String markF = isOverdueF ? "fail" : null;
        td();
            maybeBuildMark(markE, strNinetyFifthPercentilePropertyE);
        end("td");
        // Table Cell: TR34Property F
        td();
            maybeBuildMark(markF, strPropertyF);
        end("td");
    } // buildCTSTR34_FMCells()



    /**
     * The classification, standard deviation and maximum are recalculated on every call, so the
     * cell reflects the run's current data.
     */
    void buildCTSEN_15620_Class_400Cells(Run run)
    {
        run.calculateEN_15620Classification();
        run.en_15620_Class_400Standard.calculatePropertyEStandardDeviation();
        run.en_15620_Class_400Standard.calculateMaximumPropertyEStandardDeviation();
        String strPropertyE = Engineering.formatPreciseDouble(
            run.en_15620_Class_400Standard.propertyEStandardDeviation);      
        boolean isOverdueE = run.en_15620_Class_400Standard.propertyEStandardDeviation != null
            && Math.abs(run.en_15620_Class_400Standard.propertyEStandardDeviation) 
                > run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation;
        String markE = isOverdueE ? "fail" : null;
        td();
            maybeBuildMark(markE, strPropertyE);
        end("td");
    } // buildCTSEN_15620_Class_400Cells(...)


    /**
     * Unlike the caption, this sets analytics.sectionRuns to every run of the section, not just
     * the TR34 ones, before the section values are calculated.
     */
    void buildCTSTR34_FMSectionSummary(
        List<Run> sectionRuns,
        Run TR34_FM_Run
    ) {        
        TR34_FM_Run.analytics.sectionRuns = sectionRuns.toArray(new Run[0]); 
        // calculate the Auto Warehousing Section Property Es and Effs
        final Double sectionMPV_E = TR34_FM_Run.calculateSectionNinetyFifthPercentilePropertyE();
        final String strScore = Engineering.formatPreciseDouble(sectionMPV_E);      
        final Double sectionMPV_F = TR34_FM_Run.calculateSectionNinetyFifthPercentilePropertyF();
        final String strScoreF = Engineering.formatPreciseDouble(sectionMPV_F);

        final boolean isOverdueE = sectionMPV_E != null 
            && TR34_FM_Run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyE 
                < Math.abs(sectionMPV_E);
        final boolean isOverdueF = sectionMPV_F != null 
            && TR34_FM_Run.tr34_FMStandard.maximumNinetyFifthPercentilePropertyF 
                < Math.abs(sectionMPV_F);

        final String markE = isOverdueE ? "fail" : null;
        final String markF = isOverdueF ? "fail" : null;

        td();
            maybeBuildMark(markE, strScore); // Section Property E cell
        end("td");
        td();
            maybeBuildMark(markF, strScoreF); // Section Property F cell
        end("td");
    } // buildCTSTR34_FMSectionSummary()

    void buildWarnings()
    {
        // The collected warnings go into one footer row spanning all columns, each escaped as text
        // after the "Warning:" label.
        if (!warnings.isEmpty())
                {
            tr().td().colspan(99);
            span().klass("fail").raw("Warning:");
            for (String warning : warnings)
            {
                raw(" ").text(warning);
            } // for all section warnings
            end("span");
        end("td")
                .end("tr");
        } // if there are any section warnings
    } // buildwarnings()


    void buildMapOrIsopleth(boolean isLeftMostColumn)
    {
        if (sectionMap != null)
        {
            sectionMap.buildSVG(isLeftMostColumn);
        }
    }

    void buildReportEnd()
    {
        // In the interactive editions, scroll to the analysis
        // belonging to the selected Run.
        if (edition == Edition.INTERNAL
            || edition == Edition.EDIT)
        {
        // In the internal and edit editions, a deferred script scrolls the row with the selected
        // class into view.
        raw("<script type=\"text/javascript\" defer=\"defer\">document.querySelector('.selected').scrollIntoView({ behavior: 'smooth', block: 'start' });</script>");
    }

        // close out the document
        end("body");
    end("html");

    }

    /**
     * Builds the enlarged map page for one section and returns its title. The accumulators, dicers
     * and sectionMap are prepared in that order before the SVG is drawn without the left-column
     * layout, followed by a toolbar with the retract icon.
     */
    static String renderLargeMap(Run selectedRun, Writer writer, 
        List<Run> runs, Consumer<Report> chartGenerator)
    {
        CombinedTestSectionsReport report = 
            new CombinedTestSectionsReport(writer, runs.toArray(Run[]::new), 
            Edition.INTERNAL);
        report.selectedRunKey = new RunHandle(selectedRun).getKey();
        Coeff.settings.publishingIsopleth(true);
        report.chartGenerator = chartGenerator;
        String title = "Combined " + 
            MarkupUtils.embiggen(runs.get(0).section) 
            + " Section Tests";
        report.calculateFlatnessAndLevelness(runs);
        report.diceRuns(runs);
        report.sectionMap = report.calculateAndBuildMap(runs);
        report.buildMapOrIsopleth(false);
        report.buildButteryBar(() -> 
        {
            // add the retract map icon
            report.raw("""
                <a href="app:retract_section_map"><svg width="24px" height="24px" viewBox="0 0 16 16" xmlns="http://www.w3.org/2000/svg" fill="#000000"><g stroke-width="0"></g><g stroke-linecap="round" stroke-linejoin="round"></g><g id="SVGRepo_iconCarrier"> <path fill-rule="evenodd" d="M6.364 13.5a.5.5 0 0 0 .5.5H13.5a1.5 1.5 0 0 0 1.5-1.5v-10A1.5 1.5 0 0 0 13.5 1h-10A1.5 1.5 0 0 0 2 2.5v6.636a.5.5 0 1 0 1 0V2.5a.5.5 0 0 1 .5-.5h10a.5.5 0 0 1 .5.5v10a.5.5 0 0 1-.5.5H6.864a.5.5 0 0 0-.5.5z"></path> <path fill-rule="evenodd" d="M11 5.5a.5.5 0 0 0-.5-.5h-5a.5.5 0 0 0 0 1h3.793l-8.147 8.146a.5.5 0 0 0 .708.708L10 6.707V10.5a.5.5 0 0 0 1 0v-5z"></path></g></svg></a>
                """);
        });

        report.buildReportEnd();
        report.flush();
        return title;
    } // renderLargeMap()

    /**
     * The contour summary is written when an isopleth run exists, or otherwise only in the
     * left-most column with contour elevations in the map. The property grids and run results
     * follow only when a gap-under-straight-edge run exists, because the method returns early
     * without one.
     */
    void buildSectionSummary(boolean isLeftMostColumn, List<Run> runs)
    {
        Run contourRun = findStandardRun(runs, SurveyStandard.STANDARD_ISOPLETH_BIT);
        
        // render the contour elevations and results map
        if (contourRun == null) {
            if (isLeftMostColumn && sectionMap != null && sectionMap.contourElevations != null) {
                buildContourSummary();
            }
        }
        else
            buildContourSummary();


        Run CEN_TR_17243_Run = findStandardRun(runs, SurveyStandard.STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT);
        if (CEN_TR_17243_Run == null) {
            return;
        }
        if (CEN_TR_17243_Run != null && sectionMap != null) {
            buildPropertySummary(runs.get(0));
        }

        // A missing map is created from the dicers, feeding the west-east dicer all runs first
        // when both dicers are empty.
        if (sectionMap == null)
        {
            if (southNorthDicer.runs.length == 0 && westEastDicer.runs.length == 0) {
                westEastDicer.runs = runs.toArray(Run[]::new);
            }

            if (sectionMap == null) {
                if (southNorthDicer.runs.length == 0 && westEastDicer.runs.length == 0) {
                    westEastDicer.runs = runs.toArray(Run[]::new);
                }
                
                // send all of the section runs into the map for analysis
                sectionMap = new SectionMap(this, westEastDicer, southNorthDicer);    
            }
        }

        buildRunResultsList(runs);
    }

    void buildContourSummary()
    {
        if (sectionMap != null)
        {
            details().summaryRaw("Elevation Map");
                sectionMap.buildContourElevationsTable();
            end("details");

            details().summaryRaw("West East Aspect");
                buildWestEastAspect();
            end("details");

            details().summaryRaw("South North Aspect");
                buildSouthNorthAspect();
            end("details");

            // The contour spread panel is left out of the mail edition and appears only when no
            // tablet id is set or when isScreamoTablet returns true.
            if (edition != Edition.MAIL && (Coeff.tabletId == null || Coeff.isScreamoTablet()))
            {
                details().summaryRaw("Contour Spread");
                    buildContourSpread();
                end("details");
            }
        }
    } // buildContourSummary()


    void buildSouthNorthAspect()
    {
        if (chartGenerator != null && sectionMap != null)
        {
            // aspectDicer must be set before the callback runs, because the chart generator reads
            // it from this report.
            this.aspectDicer = sectionMap.snDicer;
            raw("<figure style=\"display: table-cell; width: 800;\">");
            chartGenerator.accept(this);
            raw("</figure>\n");
        }
    } // buildSouthNorthAspect()


    void buildWestEastAspect()
    {
        if (chartGenerator != null && sectionMap != null)
        {
            aspectDicer = sectionMap.weDicer;
            raw("<figure style=\"display: table-cell; width: 800;\">");
            chartGenerator.accept(this);
            raw("</figure>\n");
        }
    } // buildWestEastAspect()

    void buildContourSpread()
    {
        if (sectionMap == null) return;
        // One table row per matched profile, with one cell per pair whose second location exists,
        // showing both step signatures.
        List<ContourLocation.MatchedProfile> groups = ContourLocation.groupStepsByIsopleth(sectionMap.locations);
        table()
            .style("border-collapse: collapse;")
            .tbody()
            ;
        for (ContourLocation.MatchedProfile profile : groups)
        {
            tr();
                for (Pair<ContourLocation, ContourLocation> pair : profile.locations)
                {
                    if (pair.second != null)
                    {
                        td()
                            .style("border: 1px solid black;")
                            .text(pair.first.step.getSignature())
                            .raw("<br/>")
                            .text(pair.second.step.getSignature())
                        .end("td");
                    }
                }
            end("tr");
        }
        end("tbody")
            .end("table")
            ;
    }



    /*************************************************************************
    * Build the gap spacing inputs and the Property A, B and C grids for
    * this Section.
    *************************************************************************/
    void buildPropertySummary(Run run)
    {
        // The run key tags the input ids and the JavaScript callbacks. The default gaps are 1.2 m
        // and 2.4 m held in feet, and a section stash switches to the run's own spacings. Both are
        // converted back to metres for display, so the defaults show as 1.2 and 2.4.
        String tag = new RunHandle(run).getKey();
        final double defaultShortGapFeet = Engineering.convertMetresToFeet(1.2);
        final double defaultLongGapFeet = Engineering.convertMetresToFeet(2.4);

        final SectionStash ss = DataAccessObject.getFirstSectionStash(
                run.project,
                run.surface,
                run.section
        );
        // JavaScript callbacks for the gap spacing inputs
        String shortGapCallback = "JSInterface.setShortGapSpacing('" + tag + "', this.value);";
        String longGapCallback = "JSInterface.setLongGapSpacing('" + tag + "', this.value);";
        // default gap spacings, in feet
        double short1 = defaultShortGapFeet;
        double long1 = defaultLongGapFeet;

        if (ss != null)
        {
            short1 = run.getShortGapSpacing();
            long1 = run.getLongGapSpacing();
        }
        // convert to metres
        final double short0 = Engineering.convertFeetToMetres(short1);
        final double long0 = Engineering.convertFeetToMetres(long1);
        // Only the edit edition shows editable inputs. Both keyup and input call the interface
        // with the run key and the new value.
        if (edition == Edition.EDIT)
        {
            label().raw("Short Gap Spacing ");
                input()
                    .id("short_gap_spacing_" + tag)
                    .type("number");
                    onkeyup(shortGapCallback);
                    oninput(shortGapCallback);
                    value("" + short0);
                end("input");
            end("label");
            label().raw("Long Gap Spacing ");
                input()
                    .id("long_gap_spacing_" + tag)
                    .type("number");
                    onkeyup(longGapCallback);
                    oninput(longGapCallback);
                    value("" + long0);
                end("input");
            raw(" metres");
            end("label");
        }
        details().summaryRaw("WE Property Ai Aii 1.2 m 2.4 m");
            buildWestEastPropertyAGrid();
        end("details");
        details().summaryRaw("SN Property Ai Aii 1.2 m 2.4 m");
            buildSouthNorthPropertyAGrid();
        end("details");

        // The short gauge uses a 4.5 mm limit and the long gauge 6.5 mm. The west-east grids
        // project the west-east dicer onto itself, while the south-north grids project the
        // south-north dicer against it.
        details();
        summaryRaw("WE Property Bi " + short0 + " m Gauge");
            buildPropertyBiGrid(sectionMap.weDicer, sectionMap.weDicer, short0,  
                4.5);
        end("details");
        details();
        summaryRaw("WE Property Bii " + long0 + " m Gauge");
            buildPropertyBiGrid(sectionMap.weDicer, sectionMap.weDicer, long0, 
                6.5);
        end("details");

        details();
        summaryRaw("SN Property Bi " + short0 + " m Gauge");
            buildPropertyBiGrid(sectionMap.weDicer, sectionMap.snDicer, short0, 
                4.5);
        end("details");
        details();
        summaryRaw("SN Property Bii " + long0 + " m Gauge");
            buildPropertyBiGrid(sectionMap.weDicer, sectionMap.snDicer, long0, 
                6.5);
        end("details");

        details().summaryRaw("Property C 3x3 m Grid");
            buildPropertyCGrid(sectionMap.weDicer, sectionMap.snDicer, long0, 
                6.5, run);
        end("details");
    } // buildPropertySummary()


    /**
     * The heading range ends at the west-east dicer's run count plus one; for example, six entries
     * give "0-7". Below it come a fixed table of the Ai and Aii limits and a results table whose
     * three rows contain only dashes.
     */
    void buildWestEastPropertyAGrid()
    {


        int nRuns = sectionMap.weDicer.runs.length;
        h3()
            .raw("West to East Runs 0-" + (nRuns+1))
        .end("h3");
        table();
            thead();
                tr();
                    th("Auto Warehousing");
                    th("Specification");
                    th("Limit");
                end("tr");
            end("thead");
            tbody();

                tr();
                    td().raw("Property Ai").end("td");
                    td().raw("Dev. 1.2 Metre Gauge").end("td");
                    td().raw("3.50 mm").end("td");
                end("tr");
                tr();
                    td().raw("Property Aii").end("td");
                    td().raw("Dev. 2.4 Metre Gauge").end("td");
                    td().raw("5.50 mm").end("td");
                end("tr");
            end("tbody");

        end("table");
        // table header
        p().end("p");
        table();
        // results table header
        thead();
            tr();
                th().raw("Run").end("th");
                th().raw("Property").end("th");
                th().raw("Total Defects").end("th");
                th().raw("Total Failing Locations").end("th");
                th().raw("Distance").end("th");
                th().raw("Gap").end("th");
                th().raw("Failure").end("th");
            end("tr");

        end("thead");
        tbody();
            tr();
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");
            tr();
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");        

            tr();
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");        
        end("tbody");
        end("table");
    }  // buildWestEastPropertyAGrid()


    /**
     * Same layout as the west-east grid, with the heading count also taken from the west-east
     * dicer.
     */
    void buildSouthNorthPropertyAGrid()
    {


        int nRuns = sectionMap.weDicer.runs.length;
        h3()
            .raw("South to North Runs 0-" + (nRuns+1))
        .end("h3");
        table();
            thead();
                tr();
                    th().raw("Auto Warehousing").end("th");
                    th().raw("Specification").end("th");
                    th().raw("Limit").end("th");
                end("tr");
            end("thead");
            tbody();
                tr();
                    td().raw("Property Ai").end("td");
                    td().raw("Dev. 1.2 Metre Gauge").end("td");
                    td().raw("3.50 mm").end("td");
                end("tr");
                tr();
                    td().raw("Property Aii").end("td");
                    td().raw("Dev. 2.4 Metre Gauge").end("td");
                    td().raw("5.50 mm").end("td");
                end("tr");
            end("tbody");

        end("table");
        // table header
        p().end("p");
        table();
        // results table header
        thead();
            tr();
                th().raw("Run").end("th");
                th().raw("Property").end("th");
                th().raw("Total Defects").end("th");
                th().raw("Total Failing Locations").end("th");
                th().raw("Distance").end("th");
                th().raw("Gap").end("th");
                th().raw("Failure").end("th");
            end("tr");

        end("thead");
        tbody();
            tr();
                td().raw("TODO").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");
            tr();
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");        

            tr();
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
                td().raw("--").end("td");
            end("tr");        
        end("tbody");
        end("table");
    } // buildSouthNorthPropertyAGrid()


    /**
     * Columns step by the gauge in feet up to the longest run plus one gauge, with a blank header
     * after each to pair with the two cells buildGap writes. For example, a longest run of 10 ft
     * and a 1.2 m gauge (3.937 ft) give labels at 0, 1.2, 2.4 and 3.6 m.
     */
    void buildPropertyBiGrid(WestEastDicer weDicer, IDicer iDicer, double 
        gauge, double limit)
    {
        List<Run> projection = iDicer.arrangeDicedRuns(weDicer);
        var maxLength = calculateLongestRun(projection);
        double gauge2 = Engineering.convertMetresToFeet(gauge);

        // use the first diced Run for the spacing label
        Run run = this.run;
        // The first non-null diced run supplies the spacing label, falling back to the current
        // run. When neither exists, nothing is written.
        for (Run dr: iDicer.runs)
        {
            if (dr != null)
            {
                run = dr;
                break;
            }
        }

        if (run == null) return;
        double start = run.getWestEastSpacing();

        // Eight non-breaking spaces pad the start of the vertical side label.
        String destination = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0West > East Runs " 
            + Engineering.formatDoubleOrNull(Engineering.convertFeetToMetres(start), Engineering.DOUBLE_FORMAT) +
            " Metre Spacing";
        h3()
            .raw("Property Bi " + gauge + " m Gauge - Limit " + limit + " mm")
        .end("h3");        
        div()
            .style("display: flex;");
            h3()
                .style(STUPID_VERTICAL_GUTTER_TEXT)
                .raw(destination)
            .end("h3");
            div();
                table()
                    .style("border-spacing: 0;");

                    thead();
                        tr();
                        th().raw(iDicer.orientation.toUpperCase() + " \u2192").end("th");
                        for (double q = 0; q <= maxLength + gauge2; q += gauge2)
                        {
                            double q2 = Engineering.convertFeetToMetres(q);
                            String strQ = Engineering.SIMPLER_DECIMAL.format(q2);
                            th().raw(strQ).end("th");
                            th().raw(" ").end("th");
                        }
                        end("tr");
                    end("thead");
        tbody();
            // Empty slots in the projection become a single "--" cell.
            for (Run r : projection)
            {
                 tr();
                if (r != null)
                {
                    buildPropertyBiGridRun(r, gauge, limit);
                }
                else td().text("--").end("td");
                end("tr");
            } // for all Runs
            end("tbody");
        end("table");
        end("div");
        end("div");
    } // buildPropertyBiGrid()


    /**
     * Writes the name cell and then one buildGap pair per gauge step while the position is below
     * the run length. For example, 10 ft at 3.937 ft per gauge gives gaps at 0, 3.94 and 7.87.
     */
    void buildPropertyBiGridRun(Run r, double gauge, double limit)
    {
        double gauge2 = Engineering.convertMetresToFeet(gauge);
        final var runLength = r.getRunLengthInFeet();
            td();
            buildRunName("", new RunIndex(r));
            end("td");
            for (double q = 0; q < runLength; q += gauge2)
            {
                buildGap(r, q, gauge2, limit);
            }
    } // buildPropertyBiGridRun()


    /**
     * Walks the run one gauge at a time. At each position it writes, for every step returned by
     * calculateThreeMetres, an idealised elevation cell and a "C" cell, counting readings within
     * plus or minus 20 mm converted to inches. It then computes the rounded percentage and the
     * straight-edge gap for the window.
     */
    void buildPropertyCGridRun(Run r, double gauge, double limit)
    {
        double gauge2 = Engineering.convertMetresToFeet(gauge);
        final var runLength = r.getRunLengthInFeet();
        td();
            buildRunName("", new RunIndex(r));
        end("td");

            double q = 0;
            while (q < runLength)
            {
                Double ideal = r.calculateIdealizedElevation(q);
                String strIdeal = r.device.formatShortUnits(ideal);
                
                // Feet become inches and are divided by the step size to give step indices,
                // truncated. For example, q = 0 with a 3.937 ft gauge and a 12 in step gives
                // indices 0 and 3.
                int qi = (int)(Engineering.convertFeetToInches(q) / r.stepSize);
                q += gauge2;
                int qn = (int)(Engineering.convertFeetToInches(q) / r.stepSize);

                List<Step> steps = r.calculateThreeMetres();
                double limitPropertyC = Engineering.convertMillimetresToInches(20.0);
                int cnt = 0;
                for (Step s : steps)
                {
                    Double y = s.readings[0].elevation;
                    td().style("background-color: silver;");
                        raw(strIdeal);
                    end("td");

                                        td();
                        maybeBuildMark(null, "C");
                    end("td");
                    
                    if (y >= -limitPropertyC && y <= limitPropertyC) cnt++;
                }

                String o = "";
                if (steps.size() != 0)
                {
                    // Adding 0.5 before truncation rounds half up; 19 of 20 gives 95.
                    int x95 = (int)((cnt * 100. / steps.size()) + 0.5);
                    String mark = null;
                    o = "" + x95;
                    if (r.name.toLowerCase().contains("bias"))
                    {
                        mark = null;
                    }
                }

                // The gap is calculated only when the window's end index lies inside the run's
                // steps.
                if (qn < r.steps.length)
                {
                    GapUnderStraightEdge gues = GapUnderStraightEdge
                        .calculateUpperConvexHullLine(r, qi, qn);
                    if(gues != null) r.device.formatShortUnits(gues.maxGap);
                    
                    String mark = gues != null && gues.maxGap > Engineering
                            .convertMillimetresToInches(limit)
                        ? "fail"
                        : null;
                }                
            }
    } // buildPropertyCGridRun()




    /**
     * The window runs from the step at position q to the step one gauge later. When the end index
     * falls past the last step, no cells are written, so a row can end before the header does.
     */
    void buildGap(Run r, double q, double gauge2, double limit)
    {
        Double ideal = r.calculateIdealizedElevation(q);
        String strIdeal = r.device.formatShortUnits(ideal);
        
        int qi = (int)(Engineering.convertFeetToInches(q) / r.stepSize);
        q += gauge2;
        int qn = (int)(Engineering.convertFeetToInches(q) / r.stepSize);
        q -= gauge2;
        if (qn < r.steps.length)
        {
            GapUnderStraightEdge gues = GapUnderStraightEdge
                .calculateUpperConvexHullLine(r, qi, qn);
            String strMaxGap = gues != null ? r.device.formatShortUnits(gues.maxGap) : "--";
            // The gap fails when it exceeds the limit converted from millimetres to inches; for
            // example, 4.5 mm is about 0.177 in.
            String mark = gues != null && gues.maxGap > Engineering
                    .convertMillimetresToInches(limit)
                ? "fail"
                : null;

            td().style("background-color: silver;");
                raw(strIdeal);
            end("td");
            td();
                maybeBuildMark(mark, strMaxGap);
            end("td");
        }
    } // buildGap()


    /**
     * Writes a note and the map's Property C table, then a grid laid out like the Bi grids. Header
     * columns step by the gauge argument, while every row is built with a 3.0 m gauge and a 20 mm
     * limit.
     */
    void buildPropertyCGrid(WestEastDicer weDicer, IDicer iDicer, double 
        gauge, double limit, Run r)
    {
        raw("<em>Note:  We will soon merge these tables</em>");
        sectionMap.buildPropertyCTable(r);

        List<Run> projection = iDicer.arrangeDicedRuns(weDicer);
        var maxLength = calculateLongestRun(projection);
        double gauge2 = Engineering.convertMetresToFeet(gauge);

       
        Run run = this.run;
        for (Run dr: iDicer.runs)
        {
            if (dr != null)
            {
                run = dr;
                break;
            }
        }

        if (run == null) return;
        double start = run.getWestEastSpacing();

        String destination = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0West > East Runs " 
            + Engineering.formatDoubleOrNull(Engineering.convertFeetToMetres(start), Engineering.DOUBLE_FORMAT) 
            + " Metre Spacing";
        h3()
            .raw("Property C 3 m Gauge - Limit 20.0 mm")
        .end("h3");        
        div()
            .style("display: flex;");

            h3()
                .style(STUPID_VERTICAL_GUTTER_TEXT)
                .raw(destination)
            .end("h3");
            div();
                table()
                    .style("border-spacing: 0;");

                    thead();
                        tr();
                        th().raw(iDicer.orientation.toUpperCase() + " \u2192").end("th");
                        for (double q = 0; q <= maxLength + gauge2; q += gauge2)
                        {
                            double q2 = Engineering.convertFeetToMetres(q);
                            String strQ = Engineering.SIMPLER_DECIMAL.format(q2);
                            th().raw(strQ).end("th");
                            th().raw(" ").end("th");
                        }
                        end("tr");
                    end("thead");
        tbody();
            for (Run r2 : projection)
            {
                 tr();
                if (r2 != null)
                {
                    buildPropertyCGridRun(r2, 3.0, 20);
                }
                else td().text("--").end("td");
                end("tr");
            } // for all Runs
            end("tbody");
        end("table");
        end("div");
        end("div");
    } // buildPropertyCGrid()


    /**
     * Lists each distinct, non-empty device name once, separated by commas, then the project,
     * surface and section of the first run, then one collapsible results panel per run.
     */
    void buildRunResultsList(List<Run> runs) {

        Run run = runs.get(0);
        List<String> devices = new ArrayList<String>();

        details();

        summaryRaw("Run Results");
        label().raw("Devices ");
        boolean needsSeparator = false;
        for (Run r : runs)
        {
            String device = r.device.name;
            if (!device.isEmpty() && !devices.contains(device))
            {
                if (needsSeparator) raw(", ");
                buildOutput(device);
                devices.add(device);
                needsSeparator = true;
            }
        }
        end("label");
        buildLabelOutput("Project", run.project);
        buildLabelOutput("Surface", run.surface);
        buildLabelOutput("Section", run.section);

        for (Run r: runs) buildTranscludedRunResults(r);
        
        // Bent legs are shown only when there are four legs with the first one present, and any
        // later leg is missing or any leg is not natural.
        if (westEastDicer != null
            && westEastDicer.legs != null
            && westEastDicer.legs.size() == 4
            && westEastDicer.legs.get(0) != null
        ) {
            var leg1 = westEastDicer.legs.get(0);
            var leg2 = westEastDicer.legs.get(1);
            var leg3 = westEastDicer.legs.get(2);
            var leg4 = westEastDicer.legs.get(3);
            // show the bent legs if any leg is missing or not natural
            if (!leg1.analytics.natural 
                || leg2 == null || !leg2.analytics.natural
                || leg3 == null || !leg3.analytics.natural
                || leg4 == null || !leg4.analytics.natural
            ) {
                buildTranscludedBentLegs();
            }
        }
        end("details");

    } // buildRunResultsList()


    void buildTranscludedBentLegs()
    {
        // Nothing is written unless the box run and all four leg runs are set. The donor name
        // comes first, then each leg's panel, and each leg goes to runOnExtraLegs when TSV
        // publishing is on.
        if (westEastDicer.boxRun == null
            || westEastDicer.leg1Run == null
            || westEastDicer.leg2Run == null
            || westEastDicer.leg3Run == null
            || westEastDicer.leg4Run == null
        ) return;

        buildRunName("Donor ", new RunIndex(westEastDicer.boxRun));

        boolean publishTSV = Coeff.settings.publishTSVReports();
        for (Run leg: westEastDicer.legs)
        {
            buildTranscludedRunResults(leg);
            if (publishTSV) runOnExtraLegs.accept(leg);
        }
    }

    // embed a Run's results table in a collapsible panel
    void buildTranscludedRunResults(Run r)
    {
            // A separate RunReport writes to the same writer inside the details element, with its
            // caption holding the run name as a heading.
            details().summary(r.name);
            RunReport runReport = new RunReport(r, writer, edition);
            runReport.transcludedPanel = true;
            RunIndex runIndex = new RunIndex(r);
            runReport.buildRunResultsTable(() ->
            {
                runReport.caption();
                runReport.h2();
                runReport.buildRunName("", runIndex);
                runReport.end("h2");
                runReport.end("caption");
            });
        end("details");
    }


    @Override
    boolean isCombinedTestSectionsReport()
    {
        return true;
    } // isCombinedTestSectionsReport()



    public final static Comparator<Run> RUN_COMPARATOR = (r0, r1) ->
    {
        // Concatenating an empty string turns a null name into "null". After normalising, names
        // are compared in the default locale at primary strength, so case and accents are ignored;
        // "Run 2" and "run 2" compare equal. A new collator is created for every comparison.
        String c0 = r0.name + "";
        String c1 = r1.name + "";
        // impedance match LOCALE-specific collating sequences 
        String s0 = RunIndex.normalize(c0);
        String s1 = RunIndex.normalize(c1);

        Collator numericCollator = Collator.getInstance(Locale.getDefault());
        numericCollator.setStrength(Collator.PRIMARY);
        return numericCollator.compare(s0, s1);
    }; // RUN_COMPARATOR


    /**
     * Header "Run" with the run name escaped as text.
     */
    static final ReportProperty<Run> PROPERTY_RUN_NAME = new ReportProperty<Run>(
        c -> c.raw("Run"),
        c -> c.text(c.run.name)
    );

    /**
     * The tested count is the number of Property F samples calculated for the run.
     */
    static final ReportProperty<Run> PROPERTY_F_SUMMARY_TABLE_TESTED_COUNT = new ReportProperty<Run>(
        c -> c.raw("Tested"),
        c -> c.raw("" + c.run.calculatePropertiesF().size())
    );

    /**
     * Counts samples with magnitude up to 3.5, stores the run's 95th percentile Property F, and
     * when it exists prints the truncated percentage; for example, 18 of 20 gives 90. Without it,
     * the cell spans two columns and reports fewer than 4 samples or an error.
     */
    static final ReportProperty<Run> PROPERTY_F_SUMMARY_TABLE_HIT_95 = new ReportProperty<Run>(
        c -> c.raw("% of F\n&gt;=95%\n&lt;=3.5 mm\nLimit"),
        c -> {
            List<Double> effs = c.run.calculatePropertiesF();
            int collected = 0;
            for (Double x: effs) if (Math.abs(x) <= 3.5)  collected++;
            c.run.tr34_FMStandard.ninetyFifthPercentilePropertyF =
                c.run.calculateNinetyFifthPercentilePropertyF();
            if (c.run.tr34_FMStandard.ninetyFifthPercentilePropertyF != null)
            {
                String pc95 = "" + collected*100 / effs.size();
                c.report.text(pc95);
            }
            else c.report.colspan(2).raw(effs.size() < 4 ? " fewer than 4 samples" : "error");
        }
    );

    /**
     * Same as the 95% column, counting samples with magnitude up to 5.5.
     */
    static final ReportProperty<Run> PROPERTY_F_SUMMARY_TABLE_HIT_100 = new ReportProperty<Run>(
        c -> c.raw("% of F\n=100%\n&gt;=5.5 mm\nLimit"),
        c -> {
            List<Double> effs = c.run.calculatePropertiesF();
            int collected = 0;
            for (Double x: effs) if (Math.abs(x) <= 5.5)  collected++;
            c.run.tr34_FMStandard.ninetyFifthPercentilePropertyF =
                c.run.calculateNinetyFifthPercentilePropertyF();
            if (c.run.tr34_FMStandard.ninetyFifthPercentilePropertyF != null)
            {
                String pc100 = "" + collected*100 / effs.size();
                c.report.text(pc100);
            }
            else c.report.colspan(2).raw(effs.size() < 4 ? " fewer than 4 samples" : "error");
        }
    );

    /**
     * The list order fixes the column order of the Property F table built in
     * buildTR34_Free_MovementReports.
     */
    static List<ReportProperty<Run>> PROPERTY_F_SUMMARY_TABLE = List.of(
        PROPERTY_RUN_NAME,
        PROPERTY_F_SUMMARY_TABLE_TESTED_COUNT,
        PROPERTY_F_SUMMARY_TABLE_HIT_95,
        PROPERTY_F_SUMMARY_TABLE_HIT_100
    );

}
