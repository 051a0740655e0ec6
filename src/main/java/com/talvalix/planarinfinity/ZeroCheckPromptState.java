/*
 * Applies a newly calculated zero offset to the arm and prompts the user to reverse it; the offset
 * is shown to four significant digits next to the stored reference reading.
 */
package com.talvalix.planarinfinity;

final class ZeroCheckPromptState
    extends ZeroState {

    @Override
    void onEntry() {
        ZeroWizard
                wizard = app.zeroWizard;
        wizard.armActivity.zeroCalculateOffset(wizard.device);
        String
                newOffset = Engineering.formatSignificantDigits(wizard.armActivity.newZeroOffset, 4);
        Device.Arm
                arm = wizard.armActivity.getArm(app.currentStep.run.device);
        arm.setZeroOffset(wizard.armActivity.newZeroOffset);
        // This runs after setZeroOffset, so the elevation cleared here is the one the current step
        // read under the previous offset.
        arm.getReading(app.currentStep).elevation = null;
        String
                reference = wizard.referenceReading.formatElevation(),
                armName = wizard.armActivity.getHardwareName(wizard.device);
        wizard.setInformationField("New Zero Offset "+ MarkupUtils.embiggen(newOffset)+". Reference Reading "+ MarkupUtils.embiggen(reference)+". Now reverse the "+armName+" and tap Next.");
        wizard.yesButton.setEnabled(true);
    }

    @Override
    String getRobotCommand() {
        return app.currentDevice.isProfileograph() ? super.getRobotCommand() : "rwalking";
    }
}
