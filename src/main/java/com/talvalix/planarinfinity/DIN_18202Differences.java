/*
 * Compares each Step of a Run with the Step a fixed number of metres on, keeping the largest
 * absolute elevation difference with its Step index and distance in feet. It counts bad pairs to
 * give a percentage good. calculateDifferences resets every result first, so it can run again on
 * new data.
 */
package com.talvalix.planarinfinity;

import com.opencsv.bean.function.AccessorInvoker;

import java.lang.reflect.InvocationTargetException;

/**
 * Elevation differences between Steps a fixed number of metres apart, after DIN 18202.
 */
final class DIN_18202Differences implements Chore.Cargo {
    Double percentGood = null;
    int maximumDifferenceStep = 0;
    Double maximumDifferenceDistance = null;
    double maximumDifference = 0;
    int badCount = 0;
    final int metres;
    /**
     * Called reflectively on each compared Step; true counts it bad, and a failed call is logged
     * and counts as good.
     */
    final AccessorInvoker<Step, Boolean > getMetreDefects;

    DIN_18202Differences(int metres, AccessorInvoker<Step, Boolean> getMetreDefects) {
        this.metres = metres;
        this.getMetreDefects = getMetreDefects;
    }

    void calculateDifferences(final Run run) {
        maximumDifference = 0;
        maximumDifferenceStep = 0;
        maximumDifferenceDistance = null;
        badCount = 0;
        percentGood = null;
        int compareCount = 0;

        for (Step step1 : run.steps) {
            Step step2 = step1.getStepAtMetreOffset(metres);
            // Steps without a partner at the offset are not counted at all.
            if (step2 == null) continue;

            Double elevation1 = step1.calculateRelativeElevation();
            Double elevation2 = step2.calculateRelativeElevation();
            if (elevation1 != null && elevation2 != null) {
                double difference = Math.abs(elevation1 - elevation2);
                // Strict comparison keeps the earliest Step on ties; if every difference is zero
                // the distance stays null.
                if (difference > maximumDifference) {
                    maximumDifference = difference;
                    maximumDifferenceStep = step1.getIndex();
                    maximumDifferenceDistance = run.stepToFeet(step1.stepDistance);
                }
                compareCount++;
                try {
                    if (getMetreDefects.invoke(step1))
                        badCount++;
                } catch (IllegalAccessException |  InvocationTargetException e) {
                    Engineering.log("Unable to call AnalyzeDIN_18202Differences()", e);
                }
            } else {
                // A Step pair without elevations counts as bad
                compareCount++;
                badCount++;
            }
        }
        // With nothing compared percentGood stays null; e.g. 3 bad of 40 gives 92.5.
        if (compareCount > 0) {
            // Pairs without elevations add to both badCount and compareCount, so the percentage
            // stays between zero and 100.
            percentGood = 100.0 - ((double) badCount / (double) compareCount) * 100.0;
        }
    }

}
