/*
 * Models one step of a survey run as a set of per-arm readings. It turns inclinometer signal
 * messages into averaged degrees, degrees into cached elevations, and elevations into tolerance,
 * slope, property E/F and DIN 18202 span defects, grind tickets and display strings. Each Reading
 * adds itself to the enclosing step's readings array as it is built, so construction order fixes
 * the arm index that also selects run.device.arms. Degrees live in the step's fields or in the
 * stepStash JSON, which also holds annotation, orientation, encoder count and count/degree pairs
 * until saveStash writes it. Neighbouring steps are found by position in the run's step arrays.
 */
package com.talvalix.planarinfinity;

import android.util.Log;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step of a run, holding one reading per arm.
 */
final class Step {
    /**
     * Degrees of the primary longitudinal reading (index 0); null when no usable value was
     * interpreted.
     */
    Double longitudinalDegrees;
    /**
     * Backing value for the TransverseReading, which exists only on profileograph and FLIP Q
     * steps.
     */
    Double transverseDegrees = null;
    /**
     * Position along the run in step units; getDistanceInInches scales it by run.stepSize, and
     * splitRun rebases it so the split step starts the new run.
     */
    double stepDistance;
    RunRecord run;
    /**
     * An id above zero is required before calculateElevation applies a user elevation override
     * stored under getAdjustmentKey.
     */
    long id = 0, runId = 0;
    boolean active = true;
    Instant timeStamp;
    /**
     * Created lazily by every writer (annotation, orientation, extra degrees, encoder count, count
     * degrees); readers treat null as an empty stash.
     */
    JSONObject stepStash = null;

    /**
     * DIN 18202 span flags, recomputed by detectDefects only when the run uses that standard; each
     * positive/negative pair is mutually exclusive because both come from one code.
     */
    boolean longitudinalOneMetrePositiveSlopeDefect = false,
            longitudinalOneMetreNegativeSlopeDefect = false,
            longitudinalFourMetrePositiveSlopeDefect = false,
            longitudinalFourMetreNegativeSlopeDefect = false,
            longitudinalTenMetrePositiveSlopeDefect = false,
            longitudinalTenMetreNegativeSlopeDefect = false,
            longitudinalFifteenMetrePositiveSlopeDefect = false,
            longitudinalFifteenMetreNegativeSlopeDefect = false;

    /**
     * Starts empty and grows by one as each Reading is constructed, so a reading's position equals
     * its armIndex.
     */
    Reading[] readings = new Reading[0];

    /**
     * The LongitudinalReading is not kept in a variable because its constructor registers it as
     * readings[0].
     */
    Step() {
        new LongitudinalReading();
    }

    /**
     * After the default constructor adds the longitudinal reading, a profileograph adds a
     * transverse reading at index 1, and a FLIP Q device rebuilds the array for its five arms.
     */
    Step(RunRecord run, Instant now) {
        this();
        this.run = run;
        this.runId = run.id;
        this.stepDistance = 0.0;
        this.timeStamp = now;
        if (run.device.isProfileograph())
            new TransverseReading();
        if (run.device.isFLIP_Q())
            createFLIP_QReadings();
    }

    /**
     * Truncates the array to the primary longitudinal reading and then appends, so the result is
     * longitudinal at 0, extra longitudinal arms at 1 to 3 and transverse at 4, matching device
     * arm order through armIndex.
     */
    void createFLIP_QReadings() {
        // Keep only the primary longitudinal reading.
        Reading reading = readings[0];
        readings = Arrays.copyOf(readings, 1);
        reading.armIndex = 0;
        readings[0] = reading;

        new ExtraLongitudinalReading();
        new ExtraLongitudinalReading();
        new ExtraLongitudinalReading();
        new TransverseReading();
    }

    Step(RunRecord run) {
        this(run, Instant.now());
    }

    /**
     * Collects, per reading, the raw degree strings addressed to its sensor, then replaces each
     * reading's degrees with a trimmed average. A reading whose list holds at least min(signal
     * count, window) values is averaged; for example with a window of 5 and 3 signals, a reading
     * with 3 values qualifies, but calculateTrimmedAverage returns null unless it has a full
     * window or exactly one value.
     */
    void interpretSignals(List<InclinometerSignal> list) {
        int signalWindow = run.device.getSignalWindow();
        int urgency = readings.length;
        // One string list per reading, indexed like readings.
        List<String>[] strings = new List[urgency];

        for (int i = 0; i < readings.length; i++) {
            strings[i] = new ArrayList<>(signalWindow);
        }

        // Read each signal message and assess it against the emitter.
        for (var reading : list) {
            try {
                // Perhaps this signal isn't a reading: ignore it.
                if (!reading.message.has("inclinometers")) continue;
                JSONArray inclinometers = reading.message.getJSONArray("inclinometers");
                for (int d = 0; d < inclinometers.length(); d++) {
                    String s = inclinometers.getString(d);
                    String[] values = Engineering.splitString(s, ",");
                    for (int j = 0; j < readings.length; j++) {
                        // Degrees and cached elevation of every reading are cleared before each
                        // entry is matched, so a reading that gathers too few values ends with
                        // null degrees.
                        readings[j].setDegrees(null);
                        readings[j].elevation = null;
                        interpretInclinometer(values, readings[j], strings[j]);
                    }
                    // Once any reading holds more than a window of values, the rest of this
                    // message's entries are skipped; the condition stays true, so each later
                    // message contributes only its first entry.
                    boolean completed = false;
                    for (int k = 0; k < urgency; k++) {
                        if (strings[k].size() > signalWindow) completed = true;
                    }
                    if (completed) break;
                }
            } catch (JSONException jsonException) {
                Log.e("TAG", "error parsing Reading", jsonException);
            }
        }

        if (list.size() > 0)
            for (int i = 0; i < this.readings.length; i++) {
                // Readings that fall short of the threshold keep the null degrees set while
                // scanning.
                if (strings[i].size() >= Math.min(list.size(), signalWindow)) {
                    Double trimmedAverage = calculateTrimmedAverage(strings[i], signalWindow);
                    this.readings[i].setDegrees(trimmedAverage);
                }
            }
    }

