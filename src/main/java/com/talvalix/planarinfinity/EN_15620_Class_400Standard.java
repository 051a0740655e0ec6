/*
 * Supplies the EN 15620 Class 400 version of a survey standard. Arm rows are built only for
 * longitudinal arms with a sensor: a maximum property E line, then, in analyze reports, a
 * per-section property E standard deviation checked against maximumPropertyEStandardDeviation,
 * then the Class 400 tolerance row. The standard deviations come from property E lists on the run,
 * passed through ASTM_E1155Statistics. The whole-run figure is stored by
 * calculatePropertyEStandardDeviation and later read by getFailureClass, so that call must come
 * first.
 */
package com.talvalix.planarinfinity;

import java.util.List;

final class EN_15620_Class_400Standard extends EN_15620Standard {

    EN_15620_Class_400Standard(RunRecord run) {
        super(run);
    }

    /**
     * Whole-run property E standard deviation; it is null until
     * calculatePropertyEStandardDeviation runs.
     */
    Double propertyEStandardDeviation;

    /**
     * Limit used by both fail checks; at its starting value of 0.0, any positive deviation counts
     * as a fail.
     */
    double maximumPropertyEStandardDeviation = 0.0;

    @Override
    Double calculateArmTolerance(RunRecord.RunArm arm) {
        return arm.calculateEN_15620_Class_400Tolerance();
    }

    @Override
    String getStandardName() {
        run.calculateEN_15620Classification();
        return "EN 15620 Class 400 " + run.en_15620Classification;
    }

    @Override
    int getStandardBit() {
        return STANDARD_EN_15620_CLASS_400_BIT;
    }

    @Override
    void buildStandardVerbiage(RunReport preview, RunRecord run) {
        preview.div().raw("EN 15620 statistics work best with a Step Size of 1 metre or 0.5 metres.").end("div");
        // The warning needs both a top beam height above 42.6 and side shift set; either one alone
        // shows nothing.
        if (run.rackingTopBeamHeight > 42.6 && run.sideShift)
            preview.div().raw("Warning: EN 15620 Class 400 is undefined for Racking Top Beam Height greater than 13 metres.").end("div");
        run.calculateEN_15620Classification();
    }

    @Override
    void buildStandardArmVerbiage(Report report, RunRecord.RunArm arm) {
        if (arm.hasSensor() && arm.isLongitudinalArm()) {
            run.buildMaximumPropertyE(report);
            if (report.isAnalyze()) {
                run.calculateEN_15620Classification();
                Double standardDeviation = calculateSectionPropertyEStandardDeviation();
                String classAndTitle = null;
                // A null deviation leaves classAndTitle null, so the output gets no fail marking.
                if (standardDeviation != null && standardDeviation > maximumPropertyEStandardDeviation) classAndTitle = "fail";
                String esd = Engineering.formatPreciseDouble(standardDeviation);
                // A deviation of exactly 0 prints as N/A, which also suppresses the unit suffix
                // below.
                if (standardDeviation != null && standardDeviation == 0) esd = "N/A";
                report.label();
                report.raw("Section ").buildOutput(run.section);
                report.raw(" Property E Standard Deviation ");
                report.output().classAndTitle(classAndTitle);
                report.raw(esd);
                report.end("output");
                if (!"N/A".equals(esd)) report.raw(" E<sub>SD</sub> mm");
                report.end("label");
            }
            String armName = arm.getArm().getArmName() + "Tolerance";
            Double tolerance = calculateArmTolerance(arm);
            String toleranceClass = RunRecord.undercut(arm.calculateNarrowestTolerance(), tolerance);
            String standardCode = arm.getStandardCode();
            String formattedTolerance = arm.formatEN_15620Tolerance(tolerance);
            String armSuffix = "d" + standardCode;
            report.buildClassLabelOutputPlusRaw(armName, toleranceClass, formattedTolerance, armSuffix + " mm");
        }
    }

    Double calculateSectionPropertyEStandardDeviation() {
        // Only the section's property E values for the Class 400 bit feed this figure, unlike
        // calculatePropertyEStandardDeviation.
        List<Double> propertiesE = run.calculateSectionPropertiesE(STANDARD_EN_15620_CLASS_400_BIT);
        double[] propertiesEArray = propertiesE.stream().mapToDouble(Double::doubleValue).toArray();
        ASTM_E1155Statistics statistics = new ASTM_E1155Statistics(propertiesEArray);
        return statistics.calculateStandardDeviation();
    }

    void calculateMaximumPropertyEStandardDeviation() {
        run.calculateEN_15620Classification();
    }

    void calculatePropertyEStandardDeviation() {
        List<Double> propertiesE = run.calculatePropertiesE();
        double[] propertiesEArray = propertiesE.stream().mapToDouble(Double::doubleValue).toArray();
        ASTM_E1155Statistics statistics = new ASTM_E1155Statistics(propertiesEArray);
        propertyEStandardDeviation = statistics.calculateStandardDeviation();
    }

    String getFailureClass() {
        // Unboxes propertyEStandardDeviation, so calculatePropertyEStandardDeviation must have run
        // first; returns "fail" when the value exceeds the limit, otherwise null.
        return propertyEStandardDeviation > maximumPropertyEStandardDeviation ? "fail" : null;
    }

}
