package com.talvalix.planarinfinity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.HTTPSession;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The one activity: it opens the databases and settings, shows the profile chart and the status
 * bars, and starts the Bluetooth poll, the peer scan and the two web servers once per process.
 */
public class MainActivity extends AppPlanarInfinity {

	/**
	 * The website listens on TCP/IP port 8000, the port peers and run index links use.
	 */
	static final int WEBSITE_PORT = 8000;

	static int batteryPercent;

	/**
	 * Threads and servers outlive a re-created activity, so they start once per process.
	 */
	static boolean threadsStarted = false;

	static NanoHTTPD website;

	// ---------- Bluetooth (BluetoothThread) ----------
	BluetoothDevice currentBluetoothDevice;
	BluetoothSocket bluetoothSocket;
	BluetoothGatt myGatt;
	ImageView bluetoothIndicatorImage;
	final List<String> signalsForSystemReport = Collections.synchronizedList(new ArrayList<>());
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	// ---------- signals and collection ----------
	final List<InclinometerSignal> inclinometerSignalWindow = new LinkedList<>();
	String latestSignalValue1 = "";
	String latestSignalValue2 = "";
	String latestSignalValue3 = "";
	String latestSignalValue4 = "";
	String latestSignalValue5 = "";
	Instant stopTime;
	Instant plantTimeStamp;
	double plantLift;
	Run calibrateStepRun;
	boolean isVisible;

	// ---------- web ----------
	JSONObject permissions;
	Run[] projectRuns;

	// ---------- JSInterface ----------
	boolean truncateResumeRecipientRun;

	TextView projectFormButton;
	ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurveyState.app = this;
		jsInterface.main = this;

		setContentView(R.layout.activity_main);
		statusBar = findViewById(R.id.status_bar);
		bigBlueStatusBar = findViewById(R.id.big_blue_status_bar);
		logoButton = findViewById(R.id.logo_button);
		projectFormButton = findViewById(R.id.project_form_button);
		startButton = findViewById(R.id.start_button);
		collectRunButton = findViewById(R.id.collect_run_button);
		stopRunButton = findViewById(R.id.stop_run_button);
		markButton = findViewById(R.id.mark_button);
		removeStepButton = findViewById(R.id.remove_step_button);
		bluetoothIndicatorImage = findViewById(R.id.bluetooth_indicator_image);