    void interpretInclinometer(String[] values, Reading reading, List<String> list) {
        // An entry belongs to this reading when its first field is "0" followed by the arm's
        // sensor serial number; its fourth field holds the degree string.
        String serialNumber = reading.getArm().getSensorSerialNumber();
        if (!values[0].equals("0" + serialNumber)) return;
        // Entries with fewer than four fields carry no degree value and are dropped.
        if (values.length <= 3) return;
        list.add(values[3]);
    }

    /**
     * Matches a "0" followed by exactly two digits.
     */
    static final Pattern MATCH_SERIAL_NUMBER = Pattern.compile("0\\d\\d");

    /**
     * Given a message with five signals, extract a list of serial numbers.
     */
    static List<String> convertSignalsToSerialNumbers(String t1, String t2, String t3, String t4, String t5) {
        // Takes the first comma field of each of the five strings, keeps those matching the
        // pattern with the leading "0" removed, so "012,..." yields "12"; duplicates are kept and
        // the result is sorted as strings.
        List<String> serialNumbers = new ArrayList<>(2);
        String[] array = new String[] { t1, t2, t3, t4, t5 };
        for (int i = 0; i < 5; i++) {
            String s = array[i];
            String serialNumber = Engineering.splitString(s, ",")[0];
            if (MATCH_SERIAL_NUMBER.matcher(serialNumber).matches())
                serialNumbers.add(serialNumber.substring(1));
        }
        Collections.sort(serialNumbers);
        return serialNumbers;
    }

    /**
     * Trim readings if more than one averaging value is present.
     */
    static Double calculateTrimmedAverage(List<String> listOfStrings, int signalWindow) {
        // Drops the `skip` lowest and `skip` highest of the first signalWindow values and averages
        // the rest. With a window of 5 (skip 1) and values 9, 2, 4, 1, 3, sorting gives 1, 2, 3,
        // 4, 9 and the result is (2 + 3 + 4) / 3 = 3.0.
        int length = listOfStrings.size();

        // A single value is returned as is, whatever the window size.
        if (length == 1)
            return Engineering.safelyParseDouble(listOfStrings.get(0));

        // Should trimming occur?
        int skip = switch (signalWindow) {
            case 15, 14, 13, 12 -> 4;
            case 11, 10, 9, 8 -> 3;
            case 7, 6, 5, 4, 3 -> 1;
            default -> 0;
        };

        List<Double> degrees = new ArrayList<>(signalWindow);
        int i = 0;
        for (String s : listOfStrings) {
            // One null or empty string voids the whole average.
            if (s == null || s.isEmpty()) return null;
            degrees.add(Engineering.safelyParseDouble(s));
            // Values past the first signalWindow are ignored.
            if (++i >= signalWindow) break;
        }
        // Fewer values than the window (other than the single-value case) give no average.
        if (degrees.size() < signalWindow) return null;
        Collections.sort(degrees);

        // Average the values left between the trimmed ends.
        double sum = 0.0;
        for (int i1 = skip; i1 < degrees.size() - skip; i1++) {
            sum += degrees.get(i1);
        }
        // Here degrees holds exactly signalWindow values, so the divisor equals the number of
        // values summed; a window of 8 with skip 3 averages the middle two.
        return sum / (signalWindow - skip * 2);
    }

    void setRecipientRun(Run databaseRun) {
        // Requires run to be a Run (or null); a run without analytics is left unchanged.
        Run r = (Run) run;
        if (r == null) return;
        if (r.analytics == null) return;
        r.analytics.recipientRun = databaseRun;
    }

    String getAnnotation() {
        if (stepStash == null) return null;
        return Engineering.getString(stepStash, "annotation", null);
    }

    /**
     * A null annotation removes the key instead of storing null; the change stays in memory until
     * saveStash.
     */
    void putAnnotation(String annotation) {
        if (annotation != null) {
            if (stepStash == null)
                stepStash = new JSONObject();
            Engineering.putString(stepStash, "annotation", annotation);
        } else {
            if (stepStash == null) return;
            if (stepStash.has("annotation"))
                stepStash.remove("annotation");
        }
    }

    /**
     * Readings are their own IArm, so this returns readings[i].
     */
    IArm arm(int i) {
        return readings[i].arm();
    }

    /**
     * Converts degrees to an elevation through the arm's triangle, offset and gain.
     */
    static Double convertDegreesToElevation(Double degrees, Double triangleHypotenuse, Double triangleOffset, Double adjustGain) {
        // Computes (sin(degrees) × hypotenuse + offset) × gain; for 30°, hypotenuse 10, offset 1
        // and gain 2 the result is (5 + 1) × 2 = 12. Any null input gives null.
        if (degrees == null) return null;
        if (triangleHypotenuse == null) return null;
        if (triangleOffset == null) return null;
        if (adjustGain == null) return null;
        double sinus = Math.sin(Math.toRadians(degrees));
        return ((sinus * triangleHypotenuse) + triangleOffset) * adjustGain;
    }

    /**
     * Reads and writes the step's longitudinalDegrees field; extra FLIP Q arms subclass it and
     * redirect storage to the stash.
     */
    class LongitudinalReading extends Reading {
        @Override
        Double getDegrees_() {
            return longitudinalDegrees;
        }

        @Override
        void setDegrees(Double degrees) {
            longitudinalDegrees = degrees;
        }

        /**
         * Combines this reading's tolerance defect with the step-wide longitudinal slope flags,
         * including the DIN span flags.
         */
        @Override
        boolean hasArmDefect() {
            return toleranceDefect || hasLongitudinalSlopeDefect();
        }

