/*
 * Models one measuring instrument: its hardware type, unit system, calibration values and a JSON
 * stash of extra settings, plus one Arm object per sensor channel. Constructing with a
 * HardwareType runs createArms, which picks the arm layout for that type. The inner arm classes
 * read and write the enclosing Device's fields or stash, so every arm shares that state. The stash
 * helpers wrap Engineering's JSON accessors, and time stamps are kept as epoch milliseconds. The
 * unit helpers convert imperial values to metric for display when metrics is set, and convert
 * metric input back to imperial.
 */
package com.talvalix.planarinfinity;

import android.graphics.Color;
import android.util.Log;

import java.text.DecimalFormat;
import java.time.Instant;

import org.json.JSONObject;

final class Device {
	/**
	 * Sentinel for an arm with no sensor serial; hasSensor compares against it, and it is passed
	 * to Engineering.newJSONSensor when the stash is built.
	 */
	static final String NONE = "<none>";
	static final String DEVICE_MODIFIED = "Device Modified";

	static final String SENSOR_SETTLE_SECONDS_KEY = "Sensor Settle Seconds";

	static final String LONGITUDINAL_ZERO_CALIBRATION_TIME_KEY = "Longitudinal Zero Calibration Time";
	static final String TRANSVERSE_ZERO_CALIBRATION_TIME_KEY = "Transverse Zero Calibration Time";
	static final String LONGITUDINAL_GAIN_CALIBRATION_TIME_KEY = "Longitudinal Gain Time Stamp";
	static final String TRANSVERSE_GAIN_CALIBRATION_TIME_KEY = "Transverse Gain Time Stamp";

	static final String CUSTOM_BASE_KEY = "Custom Base";


	/**
	 * createArms picks the arm layout from this: PROFILEOGRAPH gets a longitudinal and a
	 * transverse arm, FLIP and RFLIP get one foot arm each, and FLIP_Q gets five arms.
	 */
	enum HardwareType {
		  PROFILEOGRAPH
		, FLIP
		, RFLIP
		, FLIP_Q
	}


	long id;
	/**
	 * The deprecated no-argument constructor keeps this default but never calls createArms, so
	 * arms stays null.
	 */
	HardwareType hardwareType = HardwareType.PROFILEOGRAPH;
	/**
	 * When true, the view helpers show millimetres and metric long units, and the Back helpers
	 * convert user input to imperial.
	 */
	boolean metrics;

	String name;
	String bluetoothAddress;


	/**
	 * String concatenation turns a null name or address into the text "null" instead of throwing.
	 */
	String getBluetoothSignature() {
		return name + " " + bluetoothAddress;
	}

	/*
	 * Device Sensor Stash
	 */

	JSONObject deviceStash = Engineering.newJSONSensor(NONE);

	void setDeviceModified(Instant modified) {
		setTimeStamp(DEVICE_MODIFIED, modified);
	}

	/**
	 * Only epoch milliseconds are stored, so sub-millisecond precision is lost; a null date throws
	 * NullPointerException.
	 */
	void setTimeStamp(String key, Instant date) {
		putLong(key, date.toEpochMilli());
	}

	Instant getDeviceModified() {
		return getTimeStamp(DEVICE_MODIFIED);
	}

	/**
	 * Returns null when getLong finds no value for the key.
	 */
	Instant getTimeStamp(String key) {
		Long stamp = getLong(key);

		return stamp == null ? null : Instant.ofEpochMilli(stamp);
	}

	boolean isProfileograph() {
		return hardwareType == HardwareType.PROFILEOGRAPH;
	}


	/**
	 * Of the four types, only RFLIP and the profileograph count as rollers.
	 */
	boolean isRoller() {
		return isRFLIP() || isProfileograph();
	}


	/**
	 * True for the two types whose arms extend Foot.
	 */
	boolean isFoot() {
		return isFLIP()
		    || isRFLIP()
		;
	}


	boolean isFLIP() {
		return hardwareType == HardwareType.FLIP;
	}


	boolean isFLIP_Q() {
		return hardwareType == HardwareType.FLIP_Q;
	}


