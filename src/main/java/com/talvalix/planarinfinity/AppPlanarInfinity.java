/*
 * Abstract activity base that holds the UI state shared across the app: form views, status bars,
 * the chart, the current device, step and project, a set of validation flags, and requester and
 * wizard objects created once per instance. Helper classes such as ArmActivity read and write
 * these fields through a shared reference and call the abstract operations declared here, whose
 * bodies come from a subclass. The few concrete members set keyboard and screen behaviour, show
 * plain or HTML snackbars, and turn report files into shareable content URIs.
 */
package com.talvalix.planarinfinity;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.method.DigitsKeyListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.json.JSONObject;

abstract class AppPlanarInfinity extends AppCompatActivity {

	/**
	 * Accepts digits, a leading sign and a decimal point.
	 */
	final static DigitsKeyListener SIGNED_DECIMAL_NUMBERS = DigitsKeyListener.getInstance(null, true, true);

	/**
	 * Accepts digits and a decimal point, with no sign.
	 */
	final static DigitsKeyListener UNSIGNED_DECIMAL_NUMBERS = DigitsKeyListener.getInstance(null, false, true);

	/**
	 * Accepts digits only.
	 */
	final static DigitsKeyListener UNSIGNED_INTEGER_NUMBERS = DigitsKeyListener.getInstance(null, false, false);

	/**
	 * Static, so it is shared by every instance; when false, MOVE_SELECTION_TO_END does nothing at
	 * all, including the soft-input change.
	 */
	static boolean moveSelectionToEnd = true;

	FrameLayout startButton;

	View logoButton;
	FrameLayout markButton;
	FrameLayout removeStepButton;

	FrameLayout collectRunButton;
	FrameLayout stopRunButton;

	TextView statusBar;
	TextView bigBlueStatusBar;
	LiveProfileChart chart;
	PopupWindow enginePopup;
	/**
	 * ArmActivity looks up engine-form fields in this group; while it is null, getSensorSpinner
	 * returns null and getDeviceName falls back to currentDevice.
	 */
	ViewGroup popupForm;
	ViewGroup controlOverlay;
	Device currentDevice;
	Step currentSignal;
	/**
	 * popZeroWizardUp refuses to start zeroing while this is null, and zeroCalculateOffset takes
	 * the current Reading from it.
	 */
	Step currentStep;

	ArrayAdapter<String> bluetoothSpinnerAdapter;
	/**
	 * ArmActivity turns positions in this adapter into spinner selections and treats position 0 as
	 * no sensor, so a count of 2 means a single real sensor.
	 */
	ArrayAdapter<String> sensorSerialNumberAdapter;

	/**
	 * popZeroWizardUp refuses to start zeroing while this is false.
	 */
	boolean isBluetoothConnected;
	boolean batteryCharging;

	PopupWindow reportPopup;
	String reportXHTML; // virgin unadorned HTML

