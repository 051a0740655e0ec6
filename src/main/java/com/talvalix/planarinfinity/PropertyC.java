/*
 * Computes Property C figures for a run from its three-metre steps, using each step's first
 * reading elevation in inches. Per run these are the lowest and highest elevation in millimetres
 * and the rounded percentage within ±20 mm. A static column table renders these per run, and a
 * section-wide builder pools passing steps across a section's runs into a captioned success
 * percentage.
 */
package com.talvalix.planarinfinity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

class PropertyC {

    /**
     * Columns in order: run name, lowest mm, highest mm, passing percent. The percent sign is
     * appended only on the row whose index is 0; other rows pass null to raw.
     */
    static final List<ReportProperty<Run>> PROPERTY_C_TABLE = Arrays.asList(

        new ReportProperty<Run>(c -> c.raw("Run"),
                c -> c.report.buildRunName("", new RunIndex(c.run))),

        new ReportProperty<Run>(c -> c.raw("Lowest\nmm"),
                c -> c.text(new PropertyC(c.run).minElevationMM())),

        new ReportProperty<Run>(c -> c.raw("Highest\nmm"),
                c -> c.text(new PropertyC(c.run).maxElevationMM())),

        new ReportProperty<Run>(c -> c.raw("Passing\nCs %"),
                c -> c.text(new PropertyC(c.run).within20mmPercent())
                .raw(c.myIndex == 0 ? "%" : null))
    );

    PropertyC(Run run) { this.run = run; }

    String minElevationMM() {
        // The starting value sits above any plausible elevation so that the first step replaces
        // it. Every step's first reading is compared.
        double elevation = 100001;
        for (Step step : run.calculateThreeMetres())
            if (elevation > step.readings[0].elevation) elevation = step.readings[0].elevation;
        return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(elevation));
    }

    String maxElevationMM() {
        double elevation = -100001;
        for (Step step : run.calculateThreeMetres())
            if (elevation < step.readings[0].elevation) elevation = step.readings[0].elevation;
        return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(elevation));
    }

    /**
     * Returns "--" when there are no three-metre steps, so the table never divides by zero.
     */
    String within20mmPercent() {
        List<Step> steps = run.calculateThreeMetres();
        if (steps.isEmpty()) return "--";

        // The ±20 mm band is converted to inches because elevations are stored in inches, which
        // comes to about 0.787 in.
        double plusMinus20mm = Engineering.convertMillimetresToInches(20);
        int passing = 0;
        for (Step step : steps) {
            double elevation = step.readings[0].elevation; // in inches, not mm
            if (elevation >= -plusMinus20mm && elevation <= plusMinus20mm) ++passing;
        }
        // Rounds half up. For example, 7 passing of 9 steps gives 77.78 + 0.5, which truncates to
        // 78.
        int percent = (int) (passing * 100.0 / steps.size() + 0.5);
        return percent + "";
    }

    Run run;

    /**
     * Returns a caption builder that is evaluated when the report runs it, so it reads sectionRuns
     * at that moment. The anchor links to the property summary element for sectionRunId.
     */
    static Consumer<Report> accumulateSectionPropertyC(long sectionRunId, List<Run> sectionRuns) {
        return report -> {

            double plusMinus20mm = Engineering.convertMillimetresToInches(20);
            int passing = 0;
            int total = 0;
            // Runs whose lower-cased name contains "bias" or "leg" are skipped, as are runs
            // without three-metre steps.
            for (Run run : sectionRuns) {
                // Suppress components of a join from various property tables elsewhere,
                if (run.name.toLowerCase().contains("bias") || run.name.toLowerCase().contains("leg"))
                    continue;
                List<Step> steps = run.calculateThreeMetres();
                if (steps.isEmpty()) continue;

                int runPassing = 0;
                for (Step step : steps) {
                    double elevation = step.readings[0].elevation; // in inches, not mm
                    if (elevation >= -plusMinus20mm && elevation <= plusMinus20mm) ++runPassing;
                }
                if (!run.name.toLowerCase().contains("bias")) {
                    // Passing and total counts pool steps across runs rather than averaging run
                    // percentages. For example, 9 of 10 plus 1 of 10 gives 50, not an average of
                    // per-run rates.
                    passing += runPassing;
                    total += steps.size();
                }
            }
            // Yields 0 when no run contributed steps, rounding half up otherwise.
            int percent = (total > 0) ? (int) (passing * 100.0 / total + 0.5) : 0;
            // The caption is placed on top and holds the success label, its value, and a link icon
            // with a down arrow.
            report.caption().style("caption-side: top;");
            report.buildLabelOutput("Total Section Property C Success", percent + "%");
            report.raw(" <a href=\"#property_summary_" + sectionRunId + "\"" +
" style=\"display: inline-flex; flex-direction: column; align-items: center; line-height: 0; font-size: 1.2em; text-decoration: none;\">" +
                        "\n\ud83d\udcd1" + "<span style=\"margin-top: +0.2em;\">\u21e9</span>\n</a>");
            report.end("caption");
        };
    }

}
