/*
 * Implements the free-movement variant of TR34, in which the floor class supplies the name and the
 * Property E and Property F limits. For a longitudinal arm with a sensor, buildStandardArmVerbiage
 * writes the tolerance and both maxima. When analyzing outside preview, it also computes the
 * 95th-percentile Property E and F and appends their reports. The percentile results are kept in
 * fields, so formatNinetyFifthPercentilePropertyE reads whatever the last analysis stored.
 */
package com.talvalix.planarinfinity;

import java.util.Comparator;
import java.util.List;

final class TR34_FMStandard extends TR34_Standard {
   TR34_FMStandard(RunRecord run) {
      super(run);
   }

   @Override
   int getStandardBit() {
      return STANDARD_TR34_FM_BIT;
   }

   @Override
   Double calculateArmTolerance(RunRecord.RunArm runArm) {
      return runArm.calculateTR34_FMTolerance();
   }

   @Override
   String getStandardName() {
      return "TR34 " + run.getFloorClass().getName();
   }

   @Override
   void buildStandardVerbiage(RunReport report, RunRecord run) {
      if (!report.isPublished()) {
         // Only unpublished reports get this warning; stepSize is held in inches, so 300 mm is
         // converted before the doubleEquality test.
         if (!Engineering.doubleEquality(run.stepSize, Engineering.convertMillimetresToInches(300d))) {
            report.div().raw("Warning: TR34 FM requires a 300 mm Base.").end("div");
         }
      }
   }

   /**
    * These fields stay null until the matching calculation runs, so formatting before analysis
    * passes null along.
    */
   Double maximumNinetyFifthPercentilePropertyE = null;

   Double ninetyFifthPercentilePropertyE = null;

   Double ninetyFifthPercentilePropertyF = null;

   Double maximumNinetyFifthPercentilePropertyF = null;

   @Override
   void buildStandardArmVerbiage(Report report, RunRecord.RunArm runArm) {
      if(runArm.hasSensor()) {
         if(runArm.getArm().isLongitudinalArm()) {
            buildTR34_FMRunVerbiage(report, runArm);
            // Both percentile calculations and their reports depend on this flag: analyze mode
            // must be on and preview off.
            boolean analyzing = report.isAnalyze() && !report.isPreview();
            buildMaximumNinetyFifthPercentilePropertyE(report);
            RunRecord.FloorClass floorClass = run.getFloorClass();
            if (analyzing) {
               calculateNinetyFifthPercentilePropertyE();
               buildPropertyEReport(report);
            }
            report.buildClassLabelOutputPlusRaw("Maximum Property F", null,floorClass.getMaximum95thPercentilePropertyF() + "",
                    "P<sub>95%</sub> mm");
            if (analyzing) {
               ninetyFifthPercentilePropertyF = run.calculateNinetyFifthPercentilePropertyF();
               buildPropertyFReport(report);
            }
         }
      }
   }

   void calculateNinetyFifthPercentilePropertyE() {
      maximumNinetyFifthPercentilePropertyE = run.getFloorClass().getMaximum95thPercentilePropertyE();
      List<Double> propertyEs = run.calculatePropertiesE();
      // Sorting by absolute value ranks readings by magnitude while keeping their sign, e.g. [-3,
      // 1, 2] becomes [1, 2, -3].
      propertyEs.sort(Comparator.comparingDouble(Math::abs));
      int count = propertyEs.size();
      int index = RunRecord.calculateNinetyFifthPercentileIndex(count);
      // With an empty list or an index outside the range, nothing is stored and the field keeps
      // its earlier value.
      if (index >= 0 && index < count) {
         ninetyFifthPercentilePropertyE = propertyEs.get(index);
      }
   }

   void buildMaximumNinetyFifthPercentilePropertyE(Report report) {
      double maximum95thPercentilePropertyE = run.getFloorClass().getMaximum95thPercentilePropertyE();
      maximumNinetyFifthPercentilePropertyE = maximum95thPercentilePropertyE;
      report.buildClassLabelOutputPlusRaw("Maximum Property E", null,maximum95thPercentilePropertyE + "",
              "P<sub>95%</sub> mm");
   }

   void buildMaximumNinetyFifthPercentilePropertyF(Report report) {
      double maximum95thPercentilePropertyF = run.getFloorClass().getMaximum95thPercentilePropertyF();
      maximumNinetyFifthPercentilePropertyF = maximum95thPercentilePropertyF;
      report.buildClassLabelOutputPlusRaw("Maximum Property F", null,maximum95thPercentilePropertyF + "",
              "P<sub>95%</sub> mm");
   }

   void buildTR34_FMRunVerbiage(Report report, RunRecord.RunArm runArm) {
      Device.Arm arm = runArm.getArm();
      Double tolerance = runArm.calculateTR34_FMTolerance();
      // A null tolerance means no tolerance line is written for this arm.
      if (tolerance != null) {
         String value = RunRecord.undercut(runArm.calculateNarrowestTolerance(), tolerance);
         // The tolerance is held in inches and is converted to millimetres for display under the
         // "dX mm" heading.
         Double dX = Engineering.convertInchesToMillimetres(tolerance);
         report.buildClassLabelOutputPlusRaw(arm.getArmName() + "Tolerance", value, Engineering.MILLIMETRE_INPUT_FORMAT.format(dX), "dX mm");
      }
   }

   void buildPropertyEReport(Report report) {
      run.buildPropertyEReportForRunArm(report);
   }

   void buildPropertyFReport(Report report) {
      run.buildPropertyFReportForTR34_FM(report);
   }

   String formatNinetyFifthPercentilePropertyE() {
      return Engineering.formatPreciseDouble(ninetyFifthPercentilePropertyE);
   }
}
