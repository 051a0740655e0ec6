/*
 * Writes the ASTM E1155 section of a run report. It shows the specified overall and minimum local
 * flatness and levelness limits, with edit links only in the edit edition. Analyze reports also
 * get the run's flatness and levelness statistics. Runs that are not included are wrapped in a div
 * classed "join" or "unused".
 */
package com.talvalix.planarinfinity;

final class ASTM_E1155Standard extends AggregateStandard {
  ASTM_E1155Standard(RunRecord run) {
    super(run);
  }

  String getShortName          () { return            "1155";                        }
  String getStandardName       () { return "\uD80D\uDC16 ASTM E" + getShortName(); }

  void   buildStandardVerbiage (RunReport report, RunRecord run) {
    // This div is opened and closed under the same condition, so the two checks must stay matched.
    if (!run.include) {
      report.div();
      report.classAndTitle( run.isJoinDonor() ? "join" : "unused");
    }

    String ofs = report.formatLimit(run.specifiedOverallValueFloorFlatness);
    String ofl = report.formatLimit(run.specifiedOverallValueFloorLevelness);
    String mff = report.formatLimit(run.minimumLocalValueFloorFlatness);
    String mfl = report.formatLimit(run.minimumLocalValueFloorLevelness);

    // Only the edit edition passes "edit"; every other edition passes null as the link label.
    String  edit = report.edition == Report.Edition.EDIT? "edit" : null;
    String   caption1 = "Specified Overall Flatness";
    String   caption2 = "Specified Overall Levelness";
    String   caption3 = "Minimum Local Flatness";
    String   caption4 = "Minimum Local Levelness";

    report.maybeBuildLinkedLabelOutputUnitRaw
            (caption1, edit, "app:adjust_specified_overall_flatness",   ofs, "F<sub>F</sub>");
    report.maybeBuildLinkedLabelOutputUnitRaw
            (caption2, edit, "app:adjust_specified_overall_levelness",  ofl, "F<sub>L</sub>");
    report.maybeBuildLinkedLabelOutputUnitRaw
            (caption3, edit, "app:adjust_minimum_local_flatness",       mff, "F<sub>f</sub>");
    report.maybeBuildLinkedLabelOutputUnitRaw
            (caption4, edit, "app:adjust_minimum_local_levelness",      mfl, "F<sub>l</sub>");

    report.raw ("<br/>");

    if (report.isAnalyze()) {
      run.build1155FlatnessStatistics  (report, "Floor Flatness",  "F<sub>f</sub>");
      run.build1155LevelnessStatistics (report, "Floor Levelness", "F<sub>l</sub>");
    }
    if (!run.include) {
      report.end("div");
    }
  }

  /**
   * This standard writes nothing per arm.
   */
  void   buildStandardArmVerbiage (Report report, RunRecord.RunArm runArm) { }

  int getStandardBit() {
    return STANDARD_ASTM_E1155_BIT;
  }
}
