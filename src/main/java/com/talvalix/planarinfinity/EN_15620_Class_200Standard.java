/*
 * Applies the EN 15620 Class 200 tolerance to a run's arms, taking the per-arm value from RunArm.
 * It reports longitudinal arms only, identifies itself by its own standard bit, and is not an
 * aggregate.
 */
package com.talvalix.planarinfinity;

final class EN_15620_Class_200Standard extends EN_15620Standard {

	EN_15620_Class_200Standard(RunRecord run) {
		super(run);
	}


	Double calculateArmTolerance(RunRecord.RunArm arm) {
		return arm.calculateEN_15620_Class_200Tolerance();
	}


	String getStandardName() {
		return "EN 15620 Class 200";
	}


	/**
	 * Writes nothing for transverse arms. A longitudinal arm gets a fixed description line, then
	 * one labelled row holding the class from undercut, the formatted tolerance, and the standard
	 * code prefixed with "d" and suffixed with " mm".
	 */
	void buildStandardArmVerbiage(Report report, RunRecord.RunArm arm) {
		Device.Arm deviceArm = arm.getArm();

		if (deviceArm.isLongitudinalArm()) {
			report.div().raw("Longitudinal Tolerance 15 to 20 dX mm for Section Length 150 to 250 metres").end("div");

			String label = deviceArm.getArmName() + "Tolerance";
			Double tolerance = calculateArmTolerance(arm);
			String toleranceClass = RunRecord.undercut(arm.calculateNarrowestTolerance(), tolerance);
			String standardCode = "d" + arm.getStandardCode();

			report.buildClassLabelOutputPlusRaw(label, toleranceClass, arm.formatEN_15620Tolerance(tolerance), standardCode + " mm");

		}
	}


	int getStandardBit() {
		return STANDARD_EN_15620_CLASS_200_BIT;
	}


	boolean isAggregate() {
		return false;
	}
}
