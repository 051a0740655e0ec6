package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Groups the included runs of one orientation ("we" or "sn") into ribs,
 * indexed by the track number parsed from each run name.
 */
abstract class Dicer {

    String errorMessage;
    Run runs[];
    protected WestEastDicer weDicer;
    final String orientation;                  // LOWER CASE of "we" or "sn"
    final List<Line> registrations = new ArrayList<>();
    final List<Run> allRuns;

    Dicer(String orientation, List<Run> allRuns) {
        this.orientation = orientation.toLowerCase();
        this.allRuns = allRuns;
    }

    /**
     * <p>Spacing used to decide which diced runs are registration runs.
     */
    abstract double getSpacingInMetres(Run run);

    abstract List<Run> arrangeDicedRuns(WestEastDicer we);


    /**
     * <p>Largest step count of the diced runs, or -1 if there are none.
     */
    int getMaximumStepCount() {
        int maximum = -1;
        for(Run r: runs)
            if(r != null)
                if(maximum < r.steps.length)
                    maximum = r.steps.length;
        return maximum;
    }


    /**
     * <p>Dicing looks for run names only, additional sanity checks
     * are required to validate steps and timestamps.
     */
    void parseRunNames() {
        // A run is kept only when it is included, has more than two steps, is not a leg, and its
        // name holds the orientation or its reverse.
        List<Run> selected = new ArrayList<>();
        int tripZero = 0; // Used to remember if trip 0 occurred.
        for(Run r: allRuns) {
            if(r == null ||
                    !r.include ||
                    r.steps == null ||
                    r.steps.length <= 2 ||
                    weDicer.runIsLeg(r) ||
                    !runMatchesDirection(r.name, orientation))
                continue;
            else
                selected.add(r);
            if(parseTrackNumber(r.name) == 0)
                tripZero = 1;
        }

        // Array size is the highest track number, plus one when track 0 occurs. Example: tracks
        // 1..3 give size 3, filled at 0..2; tracks 0..3 give size 4.
        int tripMaximum = tripZero + selected.stream()
                .mapToInt(ru -> parseTrackNumber(ru.name))
                .max()
                .orElse(0);

        Run[] diceables = new Run[tripMaximum];
        for(Run r: selected) {
            int trip = parseTrackNumber(r.name);
            // A name without digits gives whatever safelyParseInteger returns; only values above
            // -1 are placed, and a later run with the same track replaces an earlier one.
            if(trip > -1) {
                // Without a trip 0 the track numbers count from 1.
                if(tripZero == 0)
                    trip--;
                // Guards the case where track 0 is shifted to -1.
                if(trip < tripMaximum)
                    diceables[trip] = r;
            }
        }

        this.runs = diceables;
    }


    /**
     * @param rawName mixed case run name
     * @param ew lower case orientation "we" or "sn"
     * @return true if the run name references the wanted direction or its reverse
     */
    static boolean runMatchesDirection(String rawName, String ew) {
        if(rawName == null)
            return false;
        String lower = rawName.toLowerCase();
        return lower.contains(ew) || lower.contains(reverseDirection(ew));
    }


    // Take lower-case "we" to reusable "ew".
    static String reverseDirection(String ew) {
        return new StringBuilder(ew).reverse().toString();
    }


    /**
     * @param run to check
     * @return whether the run name uses the reversed orientation.
     */
    boolean isReversed(Run run) {
        return run.name.toLowerCase().contains(reverseDirection(orientation));
    }


    static class PointD {
        public final double x;
        public final double y;

        public PointD(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    static class Line {
        PointD beginning, end;
    }


    /**
     * Subtracts a growing multiple of perimeterBias from the first reading of each step across all
     * four legs, in order. The counter steps back one at each leg change, so a leg's last step and
     * the next leg's first step share one multiple.
     */
    static void applyPerimeterBias(WestEastDicer we, double perimeterBias) {
        Run[] legs = {we.leg1Run, we.leg2Run, we.leg3Run, we.leg4Run};
        int i = 0;
        for(int l = 0; l < 4; l++) {
            for (Step s : legs[l].steps) {
                if (s.readings[0].elevation != null) {
                    s.readings[0].elevation -= i * perimeterBias;
                    ++i;
                } else
                    ++i;
            }
            --i;
        }
    }


    /**
     * <p>Track number from the digits in the run name.
     */
    static int parseTrackNumber(String runName) {
        // Every digit in the name is joined, so "we1a2" gives track 12.
        String digits = runName.replaceAll("\\D", "");
        return Engineering.safelyParseInteger(digits);
    }


    /**
     * <p>Answer whether the run is a diced run falling on a whole
     * multiple of the spacing.
     */
    boolean isRegistrationRun(Run run) {
        int i = Arrays.asList(runs).indexOf(run);
        if(i == -1)
            return false;
        // A run counts as registration when its index is a whole multiple of the spacing, within
        // 0.001. Example: spacing 2 accepts indices 0, 2, 4.
        double decim = i / getSpacingInMetres(run);
        double frac = decim - Math.floor(decim);
        return frac < 0.001;
    }

    /**
     * <p>Adds the leg's idealized elevation at each rib position to the
     * rib's readings, one metre further per rib.
     */
    void relevelRuns(Run boxRun, double sectionDistanceFeet) {
        double stepsPerMetre = boxRun.getStepsPerMetre();

        Run[] runs = this.runs;
        // West-east ribs are walked in reverse array order.
        if("we".equals(this.orientation))
            runs = SectionGrid.reverseRunArray(runs);

        double distance = sectionDistanceFeet;
        for(Run r: runs) {
            if(r != null) {
                double stepPosition = distance * stepsPerMetre;
                Double bias = boxRun.calculateIdealizedElevation(stepPosition);
                if (bias != null)
                    for(Step s: r.steps)
                        if(s.calculateRelativeElevation() != null)
                            s.readings[0].elevation += bias;
            }
            // The distance advances even for empty slots, so each array index keeps its own
            // position.
            distance += 1.0; // METRES!
        }
    }

    public String getDicerName() {
        return getClass().getSimpleName()
                .replace("Dicer", "")
                .replace("WestEast", "West > East")
                .replace("SouthNorth", "South > North")
                ;
    }

    boolean isDicedRibRun(Run run) {
        for(Run r: runs)
            if(r == run)
                return true;
        return false;
    }
}
