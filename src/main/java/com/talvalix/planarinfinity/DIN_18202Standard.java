/*
 * Applies the DIN 18202 flatness standard to a survey run's report. Unpublished reports get
 * warnings when the device is not metric or its base is neither 250 nor 300 mm. For the
 * longitudinal arm, a preview lists the tolerance for each offset, and any other report gets a
 * statistics table. The table's six columns are ReportProperty objects that read the run's DIN
 * 18202 difference array at the column's index and mark results against the tolerance from
 * calculateDIN_18202Deviation.
 */
package com.talvalix.planarinfinity;

import java.util.List;

final class DIN_18202Standard extends SurveyStandard {
    static final int ONE_METRE = 1;
    static final int FOUR_METRES = 4;
    static final int TEN_METRES = 10;
    static final int FIFTEEN_METRES = 15;

    /**
     * Offsets in metres, iterated in this order when the preview prints one limit line per offset.
     */
    final int[] ALL_METRES = new int[]{ONE_METRE, FOUR_METRES, TEN_METRES, FIFTEEN_METRES};

    /**
     * Tolerances in millimetres, paired one-to-one with the offset constants above through
     * calculateDIN_18202Deviation.
     */
    static final int DIN_18202_ONE_METRE_DEVIATION = 3;
    static final int DIN_18202_FOUR_METRE_DEVIATION = 9;
    static final int DIN_18202_TEN_METRE_DEVIATION = 12;
    static final int DIN_18202_FIFTEEN_METRE_DEVIATION = 15;

    DIN_18202Standard(RunRecord run) { super(run); }
    @Override
    String getStandardName() { return "DIN "+getShortName(); }
    @Override
    String getShortName() { return "18202"; }
    @Override
    int getStandardBit() { return STANDARD_DIN_18202_BIT; }

    @Override
    void buildStandardVerbiage(RunReport report, RunRecord run) {
        // Both checks are skipped once the report is published, so only drafts carry the warnings.
        if (!report.isPublished()) {
            if (!run.device.metrics) {
                report.raw("<div>Warning: DIN 18202 works best with Metrics.</div>\n");
            }
            // The base is compared in inches, so 250 mm and 300 mm are converted to inches before
            // the tolerance-aware comparison; any other base triggers the warning.
            if (!Engineering.doubleEquality(run.device.longitudinalBase, Engineering.convertMillimetresToInches(250.0)) &&
                    !Engineering.doubleEquality(run.device.longitudinalBase, Engineering.convertMillimetresToInches(300.0))) {
                report.raw("<div>Warning: DIN 18202 requires a Base of 250 or 300 mm.</div>");
            }
        }
    }

    @Override
    void buildStandardArmVerbiage(Report report, RunRecord.RunArm runArm) {
        // Only the longitudinal arm gets DIN 18202 text; other arms produce nothing here.
        if (runArm.getArm().isLongitudinalArm()) {
            if (report.isPreview()) {
                for (var metre: ALL_METRES) {
                    report.raw(getDIN_18202LimitVerbiage(runArm.getRun(), metre));
                }
            }
            else {
                buildDIN_18202Statistics(report, (Run) runArm.getRun());
            }
        }
    }