		Coeff.tabletId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
			Coeff.formattedIPAddress = Engineering.convertIPAddressToDottedOctetNotation(wifiInfo.getIpAddress());
			Coeff.wifiBeacon = wifiInfo.getBSSID() == null ? "" : wifiInfo.getBSSID();
		}

		DatabaseBuilder.context = getApplicationContext();
		DatabaseBuilder.openDatabases();
		new PersistentCoeff().loadSettings();
		Device latestDevice = DataAccessObject.hostDatabase.getLatestDevice();
		currentDevice = latestDevice == null ? null : DataAccessObject.hostDatabase.getDevice(latestDevice.id);
		currentProject = DataAccessObject.hostDatabase.getLatestProject();
		sensorSerialNumberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(List.of(Device.NONE)));
		bluetoothSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());

		chart = new LiveProfileChart();
		((LinearLayout) findViewById(R.id.chart_panel)).addView(chart.chartArea,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		chart.buildControls();
		chart.initializeProfileChartLegend();

		registerReceiver(Engineering.BATTERY_INFO_RECEIVER, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		enableDisableControls(false);
		setRunTitleStatusBar();

		connectToMinion();
		if (!threadsStarted) {
			threadsStarted = true;
			new Thread(new BluetoothThread()).start();
			new Thread(new PermissionThread()).start();
			IntrinsicHTTPD.createIntrinsicWebServer();
			startWebServer();
		}

		Uri importThis = Engineering.getImportIntentDataStream(getIntent());
		if (importThis != null)
			popImportWizardUp(importThis);
	}

	/**
	 * A file opened with the app while it runs goes to the import wizard.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Uri importThis = Engineering.getImportIntentDataStream(intent);
		if (importThis != null)
			popImportWizardUp(importThis);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}

	@Override
	protected void onPause() {
		isVisible = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		handleBackButton(null);
	}

	// ---------- statics other classes call ----------

	/**
	 * The position of item in the adapter, or null when the adapter does not hold it.
	 */
	static Integer findItemInAdapter(ArrayAdapter<String> adapter, String item) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).equals(item))
				return i;
		return null;
	}

	static boolean isRoamingTablet() {
		return Coeff.isBlueRoamingTablet() || Coeff.isGreenRoamingTablet();
	}

	/**
	 * Whether the permission list is fetched from the permissions host; it is not.
	 */
	static boolean respectGPS() {
		return false;
	}

	/**
	 * Turns a visitor away while the tablet is busy with anything but the chart.
	 */
	static void bumSurferOut(HTTPSession session) {
		try (Response httpResponse = Response.newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "")) {
			httpResponse.sender(session, writer -> {
				try {
					writer.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Busy - Planar Infinity</title></head>"
							+ "<body><h1>Busy</h1><p>This tablet is busy collecting. Try again when it is back at the chart.</p></body></html>");
				} catch (IOException e) {
					Engineering.log("Error turning a visitor away", e);
				}
			});
		} catch (IOException e) {
			Engineering.log("Error turning a visitor away", e);
		}
	}

	// ---------- Bluetooth ----------

	/**
	 * The serial port profile the minion's controller answers on.
	 */
	static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	InputStream minionInput;
	OutputStream minionOutput;
	/**
	 * The start of a message whose end has not arrived yet.
	 */
	final StringBuilder partialMessage = new StringBuilder();
	/**
	 * The run or project whose device reads the signals while nothing is being collected.
	 */
	RunRecord signalHolder;

	BluetoothAdapter getBluetoothAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}

	/**
	 * Opens the RFCOMM channel to the chosen peripheral; on failure the socket stays null and the
	 * Bluetooth thread tries again.
	 */
	void connectToServerSocket() {
		BluetoothSocket socket = null;
		try {
			socket = currentBluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
			socket.connect();
			bluetoothSocket = socket;
		} catch (IOException | SecurityException e) {
			Engineering.log("Error connecting to the minion", e);
			closeQuietly(socket);
		}
	}

	/**
	 * Takes the new channel's streams and shows the link as connected.
	 */
	void initializeBluetooth(ImageView indicator) {
		try {
			minionInput = bluetoothSocket.getInputStream();
			minionOutput = bluetoothSocket.getOutputStream();
			partialMessage.setLength(0);
			myGatt = currentBluetoothDevice.connectGatt(this, false, new BluetoothGattCallback() {});
			isBluetoothConnected = true;
			runOnUiThread(() -> indicator.setBackgroundColor(Color.GREEN));
			clearErrorMessage();
		} catch (IOException | SecurityException e) {
			Engineering.log("Error opening the minion's streams", e);
			dropConnection();
		}
	}

	/**
	 * Sends the state's command, one line; a failed write drops the channel, which is how the
	 * Bluetooth thread learns that the link is lost.
	 */
	void sendCommandToMinion() {
		try {
			minionOutput.write((SurveyState.state.getRobotCommand() + "\n").getBytes(StandardCharsets.UTF_8));
			minionOutput.flush();
		} catch (IOException e) {
			Engineering.log("Error sending a command to the minion", e);
			dropConnection();
		}
	}

	/**
	 * One whole message that has arrived, or "" when none has; it never waits for one.
	 */
	String receiveBluetoothString(BluetoothSocket socket) {
		try {
			while (minionInput.available() > 0) {
				int c = minionInput.read();
				if (c < 0)
					break;
				if (c == '\n') {
					String message = partialMessage.toString().trim();
					partialMessage.setLength(0);
					if (!message.isEmpty())
						return message;
				} else
					partialMessage.append((char) c);
			}
		} catch (IOException e) {
			Engineering.log("Error receiving from the minion", e);
		}
		return "";
	}

	void dropConnection() {
		closeQuietly(bluetoothSocket);
		bluetoothSocket = null;
		myGatt = null;
		isBluetoothConnected = false;
	}

	static void closeQuietly(BluetoothSocket socket) {
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				Engineering.log("Error closing the Bluetooth socket", e);
			}
	}

	/**
	 * A run being collected is canceled when the link breaks down.
	 */
	void maybeCancelRun(String reason) {
		runOnUiThread(() -> {
			if (SurveyState.state instanceof CollectState) {
				Transition.transit(SurveyEvent.CANCEL);
				setRedStatusBar(reason);
			}
		});
	}

	@Override
	boolean hasBluetooth() {
		return getBluetoothAdapter() != null;
	}

	@Override
	boolean isBluetoothEnabled() {
		return hasBluetooth() && getBluetoothAdapter().isEnabled();
	}

	/**
	 * Lists the bonded peripherals and chooses the one the current device names, or else the first
	 * in the list; the old channel is closed so the Bluetooth thread connects
	 * to the new one.
	 */
	@Override
	void connectToMinion() {
		if (!isBluetoothEnabled())
			return;
		try {
			Set<BluetoothDevice> bonded = getBluetoothAdapter().getBondedDevices();
			bluetoothSpinnerAdapter.clear();
			for (BluetoothDevice peripheral : bonded)
				bluetoothSpinnerAdapter.add(peripheral.getName() + " " + peripheral.getAddress());
			String address = currentDevice == null ? null : currentDevice.bluetoothAddress;
			if (!BluetoothAdapter.checkBluetoothAddress(address) && bluetoothSpinnerAdapter.getCount() > 0) {
				String signature = bluetoothSpinnerAdapter.getItem(0);
				address = signature.substring(signature.lastIndexOf(' ') + 1);
			}
			BluetoothDevice chosen = null;
			for (BluetoothDevice peripheral : bonded)
				if (peripheral.getAddress().equalsIgnoreCase(address))
					chosen = peripheral;
			if (chosen != currentBluetoothDevice) {
				dropConnection();
				currentBluetoothDevice = chosen;
			}
		} catch (SecurityException e) {
			setRedStatusBar("Allow Planar Infinity to connect to Bluetooth devices.");
		}
	}

	/**
	 * Each message goes to the state, and each inclinometer message becomes the newest signal
	 * and, averaged over the signal window, the current step.
	 */
	@Override
	void interpretSignal(JSONObject signal) {
		SurveyState.state.displaySignal(signal);
		if (!signal.has("inclinometers"))
			return;
		inclinometerSignalWindow.add(0, new InclinometerSignal(signal));
		JSONArray inclinometers = signal.optJSONArray("inclinometers");
		String[] values = new String[5];
		for (int i = 0; i < values.length; i++)
			values[i] = inclinometers == null ? "" : inclinometers.optString(i, "");
		latestSignalValue1 = values[0];
		latestSignalValue2 = values[1];
		latestSignalValue3 = values[2];
		latestSignalValue4 = values[3];
		latestSignalValue5 = values[4];
		for (String serialNumber : Step.convertSignalsToSerialNumbers(values[0], values[1], values[2], values[3], values[4]))
			if (findItemInAdapter(sensorSerialNumberAdapter, serialNumber) == null)
				sensorSerialNumberAdapter.add(serialNumber);
		if (currentDevice == null)
			return;
		interpretReading();
		assimilateReading();
	}

	/**
	 * Trims the window to the device's signal window and reads the newest signal and the
	 * averaged step from it.
	 */
	@Override
	void interpretReading() {
		Run run = getCurrentRun();
		RunRecord holder = run != null && run.device != null ? run : signalHolder;
		if (holder == null || holder.device != currentDevice)
			holder = signalHolder = new Project(currentDevice);
		while (inclinometerSignalWindow.size() > Math.max(1, holder.device.getSignalWindow()))
			inclinometerSignalWindow.remove(inclinometerSignalWindow.size() - 1);
		InclinometerSignal newest = inclinometerSignalWindow.get(0);
		currentSignal = new Step(holder, newest.timeStamp);
		currentSignal.interpretSignals(Collections.singletonList(newest));
		currentStep = new Step(holder);
		currentStep.interpretSignals(inclinometerSignalWindow);
	}

	/**
	 * Lets the state judge the new step, then shows it.
	 */
	@Override
	void assimilateReading() {
		SurveyState.state.maybeDetectDefects();
		SurveyState.state.interpretRobotSignal();
		SurveyState.state.maybeCaptureStep(false);
		String reading = SurveyState.state.getNextStepIndex() + currentStep.formatSignal();
		if (!reading.isEmpty() && statusBar.getCurrentTextColor() != Color.RED) {
			statusBar.setTextColor(Color.BLACK);
			statusBar.setText(Html.fromHtml(reading, Html.FROM_HTML_MODE_LEGACY));
		}
	}

	/**
	 * Turns the encoder count into the collecting run's distance and shows it.
	 */
	@Override
	void displayDistance(JSONObject json) {
		Run run = SurveyState.state.getCollectingRun();
		if (run == null || run.robotics == null)
			return;
		Double distance = run.robotics.convertEncoderCountToDistance(json);
		if (distance != null)
			bigBlueStatusBar.setText(run.device.formatLongUnits(distance / 12.0));
	}

	// ---------- collection ----------

	void captureStep() {
	}

	void detectSensorSettleSeconds() {
	}

	boolean isSettledWindow(Device device) {
		return false;
	}

	double getFLIPReading() {
		return 0.0;
	}

	void maybeCaptureOriginSteps(Run root) {
	}

	boolean isDeviceValid() {
		return currentDevice != null;
	}

	boolean isLowStorage() {
		return false;
	}

	boolean isProjectValid() {
		return currentProject != null;
	}

	void popCollectRunRequesterUp() {
	}

	void popStopRunConfirmationUp() {
	}

	void maybeDismissStopRunConfirmation() {
	}

	public void handleProjectFormButton(View view) {
	}

	@Override
	public void requestAnnotation() {
	}

	@Override
	boolean isResumeRun() {
		return false;
	}

	@Override
	void maximizeProfileChart() {
	}

	@Override
	void collectRun(String runName) {
	}

	@Override
	void stopRun() {
	}

	@Override
	void createStep(boolean resumeRun) {
	}

	@Override
	void enableDisableControls(boolean enabled) {
	}

	@Override
	public void steerLeft(View view) {
	}

	@Override
	public void steerRight(View view) {
	}

	@Override
	public void nudgeLeft(View view) {
	}

	@Override
	public void nudgeRight(View view) {
	}

	@Override
	TextView getProjectFormButton() {
		return projectFormButton;
	}

	@Override
	Project readProjectForm() {
		return null;
	}

	@Override
	int readProjectFormStandard() {
		return 0;
	}

	@Override
	Location getLastKnownLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	// ---------- the engine form ----------

	Device.HardwareType getFormHardwareType() {
		return currentDevice == null ? Device.HardwareType.PROFILEOGRAPH : currentDevice.hardwareType;
	}

	double getEditTextDoubleById(int id) {
		return 0.0;
	}

	@Override
	boolean saveEngineConfiguration() {
		return false;
	}

	@Override
	Device getWorkingDevice() {
		return currentDevice;
	}

	@Override
	Device getCurrentDevice() {
		return currentDevice;
	}

	@Override
	void populateCalibrationForm() {
	}

	@Override
	Device readProvisionalEngineForm() {
		return null;
	}

	@Override
	void populateDeviceForm() {
	}

	@Override
	void populateEngineForm(Device device) {
	}

	@Override
	Device readEngineForm() {
		return null;
	}

	@Override
	void popDeviceFormUp() {
	}

	// ---------- chart and reports ----------

	boolean detectValidOffset(String offset) {
		return false;
	}

	void buildResumeControls() {
	}

	@Override
	@Deprecated
	GraphicalView plugIntoView(LineChart lineChart) {
		return new GraphicalView(this, lineChart);
	}

	@Override
	@Deprecated
	PointStyle getPointStyle() {
		return SurveyState.state.getPointStyle();
	}

	@Override
	@Deprecated
	void maybeUpdateZoomPanel(boolean updateZoomPanel) {
		if (chart != null && chart.run != null)
			SurveyState.state.maybeUpdateZoomPanel(updateZoomPanel);
	}

	@Override
	Run getCurrentRun() {
		return chart == null ? null : chart.run;
	}

	@Override
	Project getCurrentProject() {
		return currentProject;
	}

	/**
	 * The web edition of the run report when the chart is embedded, the mail edition otherwise.
	 */
	@Override
	void buildRunReportWithProfileChart(Run run, Writer iReport, boolean embedChartAsPNG) {
		new RunReport(run, iReport, embedChartAsPNG ? Report.Edition.WEB_PAGE : Report.Edition.MAIL)
				.buildReport(AppPlanarInfinity.buildProfileChart(null));
	}

	@Override
	void handleAppScheme(String uri) {
		if ("app:import_tsv".equals(uri)) importTSVElevations();
	}

	@Override
	void addLinkHandler(WebView webView) {
	}

	@Override
	void surfTo(String href) {
	}

	@Override
	void reloadReport() {
	}

	@Override
	void reloadEditReport() {
	}

	@Override
	void clearRunComparison() {
	}

	@Override
	void redisplayRun() {
	}

	@Override
	void removeProxyRunFromChart() {
	}

	@Override
	void profileProxyRun() {
	}

	@Override
	void profileRunById(String databaseKey, long runId) {
	}

	@Override
	void profileRun(Run run) {
	}

	// ---------- mail and import ----------

	/**
	 * The publish form's window; its root is popupForm while it shows.
	 */
	PopupWindow publishPopup;
	/**
	 * The import wizard's thread: it reads the file, then asks whether to import its runs.
	 */
	Thread importThread;

	@Override
	ProgressDialog getProgressBar() {
		return progressBar;
	}

	@Override
	ViewGroup getPopupForm() {
		return popupForm;
	}

	/**
	 * Opens the publish form: each item checked as its "Publish" setting says, and written back
	 * to it when changed.
	 */
	public void handleMailButton(View view) {
		popupForm = (ViewGroup) getLayoutInflater().inflate(R.layout.publish_form, null);
		MailMenuPackageButtonHandler.popupView = popupForm;
		new MailMenuPackageButtonHandler(R.id.publish_summary_button);
		new MailMenuPackageButtonHandler(R.id.publish_collaborate_button);
		new MailMenuPackageButtonHandler(R.id.publish_publish_button);
		new MailMenuPackageButtonHandler(R.id.publish_audit_button);
		new MailMenuPackageButtonHandler(R.id.publish_system_button);
		MailThread.populateMailMenu();
		for (CheckBox item : Engineering.findDescendantViews(popupForm, CheckBox.class))
			item.setOnCheckedChangeListener((box, checked) -> Coeff.settings.putBoolean(
					"Publish " + Engineering.toDatabaseKey(box.getText().toString()), checked));
		publishPopup = new PopupWindow(popupForm, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		Engineering.standardPopup(publishPopup);
		publishPopup.showAtLocation(getProjectFormButton(), Gravity.CENTER, 0, 0);
	}

	/**
	 * A package button checks its own items and clears the others.
	 */
	public void handlePublishPackageButton(View view) {
		MailMenuPackageButtonHandler.apply(view);
	}

	/**
	 * Mails the checked reports, zipped when "Zip" is checked, and the system report when a
	 * system item is checked.
	 */
	public void handlePublishMailButton(View view) {
		boolean system = ((CheckBox) popupForm.findViewById(R.id.publish_log_item)).isChecked()
				|| ((CheckBox) popupForm.findViewById(R.id.publish_database_item)).isChecked()
				|| ((CheckBox) popupForm.findViewById(R.id.publish_imports_item)).isChecked();
		publishProjectRuns(false);
		if (system)
			mailSystemReport();
	}

	/**
	 * Saves the checked reports to Downloads/talvalix.
	 */
	public void handlePublishDownloadButton(View view) {
		publishProjectRuns(true);
	}

	/**
	 * Publishes the current run's project on a MailThread, made here on the UI thread, where it
	 * reads the form and shows its progress.
	 */
	void publishProjectRuns(boolean download) {
		Run run = getCurrentRun();
		MailThread mailThread = new MailThread(run == null ? new Run[0] : DataAccessObject.findAllProjectRuns(run.project));
		mailThread.download = download;
		publishPopup.dismiss();
		new Thread(mailThread).start();
	}

	/**
	 * Asks the robot for its report, then mails the system report with the signals received; the
	 * Bluetooth thread clears systemReporting once it has sent "report".
	 */
	void mailSystemReport() {
		systemReporting = isBluetoothConnected;
		new Thread(() -> {
			for (int tenths = 0; tenths < 50 && systemReporting; tenths++)
				Engineering.quantum(100);
			Engineering.quantum(1000);
			MailThread.mailSystemReport(new ArrayList<>(signalsForSystemReport));
		}).start();
	}

	/**
	 * Builds a run from the TSV elevations on the clipboard and saves it; the TSV of a stored
	 * run names that run, which is replaced.
	 */
	void importTSVElevations() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			setRedStatusBar("Copy TSV elevations first, then upload them.");
			return;
		}
		try {
			Run run = Engineering.eatTSVReportRun(clip.getItemAt(0).coerceToText(this).toString());
			// The steps carry their row numbers, which are no reading ids, and readings are saved
			// as degrees.
			for (Step step : run.steps) {
				step.id = 0;
				for (Step.Reading reading : step.readings)
					if (reading.getDegrees() == null && reading.elevation != null)
						reading.setDegrees(reading.getArm().reverseTrigonometry(reading.elevation));
			}
			Project.importRuns(DataAccessObject.hostDatabase, Collections.singletonList(run));
			setGreenStatusBarWithHTML("Saved Run " + MarkupUtils.embiggen(run.name) + " from its TSV elevations.");
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			setRedStatusBar("These are no TSV elevations: " + e.getMessage());
		}
	}

	/**
	 * Imports the runs of an exported report file without asking.
	 */
	@Override
	void importProjectReport(Uri importThis) {
		List<Run> runs = readRunsToImport(importThis);
		if (runs != null)
			importGuestRuns(runs);
	}

	/**
	 * The runs in a report file, or null, with the reason in red, when it holds none.
	 */
	List<Run> readRunsToImport(Uri importThis) {
		try {
			List<Run> runs = Project.readRunsInURI(importThis, name -> setSilentGreenStatusBar("Reading Run " + name + "…"));
			if (!runs.isEmpty())
				return runs;
			setRedStatusBar("No Run Reports in " + Engineering.getFileNameFromUri(importThis) + ".");
		} catch (IllegalArgumentException e) {
			setRedStatusBar(e.getMessage());
		}
		return null;
	}

	/**
	 * Imports the runs into the guest database of the first run's device; Project moves on to
	 * another guest database where the device changes.
	 */
	void importGuestRuns(List<Run> runs) {
		Project.importRuns(DatabaseBuilder.findOrCreateGuestDatabase(runs.get(0).device.name), runs);
		setGreenStatusBarWithHTML("Imported " + MarkupUtils.embiggen(runs.size() + " Runs")
				+ " of Project " + MarkupUtils.embiggen(runs.get(0).project) + ".");
	}

	/**
	 * Reads the file and starts the wizard, which asks whether to import its runs.
	 */
	@Override
	Thread popImportWizardUp(Uri importThis) {
		popImportWizardUpButDoNotStartTheThreadYet(importThis);
		importThread.start();
		return importThread;
	}

	/**
	 * Makes the wizard's thread, which reads the file and then asks on the UI thread whether to
	 * import its runs; the caller starts it.
	 */
	@Override
	void popImportWizardUpButDoNotStartTheThreadYet(Uri importThis) {
		wiz.fileUri = importThis;
		wiz.guestRuns = null;
		importThread = new Thread(() -> {
			List<Run> runs = readRunsToImport(importThis);
			if (runs == null)
				return;
			wiz.guestRuns = runs;
			runOnUiThread(() -> wiz.popUp("Import " + MarkupUtils.embiggen(runs.size() + " Runs") + " of Project "
					+ MarkupUtils.embiggen(runs.get(0).project) + " from "
					+ MarkupUtils.embiggen(Engineering.getFileNameFromUri(wiz.fileUri)) + "?", ignored -> {
				importGuestRuns(wiz.guestRuns);
				return true;
			}));
		});
	}

	// ---------- web ----------

	/**
	 * Serves the website on port 8000; each request goes to the current state, and every state
	 * but the chart turns visitors away.
	 */
	@Override
	void startWebServer() {
		website = new NanoHTTPD(WEBSITE_PORT) {
			@Override
			public NanoHTTPD.Response serve(IHTTPSession session) {
				// Inside NanoHTTPD its own nested HTTPSession hides the imported one.
				org.nanohttpd.protocols.http.HTTPSession httpSession = new org.nanohttpd.protocols.http.HTTPSession(session);
				SurveyState.state.serveWebPage(httpSession);
				NanoHTTPD.Response sent = httpSession.getResponse();
				return sent != null ? sent
						: newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "No page was written.");
			}
		};
		try {
			website.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			Engineering.log("Error starting the website", e);
		}
	}

	void serveDatabase(HTTPSession session) {
	}

	Run[] findRunsInAllDatabasesInProject(String project, boolean loadAllSurfaceRuns) {
		return new Run[0];
	}

	// ---------- status bars ----------

	@Override
	void setRedStatusBar(final String s) {
		runOnUiThread(() -> {
			statusBar.setTextColor(Color.RED);
			statusBar.setText(s);
		});
	}

	/**
	 * A red message for a field error that the field itself also shows.
	 */
	void setPassiveAggressiveRedStatusBar(String s) {
		setRedStatusBar(s);
	}

	@Override
	void setGreenStatusBarWithHTML(String message) {
		runOnUiThread(() -> {
			statusBar.setTextColor(Color.rgb(0, 128, 0));
			statusBar.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
		});
	}

	void setSilentGreenStatusBar(String s) {
		runOnUiThread(() -> {
			statusBar.setTextColor(Color.rgb(0, 128, 0));
			statusBar.setText(s);
		});
	}

	@Override
	void clearErrorMessage() {
		runOnUiThread(() -> {
			if (statusBar.getCurrentTextColor() == Color.RED)
				statusBar.setText("");
		});
	}

	/**
	 * Shows the current run's title, or the project's line when no run is shown.
	 */
	@Override
	void setRunTitleStatusBar() {
		Run run = getCurrentRun();
		String title = run != null ? run.getRunReportTitle()
				: currentProject != null ? currentProject.formatProjectSurveyorSurfaceSection() : "";
		runOnUiThread(() -> {
			statusBar.setTextColor(Color.BLACK);
			statusBar.setText(title);
		});
	}

	// ---------- sounds and screen ----------

	@Override
	void playSoundResource(int mediaResource) {
		runOnUiThread(() -> {
			try {
				MediaPlayer player = mediaPlayers.get(mediaResource);
				if (player == null) {
					player = MediaPlayer.create(this, mediaResource);
					if (player == null)
						return;
					mediaPlayers.put(mediaResource, player);
				}
				if (!player.isPlaying())
					player.start();
			} catch (RuntimeException e) {
				Engineering.log("Error playing a sound", e);
			}
		});
	}

	@Override
	boolean areAnySoundsPlaying() {
		for (int i = 0; i < mediaPlayers.size(); i++)
			if (mediaPlayers.valueAt(i).isPlaying())
				return true;
		return false;
	}

	@Override
	boolean screenIsOn() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return powerManager != null && powerManager.isInteractive();
	}

	@Override
	void allowScreenDim() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// ---------- validation ----------

	/**
	 * The trimmed text of the field; one shorter than minLength fails, with an error on the field
	 * when errors are noisy.
	 */
	@Override
	String validateFieldLength(TextView v, int minLength) {
		String text = v.getText().toString().trim();
		if (text.length() < minLength) {
			allFieldsValid = false;
			if (noisyErrors)
				v.setError((v.getTag() == null ? "This field" : v.getTag().toString())
						+ " needs at least " + minLength + " characters.");
		}
		return text;
	}

	/**
	 * False, with an error on the field, for a name holding a character a file name cannot hold.
	 */
	@Override
	boolean validateFileNameNaughties(TextView v, String name) {
		for (char c : name.toCharArray()) {
			if ("\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c)) {
				v.setError("A name cannot hold the character " + c + ".");
				return false;
			}
		}
		return true;
	}

	// ---------- navigation ----------

	@Override
	@Deprecated
	void transitWizardBack() {
		Transition.transit(SurveyEvent.WIZARD_BACK);
	}

	@Override
	@Deprecated
	void transitCancel() {
		Transition.transit(SurveyEvent.CANCEL);
	}

	/**
	 * Every popup that is showing; dismissing a requester sends its own WIZARD_BACK.
	 */
	List<PopupWindow> findShowingPopups() {
		List<PopupWindow> popups = new ArrayList<>();
		for (Requester requester : new Requester[]{gainRequester, collectRunRequester, annotationRequester,
				yesNoRequester, stopRunConfirmation, renameRequester, numberRequester, adjustStepRequester,
				integerRequester, spacingRequester, zeroWizard, biasRequester, joinRunConfirmation,
				unjoinRunConfirmation, wiz})
			if (requester.popup != null)
				popups.add(requester.popup);
		for (PopupWindow popup : new PopupWindow[]{enginePopup, reportPopup, controlOverlayPopup})
			if (popup != null && popup.isShowing())
				popups.add(popup);
		return popups;
	}

	@Override
	void dismissAllPopups() {
		for (PopupWindow popup : findShowingPopups())
			popup.dismiss();
	}

	/**
	 * Back closes the popups when any is showing, and otherwise steps the survey back; back in
	 * the chart, the chart shows again in place of the report.
	 */
	@Override
	public void handleBackButton(View view) {
		if (!findShowingPopups().isEmpty()) {
			dismissAllPopups();
			return;
		}
		Transition.transit(SurveyEvent.WIZARD_BACK);
		if (SurveyState.state instanceof ChartState) {
			findViewById(R.id.report_projector).setVisibility(View.GONE);
			findViewById(R.id.chart_panel).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the website, lets the sounds go and closes the activity.
	 */
	@Override
	void shutAppDown() {
		if (website != null)
			website.stop();
		try {
			unregisterReceiver(Engineering.BATTERY_INFO_RECEIVER);
		} catch (IllegalArgumentException e) {
			Engineering.log("Battery receiver was not registered", e);
		}
		for (int i = 0; i < mediaPlayers.size(); i++)
			mediaPlayers.valueAt(i).release();
		mediaPlayers.clear();
		finish();
	}
}
