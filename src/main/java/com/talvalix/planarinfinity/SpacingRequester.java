/*
 * Number prompt for track spacing that adds a feet/metres radio pair to the field.
 * popSpacingRequesterUp fills the field and unit from the supplied getters and opens the popup. On
 * commit it applies the entered text and chosen unit to the runs each open database finds for the
 * project, saves each run's stash and reloads the edit report.
 */
package com.talvalix.planarinfinity;

import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.function.Supplier;

/**
 * Asks the user for the spacing between the tracks of a project, in feet or metres.
 */
public class SpacingRequester extends NumberRequester {
    SpacingRequester(String headline, int minLength, int maxLength) {
        super(headline, minLength, maxLength);
    }

    // We want to be able to extend the request spacing controls with feet/metres
    RadioGroup unitsGroup;
    RadioButton metresButton;
    RadioButton feetButton;

    /**
     * Feet is checked by default. The group is inserted at index 0, so it comes before the
     * controls the parent already added to the layout.
     */
    void maybeCreateMoreControls() {
        super.maybeCreateMoreControls();
        unitsGroup = new RadioGroup(SurveyState.app);
        unitsGroup.setOrientation(RadioGroup.HORIZONTAL);
        feetButton = new RadioButton(SurveyState.app);
        feetButton.setText("Feet ");
        feetButton.setId(View.generateViewId());
        metresButton = new RadioButton(SurveyState.app);
        metresButton.setText("Metres ");
        metresButton.setId(View.generateViewId());
        unitsGroup.addView(feetButton);
        unitsGroup.addView(metresButton);
        unitsGroup.check(feetButton.getId());
        this.horizontalLayout.setGravity(Gravity.CENTER);
        this.horizontalLayout.addView(unitsGroup,0);
    }

    /**
     * Accepts three arguments.
     */
    interface TriConsumer<A, B, C> {
        void accept(A a, B b, C c);
    }

    /**
     * spacingConsumer receives each run, the raw entered text and whether metres is checked. The
     * run's runStash is saved to its database right after each call, so the consumer's changes
     * must be made there to persist.
     */
    void popSpacingRequesterUp(Run run, String tracksName,
                               Supplier<String> spacingStringReader,
                               Supplier<Boolean> metresGetter,
                               // summarise getting/putting spacing into a stash
                               TriConsumer<Run, String, Boolean> spacingConsumer) {
        this.allowBlanks = false;
        this.label = "";

        String fieldText = spacingStringReader.get();
        // An empty stored spacing is shown as 1, so the field never opens blank; blanks would be
        // refused anyway because allowBlanks is false.
        if (fieldText.isEmpty()) fieldText = "1";
        boolean metresFlag = metresGetter.get();

        popUp("Set " + MarkupUtils.embiggen("Spacing") + " between " + MarkupUtils.embiggen(tracksName) + " Tracks for Project " + MarkupUtils.embiggen(run.project),
                fieldText,
                (spacingString) -> {
                    // The unit is read at commit time from whichever radio the user left checked,
                    // not from metresFlag.
                    boolean localMetres = metresButton.isChecked();
                    for (DataAccessObject dao : DataAccessObject.databases.values()) {
                        for (Run localRun : dao.findRunsInProject(run.project, true)) {
                            spacingConsumer.accept(localRun, spacingString, localMetres);
                            dao.putRunStash(localRun.id, localRun.runStash.toString());
                        }
                    }
                    SurveyState.app.reloadEditReport();
                    return true;
                });

        // Replaces the feet default with the stored unit.
        unitsGroup.check((metresFlag ? metresButton : feetButton).getId());
        this.editText.setWidth(300);
        // Limits typing to signed decimal numbers.
        this.editText.setKeyListener(AppPlanarInfinity.SIGNED_DECIMAL_NUMBERS);
    }
}
