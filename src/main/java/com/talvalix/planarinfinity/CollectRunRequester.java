package com.talvalix.planarinfinity;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Requests the name of a Run to collect, or offers to resume the current Run.
 */
final class CollectRunRequester extends FileNameRequester {
    /** Button to resume the current Run. */
    Button resumeButton;

    /** Shown when the proxy Run is profiled. */
    WebView controlsWebView;

    String controlsHTML;

    /** Clicks the yes button on Done or Enter. */
    final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        // A Done action counts even without a key event; any other action without a key event
        // is ignored.
        if (actionId != EditorInfo.IME_ACTION_DONE && (event == null
                || (event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER
                && event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
            return false;
        }
        if (yesButton != null) {
            yesButton.performClick();
        }
        return true;
    };

    /**
     * Adds the resume button, the controls web view and a second information field.
     */
    @Override
    void maybeCreateMoreControls() {
        // Created before the super call so that it and the " Run " label come before the fields
        // the parent class adds.
        resumeButton = new Button(SurveyState.app);
        resumeButton.setAllCaps(false);
        final Run proxyRun = SurveyState.app.getCurrentRun();
        if (proxyRun == null) {
            // Stays in the layout but hidden when there is no current Run.
            resumeButton.setVisibility(View.GONE);
        } else {
            resumeButton.setText("Resume " + proxyRun.name);
        }
        horizontalLayout.addView(resumeButton);
        TextView dash = new TextView(SurveyState.app);
        dash.setText(" Run ");
        horizontalLayout.addView(dash);
        super.maybeCreateMoreControls();
        resumeButton.setOnClickListener(v -> handleResumeButton());
        controlsWebView = new WebView(SurveyState.app);
        controlsWebView.setVisibility(View.GONE);
        verticalLayout.addView(controlsWebView);
        Engineering.configureWebView(controlsWebView);
        controlsWebView.getSettings().setBuiltInZoomControls(false);
        // Give it a dedicated second TextView
        TextView message = popup.getContentView().findViewById(android.R.id.message);
        // The message's parent is cast to LinearLayout; any other parent layout throws a
        // ClassCastException here.
        LinearLayout parent = (LinearLayout) message.getParent();
        int index = parent.indexOfChild(message);
        TextView textView = new TextView(SurveyState.app);
        textView.setId(R.id.second_information_field);
        // Placing it at index + 1 puts the new field just below the message.
        parent.addView(textView, index + 1);
        textView.setText("TODO");
        textView.setGravity(Gravity.CENTER);
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    void handleResumeButton() {
        final Run proxyRun = SurveyState.app.getCurrentRun();
        if (proxyRun != null) {
            // The proxy Run is charted when the first analytic donor is missing or has a non-zero
            // id; otherwise it is removed from the chart.
            if (proxyRun.analytics != null
                    && (proxyRun.analytics.analyticDonorRuns[0] == null
                    || proxyRun.analytics.analyticDonorRuns[0].id != 0)) {
                maybePutProxyRunIntoChart();
                SurveyState.app.playSoundResource(R.raw.alert);
            } else {
                SurveyState.app.removeProxyRunFromChart();
            }
        }
    }

    /**
     * Profiles the current Run as proxy Run, unless it cannot join the current project.
     */
    void maybePutProxyRunIntoChart() {
        final Run proxyRun = SurveyState.app.getCurrentRun();
        if (proxyRun == null) return;

        String canJoinMessage = proxyRun.canJoin(SurveyState.app.getCurrentProject());
        // The sound and the 750 pause happen whether or not the Run can join the project.
        SurveyState.app.playSoundResource(R.raw.argh_my_eyes);
        Engineering.sleep(750);
        // A non-null result from canJoin is the reason it cannot join, shown on the red status
        // bar.
        if (canJoinMessage != null) {
            SurveyState.app.setRedStatusBar(canJoinMessage);
        } else {
            controlsWebView.setVisibility(View.VISIBLE);
            SurveyState.app.profileProxyRun();
        }
    }

    /** Override to dismiss CRR's resumeButton. */
    @Override
    void dismissMoreControls() {
        super.dismissMoreControls();
        // Cleared after the parent dismisses its controls, so the next popup builds a new button.
        resumeButton = null;
        SurveyState.app.clearRunComparison();
    }

    @Override
    void maybeCreateEvenMoreControls() {
        super.maybeCreateEvenMoreControls();
        createOrientationRadioButtons();
        List<RadioButton> radioButtons = Engineering.findDescendantViews(orientationRadioGroup, RadioButton.class);
        // Every orientation button only shows a snackbar for now; its click does not change the
        // orientation.
        radioButtons.forEach(button -> button.setOnClickListener(view -> Snackbar.make(
                        ((Activity) view.getContext()).findViewById(android.R.id.content),
                        "For implementation in Friendly FrogRC6", Snackbar.LENGTH_SHORT).show()
        ));
    }
}
