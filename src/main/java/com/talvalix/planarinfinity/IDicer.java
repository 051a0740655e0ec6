package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class IDicer {

    /**
     * A list of Lines for the registrations.
     */
    final List<Line> registrations = new ArrayList<>();

    /**
     * The orientation of the runs being diced, either "we" for West-East or "sn" for South-North.
     */
    final String orientation;

    /**
     * All runs to parse for participating dicing runs.
     */
    final List<Run> allRuns;

    protected WestEastDicer weDicer;
    Run[] runs;

    String errorMessage;

    IDicer(String orientation, List<Run> allRuns) {
        // Lowercased so matching against lowercased run names is case-insensitive.
        this.orientation = orientation.toLowerCase();
        this.allRuns = allRuns;
    }

    /**
     * A line from a beginning point to an end point.
     */
    static class Line {
        PointD beginning;
        PointD end;
    }

    /**
     * A simple 2D point.
     */
    static class PointD {
        public final double x;
        public final double y;
        public PointD(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Examines all runs for the maximum step count.
     * @return The maximum step count, or -1 if there are no runs.
     */
    int getMaximumStepCount() {
        // Null slots, tracks with no run, are skipped.
        int result = -1;
        for (Run run : runs) {
            if (run == null) continue;
            if (result >= run.steps.length) continue;
            result = run.steps.length;
        }
        return result;
    }

    /**
     * Collects the included, non-leg runs of this orientation with more than two steps and
     * places them into the runs array by the track number parsed from each run name. If any
     * track number is 0, the numbering is taken as zero-based; otherwise it begins with 1.
     */
    void parseRunNames() {
        List<Run> participatingRuns = new ArrayList<>();
        boolean zeroInclusive = false;
        for (Run run : allRuns) {
            // parse out runs of the chosen orientation
            if (run != null && run.include && run.steps != null && run.steps.length > 2) {
                // Requires weDicer to be set before this is called.
                if (!weDicer.runIsLeg(run) && runMatchesDirection(run.name, orientation)) {
                    participatingRuns.add(run);
                    if (parseTrackNumber(run.name) == 0) {
                        zeroInclusive = true;
                    }
                }
            }
        }
        // The array length is the highest track plus one when numbering is zero-based. For
        // example, tracks 0..4 give length 5, and tracks 1..4 give length 4.
        int maxTrack = participatingRuns.stream()
                .mapToInt((r) -> parseTrackNumber(r.name))
                .max()
                .orElse(0) + (zeroInclusive ? 1 : 0);
        Run[] runs = new Run[maxTrack];
        for (Run run : participatingRuns) {
            int trackNumber = parseTrackNumber(run.name);
            // Track numbers 0 or above are accepted; this assumes safelyParseInteger gives a
            // negative value for a name without digits.
            if (trackNumber > -1) {
                // place run into array, accounting for zero-based if present
                if (!zeroInclusive) trackNumber -= 1;
                // Gaps in numbering leave null slots, and a later run with the same track replaces
                // the earlier one.
                if (trackNumber < maxTrack) runs[trackNumber] = run;
            }
        }
        this.runs = runs;
    }

    /**
     * Returns whether the run is in the desired orientation.
     * @param runName The name of the run.
     * @param orientation The orientation, west-east "we" or south-north "sn".
     * @return True if rib run is the correct orientation.
     */
    static boolean runMatchesDirection(String runName, String orientation) {
        if (runName == null) return false;
        String name = runName.toLowerCase();
        // Either direction qualifies, so "ew" also matches "we". Any name containing those letters
        // in sequence matches.
        if (name.contains(orientation)) return true;
        if (name.contains(reverseDirection(orientation))) return true;
        return false;
    }

    /**
     * Reverses the direction from west to east, or from south to north.
     * @param direction The string to represent the direction, such as "we" or "sn".
     * @return The reversed direction string.
     */
    static String reverseDirection(String direction) {
        return new StringBuilder(direction).reverse().toString();
    }

    /**
     * Returns true if the name of the rib run indicates a beginning at the east or north.
     * @param run The rib run.
     * @return True if the rib run is reversed, i.e., it is beginning at the east or north.
     */
    boolean isReversed(Run run) {
        return run.name.toLowerCase().contains(reverseDirection(orientation));
    }

    /**
     * Removes a linear perimeter bias from the readings of the four leg runs.
     */
    static void applyPerimeterBias(WestEastDicer dicer, double bias) {
        // All four legs must be non-null, or this throws.
        Run[] runs = new Run[] {dicer.leg1Run, dicer.leg2Run, dicer.leg3Run, dicer.leg4Run};
        int legStepIndex = 0;
        for (int j = 0; j < 4; j++) {
            for (Step step : runs[j].steps) {
                if (step.readings[0].elevation == null) {
                    // Null readings still advance the index so the bias stays proportional to
                    // position.
                    legStepIndex++;
                } else {
                    step.readings[0].elevation = step.readings[0].elevation - legStepIndex * bias;
                    legStepIndex++;
                }
            }
            // the next leg's first step reuses this leg's last index
            legStepIndex--;
        }
    }

    /**
     * Extracts and parses the track number from the given rib run name.
     * @param name The rib run name.
     * @return For example, the track number for PW02 is 2.
     */
    static int parseTrackNumber(String name) {
        // All digits are concatenated, so "PW02A3" gives 23.
        return Engineering.safelyParseInteger(name.replaceAll("\\D", ""));
    }

    /**
     * Returns true if the given run's index is an even multiple of its spacing in metres.
     * @param run The rib run to evaluate.
     * @return True if the run has an even spacing.
     */
    boolean isRegistrationRun(Run run) {
        int index = Arrays.asList(runs).indexOf(run);
        if (index == -1) return false;
        double spacing = getSpacingInMetres(run);
        double quotient = index / spacing;
        // The index is treated as metres from the first track; for example, index 4 at spacing 2
        // is a registration run, index 3 is not.
        return quotient - Math.floor(quotient) < 0.001;
    }

    /**
     * Relevels the rib runs to the idealized elevation of the profiler leg.
     * @param profilerLeg The leg measured with the profiler.
     * @param spacing Spacing between the profiler leg and the rib run being measured, in metres.
     */
    void relevelRuns(Run profilerLeg, double spacing) {
        double stepsPerMetre = profilerLeg.getStepsPerMetre();
        Run[] ribRuns = this.runs;
        Run[] theirs = ribRuns;
        // For west-east, runs are processed in reverse so that spacing grows from the profiler
        // leg's side.
        if ("we".equals(orientation)) theirs = SectionMap.reverseRunArray(ribRuns);
        int length = theirs.length;
        for (int j = 0; j < length; j++) {
            Run theirRun = theirs[j];
            if (theirRun != null) {
                // Each rib is raised by the leg's idealized elevation at its distance in steps.
                // Ribs with no idealized value are left unchanged.
                Double idealized = profilerLeg.calculateIdealizedElevation(spacing * stepsPerMetre);
                if (idealized != null) {
                    for (Step step : theirRun.steps) {
                        if (step.calculateRelativeElevation() != null) {
                            step.readings[0].elevation = step.readings[0].elevation + idealized;
                        }
                    }
                }
            }
            // Spacing advances even for null slots, so tracks are assumed to be 1 metre apart.
            spacing += 1.0;  // in metres
        }
    }

    /**
     * Arranges the diced runs. Each dicer implements its own details about whether a run
     * participates.
     * @param dicer The WestEastDicer.
     * @return The arranged runs.
     */
    abstract List<Run> arrangeDicedRuns(WestEastDicer dicer);

    /**
     * Returns the spacing of the rib run in metres.
     * @param rib The run to evaluate.
     * @return Spacing in metres.
     */
    abstract double getSpacingInMetres(Run rib);

    public String getDicerName() {
        return this.getClass().getSimpleName()
                .replace("IDicer", "")
                .replace("Dicer", "")
                .replace("WestEast", "West > East")
                .replace("SouthNorth", "South > North");
    }

    boolean isDicedRibRun(Run run) {
        Run[] ribs = this.runs;
        for (Run rib : ribs) {
            // Compared by identity, not equals.
            if (rib == run) return true;
        }
        return false;
    }

}