	boolean isRFLIP() {
		return hardwareType == HardwareType.RFLIP;
	}


	String getShortUnit() {
		return metrics ? "mm" : "in";
	}


	String getLongShortUnit() {
		return metrics ? "Millimetres" : "Inches";
	}


	String getLongUnit() {
		return metrics ? "metres" : "feet";
	}


	String getCapitalizedLongUnit() {
		return Engineering.capitalizeFirstLetter(getLongUnit());
	}


	void putSensorSettleSeconds(double settleSeconds) {
		putDouble(SENSOR_SETTLE_SECONDS_KEY, settleSeconds);
	}


	/**
	 * Reads the older "Autocapture Settle Seconds" key until the new key exists.
	 * putSensorSettleSeconds writes only the new key, so after the first put the old value is
	 * ignored.
	 */
	double getSensorSettleSeconds() {
		return !deviceStash.has(SENSOR_SETTLE_SECONDS_KEY)
				?  getDouble("Autocapture Settle Seconds")
				:  getDouble(SENSOR_SETTLE_SECONDS_KEY);
	}


	/**
	 * Indexed by armIndex; createArms gives it 2, 1 or 5 entries depending on the hardware type.
	 */
	Arm[] arms;


	IArm arm(int where) {
		return arms[where];
	}


	/**
	 * Computes the mean cooked elevation of a run arm and caches it in record.normal, keyed by
	 * run.steps.length. For example, cooked elevations 2.0, null and 4.0 give sum 6.0 over count
	 * 2, so the mean is 3.0. It returns 0.0 for an unnamed run or one that should not be
	 * normalized.
	 */
	double reallyNormalizeArm(Run run, RunRecord.RunArm record) {
		if (run.name == null) {
			return 0.0;
		}

		if (!run.shouldNormalize()) {
			return 0.0;
		}

		// Recompute the cached average only when the run's step count has changed
		if (record.normal == null || record.normalizedStepCount != run.steps.length) {
			int    count = 0;
			double sum = 0.0;

			for (Step.Reading reading : record.getSignalList()) {
				Double elevation = reading.cookElevation();

				if (elevation != null) {
					sum += elevation;
					++count;
				}
			}

			// When no reading has a cooked elevation the cache is left unset, so the next call
			// scans the readings again.
			if (count == 0) {
				return 0.0;
			}

			record.normal = sum / count;

			// Only a change in step count triggers a rescan, so edits to reading values that keep
			// the count reuse the cached mean.
			record.normalizedStepCount = run.steps.length;
		}

		return record.normal;
	}


	/**
	 * Serves as the second arm of a profileograph and the fifth of a FLIP_Q. It maps its
	 * calibration to the Device's transverse fields.
	 */
	final class TransverseArm extends Arm {
		{
			// createArms overwrites this with 4 for FLIP_Q, so getRunArm then reads runArms[4].
			armIndex = 1;
		}


		String getArmCode() {
			return "T";
		}


		String getDeviceName() {
			return "Transverse";
		}


		String getArmClass() {
			return "transverse";
		}


		String getColorCode() {
			return "#000088";
		}


		String getSensorSerialNumber() {
			return transverseSensor;
		}


		void putSensorSerialNumber(String serialNumber) {
			transverseSensor = serialNumber;
		}


		double getBase() {
			return transverseBase;
		}


		void putBase(double base) {
			transverseBase = base;
		}


		String getStandardArmCode() {
			return "Z";
		}


		double getZeroOffset() {
			return transverseOffset;
		}


		void setZeroOffset(double zeroOffset) {
			transverseOffset = zeroOffset;
		}


		double getGain() {
			return transverseGain;
		}


		void putGain(double gain) {
			transverseGain = gain;
		}


		RunRecord.RunArm getRunArm(RunRecord record) {
			return record.runArms[armIndex];
		}


		String getZeroTimeStampName() {
			return TRANSVERSE_ZERO_CALIBRATION_TIME_KEY;
		}


		String getGainTimeStampName() {
			return TRANSVERSE_GAIN_CALIBRATION_TIME_KEY;
		}


