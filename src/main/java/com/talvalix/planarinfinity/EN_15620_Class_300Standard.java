/*
 * Supplies the EN 15620 Class 300 version of a survey standard for a run. Each override takes the
 * Class 300 tolerance and maximum-slope figures from the arm, and the builders turn them into
 * labelled report rows. Longitudinal arms with a sensor also get a maximum property E line, and a
 * slope row appears in previews or when slope defects are being detected.
 */
package com.talvalix.planarinfinity;

final class EN_15620_Class_300Standard extends EN_15620Standard {

    EN_15620_Class_300Standard(RunRecord run) {
        super(run);
    }

    @Override
    Double calculateArmTolerance(RunRecord.RunArm arm) {
        return arm.calculateEN_15620_Class_300Tolerance();
    }

    @Override
    String getStandardName() {
        // The classification is recomputed first so that en_15620Classification, read on the next
        // line, matches the current readings.
        run.calculateEN_15620Classification();
        return "EN 15620 Class 300 " + run.en_15620Classification;
    }

    @Override
    int getStandardBit() {
        return STANDARD_EN_15620_CLASS_300_BIT;
    }

    @Override
    void buildStandardVerbiage(RunReport preview, RunRecord run) {
        run.calculateEN_15620Classification();
        preview.div().raw("EN 15620 statistics work best with a Step Size of 1 metre or 0.5 metres.").end("div");
    }

    @Override
    void buildStandardArmVerbiage(Report report, RunRecord.RunArm arm) {
        Device.Arm armId = arm.getArm();
        // Arms without a sensor produce no rows at all.
        if (arm.hasSensor()) {
            Boolean longit = armId.isLongitudinalArm();
            if (longit) run.buildMaximumPropertyE(report);
            String armName = armId.getArmName() + "Tolerance";
            Double tolerance = calculateArmTolerance(arm);
            // The CSS class for the row comes from comparing the arm's narrowest tolerance with
            // this standard's tolerance.
            String toleranceClass = RunRecord.undercut(arm.calculateNarrowestTolerance(), tolerance);
            String armSuffix = "d" + arm.getStandardCode();
            report.buildClassLabelOutputPlusRaw(armName, toleranceClass,
                    arm.formatEN_15620Tolerance(tolerance), armSuffix + " mm");
            // Previews always show the slope row; other editions show it only when the run is set
            // to detect slope defects.
            if (report.isPreview() || run.detectSlopeDefects) {
                buildEN_15620_Class_300MaximumSlopeVerbiage(report, arm);
            }
        }
    }

    void buildEN_15620_Class_300MaximumSlopeVerbiage(Report report, RunRecord.RunArm arm) {
        String armName2 = "Maximum Slope";
        String slopeClass = RunRecord.undercut(arm.calculateNarrowestMaximumSlope(),
                arm.calculateEN_15620_Class_300MaximumSlope());
        String armSuffix2 = "d\u00b2" + arm.getStandardCode();
        report.buildClassLabelOutputPlusRaw(armName2, slopeClass,
                arm.formatEN_15620_Class_300MaximumSlope(), armSuffix2 + " mm");
    }

    @Override
    Double calculateArmMaximumSlope(RunRecord.RunArm arm) {
        return arm.calculateEN_15620_Class_300MaximumSlope();
    }

    @Override
    boolean isAggregate() {
        return false;
    }

}