        @Override
        boolean hasPropertyEOrFDefects() {
            Step step = getStep();
            // Under TR34 FM both property E and property F are compared, as absolute values, with
            // the floor class's 95th percentile limits; a null property never counts as a defect.
            if (run.useTR34_FM()) {
                var floorClass = run.getFloorClass();
                var maximumE = floorClass.getMaximum95thPercentilePropertyE();
                var propertyE = step.calculatePropertyE();
                if (propertyE != null && Math.abs(propertyE) > maximumE) return true;
                var maximumF = floorClass.getMaximum95thPercentilePropertyF();
                var propertyF = step.calculatePropertyF();
                if (propertyF != null && Math.abs(propertyF) > maximumF) return true;
            }
            // Independently of TR34, a non-zero EN 15620 limit also checks property E.
            if (run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation != 0.0) {
                var propertyE = step.calculatePropertyE();
                if (propertyE != null && Math.abs(propertyE) > run.en_15620_Class_400Standard.maximumPropertyEStandardDeviation) {
                    return true; // The property value exceeds the maximum.
                }
            }
            return false;
        }
    }

    /**
     * The reading of the transverse arm, holding its degrees in the step.
     */
    final class TransverseReading extends Reading {
        @Override
        void setDegrees(Double degrees) {
            transverseDegrees = degrees;
        }

        @Override
        Double getDegrees_() {
            return transverseDegrees;
        }

        @Override
        boolean hasArmDefect() {
            // The step-level transverse slope flag is readings[1].slopeDefect, which is this
            // reading's own flag on devices where the transverse arm sits at index 1.
            return toleranceDefect || hasTransverseSlopeDefect();
        }
    }

    /**
     * Captures angular degrees from the inclinometer for an extra FLIP Q arm. We keep this
     * value in the step stash JSONObject where the JSON key is specific to the FLIP arm.
     */
    final class ExtraLongitudinalReading extends LongitudinalReading {
        @Override
        void setDegrees(Double degrees) {
            if (stepStash == null)
                stepStash = new JSONObject();
            // The key includes the arm code so the three extra arms keep separate degree values in
            // one stash.
            Engineering.putNullableDouble(stepStash, "Degrees " + getArm().getArmCode(), degrees);
        }

        @Override
        Double getDegrees_() {
            if (stepStash == null) return null;
            return Engineering.getDouble(stepStash, "Degrees " + getArm().getArmCode(), null);
        }
    }

    /**
     * Three decimals in the source unit, used for the inch part of grind tickets.
     */
    final static DecimalFormat MORE_PRECISE_FORMAT = new DecimalFormat("###0.000");

    /**
     * Shared behaviour for each arm's value in a step: degree storage is left to subclasses, while
     * elevation calculation, caching, overrides, defect checks and formatting are common.
     */
    abstract class Reading extends IArm implements Chore.Cargo {
        Double elevation = null;
        boolean toleranceDefect = false;
        boolean slopeDefect = false;

        /**
         * Appends under a lock on the Reading class, taking the next array position as armIndex;
         * that index also selects run.device.arms, so readings must be created in device arm
         * order.
         */
        Reading() {
            synchronized (Reading.class) {
                this.armIndex = readings.length;
                var newLength = readings.length + 1;
                var readings1 = Arrays.copyOf(readings, newLength);
                readings1[armIndex] = this;
                readings = readings1;
            }
        }

        @Override
        String getAbbreviation() {
            return run.device.arms[armIndex].getAbbreviation();
        }

        @Override
        String getRunName() {
            return run.name;
        }

        @Override
        public String getArmTitle() {
            return getArm().getDeviceName();
        }

        @Override
        public String getDeviceTitle() {
            return run.device.name;
        }

        @Override
        public boolean isLongitudinalArm() {
            return run.device.arm(armIndex).isLongitudinalArm();
        }

        abstract Double getDegrees_();

        /**
         * NaN and infinite degrees, such as an asin result outside its domain, are reported as
         * null.
         */
        Double getDegrees() {
            Double degrees = getDegrees_();
            if (degrees != null && Double.isFinite(degrees))
                return degrees;
            return null;
        }

        abstract void setDegrees(Double degrees);

        Device.Arm getArm() {
            return run.device.arms[armIndex];
        }

        /**
         * Absolute value of convertByFmin, using the arm base and this reading's elevation.
         */
        final Double calculatePropertyFmin() {
            Double elevation = calculateElevation();
            if (elevation == null) return null;
            return Math.abs(convertByFmin(getArm().getBase(), elevation));
        }

        /**
         * Returns the cached elevation or derives it: cook degrees into an elevation, subtract the
         * recipient run's normalization (not on FLIP Q), accumulate through the arm, subtract bias
         * and defined slope for steps after the first (not on FLIP Q), then scale by the run arm
         * range and cache. Null degrees leave the cache untouched.
         */
        final Double calculateElevation() {
            Double result = elevation;
            if (result == null) {
                Device.Arm arm = getArm();
                if (getDegrees() != null) {
                    result = cookElevation();
                    if (result != null) {
                        Run recipientRun = run.getRecipientRun();
                        if (recipientRun != null && !run.device.isFLIP_Q()) {
                            double adjustment = arm.normalizeElevation(recipientRun);
                            result -= adjustment;
                        }
                        result = arm.accumulateElevation(result, this);
                        // The first step (index 0) keeps its accumulated value without bias or
                        // slope correction.
                        if (!(getIndex() <= 0) && !(run.device.isFLIP_Q())) {
                            result = result.doubleValue() - getRunArm().getBias() - run.definedSlope;
                        }
                    }
                    double range = getRunArm().getRange();
                    if (result != null) result = result * range;
                    this.elevation = result;
                }
            }

            // Allow the user to replace elevation with their own override.
            if (result != null && id > 0) {
                String key = getAdjustmentKey();
                String stringLong = run.getString(key, "");
                if (!stringLong.isEmpty()) {
                    result = Engineering.safelyParseDouble(stringLong);
                    if (run.device.metrics) result = Engineering.convertMillimetresToInches(result);
                }
            }

            return result;
        }

        final Double calculateViewElevation() {
            Double elevation = calculateElevation();
            return run.device.maybeConvertShortUnitsToView(elevation);
        }