	/**
	 * Puts the cursor after the last character and sets ADJUST_NOTHING, so the window is neither
	 * resized nor panned when the keyboard opens for a text field.
	 */
	final View.OnFocusChangeListener MOVE_SELECTION_TO_END = (v, hasFocus) -> {
		if (hasFocus && v instanceof EditText && moveSelectionToEnd) {
			((EditText) v).setSelection(((EditText) v).getText().toString().length());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	};

	/**
	 * Paired with MOVE_SELECTION_TO_END: whichever view gained focus last sets the soft-input
	 * mode, and a WebView switches the window to resize around the keyboard.
	 */
	final View.OnFocusChangeListener SET_FOCUS_BEHAVIOR = (v, hasFocus) -> {
		if (hasFocus && v instanceof WebView)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	};

	void keepScreenOn() {

		// The flag stays on the window until something clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	boolean systemReporting = false;

	boolean resetPosition = false;

	/**
	 * When true, readArmDeviceFields shows a base error on the field and the status bar instead of
	 * only clearing allFieldsValid; popZeroWizardUp sets it before reading the engine form.
	 */
	boolean noisyErrors = false;

	/**
	 * readArmDeviceFields clears this when the base of arm 0 or 1 is too short.
	 */
	boolean allFieldsValid = false;

	@Deprecated
	SurveyEvent currentSurveyEvent = SurveyEvent.WIZARD_BACK;

	@Deprecated
	abstract void transitWizardBack();

	@Deprecated
	abstract void transitCancel();

	Project currentProject = null;

	PopupWindow controlOverlayPopup = null;

	final StringRequester gainRequester = new StringRequester(null, 1, 7);

	final CollectRunRequester collectRunRequester = new CollectRunRequester();

	final AnnotationRequester annotationRequester = new AnnotationRequester("Annotation", 0, 10);

	final YesNoRequester yesNoRequester = new YesNoRequester();

	public abstract void requestAnnotation();

	final YesNoRequester stopRunConfirmation = new YesNoRequester();

	final FileNameRequester renameRequester = new FileNameRequester();

	final NumberRequester numberRequester = new NumberRequester("Elevation", 3, 10);

	final AdjustStepRequester adjustStepRequester = new AdjustStepRequester("Elevation", 3, 10);

	@Deprecated
	abstract TextView getProjectFormButton();

	final StringRequester integerRequester = new StringRequester("Elevation", 0, 10);

	final SpacingRequester spacingRequester = new SpacingRequester("West East Spacing", 1, 10);

	/**
	 * ArmActivity stores the device, the forward step and the reference Reading on this wizard,
	 * and treats a non-null popup as a zeroing already in progress.
	 */
	final ZeroWizard zeroWizard = new ZeroWizard();

	final BiasRequester biasRequester = new BiasRequester("", 3, 10);

	final YesNoRequester joinRunConfirmation = new YesNoRequester();
	final YesNoRequester unjoinRunConfirmation = new YesNoRequester();

	final JSInterface jsInterface = new JSInterface();

	final LongitudinalOneActivity longitudinalOneActivity = new LongitudinalOneActivity();
	final LongitudinalTwoActivity longitudinalTwoActivity = new LongitudinalTwoActivity();

	final LongitudinalThreeActivity longitudinalThreeActivity = new LongitudinalThreeActivity();
	final LongitudinalFourActivity longitudinalFourActivity = new LongitudinalFourActivity();
	final TransverseActivity transverseActivity = new TransverseActivity();

	final SparseArray<MediaPlayer> mediaPlayers = new SparseArray<>();

	final Wizard importWizard = new Wizard();

	abstract void setRunTitleStatusBar();

	@Deprecated
	abstract void maybeUpdateZoomPanel(boolean updateZoomPanel);

	abstract boolean isResumeRun();

	abstract void maximizeProfileChart();

	abstract ProgressDialog getProgressBar();

	@Deprecated
	abstract GraphicalView plugIntoView(LineChart chart);

	@Deprecated
	abstract PointStyle getPointStyle();

	@Deprecated
	static Consumer<Report> buildProfileChart(Runnable pumpProgressBar) {

		return LiveProfileChart.buildProfileChart(pumpProgressBar);

	}

	static Uri fileToURI(Context context, File generatedHTMLFile) {

		return FileProvider.getUriForFile(context, "com.talvalix.planarinfinity.reports", generatedHTMLFile);

	}

	abstract void buildRunReportWithProfileChart(Run run, Writer writer, boolean embedChartAsPNG);

	abstract boolean screenIsOn();

	abstract void setGreenStatusBarWithHTML(String message);

	abstract void setRedStatusBar(final String s);

	abstract void handleAppScheme(final String uri);

	void snack(String message) {

		(Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)).show();

	}

	/**
	 * Shows an HTML snackbar that runs onTap when tapped. The tap dismisses the bar before onTap
	 * runs. onTap must not be null.
	 */
	void snackHTML(String message, final Runnable onTap) {

		// The text is left empty because the message is set below, as HTML, on the bar's inner
		// TextView.
		final Snackbar snackbar = (Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_LONG));
		View view = snackbar.getView();

		// snackbar_text is the Material library's id for the message view inside a Snackbar.
		TextView tv = view.findViewById(R.id.snackbar_text);
		tv.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
		// Lets a longer message wrap onto as many as six lines.
		tv.setMaxLines(6);

		// The listener is set on the whole bar view, so a tap anywhere on it dismisses the bar and
		// then runs onTap.
		view.setOnClickListener(v -> {
			snackbar.dismiss();
			onTap.run();
		});

		snackbar.show();

	}

	abstract void interpretSignal(final JSONObject signal);

	abstract Run getCurrentRun();

	abstract void displayDistance(JSONObject json);

	abstract void clearErrorMessage();

	abstract void addLinkHandler(WebView webView);

	abstract void surfTo(final String href);

	abstract void playSoundResource(int mediaResource);

	abstract void collectRun(String test);

	abstract boolean saveEngineConfiguration();

	abstract void stopRun();

	abstract void importProjectReport(Uri importThis);

	abstract Thread popImportWizardUp(Uri importThis);

	abstract void popImportWizardUpButDoNotStartTheThreadYet(Uri importThis);

	abstract void reloadReport();

	abstract void reloadEditReport();

	abstract void dismissAllPopups();

	abstract boolean areAnySoundsPlaying();

	abstract void allowScreenDim();

	public abstract void handleBackButton(View view);

	abstract Project getCurrentProject();

	public abstract void steerLeft(View view);

	public abstract void nudgeRight(View view);

	public abstract void nudgeLeft(View view);

	public abstract void steerRight(View view);

	abstract void clearRunComparison();

	abstract void redisplayRun();

	abstract void removeProxyRunFromChart();

	abstract void profileProxyRun();

	abstract void profileRunById(final String runID, long currentSignalTime);

	abstract void profileRun(Run run);

	abstract void enableDisableControls(boolean enabled);

	abstract boolean isBluetoothEnabled();

	abstract boolean hasBluetooth();

	abstract void startWebServer();

	abstract void connectToMinion();

	abstract void createStep(boolean resumeRun);

	abstract void shutAppDown();

	abstract Device getWorkingDevice();

	abstract Device getCurrentDevice();

	abstract void populateCalibrationForm();

	/**
	 * ArmActivity.getDeviceName reads the device from this rather than from currentDevice whenever
	 * popupForm is set.
	 */
	abstract Device readProvisionalEngineForm();

	abstract void interpretReading();

	abstract void assimilateReading();

	abstract void populateDeviceForm();

	/**
	 Fill in the Engine Form.
	 */
	abstract void populateEngineForm(Device device);

	abstract int readProjectFormStandard();

	abstract ViewGroup getPopupForm();

	/**
	 Check out the Project Form.
	 */
	abstract Project readProjectForm();

	/**
	 Check out the Engine Form.
	 */
	abstract Device readEngineForm();

	abstract void popDeviceFormUp();

	abstract Location getLastKnownLocation();

	abstract String validateFieldLength(TextView v, int maxSize);

	abstract boolean validateFileNameCharacters(TextView v, String ext);

}
