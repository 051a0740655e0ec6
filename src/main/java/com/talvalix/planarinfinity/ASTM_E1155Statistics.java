/*
 * Holds ASTM E1155 statistics for one array of elevations. The constructor computes the mean and
 * then the standard deviation. Callers then set floorRating with the flatness or levelness
 * formula, may merge other sets with accumulate, and format the result with confidence intervals.
 * The count r is shared state: calculateMean and calculateVariance each reset and recount it, and
 * the interval and merge use it.
 */
package com.talvalix.planarinfinity;

public final class ASTM_E1155Statistics {
  double[ ]  elevations;
  Integer    r;            // number of values counted
  Double     mean = null;
  Double     standardDeviation = null;
  Double     floorRating;  // the FF or FL statistic
  String formattedLowConfidenceInterval,
         formattedHighConfidenceInterval;
  String formattedFloorStatistic;

  ASTM_E1155Statistics(double[] elevations) {
    if (elevations != null) {
      this.elevations = elevations;
      // The mean must come first because the variance reads it.
      this.mean = calculateMean ();
      this.standardDeviation = calculateStandardDeviation();
    }
  }

  Double calculateMean () {
    r = 0;
    double sum = 0.0D;
    for (Double datum : elevations)
      if (datum != null) {
        sum += datum;
        ++r;
      }

    // An empty array leaves r at 0 and the mean null, which makes the variance and standard
    // deviation null too.
    if (r < 1) return null;
    return sum / r;
  }

  Double calculateVariance () {
    if (mean == null) return null;
    r = 0;
    double variance =  0.0D;

    for (Double datum : elevations) {
      if (datum == null) continue;
      variance += ( (datum - mean) * (datum - mean) );
      ++r;
    }

    // With values 1, 2 and 3 the squares sum to 2 and the divisor is 2, so the variance is 1; a
    // single value divides by 1.
    int k1 = r > 1 ? 1 : 0;                   // sample variance when more than one value
    variance /= (r - k1);
    return variance;
  }

  Double calculateStandardDeviation () {
    Double variance = calculateVariance ();
    if (variance == null) return null;

    return Math.sqrt(variance);
  }

  void calculateFloorFlatness () {
    if (mean == null || standardDeviation == null) return;

    // With σ = 0.1 and mean 0.05 this gives 4.57/0.35 ≈ 13.06.
    floorRating = 4.57 / (3.0 * standardDeviation + Math.abs(mean));
  }

  void calculateFloorLevelness () {
    if (mean == null || standardDeviation == null) return;

    floorRating = 12.5 / (3.0 * standardDeviation + Math.abs(mean));
  }

  void calculateConfidenceInterval () {
    formattedLowConfidenceInterval = "N/A";
    formattedHighConfidenceInterval = "N/A";

    if (r != null) {
      // The spread p1 is a cubic in log10(r); for r = 10 it is 38.51, so the interval runs from
      // 61.49% to 138.51% of the rating.
      double R = r;
      double log10R = Math.log10(R);
      double dc = Math.pow(log10R, 3.0) * (-1.82);
      double cb = Math.pow(log10R, 2.0) * (19.4);
      double ba = log10R * (-71.69);
      double p1 = dc + cb + (ba + 92.62); // percentage spread for r values

      double pMinus = (100.0 - p1) * floorRating / 100.0;
      double pPlus  = (100.0 + p1) * floorRating / 100.0;

      formattedLowConfidenceInterval  = Engineering.formatStatistic(pMinus);
      formattedHighConfidenceInterval = Engineering.formatStatistic(pPlus);
    }
  }

  void accumulate (ASTM_E1155Statistics that) { // combines the ratings weighted by their counts
    // && binds tighter than ||, so this takes the other set's count and rating when r is unset, or
    // when only the other set has a rating.
    if (r == null || floorRating == null && that.floorRating != null) {
      this.r = (that.r == null) ? 0 : that.r;
      this.floorRating = that.floorRating;
      return;
    }
    if (floorRating == null && that.floorRating == null) return;
    if (that.floorRating == null) return;
    if (that.r == null) return;

    // The merged rating is F1·F2·√((r1+r2)/(r2·F1² + r1·F2²)); two ratings of 20 over 10 values
    // each stay 20, and the counts then add.
    double c = r + that.r;
    double e = that.r * Math.pow(floorRating, 2.0) + r * Math.pow(that.floorRating, 2.0);
    c/=e;
    floorRating = floorRating * that.floorRating * Math.sqrt(c);
    r += that.r;
  }

  void    formatConfidentStatistic
      (boolean isPublished, boolean wrapConfidenceIntervals) {
    // Intervals are added when the report is unpublished or the setting enables them.
    boolean  reportConfidenceIntervals = Coeff.settings.publishConfidenceIntervals();
    formattedFloorStatistic = "";

    // With no elevations the formatted statistic stays empty.
    if (elevations == null) return;

    String formattedFloorRating = Engineering.formatStatistic(floorRating);
    if ( formattedFloorRating.equals("N/A")) {
      formattedFloorStatistic = formattedFloorRating;
      return;
    }

    String c = formattedFloorRating;
    if (!isPublished || reportConfidenceIntervals) {
      calculateConfidenceInterval ();
      c += " ";
      if (wrapConfidenceIntervals) c += "<nobr>";
            // The result reads like "rating ‹low–high›", kept on one line by <nobr> when wrapping
            // is requested.
            c += "\u2039" + formattedLowConfidenceInterval;
      c +=                  "\u2013" + formattedHighConfidenceInterval;
      c += "\u203A";
      if (wrapConfidenceIntervals)      c += "</nobr>";
    }
    formattedFloorStatistic = c;
  }

  String getColor(int specifiedOverallValue) {
    // Returns null when there is no rating or no specified value; a rating equal to the specified
    // value fails.
    if (floorRating == null || specifiedOverallValue == 0) return null;

    if  ( floorRating <= specifiedOverallValue)
       return "fail";
    else
       return "pass";
  }
}
