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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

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

	/**
	 * The website is static so it outlives a re-created activity.
	 */
	static NanoHTTPD website;

	// ---------- Bluetooth (BluetoothThread) ----------
	BluetoothDevice currentBluetoothDevice;
	BluetoothSocket bluetoothSocket;
	BluetoothGatt myGatt;
	ImageView bluetoothIndicatorImage;
	/**
	 * A synchronized list, because the Bluetooth thread adds to it while a mail thread copies it.
	 */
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
	FrameLayout flipBumpButton;
	/**
	 * The project form and the popup that shows it.
	 */
	ViewGroup projectForm;
	PopupWindow projectPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Other classes reach the activity through these statics, so they are set before any view
		// or transition can call back.
		SurveyState.app = this;
		jsInterface.main = this;

		setContentView(R.layout.activity_main);
		statusBar = findViewById(R.id.status_bar);
		bigBlueStatusBar = findViewById(R.id.big_blue_status_bar);
		logoButton = findViewById(R.id.logo_button);
		logoButton.setOnClickListener(this::popLogoMenuUp);
		projectFormButton = findViewById(R.id.project_form_button);
		startButton = findViewById(R.id.start_button);
		collectRunButton = findViewById(R.id.collect_run_button);
		stopRunButton = findViewById(R.id.stop_run_button);
		markButton = findViewById(R.id.mark_button);
		removeStepButton = findViewById(R.id.remove_step_button);
		bluetoothIndicatorImage = findViewById(R.id.bluetooth_indicator_image);
		findViewById(R.id.engine_form_button).setOnClickListener(view -> popDeviceFormUp());
		flipBumpButton = findViewById(R.id.flip_bump_button);
		collectRunButton.setOnClickListener(v -> Transition.transit(SurveyEvent.START_BUTTON));
		startButton.setOnClickListener(v -> Transition.transit(SurveyEvent.STEP_BUTTON));
		stopRunButton.setOnClickListener(v -> Transition.transit(SurveyEvent.STOP_BUTTON));
		flipBumpButton.setOnClickListener(v -> Transition.transit(SurveyEvent.FLIP_BUMP));
		markButton.setOnClickListener(v -> requestAnnotation());
		removeStepButton.setOnClickListener(v -> removeLastStep());
		// The overlay popup is not focusable, so the activity keeps the back key and input focus
		// while it shows.
		controlOverlay = (ViewGroup) getLayoutInflater().inflate(R.layout.control_overlay, null);
		controlOverlayPopup = new PopupWindow(controlOverlay, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		findViewById(R.id.drive_overlay_maximizer).setOnClickListener(v -> maximizeProfileChart());
		findViewById(R.id.minimized_drive_overlay).setOnClickListener(v -> maximizeProfileChart());

		Coeff.tabletId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		// An IP address of 0 means the tablet has no Wi-Fi address. The earlier address and SSID
		// then stay as they were.
		if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
			Coeff.formattedIPAddress = Engineering.convertIPAddressToDottedOctetNotation(wifiInfo.getIpAddress());
			Coeff.wifiBeacon = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
		}

		// The databases open before the settings, and the latest device and project are read from
		// them.
		DatabaseBuilder.context = getApplicationContext();
		DatabaseBuilder.openDatabases();
		new PersistentCoeff().loadSettings();
		Device latestDevice = DataAccessObject.hostDatabase.getLatestDevice();
		// Row 1 is the settings record, never the user's device.
		currentDevice = latestDevice == null || latestDevice.id == 1 ? null : DataAccessObject.hostDatabase.getDevice(latestDevice.id);
		currentProject = DataAccessObject.hostDatabase.getLatestProject();
		if (currentProject != null && currentDevice != null) {
			// The project holds the runs the current device collects, with its arms.
			currentProject.device = currentDevice;
			if (currentDevice.isProfileograph())
				currentProject.new TransverseRunArm();
		}
		// The sensor spinners start with Device.NONE. Serial numbers are added as the
		// inclinometers report them.
		sensorSerialNumberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(List.of(Device.NONE)));
		bluetoothSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());

		chart = new LiveProfileChart();
		((LinearLayout) findViewById(R.id.chart_panel)).addView(chart.chartArea,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		chart.buildControls();
		chart.initializeProfileChartLegend();
		chart.saveZoomButton.setOnClickListener(v -> chart.saveZoomElevation());
		Engineering.configureWebView(findViewById(R.id.report_projector));

		registerReceiver(Engineering.BATTERY_INFO_RECEIVER, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		enableDisableControls(false);
		setRunTitleStatusBar();

		connectToMinion();
		// The static flag survives a re-created activity, so the threads and servers start once
		// per process. Later creations restart only a website that has stopped.
		if (!threadsStarted) {
			threadsStarted = true;
			new Thread(new BluetoothThread()).start();
			new Thread(new PermissionThread()).start();
			IntrinsicHTTPD.createIntrinsicWebServer();
			startWebServer();
		} else if (website != null && !website.isAlive())
			startWebServer();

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
		// setIntent makes getIntent return the newest intent after this.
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
		// isVisible is cleared before the activity pauses.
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
	static void turnVisitorAway(HTTPSession session) {
		// The try-with-resources closes the response after its body is written.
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
			// The field is set only after connect succeeds, so other code never sees an
			// unconnected socket.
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
			// This clears a fragment left over from the previous channel, so it cannot be glued
			// onto the new channel's first message.
			partialMessage.setLength(0);
			myGatt = currentBluetoothDevice.connectGatt(this, false, new BluetoothGattCallback() {});
			isBluetoothConnected = true;
			// initializeBluetooth may run off the UI thread, so the indicator changes on the UI
			// thread.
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
			// Commands are one UTF-8 line each, ended by a newline.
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
			// Reading only what available() reports means the call never blocks the Bluetooth
			// thread.
			while (minionInput.available() > 0) {
				int c = minionInput.read();
				if (c < 0)
					break;
				// Messages are newline-terminated and trimmed, and a blank line is skipped. An
				// unfinished message stays in partialMessage between calls. The method returns as
				// soon as one message is whole, so later bytes wait in the stream for the next
				// call.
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
		if (myGatt != null)
			myGatt.close();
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
		// Cancelling happens on the UI thread, and only while a run is being collected.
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
	 * Lists the bonded peripherals and chooses the one the engine form's spinner shows, or else the
	 * one the current device names, or else the first in the list; the old channel is closed so the
	 * Bluetooth thread connects to the new one.
	 */
	@Override
	void connectToMinion() {
		if (!isBluetoothEnabled())
			return;
		try {
			// The spinner is read only while the engine form is open. Otherwise the current
			// device's address decides.
			Spinner peripheralSpinner = enginePopup == null ? null : popupForm.findViewById(R.id.bluetooth_spinner);
			Object shown = peripheralSpinner == null ? null : peripheralSpinner.getSelectedItem();
			Set<BluetoothDevice> bonded = getBluetoothAdapter().getBondedDevices();
			bluetoothSpinnerAdapter.clear();
			for (BluetoothDevice peripheral : bonded)
				bluetoothSpinnerAdapter.add(peripheral.getName() + " " + peripheral.getAddress());
			String address = currentDevice == null ? null : currentDevice.bluetoothAddress;
			if (shown != null) {
				// A spinner entry is the name, a space and then the address. The address is taken
				// after the last space, so a name may hold spaces.
				address = shown.toString().substring(shown.toString().lastIndexOf(' ') + 1);
				Integer position = findItemInAdapter(bluetoothSpinnerAdapter, shown.toString());
				if (position != null)
					peripheralSpinner.setSelection(position);
			}
			// checkBluetoothAddress is false for a null or malformed address. In that case the
			// first bonded peripheral is chosen. With no bonded peripherals, chosen stays null.
			if (!BluetoothAdapter.checkBluetoothAddress(address) && bluetoothSpinnerAdapter.getCount() > 0) {
				String signature = bluetoothSpinnerAdapter.getItem(0);
				address = signature.substring(signature.lastIndexOf(' ') + 1);
			}
			BluetoothDevice chosen = null;
			for (BluetoothDevice peripheral : bonded)
				if (peripheral.getAddress().equalsIgnoreCase(address))
					chosen = peripheral;
			// Objects.equals covers a null on either side. The channel is dropped only when the
			// chosen peripheral really changes, and the Bluetooth thread then connects to the new
			// one.
			if (!Objects.equals(chosen, currentBluetoothDevice)) {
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
		// New signals go in at index 0, so index 0 is always the newest. isSettledWindow and
		// interpretReading both read the window in that order.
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
		// The holder is compared with currentDevice by identity. After the device changes, a fresh
		// Project of the new device reads the signals, so steps are never interpreted with the old
		// device's arms.
		if (holder == null || holder.device != currentDevice)
			holder = signalHolder = new Project(currentDevice);
		// The window is newest first, so trimming from the end drops the oldest signals. Math.max
		// keeps at least one signal even when the device's signal window is 0 or less, and get(0)
		// below relies on that. For example, with a window of 4 and 6 signals held, the two oldest
		// go.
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
		// A red error stays until clearErrorMessage runs, so readings never overwrite it.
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
		// A null distance leaves the status bar as it is. The division by 12 turns inches into
		// feet, so 240 becomes 20 before formatLongUnits.
		if (distance != null)
			bigBlueStatusBar.setText(run.device.formatLongUnits(distance / 12.0));
	}

	// ---------- collection ----------

	/**
	 * The current step joins the collecting run.
	 */
	void captureStep() {
		Run run = getCurrentRun();
		if (run.device.isFLIP_Q())
			currentStep.putEncoderCount(run.robotics.encoderCount);
		saveStep(run, currentStep);
	}

	/**
	 * Adds the step to the run, saves it and draws it in the chart.
	 */
	void saveStep(Run run, Step step) {
		run.addStep(step);
		step.runId = run.id;
		step.id = DataAccessObject.hostDatabase.insertStep(step);
		chart.pushStepIntoXYSeries(step);
		chart.maybeAddAnnotation(step);
		chart.repaint(false, false);
		chart.refreshStatistics();
	}

	/**
	 * Once the signal window holds only signals from since the robot stopped, the newest the
	 * device's settle time after the stop, the step is captured and the robot moves on.
	 */
	void detectSensorSettleSeconds() {
		if (isSettledWindow(currentDevice)) {
			SurveyState.state.maybeCaptureStep(true);
			Transition.transit(SurveyEvent.SETTLED);
		}
	}

	/**
	 * True once the signal window holds the device's signal window of signals, all after
	 * stopTime, and the newest is the device's sensor settle seconds after stopTime.
	 */
	boolean isSettledWindow(Device device) {
		int window = device.getSignalWindow();
		// With no stop recorded, or fewer signals than the window needs, the robot has not settled
		// yet.
		if (stopTime == null || inclinometerSignalWindow.size() < window)
			return false;
		Instant newest = inclinometerSignalWindow.get(0).timeStamp;
		// Index window - 1 is the oldest signal the window uses. If it came after stopTime, every
		// signal in the window did. The newest must also be the settle time past the stop. For
		// example, with a settle time of 1.5 seconds, a newest signal 1400 ms after the stop still
		// fails and one 1500 ms after passes.
		return inclinometerSignalWindow.get(window - 1).timeStamp.isAfter(stopTime)
				&& Duration.between(stopTime, newest).toMillis() >= device.getSensorSettleSeconds() * 1000;
	}

	/**
	 * How far the FLIP's foot is out of true: the elevation across its base that the newest signal
	 * gives, in inches; 0 with no reading.
	 */
	double getFLIPReading() {
		// The FLIP reading is the first arm's elevation.
		Double elevation = currentSignal == null ? null : currentSignal.readings[0].cookElevation();
		return elevation == null ? 0.0 : elevation;
	}

	/**
	 * A FLIP run starts from its origin: a first step of no elevation where the walk begins.
	 */
	void maybeCaptureOriginSteps(Run root) {
		// The origin step is added only to a run without steps, so calling this again adds
		// nothing.
		if (root.steps.length > 0)
			return;
		Step origin = new Step(root);
		origin.longitudinalDegrees = 0.0;
		saveStep(root, origin);
	}

	/**
	 * A device that drives needs its wheel to measure the distance it goes.
	 */
	boolean isDeviceValid() {
		// A driving device needs a positive wheel diameter and a positive count per revolution
		// before a run starts.
		if (currentDevice.hasDrive() && (currentDevice.driveWheelDiameter <= 0 || currentDevice.countsPerRevolution <= 0)) {
			setRedStatusBar("Set the drive wheel of " + currentDevice.name + " before starting a Run.");
			return false;
		}
		return true;
	}

	/**
	 * Storage is low below two percent free where the database lives.
	 */
	boolean isLowStorage() {
		// Exactly 2 percent free is not low.
		return DatabaseBuilder.getAvailableStoragePercent() < 2;
	}

	/**
	 * A project has the names the project form asks for.
	 */
	boolean isProjectValid() {
		return currentProject != null && !TextUtils.isEmpty(currentProject.project) && !TextUtils.isEmpty(currentProject.surveyor)
				&& !TextUtils.isEmpty(currentProject.surface) && !TextUtils.isEmpty(currentProject.section);
	}

	/**
	 * Asks for the name of the run to collect; its commit starts the run while the requester's
	 * fields are still there.
	 */
	void popCollectRunRequesterUp() {
		collectRunRequester.label = "";
		String latestRunName = DataAccessObject.hostDatabase.getLatestRunName();
		collectRunRequester.popUp("Collect a Run in " + currentProject.formatProjectSurveyorSurfaceSection(),
				latestRunName == null ? "" : latestRunName, name -> {
					Transition.transit(currentDevice.isFLIP() ? SurveyEvent.START_FLIP_BUTTON : SurveyEvent.START_BUTTON);
					return true;
				});
	}

	/**
	 * "Yes" stops the run; "No" goes back to the pause.
	 */
	void popStopRunConfirmationUp() {
		stopRunConfirmation.popUp("Stop collecting " + MarkupUtils.embiggen(getCurrentRun().name) + "?", answer -> {
			Transition.transit(SurveyEvent.STOP_RUN);
			return true;
		});
	}

	void maybeDismissStopRunConfirmation() {
		if (stopRunConfirmation.popup != null)
			stopRunConfirmation.popup.dismiss();
	}

	/**
	 * Opens the project form, filled from the current project; the device gives its units.
	 */
	public void handleProjectFormButton(View view) {
		if (currentDevice == null) {
			setRedStatusBar("Configure the Device before the Project.");
			return;
		}
		if (projectPopup != null && projectPopup.isShowing())
			return;
		projectForm = (ViewGroup) getLayoutInflater().inflate(R.layout.project_form, null);
		Project project = currentProject != null ? currentProject : new Project(currentDevice);
		((TextView) projectForm.findViewById(R.id.project_edit)).setText(project.project);
		((TextView) projectForm.findViewById(R.id.surveyor_edit)).setText(project.surveyor);
		((TextView) projectForm.findViewById(R.id.surface_edit)).setText(project.surface);
		((TextView) projectForm.findViewById(R.id.section_edit)).setText(project.section);
		showProjectFormNumber(R.id.step_size_edit, currentDevice.getShortUnit(), currentDevice.maybeConvertShortUnitsToView(project.stepSize));
		showProjectFormNumber(R.id.section_length_edit, currentDevice.getLongUnit(), currentDevice.maybeConvertLongUnits(project.sectionLength));
		showProjectFormNumber(R.id.section_width_edit, currentDevice.getLongUnit(), currentDevice.maybeConvertLongUnits(project.sectionWidth));
		for (CheckBox standard : Engineering.findDescendantViews(projectForm, CheckBox.class)) {
			// Each checkbox's tag is its standard bit, written as a decimal string.
			standard.setChecked(project.useStandard(Integer.parseInt((String) standard.getTag())));
			standard.setOnCheckedChangeListener((box, checked) -> previewProjectStandards());
		}
		projectForm.findViewById(R.id.project_save_button).setOnClickListener(v -> saveProjectForm());
		previewProjectStandards();
		projectPopup = new PopupWindow(projectForm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		projectPopup.showAtLocation(projectFormButton, Gravity.CENTER, 0, 0);
	}

	void showProjectFormNumber(int id, String unit, Double value) {
		TextView field = projectForm.findViewById(id);
		field.setHint(field.getTag() + " (" + unit + ")");
		field.setText(value == null ? "" : Engineering.OPTIONALLY_PRECISE_FORMAT.format(value));
	}

	/**
	 * The form's number, or null for a blank field.
	 */
	Double readProjectFormNumber(int id) {
		String text = ((TextView) projectForm.findViewById(id)).getText().toString().trim();
		return text.isEmpty() ? null : Engineering.safelyParseDouble(text);
	}

	/**
	 * Shows what the checked standards report.
	 */
	void previewProjectStandards() {
		Project preview = new Project(currentDevice);
		preview.standards = readProjectFormStandard();
		((WebView) projectForm.findViewById(R.id.standards_preview))
				.loadDataWithBaseURL(null, preview.buildStandardsPreview(), "text/html", "utf-8", null);
	}

	/**
	 * A valid form is saved as the new current project.
	 */
	void saveProjectForm() {
		noisyErrors = true;
		Project project = readProjectForm();
		if (project == null)
			return;
		project.id = DataAccessObject.hostDatabase.insertRunRecord(project);
		currentProject = project;
		projectPopup.dismiss();
		setRunTitleStatusBar();
	}

	/**
	 * Marks the collecting run's latest step with an annotation and, if chosen, an orientation.
	 */
	@Override
	public void requestAnnotation() {
		Run run = getCurrentRun();
		if (run == null || run.steps.length == 0)
			return;
		Step step = run.steps[run.steps.length - 1];
		// The label counts from 0, so the last of 10 steps is "Mark Step 9".
		annotationRequester.popUp("Mark Step " + (run.steps.length - 1), step.getAnnotation(), annotation -> {
			step.putAnnotation(annotation);
			int orientation = Engineering.getRadioIndex(annotationRequester.orientationRadioGroup);
			// Only an index above 0 sets an orientation. Index 0 leaves the step's orientation as
			// it is.
			if (orientation > 0)
				step.putOrientation(Requester.ORIENTATION_LABELS[orientation]);
			step.saveStash();
			chart.markSteps();
			chart.repaint(false, false);
			return true;
		});
	}

	/**
	 * Takes the collecting run's last step out of the run and the chart.
	 */
	void removeLastStep() {
		Run run = SurveyState.state.getCollectingRun();
		if (run == null || run.steps.length == 0)
			return;
		DataAccessObject.hostDatabase.removeStep(run.steps[run.steps.length - 1].id);
		run.steps = Arrays.copyOf(run.steps, run.steps.length - 1);
		chart.refreshChartData(run);
		chart.repaint(false, false);
	}

	/**
	 * A proxy in the chart means the next run resumes the charted one.
	 */
	@Override
	boolean isResumeRun() {
		Run run = getCurrentRun();
		return run != null && run.getDonorRun() != null && run.getDonorRun().id == 0;
	}

	/**
	 * The chart shows in place of any report, with the drive overlay over it for a device that
	 * drives.
	 */
	@Override
	void maximizeProfileChart() {
		findViewById(R.id.report_projector).setVisibility(View.GONE);
		View chartPanel = findViewById(R.id.chart_panel);
		chartPanel.setVisibility(View.VISIBLE);
		if (currentDevice != null && currentDevice.hasDrive() && !controlOverlayPopup.isShowing())
			controlOverlayPopup.showAtLocation(chartPanel, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Starts a run of the current device in the current project, saved at once and shown in the
	 * chart as its steps come; the robot counts its distance afresh. A run resuming the proxied one
	 * is its join donor.
	 */
	@Override
	void collectRun(String runName) {
		// The run being resumed must be taken before the new run is charted, because isResumeRun
		// and getCurrentRun read chart.run, and refreshChartData below replaces it.
		Run resumed = isResumeRun() ? getCurrentRun() : null;
		Run run = Run.createRun(runName, currentDevice, currentProject, getString(R.string.version_name));
		if (resumed != null) {
			// A resuming run starts outside the aggregate. toggle_aggregate flips the same include
			// bit later.
			run.include = false;
			run.putJoinRecipientRunId(resumed.id);
			// The robot counts from the step where the proxy was placed, not from zero.
			run.robotics.resumeOffset = resumed.getDonorRun().getCompareOffset();
		}
		// The new run needs its id before joinResumedRun, which keys the saved offset by that id.
		run.id = DataAccessObject.hostDatabase.insertRunRecord(run);
		if (resumed != null)
			joinResumedRun(resumed, run);
		// The robot counts the new run's distance from zero.
		resetPosition = true;
		chart.refreshChartData(run);
		chart.repaint(false, false);
		setRunTitleStatusBar();
	}

	/**
	 * The resumed run takes the new run's steps from the proxy's offset on; truncated, it loses its
	 * own steps from there.
	 */
	void joinResumedRun(Run resumed, Run run) {
		// The offset is stored under a key per joining run, so each run that resumes this one
		// keeps its own offset.
		resumed.putString(Run.COMPARE_OFFSET + run.id, resumed.getDonorRun().compareOffset);
		resumed.saveStash();
		if (truncateResumeRecipientRun)
			for (int i = (int) run.robotics.resumeOffset; i < resumed.steps.length; i++)
				if (resumed.steps[i].runId == resumed.id)
					DataAccessObject.hostDatabase.removeStep(resumed.steps[i].id);
	}

	/**
	 * Ends the collection: the run, whose steps were saved as they came, shows as saved, with its
	 * largest gaps under the straight edge where its project uses that standard. Nothing happens
	 * when no run is being collected.
	 */
	@Override
	void stopRun() {
		Run run = getCurrentRun();
		if (run == null || run.robotics == null)
			return;
		Run stopped = new RunHandle(run).loadRun();
		// The run is read back from the database for the report.
		if (stopped.useGUSE())
			stopped.annotateTopThreeGaps();
		chart.refreshChartData(stopped);
		chart.repaint(false, false);
		setRunTitleStatusBar();
	}

	/**
	 * With resumeRun the step the planted FLIP foot stands on is captured.
	 */
	@Override
	void createStep(boolean resumeRun) {
		SurveyState.state.maybeCaptureStep(resumeRun);
	}

	/**
	 * While a run is collected the step, stop, mark, remove and (for a FLIP) bump buttons work, and
	 * the collect, project and engine buttons do not; in the chart it is the other way round, without the
	 * drive overlay.
	 */
	@Override
	void enableDisableControls(boolean enabled) {
		// The collection buttons and the chart buttons are always in opposite states.
		for (View control : new View[]{collectRunButton, projectFormButton, findViewById(R.id.engine_form_button)})
			control.setEnabled(!enabled);
		for (View control : new View[]{startButton, stopRunButton, markButton, removeStepButton, flipBumpButton})
			control.setEnabled(enabled);
		// currentDevice must not be null when controls are enabled.
		flipBumpButton.setVisibility(enabled && currentDevice.isFLIP() ? View.VISIBLE : View.GONE);
		if (!enabled)
			controlOverlayPopup.dismiss();
	}

	/**
	 * The steering command goes out once, with the collecting run's next drive command.
	 */
	void steer(String command) {
		Run run = SurveyState.state.getCollectingRun();
		if (run != null && run.robotics != null)
			run.robotics.steeringCommand = command;
	}

	@Override
	public void steerLeft(View view) {
		steer("steer_left");
	}

	@Override
	public void steerRight(View view) {
		steer("steer_right");
	}

	@Override
	public void nudgeLeft(View view) {
		steer("nudge_left");
	}

	@Override
	public void nudgeRight(View view) {
		steer("nudge_right");
	}

	@Override
	TextView getProjectFormButton() {
		return projectFormButton;
	}

	/**
	 * The project the form describes, located where the tablet last was; null when a field is
	 * wrong.
	 */
	@Override
	Project readProjectForm() {
		// This is reset before the validators run, because each of them only ever clears it.
		allFieldsValid = true;
		Project project = new Project(currentDevice);
		project.project = validateFieldLength(projectForm.findViewById(R.id.project_edit), 1);
		project.surveyor = validateFieldLength(projectForm.findViewById(R.id.surveyor_edit), 1);
		project.surface = validateFieldLength(projectForm.findViewById(R.id.surface_edit), 1);
		project.section = validateFieldLength(projectForm.findViewById(R.id.section_edit), 1);
		Double stepSize = readProjectFormNumber(R.id.step_size_edit);
		// The step size must be above 0. Section length and width may be left blank and stay null.
		if (stepSize == null || stepSize <= 0) {
			allFieldsValid = false;
			((TextView) projectForm.findViewById(R.id.step_size_edit)).setError("The Step Size must be more than 0.");
		} else
			project.stepSize = currentDevice.maybeConvertShortUnitsToImperial(stepSize);
		project.sectionLength = currentDevice.maybeConvertLongUnitsBack(readProjectFormNumber(R.id.section_length_edit));
		project.sectionWidth = currentDevice.maybeConvertLongUnitsBack(readProjectFormNumber(R.id.section_width_edit));
		project.standards = readProjectFormStandard();
		// The location comes only from GPS and only with fine location permission. Otherwise it is
		// left out.
		Location location = getLastKnownLocation();
		if (location != null) {
			project.putLatitude(String.valueOf(location.getLatitude()));
			project.putLongitude(String.valueOf(location.getLongitude()));
			project.putAltitude(String.valueOf(location.getAltitude()));
		}
		project.putProjectModified(Instant.now());
		// Every field is read even after one fails, so all errors show at once.
		return allFieldsValid ? project : null;
	}

	/**
	 * The checked standards' bits; each checkbox's tag is its bit.
	 */
	@Override
	int readProjectFormStandard() {
		int standards = 0;
		for (CheckBox standard : Engineering.findDescendantViews(projectForm, CheckBox.class))
			if (standard.isChecked())
				standards |= Integer.parseInt((String) standard.getTag());
		return standards;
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

	/**
	 * The arm helpers, in the order of the engine form's rows and their Zero buttons.
	 */
	final ArmActivity[] armActivities = {longitudinalOneActivity, longitudinalTwoActivity, longitudinalThreeActivity,
			longitudinalFourActivity, transverseActivity};

	/**
	 * The helpers of the device's arms: the second row's helper would take a profileograph's
	 * transverse arm, so only a FLIP Q has the middle three, and a FLIP or RFLIP has no transverse arm.
	 */
	ArmActivity[] getArmActivities(Device device) {
		ArmActivity[] helpers = device.isFLIP_Q() ? armActivities : new ArmActivity[]{longitudinalOneActivity, transverseActivity};
		// Helpers whose index lies beyond the device's arms are dropped. A device with fewer arms
		// therefore shows and reads fewer rows.
		return Arrays.stream(helpers).filter(helper -> helper.getIndex(device) < device.arms.length).toArray(ArmActivity[]::new);
	}

	/**
	 * Shows the row of each arm the form's hardware type has, and hides the others.
	 */
	void showFormArms() {
		Device device = new Device(getFormHardwareType());
		List<ArmActivity> shown = Arrays.asList(getArmActivities(device));
		// Each row is the Zero button's parent view, so the whole row hides with its button.
		for (int i = 0; i < armActivities.length; i++)
			((View) popupForm.findViewById(ZERO_BUTTON_IDS[i]).getParent()).setVisibility(shown.contains(armActivities[i]) ? View.VISIBLE : View.GONE);
	}

	/**
	 * These ids are in the same order and of the same length as armActivities. showFormArms and
	 * popDeviceFormUp pair them by index.
	 */
	static final int[] ZERO_BUTTON_IDS = {R.id.longitudinal_zero_1_button, R.id.longitudinal_zero_2_button,
			R.id.longitudinal_zero_3_button, R.id.longitudinal_zero_4_button, R.id.transverse_zero_button};

	/**
	 * The hardware type chosen on the engine form while it shows, else the current device's.
	 */
	Device.HardwareType getFormHardwareType() {
		if (enginePopup != null)
			return (Device.HardwareType) ((Spinner) popupForm.findViewById(R.id.hardware_type_spinner)).getSelectedItem();
		return currentDevice == null ? Device.HardwareType.PROFILEOGRAPH : currentDevice.hardwareType;
	}

	double getEditTextDoubleById(int id) {
		return Engineering.safelyParseDouble(((EditText) popupForm.findViewById(id)).getText().toString());
	}

	String getFormText(int id) {
		return ((TextView) popupForm.findViewById(id)).getText().toString().trim();
	}

	void setFormText(int id, String text) {
		((TextView) popupForm.findViewById(id)).setText(text);
	}

	/**
	 * Saves the form's device over the current one when it is the same peripheral, else as a new
	 * row (row 1 holds the settings), makes it the current device and connects to its peripheral;
	 * a field that fails keeps the form as it is.
	 */
	@Override
	boolean saveEngineConfiguration() {
		Engineering.clearAllErrors(popupForm);
		noisyErrors = true;
		Device device = readEngineForm();
		if (device == null)
			return false;
		device.setDeviceModified(Instant.now());
		// Row 1 holds the settings, so only an id above 1 is overwritten. The same Bluetooth
		// address updates that row, and any other device gets a new row.
		if (currentDevice != null && currentDevice.id > 1 && device.bluetoothAddress.equals(currentDevice.bluetoothAddress)) {
			device.id = currentDevice.id;
			DataAccessObject.hostDatabase.updateDevice(device);
		} else
			device.id = DataAccessObject.hostDatabase.insertDevice(device);
		currentDevice = device;
		connectToMinion();
		return true;
	}

	/**
	 * The device the engine form starts from and the one-step calibration drives: the current
	 * device, or a new profileograph while there is none.
	 */
	@Override
	Device getWorkingDevice() {
		return currentDevice != null ? currentDevice : new Device(Device.HardwareType.PROFILEOGRAPH);
	}

	@Override
	Device getCurrentDevice() {
		return currentDevice;
	}

	@Override
	void populateCalibrationForm() {
		Device device = getWorkingDevice();
		// A steering value that was never set shows as 0.
		Long steeringCenter = device.getLong("Steering Center");
		Long steeringJink = device.getLong("Steering Jink");
		setFormText(R.id.sensor_settle_seconds_edit, Engineering.DOUBLE_FORMAT.format(device.getSensorSettleSeconds()));
		setFormText(R.id.launch_drive_power_edit, device.getLaunchDrivePower());
		setFormText(R.id.cruise_drive_power_edit, device.getCruiseDrivePower());
		setFormText(R.id.arrive_drive_power_edit, device.getArriveDrivePower());
		setFormText(R.id.steering_center_edit, steeringCenter == null ? "0" : steeringCenter.toString());
		setFormText(R.id.steering_jink_edit, steeringJink == null ? "0" : steeringJink.toString());
		setFormText(R.id.drive_wheel_diameter_edit, device.formatDriveWheelDiameter());
		setFormText(R.id.counts_per_revolution_edit, String.valueOf(device.countsPerRevolution));
		setFormText(R.id.custom_base_edit, device.getCustomBase());
	}

	/**
	 * The form as it stands, with no errors shown.
	 */
	@Override
	Device readProvisionalEngineForm() {
		// The caller's noisyErrors is restored, so a provisional read neither shows errors nor
		// changes how the next real read behaves.
		boolean noisy = noisyErrors;
		noisyErrors = false;
		Device device = readFormDevice();
		noisyErrors = noisy;
		return device;
	}

	@Override
	void populateDeviceForm() {
		Device device = getWorkingDevice();
		Integer peripheral = findItemInAdapter(bluetoothSpinnerAdapter, device.getBluetoothSignature());
		if (peripheral != null)
			((Spinner) popupForm.findViewById(R.id.bluetooth_spinner)).setSelection(peripheral);
		((Spinner) popupForm.findViewById(R.id.hardware_type_spinner)).setSelection(device.hardwareType.ordinal());
		((CheckBox) popupForm.findViewById(R.id.metric_check)).setChecked(device.metrics);
	}

	@Override
	void populateEngineForm(Device device) {
		for (ArmActivity armActivity : getArmActivities(device))
			armActivity.populateEngineFormFields(device);
	}

	/**
	 * The form's device, or null when a field fails; the failures show when noisyErrors is set.
	 */
	@Override
	Device readEngineForm() {
		allFieldsValid = true;
		Device device = readFormDevice();
		return allFieldsValid ? device : null;
	}

	/**
	 * A new device of the form's hardware type, named by the chosen peripheral, with the form's
	 * calibration and arms.
	 */
	Device readFormDevice() {
		Device source = getWorkingDevice();
		Device device = new Device(getFormHardwareType());
		Object peripheral = ((Spinner) popupForm.findViewById(R.id.bluetooth_spinner)).getSelectedItem();
		String signature = peripheral == null ? source.getBluetoothSignature() : peripheral.toString();
		// The device's name is everything before the last space of the signature, and its address
		// is everything after it.
		device.name = signature.substring(0, signature.lastIndexOf(' '));
		device.bluetoothAddress = signature.substring(signature.lastIndexOf(' ') + 1);
		device.metrics = ((CheckBox) popupForm.findViewById(R.id.metric_check)).isChecked();
		device.putSensorSettleSeconds(getEditTextDoubleById(R.id.sensor_settle_seconds_edit));
		device.putLaunchDrivePower(getFormText(R.id.launch_drive_power_edit));
		device.putCruiseDrivePower(getFormText(R.id.cruise_drive_power_edit));
		device.putArriveDrivePower(getFormText(R.id.arrive_drive_power_edit));
		// The cast truncates. For example, 12.9 is stored as 12. The counts per revolution below
		// are truncated the same way.
		device.putSteeringCenter((long) getEditTextDoubleById(R.id.steering_center_edit));
		device.putSteeringJink((long) getEditTextDoubleById(R.id.steering_jink_edit));
		device.driveWheelDiameter = device.maybeConvertShortUnitsToImperial(getEditTextDoubleById(R.id.drive_wheel_diameter_edit));
		device.countsPerRevolution = (int) getEditTextDoubleById(R.id.counts_per_revolution_edit);
		device.putCustomBase(getFormText(R.id.custom_base_edit));
		for (ArmActivity armActivity : getArmActivities(device))
			armActivity.readArmDeviceFields(device);
		return device;
	}

	/**
	 * Shows the engine form for the working device: its peripheral, hardware type, units, arms
	 * with their Zero buttons, and calibration with the one-step drive.
	 */
	@Override
	void popDeviceFormUp() {
		connectToMinion();
		popupForm = (ViewGroup) getLayoutInflater().inflate(R.layout.engine_form, null);
		enginePopup = new PopupWindow(popupForm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		((Spinner) popupForm.findViewById(R.id.bluetooth_spinner)).setAdapter(bluetoothSpinnerAdapter);
		Spinner hardwareTypeSpinner = popupForm.findViewById(R.id.hardware_type_spinner);
		hardwareTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Device.HardwareType.values()));
		hardwareTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showFormArms();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The index pairs each arm helper with its Zero button in ZERO_BUTTON_IDS.
		for (int i = 0; i < armActivities.length; i++) {
			ArmActivity armActivity = armActivities[i];
			Spinner sensorSpinner = popupForm.findViewById(armActivity.getSensorSpinnerId());
			sensorSpinner.setAdapter(sensorSerialNumberAdapter);
			sensorSpinner.setOnItemSelectedListener(armActivity.getSensorSpinnerHandler());
			popupForm.findViewById(ZERO_BUTTON_IDS[i]).setOnClickListener(view -> zeroArm(armActivity));
		}
		popupForm.findViewById(R.id.calibrate_step_button).setOnClickListener(view -> calibrateStep());
		popupForm.findViewById(R.id.save_engine_button).setOnClickListener(view -> {
			if (saveEngineConfiguration())
				enginePopup.dismiss();
		});
		populateDeviceForm();
		showFormArms();
		populateEngineForm(getWorkingDevice());
		populateCalibrationForm();
		// Nulling these fields on dismiss is how getFormHardwareType and connectToMinion know the
		// form is closed.
		enginePopup.setOnDismissListener(() -> {
			enginePopup = null;
			popupForm = null;
		});
		Engineering.standardPopup(enginePopup);
		enginePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Starts the zero wizard on one arm of the form's device.
	 */
	void zeroArm(ArmActivity armActivity) {
		zeroWizard.armActivity = armActivity;
		Transition.transit(SurveyEvent.ZERO_LONGITUDINAL_START);
	}

	/**
	 * Drives the working device one step: a run holding only its origin step, whose robotics count
	 * from a reset position.
	 */
	void calibrateStep() {
		// The calibration run holds one origin step, and the robot counts from a reset position.
		calibrateStepRun = new Run(getWorkingDevice());
		calibrateStepRun.steps = new Step[]{new Step(calibrateStepRun)};
		calibrateStepRun.robotics = calibrateStepRun.new Robotics();
		resetPosition = true;
		Transition.transit(SurveyEvent.START_CALIBRATE_STEP);
	}

	// ---------- chart and reports ----------

	/**
	 * An offset must lie within the charted run's steps.
	 */
	boolean detectValidOffset(String offset) {
		double steps = Engineering.safelyParseDouble(offset);
		// Offsets from 0 up to and including the step count are accepted. For example, a run of 40
		// steps takes 0 to 40.
		if (steps < 0 || steps > chart.run.steps.length) {
			setRedStatusBar("Set an Offset from 0 to " + chart.run.steps.length + " Steps.");
			return false;
		}
		return true;
	}

	/**
	 * The resume controls under the run name: the step where the new run begins, and whether the
	 * resumed run ends there.
	 */
	void buildResumeControls() {
		// The inputs call back through JSInterface, which sets the offset and the truncation.
		collectRunRequester.controlsHTML = "<label>Resume at Step <input type=\"number\" min=\"0\" value=\""
				+ chart.run.getDonorRun().compareOffset + "\" onchange=\"JSInterface.setCompareOffset(this.value)\"></label> "
				+ "<label><input type=\"checkbox\"" + (truncateResumeRecipientRun ? " checked" : "")
				+ " onchange=\"JSInterface.setTruncation(String(this.checked))\">Truncate there</label>";
		if (collectRunRequester.controlsWebView != null)
			collectRunRequester.controlsWebView.loadDataWithBaseURL(null, collectRunRequester.controlsHTML, "text/html", "utf-8", null);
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
	 * The whole run report with its chart, for the website (embedChartAsPNG) or for mail; it
	 * touches no view, so any thread may call it.
	 */
	@Override
	void buildRunReportWithProfileChart(Run run, Writer writer, boolean embedChartAsPNG) {
		new RunReport(run, writer, embedChartAsPNG ? Report.Edition.WEB_PAGE : Report.Edition.MAIL)
				.buildReport(AppPlanarInfinity.buildProfileChart(null));
	}

	/**
	 * The title of the page the report view shows: "" or a run index title is the run index, a
	 * project report or combined test sections title that report, and any other title or null
	 * the current run's report, with its comparison if it has one.
	 */
	String reportPage;

	/**
	 * The Reports button: from the chart, the projector shows the current run's report, or the
	 * run index when no run is shown.
	 */
	public void handleReportsButton(View view) {
		Transition.transit(SurveyEvent.WIZARD_NEXT);
		if (SurveyState.state instanceof ProjectorState) {
			// With no run charted, "" shows the run index, and null shows the current run's
			// report.
			reportPage = getCurrentRun() == null ? "" : null;
			redrawReport();
		}
	}

	/**
	 * Follows an app: link of a report: it shows another page or run, or changes what the link
	 * names through a requester or the DAO and draws the run and its report again. A run=key or
	 * run_id=id parameter names the run; without one it is the current run.
	 */
	@Override
	void handleAppScheme(String uri) {
		Uri link = Engineering.convertPathToURI(uri);
		// Leading slashes go, so "app:/free_run" and "app:free_run" give the same command.
		String command = link.getPath().replaceFirst("^/+", "");
		RunHandle handle = Engineering.getQueryIdRunAddress(link, command,
				link.getQueryParameter("run_id") != null ? "run_id" : "run");
		Run run = handle == null ? getCurrentRun() : handle.loadRun();
		// These commands work without a run. Every command after the null check needs one.
		if (command.isEmpty() || command.endsWith(".html") || command.equals("display_run")) {
			openReportPage(command, run);
			return;
		}
		if (command.equals("enlarge_map")) {
			surfTo(IntrinsicHTTPD.INTRINSIC_SERVER_ADDRESS + "/render_large_map");
			return;
		}
		if (command.equals("retract_section_map")) {
			redrawReport();
			return;
		}
		if (command.equals("import_tsv")) {
			importTSVElevations();
			return;
		}
		// A link that names no loadable run, when no run is charted, does nothing.
		if (run == null)
			return;
		DataAccessObject database = run.getDatabase();
		Device device = run.device;
		switch (command) {
			case "free_run":
				run.analytics.free = true;
				reloadEditReport();
				return;
			case "lock_run":
				run.analytics.free = false;
				reloadReport();
				return;
			case "rename_run":
				rename("Run", run.name, name -> database.updateRunName(run.id, name));
				return;
			case "rename_project":
				rename("Project", run.project, name -> database.updateAllProjectNames(run.project, name));
				return;
			case "rename_surface":
				rename("Surface", run.surface, name -> database.updateAllSurfaceNames(run.id, name));
				return;
			case "rename_section":
				rename("Section", run.section, name -> database.updateAllSectionNames(run.project, run.surface, run.section, name));
				return;
			case "adjust_bias":
				biasRequester.adjustBias();
				return;
			case "adjust_we_spacing":
				spacingRequester.popSpacingRequesterUp(run, "West East", run::getWestEastSpacingString,
						run::getWestEastSpacingMetrics, (spaced, spacing, metres) -> spaced.putWestEastSpacing(spacing, metres));
				return;
			case "adjust_sn_spacing":
				spacingRequester.popSpacingRequesterUp(run, "South North", run::getSouthNorthSpacingString,
						run::getSouthNorthSpacingMetrics, (spaced, spacing, metres) -> spaced.putSouthNorthSpacing(spacing, metres));
				return;
			case "adjust_step":
				adjustStep(link.getQueryParameter("step"), run);
				return;
			case "adjust_section_length":
				adjust(numberRequester, run, "Section Length", device.formatLongUnits(run.sectionLength), value ->
						database.updateSectionLength(run.project, run.surface, run.section, device.maybeConvertLongUnitsBack(value)));
				return;
			case "adjust_section_width":
				adjust(numberRequester, run, "Section Width", device.formatLongUnits(run.sectionWidth), value ->
						database.updateSectionWidth(run.project, run.surface, run.section, device.maybeConvertLongUnitsBack(value)));
				return;
			case "adjust_initial_elevation":
				adjust(numberRequester, run, "Initial Elevation", run.formatInitialElevation(),
						value -> run.putInitialElevation(device.maybeConvertShortUnitsBack(value)));
				return;
			case "adjust_initial_EF_elevation":
				adjust(numberRequester, run, "Initial EF Elevation", run.formatInitialEFElevation(),
						value -> run.putInitialEFElevation(Engineering.convertMillimetresToInches(value)));
				return;
			case "adjust_step_size":
				adjust(numberRequester, run, "Step Size", run.formatStepSize(),
						value -> database.updateStepSize(run.id, device.maybeConvertShortUnitsBack(value)));
				return;
			case "adjust_run_length":
				adjust(numberRequester, run, "Run Length", run.formatRunLength(), value -> run.putLong(Run.CUSTOM_RUN_LENGTH_KEY,
						Math.round(Engineering.convertFeetToInches(device.maybeConvertLongUnitsBack(value)) / run.stepSize)));
				return;
			case "adjust_rtbh":
				adjust(numberRequester, run, "Racking Top Beam Height", run.formatRackingTopBeamHeight(),
						value -> database.updateRackingTopBeamHeight(run.id, device.maybeConvertLongUnitsBack(value)));
				return;
			case "adjust_straight_edge_length":
				adjust(numberRequester, run, "Straight Edge Length", device.formatLongUnits(run.getStraightEdgeLength()),
						value -> {
							run.putStraightEdgeLength(device.maybeConvertLongUnitsBack(value));
							if (run.useGUSE())
								run.annotateTopThreeGaps();
						});
				return;
			case "adjust_maximum_allowed_gap":
				adjust(numberRequester, run, "Maximum Allowed Gap", device.formatShortUnits(run.getMaximumAllowedGap()),
						value -> {
							run.putMaximumAllowedGap(device.maybeConvertShortUnitsBack(value));
							if (run.useGUSE())
								run.annotateTopThreeGaps();
						});
				return;
			case "adjust_defined_slope":
				adjust(numberRequester, run, "Defined Slope", run.runArms[0].formatDefinedSlope(),
						value -> database.updateRunDefinedSlope(run.id, device.maybeConvertShortUnitsBack(value)));
				return;
			case "adjust_specified_overall_flatness":
				adjust(integerRequester, run, "Specified Overall Flatness", Objects.toString(run.specifiedOverallValueFloorFlatness, ""),
						value -> database.updateSpecifiedOverallValueFloorFlatness(run.project, value.intValue()));
				return;
			case "adjust_specified_overall_levelness":
				adjust(integerRequester, run, "Specified Overall Levelness", Objects.toString(run.specifiedOverallValueFloorLevelness, ""),
						value -> database.updateSpecifiedOverallValueFloorLevelness(run.project, value.intValue()));
				return;
			case "adjust_minimum_local_flatness":
				adjust(integerRequester, run, "Minimum Local Flatness", Objects.toString(run.minimumLocalValueFloorFlatness, ""),
						value -> database.updateMinimumLocalValueFloorFlatness(run.project, value.intValue()));
				return;
			case "adjust_minimum_local_levelness":
				adjust(integerRequester, run, "Minimum Local Levelness", Objects.toString(run.minimumLocalValueFloorLevelness, ""),
						value -> database.updateMinimumLocalValueFloorLevelness(run.project, value.intValue()));
				return;
			case "toggle_aggregate":
				database.updateRunAggregateBit(run.id, !run.include);
				// Toggles write the database and fall through to redisplayRun. The adjust and
				// rename cases return, because their requesters draw the run again when committed.
				break;
			case "toggle_side_shift":
				database.updateSideShift(run.id, !run.sideShift);
				break;
			case "toggle_contour_standard":
				// XOR flips only the contour standard's bit and keeps the other standards as they
				// are.
				database.setProjectStandards(run.project, run.standards ^ new IsoplethStandard(run).getStandardBit());
				break;
			case "assume_aci_f_min_standard":
				// OR sets the bit, and AND with its complement clears it. The run's other standard
				// bits are kept in both cases.
				database.updateRunStandard(run.id, run.standards | SurveyStandard.STANDARD_ACI_F_MIN_BIT);
				break;
			case "rebuke_aci_f_min_standard":
				database.updateRunStandard(run.id, run.standards & ~SurveyStandard.STANDARD_ACI_F_MIN_BIT);
				break;
			case "assume_tr34_dm_standard":
				database.updateRunStandard(run.id, run.standards | SurveyStandard.STANDARD_TR34_DM_BIT);
				break;
			case "rebuke_tr34_dm_standard":
				database.updateRunStandard(run.id, run.standards & ~SurveyStandard.STANDARD_TR34_DM_BIT);
				break;
			default:
				// An unknown command reaches every arm. An arm that does not recognize it does
				// nothing.
				for (RunRecord.RunArm arm : run.runArms)
					adjustArm(command, run, arm);
				return;
		}
		redisplayRun();
	}

	/**
	 * Shows the page a link names; a run's report, a comparison, or a page for a run the link
	 * names first puts that run in the chart.
	 */
	void openReportPage(String page, Run run) {
		String title = Engineering.removeExtension(page);
		// A "Run " title is looked up in every database. A "compare_" page is parsed into a
		// compared run.
		if (title.startsWith("Run "))
			run = DataAccessObject.getRunByTitleInAnyDatabase(title);
		else if (title.startsWith("compare_"))
			run = Transition.CHART_STATE.parseURIAndCompareRuns(page, null);
		// The chart is refreshed only when the page names a different run.
		if (run != null && run != getCurrentRun())
			profileRun(run);
		if (run != null && run.getDonorRun() != null)
			chart.compareProfile(run.getDonorRun());
		reportPage = title;
		redrawReport();
	}

	/**
	 * The arm links: an arm's custom tolerance, range, base, zero offset and minimum F-min.
	 */
	void adjustArm(String command, Run run, RunRecord.RunArm arm) {
		Device.Arm deviceArm = arm.getArm();
		String armClass = deviceArm.getArmClass();
		String armName = deviceArm.getDeviceName();
		Device device = run.device;
		if (command.equals("adjust_custom_" + armClass + "_tolerance"))
			adjust(numberRequester, run, "Custom " + armName + " Tolerance", device.formatShortUnits(run.getCustomTolerance(arm)),
					value -> run.putCustomTolerance(arm, device.maybeConvertShortUnitsBack(value)));
		else if (command.equals("adjust_" + armClass + "_range"))
			adjust(numberRequester, run, armName + " Range", "" + arm.getRange(), arm::putRange);
		else if (command.equals("adjust_" + armClass + "_base"))
			adjust(numberRequester, run, armName + " Base", deviceArm.formatBase(Engineering.GENERAL_FORMAT), value -> {
				deviceArm.putBase(device.maybeConvertShortUnitsBack(value));
				run.getDatabase().updateDevice(device);
			});
		else if (command.equals("adjust_" + armClass + "_zero_offset"))
			adjust(numberRequester, run, armName + " Zero Offset", arm.formatZeroOffsetInShortUnits(),
					value -> arm.putZeroOffset(device.maybeConvertShortUnitsBack(value)));
		else if (command.equals("adjust_" + deviceArm.getArmName().toLowerCase(Locale.ROOT).trim() + "_minimum_f_min"))
			adjust(integerRequester, run, deviceArm.getArmName() + "Minimum F-min", arm.formatMinimumFmin(), value -> {
				boolean longitudinal = deviceArm.isLongitudinalArm();
				// Both minimums are written together. The one not being edited keeps its value,
				// and a null is written as 0.
				run.getDatabase().updateMinimumFmin(run.project,
						longitudinal ? value : Objects.requireNonNullElse(run.longitudinalMinimumFmin, 0),
						longitudinal ? Objects.requireNonNullElse(run.transverseMinimumFmin, 0) : value);
			});
	}

	/**
	 * Overrides a step's elevation for the arm the link names ("id;arm=letter"), and gives the
	 * step the orientation chosen, if any.
	 */
	void adjustStep(String stepAndArm, Run run) {
		// The parameter is "id;arm=letter". Without ";arm=" the first reading is used. An
		// unparsable id becomes -1 and matches no step.
		String[] parameters = stepAndArm.split(";arm=");
		long stepId = Engineering.safelyParseLong(parameters[0], -1L);
		for (Step step : run.steps) {
			if (step.id != stepId)
				continue;
			Step.Reading reading = null;
			// The first reading whose arm name starts with the letter wins.
			for (Step.Reading candidate : step.readings)
				if (reading == null && (parameters.length < 2 || candidate.getArm().getArmName().startsWith(parameters[1])))
					reading = candidate;
			Step.Reading adjusted = reading == null ? step.readings[0] : reading;
			adjustStepRequester.popUp("Set the " + MarkupUtils.embiggen("Elevation") + " of this Step", adjusted.formatElevation(), entered -> {
				// With no orientation checked the index is -1, and the elevation changes without
				// an orientation.
				int checked = adjustStepRequester.radioButtonIDs.indexOf(adjustStepRequester.orientationRadioGroup.getCheckedRadioButtonId());
				for (Step oriented : adjusted.adjustElevation(entered, checked < 0 ? null : Requester.ORIENTATION_LABELS[checked]))
					oriented.saveStash();
				run.saveStash();
				redisplayRun();
				return true;
			});
		}
	}

	/**
	 * Asks for a number, starting from the one the report shows, hands the number entered to the
	 * change, saves the run's settings and draws the run and its report again.
	 */
	void adjust(StringRequester requester, Run run, String what, String shown, Consumer<Double> change) {
		requester.popUp("Set " + MarkupUtils.embiggen(what), shown, entered -> {
			// The entered text is parsed before the change sees it.
			change.accept(Engineering.safelyParseDouble(entered));
			run.saveStash();
			redisplayRun();
			return true;
		});
	}

	/**
	 * Asks for a new name, which the requester refuses when shorter than three characters or
	 * holding a character a file name cannot hold, hands it to the change and draws the run and
	 * its report again.
	 */
	void rename(String what, String name, Consumer<String> change) {
		renameRequester.label = what;
		renameRequester.popUp("Rename " + what + " " + MarkupUtils.embiggen(name), name, entered -> {
			change.accept(entered);
			redisplayRun();
			return true;
		});
	}

	/**
	 * App: links go to handleAppScheme; other links load as usual.
	 */
	@Override
	void addLinkHandler(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true keeps the WebView from loading app: links itself.
				String url = request.getUrl().toString();
				if (!url.startsWith("app:"))
					return false;
				handleAppScheme(url);
				return true;
			}
		});
	}

	/**
	 * Loads a web page, such as the enlarged section map, into the report view.
	 */
	@Override
	void surfTo(String href) {
		getReportView().loadUrl(href);
	}

	/**
	 * Draws the page shown again, read-only.
	 */
	@Override
	void reloadReport() {
		showReport(renderReport(Report.Edition.INTERNAL));
	}

	/**
	 * Draws the page shown again, editable while the current run is free.
	 */
	void redrawReport() {
		Run run = getCurrentRun();
		if (run != null && run.isFree())
			reloadEditReport();
		else
			reloadReport();
	}

	/**
	 * Draws the page shown again, with its edit links.
	 */
	@Override
	void reloadEditReport() {
		showReport(renderReport(Report.Edition.EDIT));
	}

	/**
	 * Writes the page reportPage names, in the edition given; with no current run, the run index.
	 */
	String renderReport(Report.Edition edition) {
		Run run = getCurrentRun();
		// A null page means the current run's report. An empty title or a run index title means
		// the run index.
		String page = reportPage == null ? "Run" : reportPage;
		if (run == null || page.isEmpty() || page.endsWith(" Run Index"))
			return RunIndex.buildRunIndexReport(RunIndex.buildTree(DataAccessObject.findAllRunIndices(false), run), run);
		StringWriter writer = new StringWriter();
		String project = DataAccessObject.getProjectNameByTitleInAnyDatabase(page);
		// A project title comes first, then a combined test sections title. Any other title leaves
		// runs empty and falls to the run report.
		Run[] runs = project != null ? DataAccessObject.findAllProjectRuns(project)
				: page.endsWith(" Combined Test Sections") ? findRunsInAllDatabasesInProject(run.project, false) : new Run[0];
		if (runs.length == 0)
			new RunReport(run, writer, edition).buildReport(AppPlanarInfinity.buildProfileChart(null));
		else if (project != null)
			new ProjectReport(runs[0], writer, edition).buildProjectReport(runs, AppPlanarInfinity.buildProfileChart(null));
		else {
			CombinedTestSectionsReport report = new CombinedTestSectionsReport(writer, runs, edition);
			report.isoplethElevationThreshold = DataAccessObject.getContourElevationThreshold(run);
			report.chartGenerator = AppPlanarInfinity.buildProfileChart(null);
			report.buildCTSReport(run);
		}
		return writer.toString();
	}

	/**
	 * Shows a report in the projector when it shows, and otherwise in the report popup.
	 */
	void showReport(String html) {
		reportXHTML = html;
		getReportView().loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	/**
	 * Whether the projector or the report popup shows.
	 */
	boolean isReportShowing() {
		return reportPopup != null || findViewById(R.id.report_projector).getVisibility() == View.VISIBLE;
	}

	/**
	 * The projector when it shows, and otherwise the report popup, opened when it is not.
	 */
	WebView getReportView() {
		// The projector wins while it shows. Otherwise a report popup is made on first use and
		// reused after that.
		WebView projector = findViewById(R.id.report_projector);
		if (projector.getVisibility() == View.VISIBLE)
			return projector;
		if (reportPopup == null) {
			WebView report = new WebView(this);
			Engineering.configureWebView(report);
			reportPopup = new PopupWindow(report, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			// Nulling on dismiss lets the next call make a new popup, and isReportShowing relies
			// on it.
			reportPopup.setOnDismissListener(() -> reportPopup = null);
			Engineering.standardPopup(reportPopup);
			reportPopup.showAtLocation(getProjectFormButton(), Gravity.CENTER, 0, 0);
		}
		return (WebView) reportPopup.getContentView();
	}

	@Override
	void clearRunComparison() {
		chart.clearRunComparison();
		truncateResumeRecipientRun = false;
	}

	/**
	 * Reads the current run again after a change, keeping it free or locked, shows it in the
	 * chart, and draws the report again when one shows.
	 */
	@Override
	void redisplayRun() {
		Run shown = getCurrentRun();
		// The run is read again so the chart shows the saved change. The free flag is carried
		// over, so editing stays open.
		Run run = shown == null ? null : new RunHandle(shown).loadRun();
		if (run == null)
			return;
		run.analytics.free = shown.isFree();
		profileRun(run);
		if (isReportShowing())
			redrawReport();
	}

	@Override
	void removeProxyRunFromChart() {
		clearRunComparison();
		if (collectRunRequester.controlsWebView != null)
			collectRunRequester.controlsWebView.setVisibility(View.GONE);
	}

	/**
	 * Shows the charted run once more as the proxy of the run that resumes it: a donor with id 0
	 * from the charted run's last step on, with the controls to move it.
	 */
	@Override
	void profileProxyRun() {
		Run proxy = new RunHandle(chart.run).loadRun();
		if (proxy == null)
			return;
		// Id 0 marks the proxy. isResumeRun checks for a donor with id 0, so a real stored run
		// must never be given that id.
		proxy.id = 0;
		// The proxy starts at the charted run's last step. For example, 40 steps give an offset of
		// "39", and a run with no steps gives "0" rather than -1.
		proxy.setComparisonOffset(String.valueOf(Math.max(0, chart.run.steps.length - 1)));
		chart.compareProfile(proxy);
		buildResumeControls();
	}

	@Override
	void profileRunById(String databaseKey, long runId) {
		Run run = new RunHandle(databaseKey, runId).loadRun();
		if (run != null)
			profileRun(run);
	}

	/**
	 * The chart, its legend and the title show the run.
	 */
	@Override
	void profileRun(Run run) {
		chart.refreshChartData(run);
		chart.repaint(true, false);
		setRunTitleStatusBar();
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
		// With no run charted, an empty array is published.
		MailThread mailThread = new MailThread(run == null ? new Run[0] : DataAccessObject.findAllProjectRuns(run.project));
		mailThread.download = download;
		// The MailThread is made before the form is dismissed, because it reads the form.
		publishPopup.dismiss();
		new Thread(mailThread).start();
	}

	/**
	 * Asks the robot for its report, then mails the system report with the signals received; the
	 * Bluetooth thread clears systemReporting once it has sent "report".
	 */
	void mailSystemReport() {
		// Without a link there is nothing to wait for, and the report goes out at once.
		systemReporting = isBluetoothConnected;
		new Thread(() -> {
			// This waits up to 50 × 100 ms, which is 5 seconds, for the Bluetooth thread to send
			// "report". It then waits one more second for replies before copying the signals.
			for (int tenths = 0; tenths < 50 && systemReporting; tenths++)
				Engineering.sleep(100);
			Engineering.sleep(1000);
			// The synchronized list is copied, so the Bluetooth thread can keep adding while the
			// mail is built.
			MailThread.mailSystemReport(new ArrayList<>(signalsForSystemReport));
		}).start();
	}

	/**
	 * Builds a run from the TSV elevations on the clipboard and saves it; the TSV of a stored
	 * run names that run, which is replaced in the database that holds it.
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
				// Id 0 lets the database give the imported steps new ids.
				step.id = 0;
				for (Step.Reading reading : step.readings)
					if (reading.getDegrees() == null && reading.elevation != null)
						reading.setDegrees(reading.getArm().reverseTrigonometry(reading.elevation));
			}
			DataAccessObject database = DataAccessObject.hostDatabase;
			for (DataAccessObject candidate : DataAccessObject.databases.values())
				if (Long.valueOf(run.id).equals(candidate.getIdByRunTitle(run.getRunReportTitle())))
					database = candidate;
			Project.importRuns(database, Collections.singletonList(run));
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
		// readRunsToImport never returns an empty list, so runs.get(0) always exists here.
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
		importWizard.fileUri = importThis;
		// This clears any runs from an earlier file while the new one is read.
		importWizard.guestRuns = null;
		// The file is read off the UI thread, and only the question goes back to the UI thread.
		importThread = new Thread(() -> {
			List<Run> runs = readRunsToImport(importThis);
			if (runs == null)
				return;
			// guestRuns is set before the popup, because the commit imports whatever
			// importWizard.guestRuns holds when it is pressed.
			importWizard.guestRuns = runs;
			runOnUiThread(() -> importWizard.popUp("Import " + MarkupUtils.embiggen(runs.size() + " Runs") + " of Project "
					+ MarkupUtils.embiggen(runs.get(0).project) + " from "
					+ MarkupUtils.embiggen(Engineering.getFileNameFromUri(importWizard.fileUri)) + "?", ignored -> {
				importGuestRuns(importWizard.guestRuns);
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
				// A state that writes no response gets a plain-text 500 error instead of a null.
				return sent != null ? sent
						: newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "No page was written.");
			}
		};
		try {
			// The second argument makes the server's threads daemons, so they never keep the
			// process alive on their own.
			website.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			Engineering.log("Error starting the website", e);
		}
	}

	/**
	 * Sends the host database as DatabaseBuilder.importDatabase reads it: the Base64 of the file,
	 * of its -shm and of its -wal, joined by the delimiter; a side file that is not there is sent empty.
	 */
	void serveDatabase(HTTPSession session) {
		try (Response httpResponse = Response.newFixedLengthResponse(Status.OK, "text/plain; charset=UTF-8", "")) {
			httpResponse.sender(session, writer -> {
				try {
					File databaseFile = DatabaseBuilder.getDatabaseFile();
					writer.write(Engineering.convertToBase64(databaseFile));
					// The order is fixed: the file, then -shm, then -wal. The delimiter is always
					// written, so the reader always finds three parts, and a missing side file
					// leaves an empty part.
					for (String suffix : new String[]{"-shm", "-wal"}) {
						File sideFile = new File(databaseFile.getPath() + suffix);
						writer.write(DatabaseBuilder.BASE64_DELIMITER);
						if (sideFile.exists())
							writer.write(Engineering.convertToBase64(sideFile));
					}
				} catch (IOException e) {
					Engineering.log("Error serving the database", e);
				}
			});
		} catch (IOException e) {
			Engineering.log("Error serving the database", e);
		}
	}

	/**
	 * The project's runs in every database, each reloaded with its database's runs and its saved donors.
	 */
	Run[] findRunsInAllDatabasesInProject(String project, boolean loadAllSurfaceRuns) {
		List<Run> runs = new ArrayList<>();
		for (Map.Entry<String, DataAccessObject> entry : DataAccessObject.databases.entrySet()) {
			Run[] databaseRuns = entry.getValue().findRunsInProject(project, loadAllSurfaceRuns);
			for (Run run : databaseRuns) {
				// Each run is linked to its own database's runs before its donors load.
				run.reloadRecords(entry.getKey(), databaseRuns);
				run.loadSavedDonorRuns();
			}
			Collections.addAll(runs, databaseRuns);
		}
		return runs.toArray(new Run[0]);
	}

	/**
	 * The logo menu lists the peer tablets the peer scan recorded on this network; choosing one
	 * imports its database.
	 */
	void popLogoMenuUp(View anchor) {
		PopupMenu logoMenu = new PopupMenu(this, anchor);
		for (String peer : Coeff.settings.getPeerList())
			logoMenu.getMenu().add("Import " + peer).setOnMenuItemClickListener(item -> {
				importPeer(peer);
				return true;
			});
		// This adds a placeholder when the settings record no peers, so the menu never opens
		// empty.
		if (!logoMenu.getMenu().hasVisibleItems())
			logoMenu.getMenu().add("No peer tablets found on this network.");
		logoMenu.show();
	}

	/**
	 * Imports a recorded peer's database, on its own thread, as a guest database named after the peer.
	 */
	Thread importPeer(String peer) {
		String friendKey = Coeff.settings.getFriendMap().get(peer);
		// The peer's IP address is the text after the last ':' of its friend key.
		String ipAddress = friendKey.substring(friendKey.lastIndexOf(':') + 1);
		Thread importer = new Thread(() ->
				DatabaseBuilder.importPeerDatabase(peer, "http://" + ipAddress + ":" + WEBSITE_PORT + "/database"));
		importer.start();
		return importer;
	}

	// ---------- status bars ----------

	@Override
	void setRedStatusBar(final String s) {
		// The status bars post to the UI thread, so any thread may call them.
		runOnUiThread(() -> {
			statusBar.setTextColor(Color.RED);
			statusBar.setText(s);
		});
	}

	/**
	 * A red message for a field error that the field itself also shows.
	 */
	void setFieldErrorRedStatusBar(String s) {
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
			// Only a red message is cleared. Green and black text stay.
			if (statusBar.getCurrentTextColor() == Color.RED) {
				statusBar.setTextColor(Color.BLACK);
				statusBar.setText("");
			}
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
					// MediaPlayer.create returns null when the resource cannot be played, and the
					// sound is then skipped.
					if (player == null)
						return;
					mediaPlayers.put(mediaResource, player);
				}
				// A player is kept per resource, and a sound that is still playing is not
				// restarted.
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
		// The length is counted after trimming. For example, "  a " counts as 1.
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
	boolean validateFileNameCharacters(TextView v, String name) {
		for (char c : name.toCharArray()) {
			// These characters and all control characters are refused.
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
		// Requesters count while they hold a popup, and plain windows count only while showing.
		for (Requester requester : new Requester[]{gainRequester, collectRunRequester, annotationRequester,
				yesNoRequester, stopRunConfirmation, renameRequester, numberRequester, adjustStepRequester,
				integerRequester, spacingRequester, zeroWizard, biasRequester, joinRunConfirmation,
				unjoinRunConfirmation, importWizard})
			if (requester.popup != null)
				popups.add(requester.popup);
		for (PopupWindow popup : new PopupWindow[]{enginePopup, reportPopup, projectPopup, publishPopup})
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
		// Back while the chart itself shows closes the app.
		if (SurveyState.state instanceof ChartState && findViewById(R.id.chart_panel).getVisibility() == View.VISIBLE) {
			shutAppDown();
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
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged.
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