        /**
         * Uses the run arm's effective zero offset but the device arm's base and gain.
         */
        final Double cookElevation() {
            Device.Arm arm = getArm();
            return convertDegreesToElevation(getDegrees(), arm.getBase(),
                    getRunArm().getEffectiveZeroOffset(), arm.getGain());
        }

        /**
         * The raw cooked elevation without normalization, accumulation or range, multiplied by the
         * arm's alternate-step sign; the first step and missing values give 0.0.
         */
        final double reallyCookElevation() {
            if (getIndex() <= 0) return 0.0;
            Double elevation = cookElevation();
            if (elevation == null) elevation = 0.0;
            double flipSign = getArm().maybeFlipAlternateSteps(Step.this);
            return (elevation * flipSign);
        }

        /**
         * Persistently adjust the elevation for this step for the device Arm.
         *
         * @param offset     the elevation adjustment for this tape arm
         * @param chosenOrientation if non-null, the orientation given to this step; earlier
         *                   steps carrying the same orientation, back to a step with a
         *                   different orientation, lose theirs
         * @return the steps whose orientation changed
         */
        @SuppressWarnings("SpellCheckingInspection")
        final List<Step> adjustElevation(String offset, String chosenOrientation) {
            // Collects the steps whose stash orientation changed so the caller can act on them.
            List<Step> adjusted = new ArrayList<>();
            String key = getAdjustmentKey();

            // Did the user choose a flippy-floppy?
            int priorStepIndex = getIndex();
            String orientation;
            if (chosenOrientation != null) {
                // Walks backwards from the previous step: steps with no orientation or "N/A" are
                // passed over, steps already carrying the chosen orientation lose it, and the
                // first step with a different orientation ends the walk.
                while (priorStepIndex > 0) {
                    priorStepIndex = priorStepIndex - 1;
                    Step step = run.getSteps()[priorStepIndex];
                    orientation = Engineering.getString(step.stepStash, "Orientation", null);
                    if (orientation == null || "N/A".equals(orientation))
                        ; // Step is unaffected
                    else if (chosenOrientation.equals(orientation))
                        ; // Step has provided orientation; check the prior step
                    else break;
                    // Step had been oriented correctly. Change its orientation back to N/A.
                    if (chosenOrientation.equals(orientation)) {
                        // Only the in-memory stash of that step changes; saving is left to the
                        // caller.
                        step.stepStash.remove("Orientation");
                        adjusted.add(step);
                    }
                }
                putOrientation(chosenOrientation);
                adjusted.add(Step.this);
            }

            // Save an adjustment or remove it from the stash?
            String elevation0 = readings[0].formatElevation();
            if (offset.isEmpty() || elevation0.equals(offset))
                run.runStash.remove(key);
            else
                run.putString(key, offset);

            // Issue cache flush
            run.runArms[0].eachReading(reading -> reading.elevation = null);

            return adjusted;
        }

        abstract boolean hasArmDefect();

        /**
         * Precondition: this reading must have an elevation, since currentElevation is unboxed;
         * detectDefects checks this before calling. Both flags are reset, then tolerance is
         * |elevation| > narrowest tolerance and slope is a change from the prior step's same arm
         * larger than the narrowest maximum slope. With slope limit 0.1, prior 0.2 and current
         * 0.35, 0.3 < 0.35 sets slopeDefect.
         */
        final void detectToleranceAndSlopeDefects() {
            Device.Arm arm = getArm();
            Step priorStep = getPreviousStep(1);
            var runArm = getRunArm();
            Double tolerance = runArm.calculateNarrowestTolerance();
            Double slopeTolerance = runArm.calculateNarrowestMaximumSlope();
            Double priorElevation;
            if (priorStep == null) priorElevation = null;
            else priorElevation = arm.getReading(priorStep).calculateElevation();
            toleranceDefect = false;
            slopeDefect = false;

            // Do the boundaries exceed defect tolerances?
            Double currentElevation = calculateElevation();
            // A missing tolerance or prior elevation skips that check, leaving its flag false.
            if (tolerance != null)
                if (currentElevation > tolerance || currentElevation < -tolerance) {
                    toleranceDefect = true;
                }
            if (priorElevation != null) {
                if (slopeTolerance != null)
                    if (priorElevation + slopeTolerance < currentElevation
                            || priorElevation - slopeTolerance > currentElevation) {
                        slopeDefect = true;
                    }
            }
        }

        @Override
        final String formatElevation() {
            Double result = calculateElevation();
            return ((result != null && run.device.isFoot() && result > 0.0) ? "+" : "")
                    + run.device.formatShortUnits(result);
        }

        /**
         * "N/A" when no elevation exists, and "--" when the elevation is within 0.0001 of zero so
         * the division in convertByFmin is not near zero.
         */
        final String formatPropertyFmin() {
            Double elevation = calculateElevation();
            if (elevation == null) return "N/A";
            if (Math.abs(elevation) < 0.0001) return "--";
            Double fmin = calculatePropertyFmin();
            if (fmin == null) return "N/A";
            return _formatPropertyFmin(fmin);
        }

        boolean hasPropertyEOrFDefects() {
            return false;
        }

        /**
         * Express this arm's grind ticket in a form suited to speech.
         */
        final String speakArmGrindTicket() {
            return formatGrindTicket("inches %s millimetres %s");
        }

        final String getArmGrindTicket() {
            return formatGrindTicket("%s (%s)");
        }

        /**
         * Reports how far |elevation| exceeds the narrowest tolerance, signed like the elevation:
         * an elevation of -0.4 with tolerance 0.25 gives -0.150 and its millimetre conversion.
         * Within tolerance, or with no elevation or tolerance, it returns null.
         */
        String formatGrindTicket(String levels) {
            Double elevation = calculateElevation();
            if (elevation == null) return null;
            Double tolerance = getRunArm().calculateNarrowestTolerance();
            if (tolerance == null) return null;
            double englishUnits = Math.abs(elevation);
            if (englishUnits <= tolerance)
                return null;

            englishUnits -= tolerance;

            if (elevation < 0)
                englishUnits *= -1;

            String result = String.format(levels,
                    MORE_PRECISE_FORMAT.format(englishUnits),
                    Engineering.MILLIMETRE_FORMAT.format(Engineering.convertInchesToMillimetres(englishUnits)));
            return result;
        }

