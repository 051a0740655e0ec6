/*
 * Zero wizard popup whose No button becomes Back, placed before Next, and which carries the arm
 * activity, device and reference reading used by the zero states; dismissing it clears these and
 * calls transitCancel.
 */
package com.talvalix.planarinfinity;

import android.widget.LinearLayout;

public final class ZeroWizard
    extends Wizard {

    ArmActivity
        armActivity;

    /** the device being zeroed. */
    Device
            device;

    Step.Reading
            referenceReading;

    Step
            zeroForwardStep = null; // set at the reverse prompt, cleared at the forward prompt.

    ZeroWizard() {
    }

    @Override
    void maybeCreateEvenMoreControls() {
        super.maybeCreateEvenMoreControls();
        LinearLayout
                buttonLayout = (LinearLayout) yesButton.getParent();
        // put Back before Next
        buttonLayout.removeView(yesButton);
        buttonLayout.removeView(noButton);
        buttonLayout.addView(noButton);
        buttonLayout.addView(yesButton);
        noButton.setText("◀ Back");
        yesButton.setText("Next ▶");

        noButton.setOnClickListener(view -> SurveyState.app.transitWizardBack());
    }

    @Override
    void dismissMoreControls() {
        super.dismissMoreControls();
        armActivity = null;
        device = null;
        referenceReading = null;
        SurveyState.app.transitCancel();
    }
}
