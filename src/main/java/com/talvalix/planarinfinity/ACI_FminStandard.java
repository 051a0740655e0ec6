/*
 * Implements the ACI F-min survey standard, reading the run's beam height, section length and
 * F-min fields. It recommends a minimum F-min by racking top beam height and by section length. It
 * converts an arm's base and minimum F-min into a tolerance and a maximum slope. It writes the
 * report text: preview recommendations, step-size and base warnings, an edit link, and tolerance
 * and slope rows. The aisle limits are fixed in the constructor and used only by the length-based
 * recommendation.
 */
package com.talvalix.planarinfinity;

import java.util.Locale;

final class ACI_FminStandard extends SurveyStandard {
  // Aisle length limits, in feet
  final double SHORT_AISLE;
  final double MEDIUM_AISLE;
  final double LONG_AISLE;

  ACI_FminStandard (RunRecord run) {
    super(run);
    // Limits of 40, 50 and 70 metres, converted to feet, are the section-length bands used by
    // recommendMinimumFmin.
    SHORT_AISLE  =         Engineering.convertMetresToFeet(40.0);
    MEDIUM_AISLE =         Engineering.convertMetresToFeet(50.0);
    LONG_AISLE   =         Engineering.convertMetresToFeet(70.0);
  }

  String getStandardName            () { return "\uD80C\uDE82 ACI " + getShortName(); }
  String getShortName               () { return "F-min";                              }

  /**
   * The bounds are tested in ascending order, so the first one above the height decides; a height
   * of 32 gives 60, and 66 or more gives 100.
   */
  int recommendMinimumFminByRTBH () { // by racking top beam height
    if (run.rackingTopBeamHeight < 25.0) return 50;
         if (run.rackingTopBeamHeight < 30.0) return 55;
    else if (run.rackingTopBeamHeight < 36.0) return 60;
    else if (run.rackingTopBeamHeight < 40.0) return 65;
    else if (run.rackingTopBeamHeight < 46.0) return 70;
    else if (run.rackingTopBeamHeight < 50.0) return 75;
    else if (run.rackingTopBeamHeight < 66.0) return 90;
    return 100;
  }

  Double calculateArmTolerance(RunRecord.RunArm runArm) {
    Integer f = runArm.getMinimumFmin();
    return convertMinimumFminToTolerance(runArm.getBase(), f);
  }

  Double calculateArmMaximumSlope(RunRecord.RunArm runArm) {
     return RunRecord._calculateFminMaximumSlope (
         runArm.getBase(),
         runArm.getMinimumFmin()
     );
  }

  void buildStandardVerbiage(RunReport report, RunRecord run) {
    // Both F-mins are unboxed in the comparison below, so either one being unset ends the output
    // here.
    if (run.longitudinalMinimumFmin    == null) return ;
    if (run.transverseMinimumFmin      == null) return ;

    if (report.edition == Report.Edition.PREVIEW) {
      // This comes back null when the beam height or section length is zero or unset, so it is
      // checked before comparing.
      Integer recommended = recommendMinimumFmin();
      if ( recommended != null &&
        (run.longitudinalMinimumFmin < recommended      ||
         run.transverseMinimumFmin   < recommended  )  ) {
        report.div().raw("Recommended Minimum F-min ")
                .buildOutput("" + recommended)
                .raw(" by length").end("div");
      }

      int  byRTBH = recommendMinimumFminByRTBH();
      report.div().raw("Recommended Minimum F-min L ");
      report.buildOutput("" + byRTBH);
      report.raw(", T ");
      // The transverse value is the longitudinal one plus 10, so 60 gives T 70, while 100 gives
      // 110, which the next line replaces.
      int  byRTBH2 = byRTBH + 10;
      byRTBH2 = (byRTBH2 ==  110)? 125 : byRTBH2; // transverse is 125 rather than 110
      report.buildOutput("" + byRTBH2);
      report.raw(" by RTBH") .end("div");
    }

    // The step-size warning appears only on unpublished reports.
    if (!run.isStepSizeValidForFmin() && !report.isPublished())
      report.div().raw("Warning: F-min is undefined for a Step Size not between 250 millimetres and 12 inches.").end("div");
  }

