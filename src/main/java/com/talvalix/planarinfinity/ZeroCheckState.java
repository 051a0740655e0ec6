/*
 * Final zero step: shows the stored reference reading beside the arm's current reading for the
 * current step, enables Back and Yes, and relabels Yes as Finish so the user can confirm or go
 * back.
 */
package com.talvalix.planarinfinity;

final class ZeroCheckState
    extends ZeroState {

    @Override
    void onEntry() {
        ZeroWizard
                wizard = app.zeroWizard;
        String
                reference = wizard.referenceReading.formatElevation(),
                current = wizard.armActivity.getArm(app.currentStep.run.device).getReading(app.currentStep).formatElevation();
        wizard.setInformationField("Reference Reading "+MarkupUtils.embiggen(reference)+". Current Reading "+MarkupUtils.embiggen(current)+".");
        wizard.noButton.setEnabled(true);
        wizard.yesButton.setEnabled(true);
        wizard.yesButton.setText("Finish");
    }
}