		public boolean isLongitudinalArm() {
			return false;
		}


		/**
		 * Transverse elevations are never shifted by a baseline.
		 */
		double normalizeElevation(Run run) {
			return 0.0;
		}
	}

	/**
	 * Shared arm behaviour: reading lookup, HTML colouring and number formatting. Calibration is
	 * reached through abstract accessors that each subclass maps to Device fields or stash keys.
	 */
	abstract class Arm extends IArm {
		/**
		 * Step readings use the same armIndex as the arms array.
		 */
		final Step.Reading getReading(Step step) {
			return step.readings[armIndex];
		}


		///////////////////////////////////////////////////


		String getArmName() {
			return getDeviceName() + " ";
		}

		/**
		 * Checks hasSensor first, so an arm without a sensor never matches a signal.
		 */
		final boolean isOurSensorInSignal(String south, String north) {
			return hasSensor() && Device.isOurSensorInSignal(getSensorSerialNumber(), south, north);
		}


		final String colorData(String data) {
			return String.format("<span style=\"color: %s;\">%s</span>", getColorCode(), data);
		}


		///////////////////////////////////////////////////


		final boolean hasSensor() {
			return !NONE.equals(getSensorSerialNumber());
		}


		String getAbbreviation() {
			return isLongitudinalArm() ? "L" : "T";
		}


		/**
		 * A base of exactly 0.0 prints "N/A". Any other base is converted to millimetres when
		 * metrics is set and then formatted.
		 */
		final String formatBase(DecimalFormat format) {
			Double base = getBase();

			if (base == 0.0) {
				return "N/A";
			} else {
				return format.format(maybeConvertShortUnitsToView(base));
			}
		}


		/**
		 * Unlike formatBase there is no zero check, and Double's default toString is used.
		 */
		final String reportBase() {
			Double base = getBase();

			return maybeConvertShortUnitsToView(base) + "" ;
		}


		final String formatZeroOffset() {
			return Engineering.formatSignificantDigits(getZeroOffset(), 4);
		}


		final String formatGain() {
			return Engineering.formatSignificantDigits(getGain(), 4);
		}


		///////////////////////////////////////////////////


		int getSignalWindow() {
			// The default window is 5 and the setter below ignores its argument. FLIPArm overrides
			// both so the width is stored in the stash.
			return 5;
		}


		void setSignalWindow(int width) {}


		String formatCookedDataField(Step.Reading reading, boolean details) {
			String data = reading.formatElevation();

			return reading.getAbbreviation() + " " + MarkupUtils.embiggen(data);
		}


		/**
		 * Turns an elevation back into an angle in degrees, asin((elevation − zeroOffset) / base).
		 * For example, offset 0, base 10 and elevation 5 give asin(0.5) = 30°. A ratio outside
		 * −1..1 yields NaN.
		 */
		final double reverseTrigonometry(double elevation) {
			return Math.toDegrees(Math.asin((elevation - getZeroOffset()) / getBase()));
		}

		/**
		 * Non-foot arms pass the elevation through unchanged; Foot adds the previous step's
		 * elevation.
		 */
		double accumulateElevation(double elevation, Step.Reading reading) {
			return elevation;
		}

		/**
		 * Sign multiplier applied by Foot.accumulateElevation; 1 means no flip.
		 */
		int maybeFlipAlternateSteps(Step step) {
			return 1;
		}


		///////////////////////////////////////////////////

		abstract String getArmCode();
		abstract String getDeviceName();

		abstract String getArmClass();


		abstract String getColorCode();


		abstract String getSensorSerialNumber();
		abstract void putSensorSerialNumber(String serialNumber);

		abstract void putBase(double base);


		abstract String getStandardArmCode();


		abstract double getZeroOffset();
		abstract void setZeroOffset(double zeroOffset);

		abstract double getGain();
		abstract void putGain(double gain);


		abstract RunRecord.RunArm getRunArm(RunRecord record);


		abstract String getZeroTimeStampName();
		abstract String getGainTimeStampName();


		abstract double normalizeElevation(Run normalizedRun);
	}