  /**
   * Returns null when the beam height is zero or the section length is unset or zero, because no
   * band can be chosen.
   */
  Integer recommendMinimumFmin () {
    if (run.rackingTopBeamHeight == 0.0) return null;
    if (run.sectionLength        == null || run.sectionLength == 0.0) return null;

    double r8 = Engineering.convertMetresToFeet(8.0);

    // Beams up to 8 metres high use 75 and 90 for the two longest bands; taller beams use 80 and
    // 100, so a 60-metre section under a tall beam gives 80.
    if (run.rackingTopBeamHeight <= r8) {
      if (run.sectionLength <=  SHORT_AISLE) return 50;
      if (run.sectionLength <=  MEDIUM_AISLE)
             return 60;
      if (run.sectionLength <=  LONG_AISLE)
             return 75;
      return 90;
    }

    if (run.sectionLength <=  SHORT_AISLE) return 50;
    if (run.sectionLength <=  MEDIUM_AISLE) return 60;
    if (run.sectionLength <=  LONG_AISLE) return 80;

    return 100;
  }

  void buildStandardArmVerbiage(Report               report,
                                RunRecord.RunArm     runArm) {
    Device.Arm arm = runArm.getArm();

    if (arm.getBase() > 240.0 && ! report.isPublished()) {
      report.div().raw("Warning: F-min is undefined for a Base greater than 240 in or 6100 millimetres.").end("div");
    }

    if (!report.isPreview()) {
      // An arm named "Left" yields "app:adjust_left_minimum_f_min".
      String adjustHref = "app:adjust_" + arm.getArmName().toLowerCase(Locale.ROOT).trim() + "_minimum_f_min";

      report.maybeBuildLinkedLabelOutput(
        run.device.isProfileograph()? arm.getArmName() + "Minimum F-min" : "Minimum F-min",
        "edit",
            adjustHref,
            runArm.formatMinimumFmin());
    }

    String prefix = "";

    // The arm name prefixes the caption only in preview reports for a profileograph.
    if (report.edition == Report.Edition.PREVIEW && run.device.isProfileograph())
      prefix = arm.getArmName();

    String                  caption = prefix + "Tolerance";
    Integer                f = runArm.getMinimumFmin();
    String                inches  = "N/A";

    // The row shows N/A unless a positive F-min is set.
    if (f != null && (f > 0)) {
      inches  = formatFminTolerance(runArm);
    }

    String              classLabel  = RunRecord.undercut (runArm.calculateNarrowestTolerance(), calculateArmTolerance(runArm));
    String              unit    = run.device.getShortUnit();
    String              output  = inches;
    String             hbOutput = "d<sub>max</sub> " + unit;
    report.buildClassLabelOutputPlusRaw (caption, classLabel, output, hbOutput);

    // The slope row is written only when the run shows slope defects for this report, and it
    // reuses the same F-min check.
    if  (run.showSlopeDefects(report) ) {
      caption = "Maximum Slope";
      inches  = "N/A";

      if (f != null && (f > 0)) {
        inches  = formatFminMaximumSlope( runArm);
      }

      classLabel  = RunRecord.undercut (runArm.calculateNarrowestMaximumSlope(), calculateArmMaximumSlope(runArm));
      output  = inches;
      hbOutput= "e<sub>max</sub> " + unit;

      report.buildClassLabelOutputPlusRaw (caption, classLabel, output, hbOutput);
    }
  }

  String formatFminTolerance     (RunRecord.RunArm runArm) {
    // A zero base returns N/A before any tolerance is computed.
    if (runArm.getBase() == 0.0) return "N/A";

    Double f      = calculateArmTolerance(runArm);
    String output = run.device.formatShortUnits(f);
    return output;
  }

  String formatFminMaximumSlope  (RunRecord.RunArm runArm) {
    if (runArm.getBase() == 0.0) return "N/A";

    Double f      = calculateArmMaximumSlope(runArm);
    String output = run.device.formatShortUnits(f);
    return output;
  }

  /**
   * Tolerance is (1.3·√(base+2.7) − 1.9)/fmin; with base 10 and fmin 50 this is (1.3·3.564 −
   * 1.9)/50 ≈ 0.0547. A null or zero F-min gives null.
   */
  Double convertMinimumFminToTolerance (double base, Integer fmin) {
    if (fmin == null || fmin == 0) return null;

    if (Math.abs(fmin) < 0.0001)  return null;

    // base is a primitive parameter, so this change stays local to the method.
    base += 2.7;
    double out = Math.sqrt(base);
           out *= 1.3;
           out -= 1.9;
           out /= fmin;

    return  out;
  }

  int getStandardBit() {
    return STANDARD_ACI_F_MIN_BIT;
  }
}
