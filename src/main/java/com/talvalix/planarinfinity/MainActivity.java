package com.talvalix.planarinfinity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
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
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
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
import java.util.Arrays;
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
	FrameLayout flipBumpButton;
	/**
	 * The project form and the popup that shows it.
	 */
	ViewGroup projectForm;
	PopupWindow projectPopup;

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
		flipBumpButton = findViewById(R.id.flip_bump_button);
		collectRunButton.setOnClickListener(v -> Transition.transit(SurveyEvent.START_BUTTON));
		startButton.setOnClickListener(v -> Transition.transit(SurveyEvent.STEP_BUTTON));
		stopRunButton.setOnClickListener(v -> Transition.transit(SurveyEvent.STOP_BUTTON));
		flipBumpButton.setOnClickListener(v -> Transition.transit(SurveyEvent.FLIP_BUMP));
		markButton.setOnClickListener(v -> requestAnnotation());
		removeStepButton.setOnClickListener(v -> removeLastStep());
		controlOverlay = (ViewGroup) getLayoutInflater().inflate(R.layout.control_overlay, null);
		controlOverlayPopup = new PopupWindow(controlOverlay, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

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
		if (currentProject != null && currentDevice != null) {
			// The project holds the runs the current device collects, with its arms.
			currentProject.device = currentDevice;
			if (currentDevice.isProfileograph())
				currentProject.new TransverseRunArm();
		}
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
		Instant oldest = inclinometerSignalWindow.get(inclinometerSignalWindow.size() - 1).timeStamp;
		Instant settled = stopTime.plusMillis((long) (1000 * currentDevice.getSensorSettleSeconds()));
		if (inclinometerSignalWindow.size() >= currentDevice.getSignalWindow() && oldest.isAfter(stopTime)
				&& inclinometerSignalWindow.get(0).timeStamp.isAfter(settled)) {
			SurveyState.state.maybeCaptureStep(true);
			Transition.transit(SurveyEvent.SETTLED);
		}
	}

	boolean isSettledWindow(Device device) {
		return false;
	}

	/**
	 * How far the FLIP's foot is out of true: the elevation across its base that the newest signal
	 * gives, in inches; 0 with no reading.
	 */
	double getFLIPReading() {
		Double elevation = currentSignal == null ? null : currentSignal.readings[0].cookElevation();
		return elevation == null ? 0.0 : elevation;
	}

	/**
	 * A FLIP run starts from its origin: a first step of no elevation where the walk begins.
	 */
	void maybeCaptureOriginSteps(Run root) {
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
		annotationRequester.popUp("Mark Step " + (run.steps.length - 1), step.getAnnotation(), annotation -> {
			step.putAnnotation(annotation);
			int orientation = Engineering.getRadioIndex(annotationRequester.orientationRadioGroup);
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
		if (currentDevice.hasDrive() && !controlOverlayPopup.isShowing())
			controlOverlayPopup.showAtLocation(chartPanel, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Starts a run of the current device in the current project, saved at once and shown in the
	 * chart as its steps come; the robot counts its distance afresh. A run resuming the proxied one
	 * is its join donor.
	 */
	@Override
	void collectRun(String runName) {
		Run resumed = isResumeRun() ? getCurrentRun() : null;
		Run run = Run.createRun(runName, currentDevice, currentProject, getString(R.string.version_name));
		if (resumed != null) {
			run.include = false;
			run.putJoinRecipientRunId(resumed.id);
			run.robotics.resumeOffset = resumed.getDonorRun().getCompareOffset();
		}
		run.id = DataAccessObject.hostDatabase.insertRunRecord(run);
		if (resumed != null)
			joinResumedRun(resumed, run);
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
		resumed.putString(Run.COMPARE_OFFSET + run.id, resumed.getDonorRun().compareOffset);
		resumed.saveStash();
		if (truncateResumeRecipientRun)
			for (int i = (int) run.robotics.resumeOffset; i < resumed.steps.length; i++)
				if (resumed.steps[i].runId == resumed.id)
					DataAccessObject.hostDatabase.removeStep(resumed.steps[i].id);
	}

	/**
	 * Ends the collection: the run, whose steps were saved as they came, shows as saved. Nothing
	 * happens when no run is being collected.
	 */
	@Override
	void stopRun() {
		Run run = getCurrentRun();
		if (run == null || run.robotics == null)
			return;
		chart.refreshChartData(new RunHandle(run).loadRun());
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
	 * the collect and project buttons do not; in the chart it is the other way round, without the
	 * drive overlay.
	 */
	@Override
	void enableDisableControls(boolean enabled) {
		collectRunButton.setEnabled(!enabled);
		projectFormButton.setEnabled(!enabled);
		for (View control : new View[]{startButton, stopRunButton, markButton, removeStepButton, flipBumpButton})
			control.setEnabled(enabled);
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
		allFieldsValid = true;
		Project project = new Project(currentDevice);
		project.project = validateFieldLength(projectForm.findViewById(R.id.project_edit), 1);
		project.surveyor = validateFieldLength(projectForm.findViewById(R.id.surveyor_edit), 1);
		project.surface = validateFieldLength(projectForm.findViewById(R.id.surface_edit), 1);
		project.section = validateFieldLength(projectForm.findViewById(R.id.section_edit), 1);
		Double stepSize = readProjectFormNumber(R.id.step_size_edit);
		if (stepSize == null || stepSize <= 0) {
			allFieldsValid = false;
			((TextView) projectForm.findViewById(R.id.step_size_edit)).setError("The Step Size must be more than 0.");
		} else
			project.stepSize = currentDevice.maybeConvertShortUnitsToImperial(stepSize);
		project.sectionLength = currentDevice.maybeConvertLongUnitsBack(readProjectFormNumber(R.id.section_length_edit));
		project.sectionWidth = currentDevice.maybeConvertLongUnitsBack(readProjectFormNumber(R.id.section_width_edit));
		project.standards = readProjectFormStandard();
		Location location = getLastKnownLocation();
		if (location != null) {
			project.putLatitude(String.valueOf(location.getLatitude()));
			project.putLongitude(String.valueOf(location.getLongitude()));
			project.putAltitude(String.valueOf(location.getAltitude()));
		}
		project.putProjectModified(Instant.now());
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

	/**
	 * An offset must lie within the charted run's steps.
	 */
	boolean detectValidOffset(String offset) {
		double steps = Engineering.safelyParseDouble(offset);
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

	@Override
	void buildRunReportWithProfileChart(Run run, Writer iReport, boolean embedChartAsPNG) {
	}

	@Override
	void handleAppScheme(String uri) {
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
		chart.clearRunComparison();
		truncateResumeRecipientRun = false;
	}

	@Override
	void redisplayRun() {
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
		proxy.id = 0;
		proxy.setComparisonOffset(String.valueOf(Math.max(0, chart.run.steps.length - 1)));
		chart.compareProfile(proxy);
		buildResumeControls();
	}

	@Override
	void profileRunById(String databaseKey, long runId) {
	}

	@Override
	void profileRun(Run run) {
	}

	// ---------- mail and import ----------

	@Override
	ProgressDialog getProgressBar() {
		return progressBar;
	}

	@Override
	ViewGroup getPopupForm() {
		return popupForm;
	}

	@Override
	void importProjectReport(Uri importThis) {
	}

	@Override
	Thread popImportWizardUp(Uri importThis) {
		return null;
	}

	@Override
	void popImportWizardUpButDoNotStartTheThreadYet(Uri importThis) {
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
		for (PopupWindow popup : new PopupWindow[]{enginePopup, reportPopup, projectPopup})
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