	/**
	 * rearWheelBase is boxed, so a null value passes through the conversion to formatDoubleOrNull.
	 */
	String formatRearWheelBase(DecimalFormat format) {
		return Engineering.formatDoubleOrNull(maybeConvertShortUnitsToView(rearWheelBase), format);
	}

	Double rearWheelBase;


	String formatDriveWheelDiameter() {
		return Engineering.formatDoubleOrNull(maybeConvertShortUnitsToView(driveWheelDiameter), Engineering.OPTIONALLY_PRECISE_FORMAT);
	}


	/**
	 * Wheel circumference divided by encoder counts per revolution. For example, diameter 4 and
	 * 100 counts give 4π/100 ≈ 0.1257 per count. Zero counts gives Infinity through double
	 * division rather than an exception.
	 */
	double getInchesPerClick() {
		return driveWheelDiameter * Math.PI / countsPerRevolution;
	}


	final static DecimalFormat STEP_FORMAT = Engineering.SIMPLE_DECIMAL;

	/**
	 * A null format falls back to STEP_FORMAT.
	 */
	static String formatStep(double step, DecimalFormat decimalFormat) {
		if (decimalFormat == null) {
			decimalFormat = STEP_FORMAT;
		}

		return decimalFormat.format(step);
	}


	double driveWheelDiameter;
	int countsPerRevolution;


	void putLaunchDrivePower(String power) {
		putString("Launch Drive Power", power);
	}


	/**
	 * Drive powers are stored as strings; launch and arrive default to "3", cruise to "5".
	 */
	String getLaunchDrivePower() {
		return getString("Launch Drive Power", "3");
	}


	void putCruiseDrivePower(String power) {
		putString("Cruise Drive Power", power);
	}


	String getCruiseDrivePower() {
		return getString("Cruise Drive Power", "5");
	}


	void putArriveDrivePower(String power) {
		putString("Arrive Drive Power", power);
	}


	String getArriveDrivePower() {
		return getString("Arrive Drive Power", "3");
	}


	void putCustomBase(String string) {
		putString(CUSTOM_BASE_KEY, string);
	}


	String getCustomBase() {
		return getString(CUSTOM_BASE_KEY, "");
	}


	void putString(String key, String value) {
		Engineering.putString(deviceStash, key, value);
	}


	void putSteeringCenter(long center) {
		putLong("Steering Center", center);
	}


	void putSteeringJink(long jink) {
		putLong("Steering Jink", jink);
	}


	void putLong(String key, long value) {
		Engineering.putLong(deviceStash, key, value);
	}


	void putDouble(String key, double value) {
		Engineering.putDouble(deviceStash, key, value);
	}


	/**
	 * Falls back to _default whenever Engineering.getString yields null, so null comes back only
	 * when _default itself is null.
	 */
	String getString(String key, String _default) {
		String value = Engineering.getString(deviceStash, key, _default);
		if (value != null) return value;

		return _default;
	}


	boolean getBoolean(String key, boolean _default) {
		return Engineering.getBoolean(deviceStash, key, _default);
	}


	Long getLong(String key) {
		return Engineering.getLong(deviceStash, key);
	}


	double getDouble(String key) {
		return Engineering.getDouble(deviceStash, key);
	}


	/**
	 * The boxed overload lets null through; the primitive overload below needs a value.
	 */
	Double maybeConvertShortUnitsToView(Double
			inches) {
		return metrics && inches != null
			   ? Double.valueOf(Engineering.convertInchesToMillimetres(inches))
			   : inches;
	}


	double maybeConvertShortUnitsToView(double inches) {
		return metrics
			   ? Engineering.convertInchesToMillimetres(inches)
			   : inches;
	}


	Double maybeConvertLongUnits(Double
			feet) {
		return Engineering.maybeConvertLongUnits(metrics, feet);
	}


	/**
	 * Inverse of the view conversion: the input is treated as millimetres only when metrics is
	 * set.
	 */
	double maybeConvertShortUnitsToImperial(double millimetres) {
		return metrics
				?    Engineering.convertMillimetresToInches(millimetres)
				:    millimetres;
	}

