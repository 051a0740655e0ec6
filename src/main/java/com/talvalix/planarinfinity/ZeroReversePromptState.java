/*
 * Records the current step as the forward zero step, then asks the user to rotate the arm 180
 * degrees; non-profileograph devices get the "walking" robot command.
 */
package com.talvalix.planarinfinity;

final class ZeroReversePromptState
    extends ZeroState {

    @Override
    void onEntry() {
        ZeroWizard
                zeroWizard = app.zeroWizard;
        zeroWizard.zeroForwardStep = app.currentStep;
        zeroWizard.setInformationField("Rotate the "+zeroWizard.armActivity.getHardwareName(zeroWizard.device)+" 180 degrees and tap Next.");
        zeroWizard.yesButton.setEnabled(true);
    }

    @Override
    String getRobotCommand() {
        return app.currentDevice.isProfileograph() ? super.getRobotCommand() : "walking";
    }
}
