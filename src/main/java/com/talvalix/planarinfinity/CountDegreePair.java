package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Chore.Cargo} pairing an odometer count with a degree reading.
 */
final class CountDegreePair implements Chore.Cargo {
    final double degree;
    final long count;

    CountDegreePair(long count, double degree) {
        this.count = count;
        this.degree = degree;
    }

    /**
     * Keeps the first pair at or past each multiple of countsPerDegree.
     */
    static List<CountDegreePair> cullDegreesByInterval(List<CountDegreePair> analyticDegrees,
                                                long countsPerDegree) {
        List<CountDegreePair> rollingDegrees = new ArrayList<>();
        if (!analyticDegrees.isEmpty()) {
            long rollingCount = countsPerDegree;
            for (CountDegreePair rawPair : analyticDegrees) {
                // Counts below countsPerDegree are dropped: with 10 per degree, counts 3, 10, 14
                // and 25 keep 10 and 25. Only one pair is kept per threshold crossed, and the
                // threshold moves up one step at a time.
                if (rawPair.count >= rollingCount) {
                    rollingDegrees.add(rawPair);
                    rollingCount += countsPerDegree;
                }
            }
        }
        return rollingDegrees;
    }
}