	Double maybeConvertLongUnitsBack(Double metres) {
		return Engineering.maybeConvertLongUnitsToImperial(metrics, metres);
	}

	Double maybeConvertShortUnitsBack(Double millimetres) {
		return Engineering.maybeConvertShortUnitsToImperial(metrics, millimetres);
	}


	String formatShortUnits(Double inches) {
		return Engineering.formatDoubleOrNull(maybeConvertShortUnitsToView(inches), metrics ? Engineering.MILLIMETRE_FORMAT : Engineering.PRECISE_FORMAT);
	}


	String formatImpreciseShortUnits(Double inches) {
		return Engineering.reportDouble(maybeConvertShortUnitsToView(inches));
	}


	/**
	 * Trims a trailing ".000" so whole values print without decimals, for example "12.000" becomes
	 * "12".
	 */
	String formatLongUnits(Double feet) {
		String result = Engineering.formatDoubleOrNull(maybeConvertLongUnits(feet), metrics ? Engineering.PRECISE_COMMA_FREE_MILLIMETRE_FORMAT : Engineering.DOUBLE_FORMAT);

		return result.endsWith(".000") ? result.substring(0, result.length() - 4) : result;
	}


	/**
	 * The profileograph gets pro_documentation.html; every other type gets
	 * flip_documentation.html.
	 */
	String getDocumentationTitle() {
		return (isProfileograph() ? "pro" : "flip").concat("_documentation.html");
	}


	/**
	 * Delegates to the first arm, so FLIP devices report their stored window and other types
	 * report 5.
	 */
	int getSignalWindow() {
		return arms[0].getSignalWindow();
	}


	@Deprecated
	Device() {
	}


	/**
	 * Builds the arms for the index's hardware type, then takes its stash and transverse serial.
	 * The stash object itself is shared, so later puts show up in the index too. The other
	 * calibration fields keep their defaults.
	 */
	Device(CompareIndex index) {
		this(index.hardwareType);

		deviceStash = index.deviceStash;
		transverseSensor = index.transverseSensor;
	}


	Device(HardwareType type) {
		hardwareType = type;

		createArms();
	}


	/**
	 * FLIP and RFLIP fall through to the enum constant name.
	 */
	String convertHardwareTypeToString() {
		if (isProfileograph()) {
			return "Profileograph";
		} else if (isFLIP_Q()) {
			return "FLIP Q";
		} else {
			return hardwareType.name();
		}
	}


	/**
	 * FLIP is the only hardware type without a drive.
	 */
	boolean hasDrive() {
		return isProfileograph() || isFLIP_Q() || isRFLIP();
	}


	/**
	 * Used by LongitudinalArm and its subclasses except ExtraLongitudinalArm, which keeps its
	 * values in the stash. Gains start at 1 and offsets at 0.
	 */
	double longitudinalOffset = 0.0;
	double longitudinalGain = 1.0;

	String transverseSensor = NONE;
	double transverseOffset = 0.0;
	double transverseGain = 1.0;

	double longitudinalBase;
	double transverseBase;

	double longitudinalBias = 0.0;


	void createArms() {
		if (isProfileograph()) {
			arms = new Arm[] {
				  new LongitudinalArm()
				, new TransverseArm()
			};
		} else if (isFLIP()) {
			arms = new Arm[] {
				new FLIPArm()
			};
		} else if (isRFLIP()) {
			arms = new Arm[] {
				new RFLIPArm()
			};
		} else if (isFLIP_Q()) {
			arms = new Arm[] {
				  new FLIP_QLongitudinalArm()
				, new ExtraLongitudinalArm()
				, new ExtraLongitudinalArm()
				, new ExtraLongitudinalArm()
				, new TransverseArm()
			};

			// Without these, TransverseArm would keep 1 from its initializer. The three extra arms
			// need distinct indexes because their stash keys, colours and labels all come from
			// armIndex.
			arms[0].armIndex = 0;
			arms[1].armIndex = 1;
			arms[2].armIndex = 2;
			arms[3].armIndex = 3;
			arms[4].armIndex = 4;
		}
	}


