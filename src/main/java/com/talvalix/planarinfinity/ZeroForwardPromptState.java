/*
 * Clears the recorded forward step, then either reuses an open wizard popup to show the
 * level-ground prompt, or, with no popup, lets popZeroWizardUp decide whether the gate passes.
 */
package com.talvalix.planarinfinity;

final class ZeroForwardPromptState
    extends PassiveState {

    @Override
    boolean gate() {
        ZeroWizard
                zeroWizard = app.zeroWizard;
        zeroWizard.zeroForwardStep = null;
        if (zeroWizard.popup != null) {
            zeroWizard.yesButton.setEnabled(true);
            zeroWizard.yesButton.setText("Next ▶");
            zeroWizard.setInformationField("Move the "+zeroWizard.armActivity.getHardwareName(zeroWizard.device)+" to level ground, with each side marked, and tap Next.");
            return true;
        }
        else
            return zeroWizard.armActivity.popZeroWizardUp();
    }
}
