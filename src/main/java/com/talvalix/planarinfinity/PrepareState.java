/*
 * Pause state that starts a collection run on entry. It collects a run named from the requester's
 * text. When the orientation radio group is visible and an option other than the first is chosen,
 * it sets the run's origin orientation from the matching label. It then plays the collect sound,
 * enables controls and keeps the screen on.
 */
package com.talvalix.planarinfinity;

import android.view.View;

final class PrepareState extends PauseState {

    @Override
    void onEntry() {
        String runName = app.collectRunRequester.editText.getText().toString();
        app.collectRun(runName);
        View orientationRadioGroup = app.collectRunRequester.orientationRadioGroup;
        if (orientationRadioGroup.getVisibility() == View.VISIBLE) {
            int index = Engineering.getRadioIndex(app.collectRunRequester.orientationRadioGroup);
            if (index != 0)
                app.chart.run.robotics.originOrientation = AnnotationRequester.ORIENTATION_LABELS[index];
        }
        app.playSoundResource(R.raw.collect_run);
	app.enableDisableControls(true);
        app.keepScreenOn();
    }

    @Override
    String getRobotCommand() {
        // Sends "probe" while an engine popup is open and "dark" otherwise.
        return app.enginePopup == null ? "dark" : "probe";
    }
}