        final String getAdjustmentKey() {
            // Key in the run stash for this step's elevation override; profileographs prefix the
            // arm name so each arm keeps its own override.
            String key = "Elevation " + id;
            if (run.device != null && run.device.isProfileograph()) {
                key = getArm().getArmName() + key;
            }
            return key;
        }

        final RunRecord getRun() {
            return run;
        }

        final Step getStep() {
            return Step.this;
        }

        final RunRecord.RunArm getRunArm() {
            return getArm().getRunArm(run);
        }

        /**
         * Stores a flat array [count, degrees, count, degrees, ...] under "<device name> Count
         * Degrees"; a count already present is ignored, so the first degrees recorded for a count
         * win. JSON errors are rethrown unchecked.
         */
        void addCountDegree(long count, double degrees) {
            if (stepStash == null)
                stepStash = new JSONObject();
            String key = getArm().getDeviceName() + " " + COUNT_DEGREES_KEY;
            JSONArray a = Engineering.getJSONObjectValueGuarded(stepStash, key, () -> stepStash.getJSONArray(key), null);
            if (a == null)
                a = new JSONArray();
            // Does this key exist?
            for(int i = 0; i < a.length(); i += 2) {
                long readCount;
                try {
                    readCount = a.getLong(i);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                if (readCount == count) return;
            }
            a.put(count);
            try {
                a.put(degrees);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            Engineering.putJSONObjectValueGuarded(stepStash, key, (a1)-> stepStash.put(key, a1), a);
        }

        /**
         * Reads the flat array back as pairs, dropping a trailing unpaired element, with counts
         * narrowed to int and degrees to float.
         */
        CountDegreePair[] getCountDegrees() {
            if (stepStash == null) return new CountDegreePair[0];
            String key = getArm().getDeviceName() + " " + COUNT_DEGREES_KEY;
            JSONArray a = Engineering.getJSONObjectValueGuarded(stepStash, key, () -> stepStash.getJSONArray(key), null);
            if (a == null || a.length() < 2)
                return new CountDegreePair[0];
            int length = a.length() / 2;
            CountDegreePair[] pairs = new CountDegreePair[length];
            for(int i = 0; i < length; i++) {
                int pairStart = i * 2;
                int count = a.optInt(pairStart);
                float degrees = (float) a.optDouble(pairStart + 1);
                pairs[i] = new CountDegreePair(count, degrees);
            }
            return pairs;
        }

        static final String COUNT_DEGREES_KEY = "Count Degrees";
        final String ELEVATION_ADJUST_KEY = "Elevation ";

        IArm arm() {
            return this;
        }
    }

    /**
     * For any and all tape readings, the step distance to use
     * is the walker's step distance plus an offset to match
     * this step distance against a reference run.
     */
    double getOffsettedStep() {
        Run compareTo = run.getRecipientRun();
        // Without a recipient run the plain step distance is used.
        if (compareTo == null) return stepDistance;
        double compareOffset = compareTo.getCompareOffset();
        return this.stepDistance + compareOffset;
    }

    void setOriginPoint(double yCenteredRelativeDegree) {
        // Inverts convertDegreesToElevation without gain: asin((-y − offset) / base). With y = -1,
        // offset 0 and base 2 the sine is 0.5, giving 30°. A sine outside [-1, 1] gives NaN, which
        // getDegrees reports as null.
        double numerator = -yCenteredRelativeDegree - run.device.longitudinalOffset;
        double sine = numerator / run.device.longitudinalBase;
        this.longitudinalDegrees = Math.toDegrees(Math.asin(sine));
    }

    int getIndex() {
        // Position of this step in the recipient run's steps, or that array's length if not found;
        // 0 when run is not a Run with steps. The first result is cached in stepIndex, so later
        // changes to the array are not seen.
        Run run1;
        if (run instanceof Run) run1 = (Run) run; else run1 = null;
        if (run1 == null || run1.steps == null) return 0;
        if (stepIndex == null) {
            Step[] steps = run.getRecipientRun().steps;
            int indexOf = Arrays.asList(steps).indexOf(this);
            stepIndex = indexOf > -1 ? indexOf : steps.length;
        }
        return stepIndex;
    }

    /**
     * Property E: the elevation change against the step ten steps back, in millimetres.
     */
    Double calculatePropertyE() {
        // The run's initial E/F elevation is added before converting the inch difference to
        // millimetres; fewer than ten earlier steps, or a missing elevation, give null.
        double initialEFElevation = run.getInitialEFElevation();
        Step tenthStep = getNextStep(-10);
        Double elevation = calculateRelativeElevation();
        if (tenthStep == null || elevation == null) {
            return null;
        } else {
            Double tenthElevation = tenthStep.calculateRelativeElevation();
            if (tenthElevation == null) return null;
            double result = initialEFElevation + (elevation - tenthElevation);
            return Engineering.convertInchesToMillimetres(result);
        }
    }

    /**
     * Second difference of the first reading's elevation over three consecutive steps, (z2 − z3) −
     * (z1 − z2), plus the initial E/F elevation, in millimetres. With z3 = 0, z2 = 0.1 and z1 =
     * 0.3 inches the difference is -0.1 inch, -2.54 mm before the offset. The first two steps give
     * null.
     */
    Double calculatePropertyF() {
        double initialEFElevation = run.getInitialEFElevation();
        Step prev2 = getNextStep(-2);
        Step prev1 = getNextStep(-1);
        if ((prev2 == null) || prev1 == null) {
            return null;
        }
        Double z3 = prev2.readings[0].calculateElevation();
        Double z2 = prev1.readings[0].calculateElevation();
        Double z1 = readings[0].calculateElevation();
        if (z3 == null || z2 == null || z1 == null) {
            return null;
        }
        double v = initialEFElevation + (
                (z2 - z3)
                        -
                        (z1 - z2)
        );
        return Engineering.convertInchesToMillimetres(v);
    }

    boolean getOneMetreDefects() {
        return longitudinalOneMetrePositiveSlopeDefect || longitudinalOneMetreNegativeSlopeDefect;
    }

    boolean getFourMetreDefects() {
        return longitudinalFourMetrePositiveSlopeDefect || longitudinalFourMetreNegativeSlopeDefect;
    }

    boolean getTenMetreDefects() {
        return longitudinalTenMetrePositiveSlopeDefect || longitudinalTenMetreNegativeSlopeDefect;
    }

    boolean getFifteenMetreDefects() {
        return longitudinalFifteenMetrePositiveSlopeDefect || longitudinalFifteenMetreNegativeSlopeDefect;
    }

    /**
     * List the grind ticket of each reading after the step index, followed by any mark.
     */
    String getGrindTicket() {
        // Starts with the step index and a colon, then each reading's grind ticket ("--" within
        // tolerance) coloured by its arm and separated by commas; an escaped annotation follows
        // after a line break.
        int k = getIndex();
        StringBuilder s = new StringBuilder(k + ": ");

        for (Reading reading : readings) {
            if (reading == readings[0]) ; else s.append(", ");
            String grindTicket = reading.getArmGrindTicket();
            if (grindTicket == null)
                grindTicket = "--";
            grindTicket = reading.getArm().colorData(grindTicket);
            s.append(grindTicket);
        }

        if (hasMark()) {
            String markAndAnnotation = getMarkAndAnnotation();
            markAndAnnotation = MarkupUtils.escapeAttributeEntities(markAndAnnotation);
            s.append("<br/>").append(markAndAnnotation);
        }

        return s.toString();
    }

    Run splitRun(String name) {
        // Builds the new run from a fresh database copy of this run: resetting the id to 0 makes
        // the insert create a new record, and the donor run id is recorded in its stash.
        var dao = run.getDatabase();

        // Create a duplicate run with the provided name.
        var runRecord = dao.getRunById(run.id);
        runRecord.id = 0;
        runRecord.name = name;
        runRecord.device = run.device;
        runRecord.putLong("Donor Run", run.id);

        // Mark the initial toe as even when splitting a FLIP run at an even step.
        if (run.device.isFLIP() && getIndex() % 2 == 0) {
            runRecord.putString("Initial Toe", "Even");
        }
        runRecord.id = dao.insertRunRecord(runRecord);

        // Move the designated step and all following steps to the new run.
        dao.moveStepsToRun(this.runId, this.id, runRecord.id);

        // Offset all the steps in the new run.
        var steps = dao.findAllStepsForRun(runRecord.id);
        for (Step step : steps) {
            // Rebases distances so this step becomes 0, or 1 on FLIP, where a leading step is
            // inserted below; a FLIP step at 14 split at 12 moves to 3.
            double adjustedStep = step.stepDistance - this.stepDistance;
            if (run.device.isFLIP())
                adjustedStep += 1.0;
            dao.updateStepDistance(step.id, adjustedStep);
        }

        // For FLIP surveys, insert a leading step with the donor run's first degrees.
        if (run.device.isFLIP()) {
            // The inserted step has distance 0 and takes the donor's first step degrees with this
            // step's timestamp.
            Step insertStep = new Step(runRecord);
            insertStep.longitudinalDegrees = run.getSteps()[0].longitudinalDegrees;
            insertStep.timeStamp = timeStamp;
            dao.insertStep(insertStep);
        }
        return runRecord;
    }

    Double calculateRelativeElevation() {
        // The first reading is the longitudinal arm on every device layout built by the
        // constructors.
        Reading reading = readings[0];
        return reading.calculateElevation();
    }

    /**
     * If a grinder is attempting to cope with a defect report, present its
     * ticket in a speech-friendly format.
     */
    String getGrindVerbiage() {
        // Joins the spoken grind ticket of each reading that has one, prefixed by the arm's device
        // name, and trims the result.
        StringBuilder s = new StringBuilder();
        for (Reading reading : readings) {
            if (s.length() > 0) s.append(" ");
            String d = reading.speakArmGrindTicket();
            if (d != null) {
                s.append(reading.getArm().getDeviceName()).append(" grind ");
                s.append(d);
            }
        }
        return s.toString().trim();
    }

    /**
     * @return the first reading's formatted elevation, the run name and the step index
     */
    String getSignature() {
        // The run name is escaped for markup; the elevation and index are inserted as they are.
        return readings[0].formatElevation() + " \u00b7 " + MarkupUtils.escapeElementEntities(run.name) + " \u00b7 " + getIndex();
    }

    static final String ORIENTATION_KEY = "Orientation";

    void putOrientation(String orientation) {
        // Stored only in memory until saveStash.
        if (stepStash == null)
            stepStash = new JSONObject();
        Engineering.putString(stepStash, ORIENTATION_KEY, orientation);
    }

    /** The step's user-defined orientation, or null. */
    String getOrientationOrNull() {
        // Returns null both when the stash is absent and when it has no orientation.
        if (stepStash == null) return null;
        String result = Engineering.getString(stepStash, ORIENTATION_KEY, null);
        return result;
    }

    /** The step's user-defined orientation, or N/A. */
    String getOrientation() {
        String orientationOrNull = getOrientationOrNull();
        return orientationOrNull == null ? "N/A" : orientationOrNull;
    }

    /**
     * Named constants; the two key strings match the literals written by splitRun.
     */
    static final int STEPS_PER_THREE_METRES = 10;

    static final String DONOR_RUN_KEY = "Donor Run";
    static final String INITIAL_TOE_KEY = "Initial Toe";

    /**
     * Looks back the given number of steps by negating the offset for getNextStep.
     */
    @Deprecated
    Step getPreviousStep(int offset) {
        return getNextStep(-offset);
    }

    Step getStepAtMetreOffset(double metres) {
        // The run converts the metre span to a step count, which is then looked up backwards.
        int offset = run.metresToOffset(metres);
        return getPreviousStep(offset);
    }

    Step getNextStep(int offset) {
        // Indexes the recipient run's steps from getIndex; an offset before the first or past the
        // last step gives null.
        Run run1 = run instanceof Run ? (Run) run : null;
        if (run1 == null || run1.steps == null) return null;
        int index = getIndex();
        int computedOffset = index + offset;
        if (computedOffset < 0) return null;
        Run recipientRun = run.getRecipientRun();
        if (computedOffset >= recipientRun.steps.length) return null;
        return recipientRun.steps[computedOffset];
    }

    static String _formatPropertyFmin(Double upright) {
        // Values above 100000, for example from a near-zero elevation, are shown as "--".
        if (upright == null) return "N/A";
        if (upright > 100000.0) return "--";
        return Engineering.formatDoubleOrNull(upright, Engineering.ONE_TENTH_FORMAT);
    }

    static double convertByFmin(Double base, Double g) {
        // Computes (1.3 × √(base + 2.7) − 1.9) / g, with a |g| below 0.00001 replaced by +0.00001.
        // For base 6.3 the numerator is 1.3 × 3 − 1.9 = 2.0, and g = 0.5 gives 4.0.
        if (base == null || g == null) return 0.0D;
        if (Math.abs(g) < 0.00001)
            g = 0.00001;
        double upright = ((Math.sqrt(base + 2.7)) * 1.3) - 1.9;
        return upright / g;
    }

    int getRelativeStepIndex() {
        // Like getIndex, but searches the run's own steps rather than the recipient run's, and
        // caches in relativeStepIndex.
        Run r = run instanceof Run ? (Run) run : null;
        if (r == null || r.steps == null) return 0;
        if (relativeStepIndex == null) {
            Step[] steps = r.steps;
            int indexOf = Arrays.asList(steps).indexOf(this);
            relativeStepIndex = indexOf > -1 ? indexOf : steps.length;
        }
        return relativeStepIndex;
    }

    Integer stepIndex = null;
    Integer relativeStepIndex = null;

    /**
     * Compare this step's elevation with the step the given metres back, against
     * the DIN 18202 deviation for that span.
     *
     * @param metres the span in metres
     * @return 1 when exceeding on the positive side, -1 when exceeding on the
     * negative side, or 0 for passes
     */
    int detectDIN_18202Defect(int metres) {
        // No step the given metres back, or no elevation there, counts as a pass.
        Step otherStep = getStepAtMetreOffset(metres);
        if (otherStep == null) return 0;
        Reading otherReading = otherStep.readings[0];
        Double otherRelative = otherReading.calculateElevation();
        if (otherRelative == null) return 0;
        Reading thisReading = this.readings[0];
        // Unboxing assumes this step has an elevation, which detectDefects checks first.
        double thisRelative = thisReading.calculateElevation();
        double inclineInches = thisRelative - otherRelative;
        double incline = Engineering.convertInchesToMillimetres(inclineInches);
        // The tolerance is whole millimetres and the incline is converted to millimetres before
        // the comparison.
        int tolerance = DIN_18202Standard.calculateDIN_18202Deviation(metres);
        if (incline > tolerance) return 1;
        if (incline < -tolerance) return -1;
        return 0;
    }

    static final String NARROW_NO_BREAK_SPACE = "\u202f";

    String getTime() {
        // Formats in the run's time zone and replaces the narrow no-break space that locale time
        // patterns may place before the day period with a plain space.
        ZoneId zone = ZoneId.of(run.timeZone);
        String format = Engineering.TIME_FORMATTER.withZone(zone).format(timeStamp);
        return Engineering.replaceString(format, NARROW_NO_BREAK_SPACE, " ");
    }

    /**
     * @return the step distance scaled by the run's step size.
     */
    double getDistanceInInches() {
        return stepDistance * run.stepSize;
    }

    boolean hasDefect() {
        // True for any longitudinal or transverse slope defect or any reading's tolerance defect.
        return hasLongitudinalSlopeDefect() || hasTransverseSlopeDefect() || hasSignalToleranceDefect();
    }

    boolean hasSignalToleranceDefect() {
        for(Reading r : readings) {
            if (r.toleranceDefect) {
                return true;
            }
        }
        return false;
    }

    boolean hasLongitudinalSlopeDefect() {
        // The first reading's slope flag plus every DIN span flag.
        return readings[0].slopeDefect
                || getOneMetreDefects()
                || getFourMetreDefects()
                || getTenMetreDefects()
                || getFifteenMetreDefects();
    }

    boolean hasTransverseSlopeDefect() {
        // Single-reading steps have no transverse arm.
        if (readings.length < 2) return false;
        return readings[1].slopeDefect;
    }

    String getRelativeOrientation() {
        // Walks back from this step, inclusive, to the nearest step with an orientation other than
        // "N/A"; failing that, uses the first orientation label after index 0 found
        // case-insensitively in the run name.
        Step[] steps = run.getSteps();
        int index = getIndex(); // Walk back to the nearest step with an orientation.
        for(; index >= 0; index-- ) {
            Step step = steps[index];
            String orientation = step.getOrientation();
            if ("N/A".equals(orientation)) continue;
            return orientation;
        }
        String runName = run.name;
        for(int i = 1; i < AnnotationRequester.ORIENTATION_LABELS.length; i++) {
            String label = AnnotationRequester.ORIENTATION_LABELS[i];
            if (runName.toLowerCase().contains(label.toLowerCase()))
                return label;
        }
        return "N/A";
    }

    /**
     * Test for defects on the longitudinal path using DIN 18202 along with
     * tolerance and slope detection.
     */
    void detectDefects() {
        // Each reading with a sensor, a non-zero base and an elevation gets tolerance and slope
        // checks; the DIN spans need the same conditions on the first device arm.
        if (!run.detectsDefects()) return;
        Device.Arm phoneArm = run.device.arms[0];
        for(Reading reading : readings) {
            if (!reading.getArm().hasSensor()) continue;
            if (0 == reading.getArm().getBase()) continue;
            if (reading.calculateElevation() == null) continue;
            reading.detectToleranceAndSlopeDefects();
        }

        // no readings? does not possess a baseline? no interpolation?
        if (!phoneArm.hasSensor()) return;
        if (0 == phoneArm.getBase()) return;
        if (readings[0].calculateElevation() == null) return;

        // Each span's result sets its positive and negative flags, clearing both on a pass.
        if (run.useDIN_18202()) {
            int code = detectDIN_18202Defect(1);
            longitudinalOneMetrePositiveSlopeDefect = code == 1;
            longitudinalOneMetreNegativeSlopeDefect = code == -1;

            code = detectDIN_18202Defect(4);
            longitudinalFourMetrePositiveSlopeDefect = code == 1;
            longitudinalFourMetreNegativeSlopeDefect = code == -1;

            code = detectDIN_18202Defect(10);
            longitudinalTenMetrePositiveSlopeDefect = code == 1;
            longitudinalTenMetreNegativeSlopeDefect = code == -1;

            code = detectDIN_18202Defect(15);
            longitudinalFifteenMetrePositiveSlopeDefect = code == 1;
            longitudinalFifteenMetreNegativeSlopeDefect = code == -1;
        }
    }

    String describeLongitudinalDefects() {
        // One line per set DIN flag, joined with line breaks; an empty string when none is set.
        // The 15 metre limit comes from the standard, the shorter spans use fixed text.
        List<String> defectDescriptions = new ArrayList<>(1);

        if (longitudinalOneMetrePositiveSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(1) + " metre +3 mm defect");
        }

        if (longitudinalOneMetreNegativeSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(1) + " metre -3 mm defect");
        }

        if (longitudinalFourMetrePositiveSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(4) + " metre +9 mm defect");
        }

        if (longitudinalFourMetreNegativeSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(4) + " metre -9 mm defect");
        }

        if (longitudinalTenMetrePositiveSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(10) + " metre +12 mm defect");
        }

        if (longitudinalTenMetreNegativeSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(10) + " metre -12 mm defect");
        }

        if (longitudinalFifteenMetrePositiveSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(15) + " metre +"
                    + DIN_18202Standard.calculateDIN_18202Deviation(15) + " mm defect");
        }

        if (longitudinalFifteenMetreNegativeSlopeDefect) {
            defectDescriptions.add(run.formatMetreLimit(15) + " metre -"
                    + DIN_18202Standard.calculateDIN_18202Deviation(15) + " mm defect");
        }

        var s = String.join("<br/>", defectDescriptions);
        return s;
    }

    /**
     * Stash the encoder count for this step.
     */
    void putEncoderCount(long count) {
        // Stored only in memory until saveStash.
        if (stepStash == null) {
            stepStash = new JSONObject();
        }
        Engineering.putLong(stepStash, "Encoder Count", count);
    }

    final static String ENCODER_COUNT_KEY = "Encoder Count";

    long getEncoderCount() {
        // -1 means no stash or no stored count.
        if (stepStash == null) return -1;
        var encoderCount = Engineering.getLong(stepStash, ENCODER_COUNT_KEY);
        return encoderCount != null ? encoderCount : -1L ;
    }

    String getMarkAndAnnotation() {
        // Empty string unless a non-empty annotation exists.
        if (hasMark()) {
            String annotation = getAnnotation();
            if (annotation != null) return annotation;
        }
        return "";
    }

    boolean hasMark() {
        String annotation = getAnnotation();
        return annotation != null && !annotation.isEmpty();
    }

    /**
     * Persist the step stash.
     */
    void saveStash() {
        // Precondition: the stash must exist, since it is serialized without a null check.
        var stashString = stepStash.toString();
        run.getDatabase().updateStash(id, stashString);
    }

    String getDefectsAndMarks(String letter) {
        // Appends a red circle for longitudinal and a blue circle for transverse slope defects,
        // then either the mark alone or the orientation with the mark after a middle dot.
        String orientation = getOrientation();
        if (hasLongitudinalSlopeDefect()) {
            letter += "\uD83D\uDD34";  // red circle for longitudinal slope defect
        }
        if (hasTransverseSlopeDefect()) {
            letter += "\uD83D\uDD35";  // blue circle for transverse slope defect
        }
        String markAndAnnotation = getMarkAndAnnotation();
        if (orientation.isEmpty() || orientation.equals("N/A")) {
            letter += markAndAnnotation;
        } else {
            letter += orientation;
            if (!markAndAnnotation.isEmpty()) {
                letter += " \u00b7 " + markAndAnnotation;
            }
        }
        return letter;
    }

    /**
     * Format the signal of every sensor arm, provided some sensor arm has degrees.
     *
     * @return the formatted signals, or an empty string
     */
    String formatSignal() {
        // The outer loop only checks whether some sensor arm has degrees; the inner loop then
        // formats every sensor arm, including those without degrees, and the break prevents
        // repeats.
        StringBuilder result = new StringBuilder();
        for(int j = 0; j < readings.length; j++) {
            if (!readings[j].getArm().hasSensor()) continue;
            if (readings[j].getDegrees() == null) continue;
            boolean delim = false;
            for (int i = 0; i < readings.length; i++) {

                if (!readings[i].getArm().hasSensor()) continue;
                if (delim) result.append(" \u00b7 ");
                result.append(SurveyState.state.formatSignal(readings[i]));

                delim = true;
            }
            break;
        }

        String s = result.toString();
        // The prefix is added only when something was formatted, so an empty string means no
        // sensor arm had degrees.
        if (s.length() > 0)
            s = "Reading " + s.trim();
        return s;
    }
}