	/**
	 * Foot arm whose signal window is persisted in the stash under SIGNAL_WINDOW_KEY, defaulting
	 * to 12 when unset.
	 */
	final class FLIPArm extends Foot {
		final static String SIGNAL_WINDOW_KEY = "Signal Window";


		int getSignalWindow() {
			Long width = Engineering.getLong(deviceStash, SIGNAL_WINDOW_KEY);

			return width != null
					?    width.intValue()
					:   12;
		}


		void setSignalWindow(int width) {
			Engineering.putLong(deviceStash, SIGNAL_WINDOW_KEY, width);
		}


		/**
		 * Flips alternate steps according to the run's "Initial Toe" setting. With the default
		 * "Odd", even relative indexes return −1 (index 2 gives −1, index 3 gives 1); with "Even",
		 * odd indexes return −1.
		 */
		int maybeFlipAlternateSteps(Step step) {
			boolean even = step.run.getString("Initial Toe", "Odd").equals("Even");
			int    	index = step.getRelativeStepIndex();

			return (even ? index % 2 == 1 : index % 2 == 0) ? -1 : 1;
		}
	}


	/**
	 * RFLIP readings are never sign-flipped.
	 */
	final class RFLIPArm extends Foot {
		int maybeFlipAlternateSteps(Step step) {
			return 1;
		}
	}


	/**
	 * Matches when either signal starts with "0", then the serial, then a comma; for example,
	 * sensor "123" matches "0123,…".
	 */
	static boolean isOurSensorInSignal(String sensor, String south, String north) {
		return   south.startsWith("0" + sensor + ",")
				||   north.startsWith("0" + sensor + ",");
	}


	/**
	 * Turns per-step readings into a running profile. The elevation is first multiplied by
	 * maybeFlipAlternateSteps, then the previous step's calculated elevation for the same arm is
	 * added. When there is no previous step, or its elevation is null, the flipped value is
	 * returned alone.
	 */
	abstract class Foot extends LongitudinalArm {
		/**
		 * An empty name leaves labels built as getArmName() + "Tolerance" without a prefix.
		 */
		final String getArmName() {
			return "";
		}


		double accumulateElevation(double elevation, Step.Reading reading) {
			Step step = reading.getStep();
			int index = reading.armIndex;

			elevation *= maybeFlipAlternateSteps(step);

			Step previous = step.getPreviousStep(1);

			if (previous != null) {
				Double previousElevation = previous.readings[index].calculateElevation();

				if (previousElevation != null) {
					elevation += previousElevation;
				}
			}

			return elevation;
		}


		/**
		 * Adds "+" only to positive elevations; with details set, it appends the reading's own
		 * formatted elevation.
		 */
		String formatCookedDataField(Step.Reading reading, boolean details) {
			Double elevation = reading.cookElevation();
			String data = formatShortUnits(elevation);

			data = " " + MarkupUtils.embiggen(elevation != null && elevation > 0.0 ? "+" + data : data);

			return details ? (data + " · Elevation " + MarkupUtils.embiggen(reading.formatElevation())) : data;
		}


		double normalizeElevation(Run run) {
			return 0.0;
		}
	}


	/**
	 * Keeps the sensor serial under the stash key "sensor" and the base, offset and gain in Device
	 * fields.
	 */
	class LongitudinalArm extends Arm {
		String getArmCode() {
			return "L";
		}


		/**
		 * Non-profileograph types show their enum name, for example "FLIP".
		 */
		String getDeviceName() {
			return isProfileograph() ? "Longitudinal" : hardwareType.name();
		}


		String getArmClass() {
			return "longitudinal";
		}


		String getColorCode() {
			return "#880000";
		}


		String getSensorSerialNumber() {
			return getString("sensor", NONE);
		}


		void putSensorSerialNumber(String serialNumber) {
			putString("sensor", serialNumber);
		}


		double getBase() {
			return longitudinalBase;
		}


		void putBase(double base) {
			longitudinalBase = base;
		}


		String getStandardArmCode() {
			return "X";
		}


