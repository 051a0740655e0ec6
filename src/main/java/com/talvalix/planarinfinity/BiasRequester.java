package com.talvalix.planarinfinity;

import android.view.View;
import android.widget.Button;

/************************************************************************
*** Bias Requester
************************************************************************/
public class BiasRequester extends NumberRequester {
    
    // When the Bias Run button is clicked, update the bias of the current run.
    final View.OnClickListener BIAS_RUN_BUTTON_LISTENER = biasRunButton -> {

        // Revise the bias for the current run only.
        Run biasRun = SurveyState.app.getCurrentRun();
        // The array holds only the current run, so the run's own database receives the write.
        Run[] runs = { biasRun };
        // updateBiasForRuns also sets the bias on the current run, so the dialog value lands there
        // even when the array repeats it.
        updateBiasForRuns(biasRun.getDatabase(), runs);
        finishChangingBias();
    };

    // When the Bias Section button is clicked, update the bias for all runs in the section.
    final View.OnClickListener BIAS_SECTION_BUTTON_LISTENER = sectionBtn -> {

        // Revise the bias for every run in the section.
        Run biasRun = SurveyState.app.getCurrentRun();
            
        // Sections may span several databases, so every open database is searched and each writes
        // only its own runs.
        for (DataAccessObject database : DataAccessObject.databases.values()) {
            // Runs are matched by project, surface and section of the current run; the other
            // arguments are passed as given.
            Run[] runs = database.findSectionRuns(0, biasRun.project, biasRun.surface, biasRun.section, -1L, false);
            updateBiasForRuns(database, runs);
        }
        
        // Runs after every database has been updated, so the redisplay shows the final biases.
        finishChangingBias();
    };

    // When the Bias Surface button is clicked, update the bias for all runs in the surface.
    final View.OnClickListener BIAS_SURFACE_BUTTON_LISTENER = surfaceBtn -> {
            
        // Revise the bias for every run in the surface.
        Run biasRun = SurveyState.app.getCurrentRun();
    
        // Surfaces may span several databases, so each one is searched and updated separately.
        for (DataAccessObject database : DataAccessObject.databases.values()) {
            Run[] runs = database.findSurfaceRuns(biasRun.project, biasRun.surface);
            updateBiasForRuns(database, runs);
        }
        
        // The popup closes only after every database has been written.
        finishChangingBias();
    };

    /**
     * These stay null until maybeCreateMoreControls builds them; adjustBias sets their captions
     * and needs them built first.
     */
    Button biasRunButton, biasSectionButton, biasSurfaceButton;

    /********************************************************************
    *** Bias Requester
    ************************************************************************/
    BiasRequester(String label, int minLength, int maxLength) {
        // The three bias buttons are built later, in maybeCreateMoreControls, not here.
        super(label, minLength, maxLength);
    }
        
    /********************************************************************
    *** Ask the user for the bias change.
    ************************************************************************/
    void adjustBias() {
        
        // Both the starting value and the button captions come from this run, so a run must be
        // current before the dialog opens.
        Run biasRun = SurveyState.app.getCurrentRun();
            
        // Open a number input dialog, showing the bias of the current run.
        popUp("", Engineering.formatSignificantDigits(biasRun.runArms[0].getBias(), 4), bt -> true);
                
        /* Change the button captions to describe the set of runs to operate on. Note this has to wait until here so
        ** the biasRun has been predetermined.
        */
        Engineering.setSpannedText(biasRunButton, "Set Bias for Run " + MarkupUtils.embiggen(biasRun.name));
        // Captions name the current run's section and surface, so they must be refreshed each time
        // the dialog opens.
        Engineering.setSpannedText(biasSectionButton, "Set Bias for Section " + MarkupUtils.embiggen(biasRun.section));
        Engineering.setSpannedText(biasSurfaceButton, "Set Bias for Surface " + MarkupUtils.embiggen(biasRun.surface));
    }
        
    /********************************************************************
    *** Construct the bias requester buttons for each broadcast mode.
    ************************************************************************/
    @Override void maybeCreateMoreControls() {
            
        // Superclass will create the standard editText and done button.
        super.maybeCreateMoreControls();
            
        // Build buttons for each broadcast mode.
        Button[] brdBtnArray = { biasRunButton, biasSectionButton, biasSurfaceButton };
        
        // Listener order must match the button order in brdBtnArray: run, section, surface.
        View.OnClickListener[] listeners = {
            BIAS_RUN_BUTTON_LISTENER,
            BIAS_SECTION_BUTTON_LISTENER,
            BIAS_SURFACE_BUTTON_LISTENER
        };
        
        // The array first holds the old field values; each slot is replaced with a new Button and
        // copied back into the fields below.
        for(int i = 0; i < brdBtnArray.length; i++) {
            brdBtnArray[i] = new Button(SurveyState.app);
            brdBtnArray[i].setAllCaps(false);
            brdBtnArray[i].setOnClickListener(listeners[i]);
            brdBtnArray[i].setLayoutParams(Engineering.wrapContent());
            // Buttons appear in the vertical layout in the same run, section, surface order.
            verticalLayout.addView(brdBtnArray[i]);
        }

        // Save the buttons in the instance fields.
        biasRunButton = brdBtnArray[0];
        // Assigning to array slots does not update the fields, so the fields are set here
        // explicitly.
        biasSectionButton = brdBtnArray[1];
        biasSurfaceButton = brdBtnArray[2];

        // Hide the yesButton provided by the superclass.
        yesButton.setVisibility(View.GONE);
    }
    
    /********************************************************************
    *** Update biases for given runs.
    ************************************************************************/
    void updateBiasForRuns(DataAccessObject database, Run[] runs) {
        
        // Look at the data in the popup number requester and convert it to a double
        String dialogString = editText.getText().toString();
        // The bias is read from the edit text on each call, so every database in a loop gets the
        // same typed value.
        double updatedBias = Engineering.safelyParseDouble(dialogString);
        
        // Update the bias of the current run and of each given run.
        Run biasRun = SurveyState.app.getCurrentRun();
        
        // Sanity check.
        if (null == biasRun) return;
        
        // The current run is updated in memory even when it is not in runs; it is stored only if
        // runs includes it.
        biasRun.runArms[0].setBias(updatedBias);
        
        // An empty array writes nothing, and only arm 0 receives the new bias.
        for (Run run : runs) {
            run.runArms[0].setBias(updatedBias);
            // The updated stash is written by run id to the given database, so runs must belong to
            // that database.
            database.putRunStash(run.id, run.runStash.toString());
        }
    }
    
    /**
     * Refreshes the display and closes the dialog after the bias changes.
     */
    void finishChangingBias() {
        
        // Fetch the currentRun.
        Run currentRun = SurveyState.app.getCurrentRun();
        
        // Sanity check.
        if (null == currentRun) {
            // With no current run the popup stays open.
            return;
        }
        
        // Look up the database.
        RunHandle runHandle = new RunHandle(currentRun);
        
        // A missing database leaves the popup open and reports the key in red.
        if (null == runHandle.getDatabase()) {
            SurveyState.app.setRedStatusBar("Database missing for " + runHandle.databaseKey);
            return;
        }
        
        // Show the updated run and close the popup for user input.
        SurveyState.app.redisplayRun();
        // Dismissed last, so the dialog stays up when redisplay cannot run.
        popup.dismiss();
    }
}
