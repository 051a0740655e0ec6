/*
 * Extends the file-name popup for starting a run with a " Run " label, an optional resume button,
 * a hidden web view for controls and a second text field under the message, and makes Done or
 * Enter press the commit button. The resume button toggles a proxy run comparison on the chart,
 * showing the web view when a join succeeds. A proxy comparison is marked by a donor run with id 0
 * and is cleared again when the popup is dismissed.
 */
package com.talvalix.planarinfinity;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** StartRunRequester asks for information such as run name. */
final class StartRunRequester extends FileNameRequester {

    String controlsHTML;
    /**
     * Visible only while a proxy run is being compared.
     */
    WebView controlsWebView;
    Button resumeButton;

    StartRunRequester(MainActivity activity) {
        super(activity);
    }

    @Override
    void maybeCreateMoreControls() {
        // When the flag is off resumeButton stays null, so the listener below is guarded by the
        // same flag.
        if (MainActivity.TODO_resumeButton) {
            resumeButton = new Button(context);
            resumeButton.setAllCaps(false);
            if (context.chart.run == null)
                resumeButton.setVisibility(View.GONE);
            else
                resumeButton.setText("Resume " + context.chart.run.name);
            horizontalLayout.addView(resumeButton);
        }

        // Added before the parent creates its controls, so the label sits ahead of them in the
        // row.
        TextView extraPadding = new TextView (context);
        extraPadding.setText(" Run ");
        horizontalLayout.addView(extraPadding);

        super.maybeCreateMoreControls();

        if (MainActivity.TODO_resumeButton)
            resumeButton.setOnClickListener(v -> handleResumeButton ());

        controlsWebView = new WebView(context);
        controlsWebView.setVisibility(View.GONE);
        verticalLayout.addView(controlsWebView);

        WebSettings wbs = controlsWebView.getSettings();
        wbs.setBuiltInZoomControls(false);
        wbs.setSupportZoom(false);
        wbs.setDisplayZoomControls(false);
        wbs.setUseWideViewPort(true);
        wbs.setLoadWithOverviewMode(true);
        wbs.setJavaScriptEnabled(true);
        // JavaScript is enabled above so page scripts can call the activity's interface under the
        // name "JSInterface".
        controlsWebView.addJavascriptInterface(context.getJsInterface(), "JSInterface");

        // Inserts the new field directly below the popup's standard message; the cast assumes that
        // message's parent is a LinearLayout.
        TextView messageView = popup.getContentView().findViewById(android.R.id.message);
        LinearLayout containingLayout = (LinearLayout) messageView.getParent();
        int i = containingLayout.indexOfChild(messageView);
        TextView newTextView = new TextView(context);
        newTextView.setId(R.id.second_information_field);
        containingLayout.addView(newTextView, i+1); // add below message
        newTextView.setText("TODO");
        newTextView.setGravity(Gravity.CENTER);

        // Set after the parent call, which is what provides editText.
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    private void handleResumeButton() {
        Run run = context.chart.run;
        // A donor run with id 0 means a proxy comparison is already shown, so a second press
        // removes it.
        if (run.getDonorRun() != null && run.getDonorRun().id == 0)
            removeProxyRunFromChart();
        else {
            maybePutProxyRunIntoChart();
            MainActivity.main.playSoundResource(R.raw.alert) ;
        }
    }

    void maybePutProxyRunIntoChart() {
        // canJoin returns an error message or null; on error the status bar turns red and the web
        // view stays hidden, after the sound and a 750 ms pause.
        String error = context.chart.run.canJoin(context.currentProject);
        MainActivity.main.playSoundResource(R.raw.argh_my_eyes);
        MainActivity.sleep(750);

        if (error != null)
            context.setRedStatusBar(error);
        else {
            controlsWebView.setVisibility(View.VISIBLE);
            context.profileProxyRun();
        }
    }

    private void removeProxyRunFromChart() {
        context.chart.clearRunComparison();
        controlsWebView.setVisibility(View.GONE);
        context.chart.chartArea.repaint();
    }

    @Override
    void dismissMoreControls() {
        super.dismissMoreControls();
        // Clears a proxy comparison still on the chart, so it does not outlast the popup.
        this.resumeButton = null;
        if (context.chart.run != null &&
                context.chart.run.getDonorRun() != null &&
                context.chart.run.getDonorRun().id == 0) {
            context.chart.clearRunComparison();
            context.chart.repaint(false, false);
        }
    }

    final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        // Soft keyboard Done actions may arrive with a null event, so the key codes are checked
        // only when an event exists.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null
                    && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            if (commitButton != null)
                commitButton.performClick();
            // The action is consumed even when there is no commit button; other actions return
            // false for default handling.
            return true;
        }
        return false;
    };

}
