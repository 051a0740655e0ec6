/*
 * Base class for the app's main activity. It provides focus listeners that switch the soft
 * keyboard mode, a FileProvider helper that turns report files into content URIs, and a long
 * snackbar helper. It also holds digit key listeners for numeric fields and fields for the current
 * device, project, step, popups and chart. The abstract methods are the contract a concrete
 * activity must fill in: survey state and transitions, status bar messages, reports, charts, web
 * views, location and sound.
 */
package com.talvalix.planarinfinity;

import android.app.ProgressDialog;
import android.location.Location;
import android.net.Uri;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.Writer;
import java.util.function.Consumer;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;

abstract class IMainActivity extends AppCompatActivity
{
	/**
	 * When an EditText gains focus and the static flag allows it, the caret moves past the last
	 * character. The window also stops resizing for the keyboard.
	 */
	final View.OnFocusChangeListener MOVE_SELECTION_TO_END = (v, hasFocus) -> {
		if (hasFocus && (v instanceof EditText) && moveSelectionToEnd) {
			EditText editText = (EditText) v;
			editText.setSelection(editText.getText().toString().length());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	};

	/**
	 * A WebView gaining focus switches back to resizing, so the two listeners flip the keyboard
	 * mode as focus moves between fields and web content.
	 */
	final View.OnFocusChangeListener SET_FOCUS_BEHAVIOR = (v, hasFocus) -> {
		if (hasFocus && (v instanceof WebView))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	};

	/**
	 * <p>The FileProvider gives viewer apps a content URI
	 * they can read instead of a file path.
	 */
	Uri fileToURI(File file) {
		// The authority must match a FileProvider declared for the app, and the file must lie
		// under one of its configured paths. Otherwise getUriForFile throws
		// IllegalArgumentException.
		return FileProvider.getUriForFile(this,
			"com.talvalix.planarinfinity.reports",
			file);
	}


	void snack(String inUsersFace) {
		// Anchored to the activity's content root, so it works from any screen of this activity.
		Snackbar.make(findViewById(android.R.id.content), inUsersFace, Snackbar.LENGTH_LONG).show();
	}


	/**
	 * getInstance(locale, sign, decimal): the first listener allows a sign and a decimal point,
	 * the second only a decimal point, the third digits only.
	 */
	static final DigitsKeyListener SIGNED_DECIMAL_NUMBERS = DigitsKeyListener.getInstance(null, true, true);
	static final DigitsKeyListener UNSIGNED_DECIMAL_NUMBERS = DigitsKeyListener.getInstance(null, false, true);
	static final DigitsKeyListener UNSIGNED_INTEGER_NUMBERS = DigitsKeyListener.getInstance(null, false, false);


	/**
	 * Static, so it is shared by every instance; MOVE_SELECTION_TO_END reads it on each focus
	 * change.
	 */
	static boolean moveSelectionToEnd = true;



	boolean isBluetoothConnected;
	LiveProfileChart chart;
	boolean systemReporting = false;
	ViewGroup driveOverlay;
	boolean resetPosition = false;
	boolean noisyErrors = false; // Toggled on each error to avoid multiples of error screens.
	boolean allFieldsValid = false;

	@Deprecated
	SurveyState.SurveyEvent currentSurveyEvent = SurveyState.SurveyEvent.WIZARD_BACK;
	PopupWindow driveOverlayPopup = null;
	Device currentDevice;
	Step currentStep, currentSignal;
	Project currentProject = null;
	View logoButton; // View not Button gets setTag data
	PopupMenu logoMenu;
	ViewGroup popupView; // Scrollable view of all settings
	PopupWindow reportPopup;


	abstract void dismissAllPopups();

	abstract void transitCancel();

	abstract SurveyState getState();

	abstract void setState(SurveyState newSurveyState);

	abstract void transitWizardBack();

	abstract Project getCurrentProject();

	abstract Device getCurrentDevice();

	abstract void setRedStatusBar(String message);

	abstract void setGreenStatusBarWithHTML(String message);

	abstract void clearErrorMessage();

	abstract void redisplayRun();

	abstract Run getCurrentRun();

	abstract void setRunTitleStatusBar();

	abstract void reloadReport();

	abstract void reloadEditReport();

	abstract String validateFieldLength(TextView name, int minLength);

	abstract boolean validateFileNameCharacters(TextView filename, String name);

	abstract JSInterface getJsInterface();

	abstract void clearRunComparison();

	abstract void addLinkHandler(WebView webView);

	abstract TextView getProjectFormButton();

	abstract ProgressDialog getProgressBar();

	abstract ViewGroup getPopupView();

	abstract void maybeUpdateZoomPanel(boolean updateNextTime);

	abstract void removeProxyRunFromChart();

	abstract void profileProxyRun();

	abstract PointStyle getPointStyle();

	abstract Location getLastKnownLocation();

	abstract GraphicalView plugIntoView(LineChart lineChart);

	/**
	 * Returns a consumer that receives a Report; the callback is passed in for the implementation
	 * to run.
	 */
	abstract Consumer<Report> buildProfileChart(Runnable callback);

	abstract void configureWebView(WebView webView);

	abstract void buildRunReportWithProfileChart(Run runOfInterest, Writer newInMemoryBuffer, boolean includeProfileGraphic);

	abstract void profileRun(Run run);

	abstract void profileRunById(String databaseKey, long runId);

	abstract void playSoundResource(int mediaResource);

	/**
	 * The transition table the concrete activity supplies for moving between survey states.
	 */
	abstract SurveyState.Transition[] getFiniteStateMachine();
}
