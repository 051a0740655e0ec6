/*
 * Adds a No button in the same row as the Requester's Yes button; No only dismisses the popup, and
 * the Yes label and larger information text are set first.
 */
package com.talvalix.planarinfinity;

import android.widget.Button;
import android.widget.LinearLayout;

/** a Requester offering Yes and No.
 *
 */
public class YesNoRequester extends Requester {

    /** dismisses the popup. */
    Button
            noButton;

    YesNoRequester() {
        super("");
    }

    @Override
    void maybeCreateMoreControls() {
        yesButton.setText("Yes");
        informationField.setTextSize(30);
    }

    @Override
    void maybeCreateEvenMoreControls() {
        // The new button is appended to whatever layout already holds Yes, so both share one row.
        LinearLayout
                buttonLayout = (LinearLayout) yesButton.getParent();

        // add this button inside row.
        (noButton = new Button(SurveyState.app)).setId(R.id.no_button);
        noButton.setAllCaps(false);
        noButton.setTextSize(30);
        noButton.setText("No");
        buttonLayout.addView(noButton);
        noButton.setOnClickListener(view -> popup.dismiss());
    }

    @Override
    void dismissMoreControls() {
        super.dismissMoreControls();
        noButton = null;
    }
}
