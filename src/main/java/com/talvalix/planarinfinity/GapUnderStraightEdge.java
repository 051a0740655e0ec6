/*
 * Measures how far readings fall below a straight edge laid over a run's relative elevations. For
 * each window of steps, calculateUpperConvexHullLine picks the longest line through two readings
 * that stays on or above every reading, then keeps the step with the largest gap. extractGaps
 * slides that window along the run, and FindTopThreeGaps ranks the results.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class GapUnderStraightEdge {

    final Run run;
    /**
     * The edge is intercept + step * slope, with step as the index into run.steps.
     */
    Double intercept;
    double slope;
    /**
     * Largest gap, measured as edge minus reading, and the step where it occurs.
     */
    double maxGap;
    int maxGapIndex;
    /**
     * The window is half-open: fromStep is included and toStep is not.
     */
    int fromStep;
    int toStep;

    GapUnderStraightEdge(Run run) {
        this.run = run;
    }

    /**
     * Among all lines through two readings in [fromStep, toStep) lying on or above every
     * reading, keeps the widest-spanning one. It then returns the step with the largest gap under
     * it. This is O(n³) in the window length.
     */
    static GapUnderStraightEdge calculateUpperConvexHullLine(Run run, int fromStep, int toStep) {
        Step[] steps = run.steps;
        List<GapUnderStraightEdge> gaps = new ArrayList<>();
        double slopeHull = 0;
        double interceptHull = 0;
        int maxRange = 0;
        for (int yEnd = fromStep; yEnd < toStep; yEnd++) {
            int xStart = yEnd + 1;
            for (int x = xStart; x < toStep; x++) {
                int xRange = x - yEnd;
                Double yEndReading = steps[x].calculateRelativeElevation();
                Double xReading = steps[yEnd].calculateRelativeElevation();
                if (yEndReading == null || xReading == null) continue;
                // The pair runs from step yEnd to step x; for example, elevations 2.0 at step 3
                // and 5.0 at step 6 give slope 1.0 and intercept -1.0.
                double slopeTemp = (yEndReading - xReading) / xRange;
                double interceptTemp = steps[yEnd].calculateRelativeElevation() - yEnd * slopeTemp;
                int j = fromStep;
                // Stops at the first reading above the line; null readings are skipped, so j
                // reaching toStep means the line clears every known reading.
                while (j < toStep) {
                    Double reading = steps[j].calculateRelativeElevation();
                    if (reading == null) {
                        j += 1;
                        continue;
                    }
                    double edgeTemp = j * slopeTemp + interceptTemp;
                    if (edgeTemp < reading) break;
                    j += 1;
                }
                // only a line lying on or above every reading is a hull candidate
                if (j >= toStep && maxRange < xRange) {
                    maxRange = xRange;
                    interceptHull = interceptTemp;
                    slopeHull = slopeTemp;
                }
            }
        }
        for (int j = fromStep; j < toStep; j++) {
            GapUnderStraightEdge gap = new GapUnderStraightEdge(run);
            gap.intercept = interceptHull;
            gap.slope = slopeHull;
            // Each step in the window becomes a candidate; steps with no reading get a gap of 0.0.
            gap.maxGap = gap.getGapAtStep(j);
            gap.maxGapIndex = j;
            gap.fromStep = fromStep;
            gap.toStep = toStep;
            gaps.add(gap);
        }
        gaps.sort(new Comparator<GapUnderStraightEdge>() {
            public int compare(GapUnderStraightEdge a, GapUnderStraightEdge b) {
                return Double.compare(b.maxGap, a.maxGap);
            }
        });
        // Empty only when the window is empty (fromStep >= toStep).
        if (gaps.isEmpty()) return null;
        return gaps.get(0);
    }

    Double getEdgeAtStep(int i) {
        return intercept + i * slope;
    }

    Double getGapAtStep(int i) {
        double edge = getEdgeAtStep(i);
        Double actual = run.steps[i].calculateRelativeElevation();
        // A missing reading counts as no gap rather than null.
        if (actual == null) return 0.0;
        return edge - actual;
    }

    /**
     * Slides a window of stepCountStraightEdge steps one step at a time and records one gap per
     * window. For example, 10 steps and width 4 give windows starting at 0 through 6.
     */
    static void extractGaps(List<GapUnderStraightEdge> gaps, Run run, int stepCountStraightEdge) {
        // A window wider than the run yields no gaps.
        for (int i = stepCountStraightEdge; i <= run.steps.length; i++) {
            GapUnderStraightEdge gap = GapUnderStraightEdge.calculateUpperConvexHullLine(run, i - stepCountStraightEdge, i);
            if (gap != null) gaps.add(gap);
        }
    }

    String getGUSESignature(Double maximumError, Device device) {
        // A null or zero maximumError falls back to 0.125.
        if (maximumError == null || maximumError == 0) maximumError = 0.125;
        // The bracketed excess appears only when maxGap exceeds the allowed error; both numbers go
        // through the device's unit conversion.
        String truncation = maxGap > maximumError ? " (" + Engineering.formatSignificantDigits(device.maybeConvertShortUnitsToView(maxGap - maximumError), 4) + ")" : "";
        return String.format("(From %d \u2013 At %d \u2013 To %d)<br/>Gap %.6f%s<br/>",
                fromStep, maxGapIndex, toStep, device.maybeConvertShortUnitsToView(maxGap), truncation);
    }

    static class FindTopThreeGaps {

        GapUnderStraightEdge g1;
        GapUnderStraightEdge g2;
        GapUnderStraightEdge g3;

        FindTopThreeGaps(List<GapUnderStraightEdge> gaps) {
            // With fewer than three gaps, g1, g2 and g3 stay null.
            if (gaps.size() < 3) return;
            // Sorts the caller's list in place with the largest gap first; equal gaps fall back to
            // the earlier window start.
            gaps.sort(new Comparator<GapUnderStraightEdge>() {
                public int compare(GapUnderStraightEdge a, GapUnderStraightEdge b) {
                    int result;
                    result = Double.compare(b.maxGap, a.maxGap);
                    if (result != 0) return result;
                    return Integer.compare(a.fromStep, b.fromStep);
                }
            });
            g1 = gaps.get(0);
            g2 = gaps.get(1);
            g3 = gaps.get(2);
        }
    }

}
