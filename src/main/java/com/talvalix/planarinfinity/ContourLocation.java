/*
 * Places Steps at west-east and south-north coordinates and builds two views of them.
 * generateContourGrid scans the bounding box of the locations at one-unit spacing and fills each
 * sampled cell through findContourPoint, which blends every location's relative elevation by
 * distance weight and keeps the nearest Step. groupStepsByIsopleth groups the W-E registrations by
 * Run, pairs each with an S-N registration at the same coordinates, and sorts the profiles.
 */
package com.talvalix.planarinfinity;

import androidx.core.util.Pair;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A {@link Step} placed at west-east and south-north coordinates for contouring.
 */

public class ContourLocation {
  /**
   * W-E registrations are grouped into profiles by groupStepsByIsopleth; S-N registrations are
   * only looked up there as their partners.
   */
  final boolean isWERegistration;
  final boolean isSNRegistration;
  final Step step;
  /** West to East coordinate. */
  final double westEast;
  /** South to North coordinate. */
  final double southNorth;

  ContourLocation(Step step, double westEast, double southNorth,
                  boolean isWERegistration, boolean isSNRegistration) {
    this.step = step;
    this.westEast = westEast;
    this.southNorth = southNorth;
    this.isWERegistration = isWERegistration;
    this.isSNRegistration = isSNRegistration;

  }

  /**
   * Euclidean distance from the location to the point (x, y).
   */
  static double distance(ContourLocation location, double x, double y) {
    double dx = location.westEast - x;
    double dy = location.southNorth - y;
    return Math.sqrt(dx * dx + dy * dy);
}

    /**
     * Needs at least one location: with none the minima and maxima keep their extremes, the span
     * overflows to a negative size and array creation throws.
     */
    static ContourStep[][] generateContourGrid(List<ContourLocation> locations) {
        double minWestEast = Double.MAX_VALUE;
        // The maxima start at the lowest double, so a survey with only negative
        // coordinates gets its true range.
        double maxWestEast = -Double.MAX_VALUE;
        double minSouthNorth = Double.MAX_VALUE;
        double maxSouthNorth = -Double.MAX_VALUE;
        for (ContourLocation location : locations) {
            if (location.westEast < minWestEast) minWestEast = location.westEast;
            if (location.westEast > maxWestEast) maxWestEast = location.westEast;
            if (location.southNorth < minSouthNorth) minSouthNorth = location.southNorth;
            if (location.southNorth > maxSouthNorth) maxSouthNorth = location.southNorth;
        }
        // Size is one more than the truncated span, indexed [column][row] with row along
        // west-east; e.g. west-east from -2.5 to 4.0 gives 1 + (int) 6.5 = 7 rows.
        int rows = 1 + (int) (maxWestEast - minWestEast);
        int columns = 1 + (int) (maxSouthNorth - minSouthNorth);
        ContourStep[][] grid = (ContourStep[][]) Array.newInstance(ContourStep.class, columns, rows);

        // A very large survey will be grossly over sampled and cause a slow render
        int rowIncrement = columns < 100 ? 1 : columns / 100;
        // rowIncrement steps the column loop and columnIncrement the row loop; past 100 cells only
        // every n-th is sampled, e.g. 250 columns step by 2, and skipped cells stay null.
        int columnIncrement = rows < 100 ? 1 : rows / 100;

        for (int column = 0; column < columns; column += rowIncrement) {
            for (int row = 0; row < rows; row += columnIncrement) {
                double x = row + minWestEast;
                double y = column + minSouthNorth;
                grid[column][row] = findContourPoint(locations, x, y);
            }
        }
        return grid;
    }

    /**
     * Distance weighted elevation at (x, y), with the Step of the nearest location.
     */
    static ContourStep findContourPoint(List<ContourLocation> locations, double x, double y) {
        Step step = null;
        double distance = Double.MAX_VALUE;
        double elevations = 0;
        double weightedDistances = 0;

        // Every location joins the blend; the nearest, the first one on ties, supplies the Step.
        for (ContourLocation location : locations) {
            double thisDistance = distance(location, x, y);
            if (thisDistance < distance) {
                distance = thisDistance;
                step = location.step;
            }
            double weight;
            if (thisDistance == 0) {
                weight = 1.0;
            } else {
                // Gaussian falloff with a 0.01 floor, so far locations still count; at distance 10
                // the weight is exp(-3) * 0.99 + 0.01, about 0.059.
                weight = Math.exp(thisDistance * thisDistance * -3.0 / 100.0) * 0.99 + 0.01;
            }
            Double elevation = location.step.calculateRelativeElevation();
            if (elevation != null) {
                elevations += elevation * weight;
                weightedDistances += weight;
            }
        }
        // With no elevations the weight sum is zero and the result is NaN.
        final double elevation = elevations / weightedDistances;
        return new ContourStep(elevation, step);
    }

    static List<MatchedProfile> groupStepsByIsopleth(List<ContourLocation> locations) {
        Map<RunRecord, MatchedProfile> isopleths = new HashMap<>();
        // Group Profile Contour Locations into their respective profiles.
        for (ContourLocation location : locations) {
            if (!location.isWERegistration) continue;

            // Keyed by the Step's RunRecord, so all W-E registrations of one Run share a profile.
            MatchedProfile profile = isopleths.get(location.step.run);
            if (profile == null) {
                profile = new MatchedProfile();
                profile.run = location.step.run;
                profile.locations = new ArrayList<>();
                isopleths.put(profile.run, profile);
            }

            // Overwritten each time, so the coordinate is the south-north value of the profile's
            // last grouped registration.
            profile.coordinate = location.southNorth;

            // Pair with the S-N registration at the same coordinates, if any.
            ContourLocation startLocation = null;
            Iterator<ContourLocation> iterator = locations.iterator();
            while (iterator.hasNext()) {
                ContourLocation matcher = iterator.next();
                if (matcher.isSNRegistration
                        && Engineering.doubleEquality(location.westEast, matcher.westEast)
                        && Engineering.doubleEquality(location.southNorth, matcher.southNorth)) {
                    startLocation = matcher;
                    break;
                }
            }
            // The second element is null when no S-N registration matches.
            Pair<ContourLocation, ContourLocation> pair = new Pair<>(location, startLocation);
            profile.locations.add(pair);
        }

        // Sort each profile's locations west to east, then the profiles by coordinate
        ArrayList<MatchedProfile> results = new ArrayList<>(isopleths.values());
        for (MatchedProfile profile : results) {
            profile.locations.sort(Comparator.comparingDouble(o -> o.first.westEast));
        }
        // Profiles run south to north by coordinate.
        results.sort(Comparator.comparingDouble(input -> input.coordinate));
        return results;
    }

    /** An interpolated elevation with the nearest Step. */
    static class ContourStep {
        final double elevation;
        final Step step;

        ContourStep(double elevation, Step step) {
            this.elevation = elevation;
            this.step = step;
        }
    }

    static class MatchedProfile {
        RunRecord run;
        double coordinate;

        /** W-E registrations paired with their matching S-N registrations. */
        List<Pair<ContourLocation, ContourLocation>> locations;
    }
}