    static final ReportProperty<Run> DIN_TABLE_OFFSET =
            new ReportProperty<>(column -> column.raw("Offset\nmetres"),
                    column -> {
                        // myIndex selects which entry of the run's difference array this cell
                        // shows, so it must be within that array's bounds.
                        Integer myIndex = (Integer) column.myIndex;
                        DIN_18202Differences[] differences = column.run.getDIN_18202_DIFFS();
                        String limit = column.run.formatMetreLimit(differences[myIndex].metres);
                        column.report.style("text-align: center;").raw(limit);
                    });
    static final ReportProperty<Run> DIN_TABLE_STEP =
            new ReportProperty<>(column -> column.raw("Step"),
                    column -> {
                        Integer myIndex = (Integer) column.myIndex;
                        column.raw(""+column.run.getDIN_18202_DIFFS()[myIndex].maximumDifferenceStep);
                    });
    static final ReportProperty<Run> DIN_TABLE_DISTANCE =
            new ReportProperty<>(column -> column.raw("Distance\n"+column.run.device.getLongUnit()),
                    column -> {
                        Integer myIndex = (Integer) column.myIndex;
                        DIN_18202Differences[] differences = column.run.getDIN_18202_DIFFS();
                        // A null distance prints "N/A" rather than a formatted value.
                        column.raw(differences[myIndex].maximumDifferenceDistance == null ?
                                "N/A" : column.run.formatStepDistance(differences[myIndex].maximumDifferenceDistance));
                    });
    static final ReportProperty<Run> DIN_TABLE_MAX_DIFF =
            new ReportProperty<>(column -> column.raw("Maximum\nDifference"),
                    column -> {
                        Integer myIndex = (Integer) column.myIndex;
                        DIN_18202Differences[] differences = column.run.getDIN_18202_DIFFS();
                        // converts the stored difference to millimetres in place before display
                        differences[myIndex].maximumDifference = Engineering.convertInchesToMillimetres(
                                differences[myIndex].maximumDifference);
                        String text = Engineering.formatDoubleOrNull(differences[myIndex].maximumDifference,
                                Engineering.MILLIMETRE_FORMAT);
                        String mark = null;
                        // Passing the entry's metres returns its tolerance, for example 9 for 4
                        // metres, so a converted difference of 10.2 mm is marked "fail". An
                        // unlisted offset yields a limit of 0, which makes any positive difference
                        // fail.
                        if (differences[myIndex].maximumDifference > calculateDIN_18202Deviation(
                                differences[myIndex].metres)) {
                            mark = "fail";
                        }
                        column.report.maybeBuildMark(mark, text);
                    });
    static final ReportProperty<Run> DIN_TABLE_LIMIT_MM =
            new ReportProperty<>(column -> column.raw("Limit\nmm"),
                    column -> {
                        DIN_18202Differences[] differences = column.run.getDIN_18202_DIFFS();
                        column.raw("" + calculateDIN_18202Deviation(differences[(Integer) column.myIndex].metres));
                    });
    static final ReportProperty<Run> DIN_TABLE_GOODNESS =
            new ReportProperty<>(column -> column.raw("Good\n%"),
                    column -> {
                        DIN_18202Differences[] differences = column.run.getDIN_18202_DIFFS();
                        // Passes only when the entry has no bad readings at all; the percentage
                        // has its "%" removed because the header already carries it.
                        String mark = (differences[(Integer) column.myIndex].badCount == 0 ? "pass" : "fail");
                        String text = Engineering.replaceString(Engineering.formatPercent(
                                differences[(Integer) column.myIndex].percentGood), "%", "");
                        column.report.maybeBuildMark(mark, text);
                    });

    /**
     * List order sets the left-to-right column order of the table.
     */
    static final List<ReportProperty<Run>> DIN_TABLE_PROPERTIES = List.of(
            DIN_TABLE_OFFSET,
            DIN_TABLE_STEP,
            DIN_TABLE_DISTANCE,
            DIN_TABLE_MAX_DIFF,
            DIN_TABLE_LIMIT_MM,
            DIN_TABLE_GOODNESS
    );

    /**
     * Builds the header once from the property list, then emits four body rows that all reuse that
     * header row.
     */
    static void buildDIN_18202Statistics(Report report, Run run) {
        List<ReportProperty<Run>> properties = DIN_TABLE_PROPERTIES;
        Device.Arm arm = run.device.arms[0];
        report.table().klass("statistics_din_18202_"+arm.getDeviceName());
            report.thead();
                var headerRow = report.buildPropertyTableHeaderRow(properties, report.run);
            report.end("thead");
            report.tbody();
                report.buildPropertyTableRow(headerRow, run);
                report.buildPropertyTableRow(headerRow, run);
                report.buildPropertyTableRow(headerRow, run);
                report.buildPropertyTableRow(headerRow, run);
            report.end("tbody");
        report.end("table");
    }

    static String getDIN_18202LimitVerbiage(RunRecord run, int metres) {
        // For example, 4 metres produces the formatted offset followed by " metre limit 9 mm" and
        // a line break.
        return run.formatMetreLimit(metres)+" metre limit "+calculateDIN_18202Deviation(metres)+" mm<br/>";
    }

    static int calculateDIN_18202Deviation(int metres) {
        if (metres == ONE_METRE) return DIN_18202_ONE_METRE_DEVIATION;
        if (metres == FOUR_METRES) return DIN_18202_FOUR_METRE_DEVIATION;
        if (metres == TEN_METRES) return DIN_18202_TEN_METRE_DEVIATION;
        if (metres == FIFTEEN_METRES) return DIN_18202_FIFTEEN_METRE_DEVIATION;
        // Any offset other than 1, 4, 10 or 15 falls through to 0.
        return 0;
    }
}
