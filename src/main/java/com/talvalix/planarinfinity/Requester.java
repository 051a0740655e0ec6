/*
 * Base for modal input popups: popUp stores the commit callback and builds the popup only if none
 * is showing, reporting any failure on the status bar, in the log and in a toast.
 * createBasicRequester lays out a message line, a prompt row with subclass controls placed before
 * the confirm button, then a second message line, and shows the popup near the project form
 * button. Clicking confirm calls onCommit and dismisses only when it returns true. Dismissal
 * clears the popup and view references and moves the wizard back, so the next popUp rebuilds
 * everything.
 */
package com.talvalix.planarinfinity;

import static com.talvalix.planarinfinity.SurveyState.app;

import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.bean.function.AccessorInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

abstract class Requester {
    String label;
    String title;
    PopupWindow popup;
    LinearLayout verticalLayout;
    LinearLayout horizontalLayout;
    Button yesButton;
    TextView informationField;
    TextView secondInformationField;
    AccessorInvoker<String,Boolean> onCommit;
    RadioGroup orientationRadioGroup;
    /**
     * Labels of the orientation buttons in display order; applyRunOrientationSelection matches
     * them ignoring case.
     */
    static final String [] ORIENTATION_LABELS = { "N/A", "WE", "SN", "EW", "NS" };
    /**
     * View IDs generated for the orientation buttons, in the same order as ORIENTATION_LABELS.
     */
    List<Integer> radioButtonIDs;

    protected Requester(String label) {
	this.label = label;
    }

    final void popUp(String message, AccessorInvoker<String,Boolean> onCommit) {
	// Replaced even when a popup is already open; the click handler reads this field at click
	// time, so an open popup calls the newest callback.
	this.onCommit = onCommit;
	try {
	    // A non-null popup means one is showing; the dismiss listener sets it back to null.
	    if (popup == null) {
		createBasicRequester( message );
	    }
	} catch (Throwable e) {
	    app.setRedStatusBar( "Failed to show popup" );
	    Log.e( "PopupError", "Failed to show popup due to: ", e );
	    StringBuilder errorMessage = buildInternationalMessage( e );
	    Toast.makeText(app, errorMessage, Toast.LENGTH_LONG ).show();
	}
    }

    void createBasicRequester(String message) {
	verticalLayout = new LinearLayout( app, null, 0, 0 );
	verticalLayout.setLayoutParams( Engineering.wrapContent() );
	verticalLayout.setMinimumWidth( 500 );
	verticalLayout.setOrientation( LinearLayout.VERTICAL );
	verticalLayout.setGravity( Gravity.CENTER );

	informationField = new TextView( app );
	informationField.setId( android.R.id.message );
	secondInformationField = new TextView( app );
	secondInformationField.setId( R.id.second_information_field );
	setInformationField( message );

	LinearLayout.LayoutParams informationFieldLayoutParameters = Engineering.wrapContent();
	informationFieldLayoutParameters.setMargins(5, 5, 5, 5);
	informationField.setLayoutParams( informationFieldLayoutParameters );
	verticalLayout.addView( informationField );

	LinearLayout.LayoutParams secondInformationFieldLayoutParameters = Engineering.wrapContent();
	secondInformationFieldLayoutParameters.gravity = Gravity.CENTER;
	secondInformationField.setLayoutParams( secondInformationFieldLayoutParameters );

	yesButton = new Button( app );
	yesButton.setId( R.id.yes_button );
	yesButton.setAllCaps( false );
	yesButton.setTextSize( 30 );
	yesButton.setText( "\u21B5 " );
	
	horizontalLayout = new LinearLayout( app, null, 0, 0 );
	horizontalLayout.setOrientation( LinearLayout.HORIZONTAL );

	TextView promptField = new TextView( app );
	LinearLayout.LayoutParams promptLayoutParameters = Engineering.wrapContent();
	promptLayoutParameters.setMargins( 30, 0, 5, 0 );
	promptField.setLayoutParams( promptLayoutParameters );
	Engineering.setSpannedText( promptField, label );
	promptField.setId( R.id.requester_prompt );
	horizontalLayout.addView( promptField );

	DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();
	int xOff = 0;
	// Raises the popup by a quarter of the screen height, for example -480 on a display 1920
	// pixels high.
	int yOff = -displayMetrics.heightPixels / 4;

	// Three quarters of the window's current width; a window not yet laid out reports 0.
	int width = app.getWindow().getDecorView().getWidth() * 3 / 4;
	popup = new PopupWindow(
	    verticalLayout,
	    width,
	    LinearLayout.LayoutParams.WRAP_CONTENT,
	    true // Focusable
	    );
	horizontalLayout.setGravity( Gravity.CENTER_HORIZONTAL );
	verticalLayout.addView( horizontalLayout );
	// Subclass controls land between the prompt and the confirm button;
	// maybeCreateEvenMoreControls runs after the button is placed.
	maybeCreateMoreControls();
	horizontalLayout.addView( yesButton );
	maybeCreateEvenMoreControls();
	verticalLayout.addView( secondInformationField );

	// Handlers are set before the popup is shown, so the dismiss listener covers every dismissal.
	assignHandlers();
	popup.showAtLocation(
	    app.getProjectFormButton(),
	    Gravity.CENTER_HORIZONTAL, xOff, yOff );
	popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
    }