		double getZeroOffset() {
			return longitudinalOffset;
		}


		void setZeroOffset(double zeroOffset) {
			longitudinalOffset = zeroOffset;
		}


		double getGain() {
			return longitudinalGain;
		}


		void putGain(double gain) {
			longitudinalGain = gain;
		}


		final RunRecord.RunArm getRunArm(RunRecord record) {
			if (armIndex > record.runArms.length) {
				Log.e("TODO", "tag");
			}
			return record.runArms[armIndex];
		}


		/**
		 * Always normalizes against runArms[0]; FLIP_QLongitudinalArm overrides this to use its
		 * own index.
		 */
		double normalizeElevation(Run run) {
			RunRecord.RunArm record = run.runArms[0];

			return reallyNormalizeArm(run, record);
		}


		final String getZeroTimeStampName() {
			return LONGITUDINAL_ZERO_CALIBRATION_TIME_KEY;
		}


		final String getGainTimeStampName() {
			return LONGITUDINAL_GAIN_CALIBRATION_TIME_KEY;
		}


		boolean isLongitudinalArm() {
			return true;
		}
	}


	/**
	 * Numbers the labels, standard codes and class names from armIndex + 1, so arm 0 is shown as
	 * 1.
	 */
	class FLIP_QLongitudinalArm extends LongitudinalArm {
		String getArmClass() {
			return super.getArmClass() + "_" + (armIndex + 1);
		}


		final String getStandardArmCode() {
			return "X" + (armIndex + 1);
		}


		double normalizeElevation(Run run) {
			RunRecord.RunArm record = run.runArms[armIndex];
			double      baseline = reallyNormalizeArm(run, record);

			return baseline;
		}


		/**
		 * Picks the colour from a five-entry table by armIndex, for example index 0 gives
		 * Color.RED, "#FF0000". An index above 4 throws.
		 */
		final String getColorCode() {
			return intToHex(new int[] {
				  Color.RED
				, Color.GREEN
				, 0x880088
				, 0x888800
				, Color.BLUE
			}[armIndex]);
		}


		/**
		 * The mask drops the alpha byte of Android colour ints, leaving six hex digits.
		 */
		String intToHex(int hex) {
			return String.format("#%06X", 0xffffff & hex);
		}


		final String getArmName() {
			return "Longitudinal " + (armIndex + 1) + " ";
		}


		String getAbbreviation() {
			return "L" + (armIndex + 1);
		}


		final String getDeviceName() {
			return getArmName().trim();
		}
	}


	/**
	 * Keeps each arm's calibration in stash keys suffixed by its arm code. armIndex 1 to 3 map to
	 * codes "2" to "4", so arm 2 stores its base under "Base 3".
	 */
	class ExtraLongitudinalArm extends FLIP_QLongitudinalArm {
		String getArmCode() {
			return new String[] {
				  "L"
				, "2"
				, "3"
				, "4"
				, "T"
			}[armIndex];
		}


		final void putSensorSerialNumber(String serialNumber) {
			putString("Sensor Serial Number " + getArmCode(), serialNumber);
		}


		String getSensorSerialNumber() {
			return getString("Sensor Serial Number " + getArmCode(), NONE);
		}


		final void putBase(double base) {
			putDouble("Base " + getArmCode(), base);
		}


		final double getBase() {
			return getDouble("Base " + getArmCode());
		}


		final void setZeroOffset(double zeroOffset) {
			putDouble("Zero Offset " + getArmCode(), zeroOffset);
		}


		final double getZeroOffset() {
			return getDouble("Zero Offset " + getArmCode());
		}


		final void putGain(double gain) {
			putDouble("Gain " + getArmCode(), gain);
		}


		/**
		 * A missing key defaults to 1, and a stored zero is also treated as 1.
		 */
		final double getGain() {
			Double gain = Engineering.getDouble(deviceStash, "Gain " + getArmCode(), 1.);

			return gain == 0.0 ? 1.0 : gain;
		}


		final String getArmClass() {
			return "longitudinal_" + (armIndex + 1);
		}
	}

}
