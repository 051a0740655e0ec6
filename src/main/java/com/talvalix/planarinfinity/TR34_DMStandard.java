/*
 * Supplies the defined-movement variant of the TR34 checks for a run: it reports a warning when
 * side shift is used with a top beam above 13 metres. For each arm it writes a tolerance line, and
 * a maximum-slope line when the run shows slope defects, each pairing the narrowest measured value
 * with the allowed limit through RunRecord.undercut.
 */
package com.talvalix.planarinfinity;

final class TR34_DMStandard extends TR34_Standard {
   TR34_DMStandard(RunRecord run) {
      super(run);
   }

   @Override
   int getStandardBit() {
      return STANDARD_TR34_DM_BIT;
   }

   @Override
   boolean isAggregate() {
      return false;
   }

   @Override
   void buildStandardVerbiage(RunReport report, RunRecord run) {
      if (run.sideShift) {
         // The 13 metre limit is converted to feet before the comparison, so rackingTopBeamHeight
         // is held in feet.
         if (run.rackingTopBeamHeight > Engineering.convertMetresToFeet(13d)) {
            report.raw("<div>Warning: TR34 DM with Side Shift is not defined for a Racking Top Beam Height greater than 13 metres.</div>");
         }
      }
   }

   @Override
   Double calculateArmTolerance(RunRecord.RunArm runArm) {
      // The arm computes its limit in millimetres, and the value is converted to inches before it
      // is returned.
      return Engineering.convertMillimetresToInches(runArm.calculateTR34_DMToleranceInMillimetres());
   }

   @Override
   Double calculateArmMaximumSlope(RunRecord.RunArm runArm) {
      return runArm.calculateTR34_DMMaximumSlope();
   }

   @Override
   String getStandardName() {
      // The name depends on the run's defined movement, giving "TR34 " followed by that movement's
      // name.
      return "TR34 " + run.getDefinedMovement().getName();
   }

   @Override
   void buildStandardArmVerbiage(Report report, RunRecord.RunArm runArm) {
      formatTR34_DMTolerance(report, runArm);
      // The slope line is written only when the run reports that slope defects are shown for this
      // report.
      if (run.showSlopeDefects(report)) {
         formatTR34_DMMaximumSlope(report, runArm);
      }
   }

   void formatTR34_DMTolerance(Report report, RunRecord.RunArm runArm) {
      Device.Arm arm = runArm.getArm();
      String deeCode = arm.getStandardArmCode();
      Double min = runArm.calculateNarrowestTolerance();
      Double max = calculateArmTolerance(runArm);
      // The narrowest measured tolerance and the allowed limit are combined by undercut into the
      // value column.
      String value = RunRecord.undercut(min, max);
      report.buildClassLabelOutputPlusRaw(arm.getArmName() + "Tolerance", value, runArm.formatDee(),"d" + deeCode + " mm");
   }

   void formatTR34_DMMaximumSlope(Report report, RunRecord.RunArm runArm) {
      String deeCode = runArm.getArm().getStandardArmCode();
      Double min = runArm.calculateNarrowestMaximumSlope();
      Double max = runArm.calculateTR34_DMMaximumSlope();
      String value = RunRecord.undercut(min, max);
      report.buildClassLabelOutputPlusRaw("Maximum Slope", value, runArm.formatDeeSquared(),"d\u00b2" + deeCode + " mm");
   }
}