    /**
     * Called after the prompt row joins the vertical layout and before the confirm button is added
     * to it.
     */
    abstract void maybeCreateMoreControls();

    void maybeCreateEvenMoreControls() {
    } // maybeCreateEvenMoreControls

    StringBuilder buildInternationalMessage(Throwable e) {
	String message = "Failed to show popup: " + e.getMessage();
	StringBuilder errorMessage = new StringBuilder(message + "\n");
	// One extra line per locale whose display language is not English, each carrying the localized
	// exception message; English entries are skipped because the first line already has the plain
	// message.
	LocaleList locales = app.getResources().getConfiguration().getLocales();
	for (int i = 0, l = locales.size(); i < l; i++) {
	    String language = locales.get( i ).getDisplayLanguage();
	    if (!"English".equals( language )) {
		errorMessage
		    .append( language )
		    .append( ": " )
		    .append( e.getLocalizedMessage() )
		    .append( "\n" );
	    }
	}
	return errorMessage;
    }

    /**
     * Also keeps the raw text in title.
     */
    final void setInformationField(String text) {
	title = text;
	Engineering.setSpannedText( informationField, text );
    }

    void assignHandlers() {
	yesButton.setOnClickListener((view) -> {
		try {
		    // invoke receives null; a false result leaves the popup open.
		    if (onCommit.invoke(null))
			popup.dismiss();
		} catch (IllegalAccessException | InvocationTargetException e) {
		    Engineering.log("Error invoking Requester", e);
		}
	});
	popup.setOnDismissListener(() -> {
		// Clearing popup lets the next popUp build a fresh requester; dismissMoreControls is the
		// hook where subclasses release their own views.
		popup = null;
		dismissMoreControls();
		yesButton = null;
		informationField = null;
		secondInformationField = null;
		orientationRadioGroup = null;
		app.transitWizardBack();
	});
	Engineering.standardPopup(popup);
    }

    void dismissMoreControls() {
	verticalLayout = null;
	horizontalLayout = null;
    }

    /**
     * Shows the orientation group only for run names containing "leg" or "bias" in any case, then
     * checks the button whose label equals orientation ignoring case, so "we" checks WE. When
     * nothing matches, or the group is hidden for other names, the selection is cleared. Needs
     * orientationRadioGroup to exist.
     */
    void applyRunOrientationSelection(RunRecord run, String orientation) {
	String lowerName = run.name.toLowerCase();
	if (lowerName.contains( "leg" ) || lowerName.contains( "bias" )) {
	    orientationRadioGroup.setVisibility(View.VISIBLE);
	    for (int i = 0; i < orientationRadioGroup.getChildCount(); i++) {
		View view = orientationRadioGroup.getChildAt( i );
		if (view instanceof RadioButton) {
		    RadioButton radioButton = (RadioButton) orientationRadioGroup.getChildAt( i );
		    if (orientation.equalsIgnoreCase(String.valueOf(radioButton.getText()))) {
			orientationRadioGroup.check(radioButton.getId());
			return;
		    }
		}
	    }
	} else {
	    orientationRadioGroup.setVisibility(View.GONE);
	}
	orientationRadioGroup.clearCheck();
    }

    /**
     * Needs verticalLayout to be built already; the group is appended after whatever that layout
     * holds.
     */
    void createOrientationRadioButtons() {
	orientationRadioGroup = new RadioGroup( app );
	orientationRadioGroup.setOrientation(LinearLayout.HORIZONTAL );
	radioButtonIDs = new ArrayList<>( ORIENTATION_LABELS.length );
	for (String label: ORIENTATION_LABELS) {
	    RadioButton button = new RadioButton( app );
	    button.setText( label );
	    int id = View.generateViewId();
	    button.setId( id );
	    radioButtonIDs.add( id );
	    orientationRadioGroup.addView(button);
	}
	orientationRadioGroup.setGravity(Gravity.CENTER);
	verticalLayout.addView( orientationRadioGroup );
    }
} // Requester
