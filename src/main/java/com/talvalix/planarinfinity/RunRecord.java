/*
 * Holds one survey run's settings and its per-arm analysis, turning the readings in each step into
 * elevations, extremes, bias and the tolerance and slope limits of the survey standards the run
 * selects. Settings live in plain fields and in the runStash JSON object; most put helpers only
 * change the in-memory stash, and saveStash writes the whole stash through the host database.
 * Constructors create one RunArm per device channel, and each RunArm appends itself to runArms and
 * reads device.arms at the same index, so the two arrays must line up. Tolerance and slope queries
 * walk the standards chosen by the standards bitmask in standardRoster order. The defined-movement
 * and floor-class tables turn the racking top beam height into fixed limits.
 */
package com.talvalix.planarinfinity;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Subclasses supply getDatabaseKey and, by overriding getSteps, the measured steps that every
 * RunArm calculation reads.
 */
abstract class RunRecord
{

  /**
   * Keys into runStash. RANGE_KEY and ZERO_OFFSET_KEY start with a space because they are appended
   * to a device arm name, giving keys such as "<name> Range".
   */
  public static final String MAXIMUM_ALLOWED_GAP_KEY = "Maximum Allowed Gap";
  public static final String STRAIGHT_EDGE_LENGTH_KEY = "Straight Edge Length";
  static final String BIAS_KEY = "Bias";
  /**
   * A mask tested by useContour; as with every useStandard call, all of its set bits must be
   * present in standards.
   */
  static final int CONTOURABLES = 1316;
  static final String INITIAL_ELEVATION_KEY = "Initial Elevation";
  static final String INITIAL_EF_ELEVATION_KEY = "Initial EF Elevation";
  static final String PROJECT_MODIFIED_TIME_KEY = "Project Modified";
  static final String RANGE_KEY = " Range";
  static final String SOUTH_NORTH_SPACING_KEY = "South North Spacing";
  static final String USE_TRAILER_STEPS = "Use Trailer Steps";
  static final String WEST_EAST_SPACING_KEY = "West East Spacing";

  /**
   * When false, calculateNarrowestMaximumSlope returns null for every arm, though showSlopeDefects
   * still reports true for preview reports.
   */
  public boolean detectSlopeDefects = true;

  /**
   * Each new run arm registers itself in runArms.
   */
  RunRecord()
  {
    // The field initialiser has already set runArms to an empty array, so this first arm lands at
    // index 0; every constructor path leaves at least one arm, and isTolerant reads runArms[0].
    new LongitudinalRunArm();
  }

  /**
   * Arm layout by device: a profileograph gets [longitudinal, transverse]; a FLIP_Q device
   * discards the default arm and gets four longitudinal arms and then one transverse arm (indices
   * 0 to 4); any other device keeps the single longitudinal arm. Each index must exist in
   * device.arms, since RunArm reads its abbreviation, base and sensor from there.
   */
  RunRecord(Device device)
  {
    this();
    deviceId = device.id;
    this.device = device;
    if (device.isProfileograph())
    {
      new TransverseRunArm();
      return;
    }
    if (device.isFLIP_Q())
    {
      // Resetting to an empty array makes the following five arms take indices 0 to 4 instead of
      // being appended after the default arm.
      runArms = new RunArm[0];
      new LongitudinalRunArm();
      new LongitudinalRunArm();
      new LongitudinalRunArm();
      new LongitudinalRunArm();
      new TransverseRunArm();
    }
  }

  @SuppressWarnings("ConstantConditions")
  Integer getSpecifiedOverallValueFloorFlatness()
  {
    return specifiedOverallValueFloorFlatness;
  }



  @SuppressWarnings("ConstantConditions")
  Integer getSpecifiedOverallValueFloorLevelness()
  {
    return specifiedOverallValueFloorLevelness;
  }

  /**
   * Compared against metre thresholds converted to feet, so it is held in feet; it drives
   * getDefinedMovement, getFloorClass, both arms' EN 15620 class 300 limits and
   * calculateEN_15620Classification.
   */
  double rackingTopBeamHeight = 0.0;

  /**
   * Returns the record's database key.
   *
   * @return database key
   */
  abstract String getDatabaseKey();

  /**
   * The steps of the run.
   *
   * @return steps of the run
   */
  @SuppressWarnings("MethodMayBeStatic")
  Step[] getSteps()
  {
    // With no steps, calculateElevations yields an empty array, formatArmGoodPercent yields N/A
    // and calculateArmExtremes leaves all its indices null.
    return new Step[0];
  }

  String name = null;
  int _version;

  @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
  final boolean useACI_Fmin()
  {
    return useStandard(SurveyStandard.STANDARD_ACI_F_MIN_BIT);
  }

  /**
   * Every bit of the mask must be set: standards 0b0110 with mask 0b0100 gives true, with mask
   * 0b0101 false.
   */
  boolean useStandard(int bit)
  {
    return (standards & bit) == bit;
  }

  @SuppressWarnings("unused")
  final boolean useTR34_DM()
  {
    return useStandard(SurveyStandard.STANDARD_TR34_DM_BIT);
  }

  final boolean useTR34_FM()
  {
    return useStandard(SurveyStandard.STANDARD_TR34_FM_BIT);
  }

  final boolean useTR34()
  {
    return useTR34_DM() || useTR34_FM();
  }

  final boolean useEN_15620()
  {
    return useEN_15620_Class_200() || useEN_15620_Class_300() || useEN_15620_Class_400();
  }

  final boolean useEN_15620_Class_200()
  {
    return useStandard(SurveyStandard.STANDARD_EN_15620_CLASS_200_BIT);
  }

  final boolean useEN_15620_Class_300()
  {
    return useStandard(SurveyStandard.STANDARD_EN_15620_CLASS_300_BIT);
  }

  final boolean useEN_15620_Class_400()
  {
    return useStandard(SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT);
  }

  final boolean useASTM_E1155()
  {
    return useStandard(SurveyStandard.STANDARD_ASTM_E1155_BIT);
  }

  final boolean useDIN_18202()
  {
    return useStandard(SurveyStandard.STANDARD_DIN_18202_BIT);
  }

  final boolean useGUSE()
  {
    return useStandard(SurveyStandard.STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT);
  }

  final boolean useContour()
  {
    return useStandard(CONTOURABLES);
  }

  final boolean useIsopleth()
  {
    return useStandard(SurveyStandard.STANDARD_ISOPLETH_BIT);
  }

  /**
   * Built during field initialisation, before any constructor body runs, and each receives this
   * record; en_15620_Class_400Standard is also written directly by classification and by the
   * longitudinal class 300 tolerance.
   */
  @SuppressWarnings("unused")
  final ACI_FminStandard aci_FminStandard = new ACI_FminStandard(this);
  final TR34_DMStandard tr34_DMStandard = new TR34_DMStandard(this);
  final TR34_FMStandard tr34_FMStandard = new TR34_FMStandard(this);
  final EN_15620_Class_300Standard en_15620_Class_300Standard = new EN_15620_Class_300Standard(this);
  final EN_15620_Class_400Standard en_15620_Class_400Standard = new EN_15620_Class_400Standard(this);
  @SuppressWarnings("unused")
  final ASTM_E1155Standard astm_E1155Standard = new ASTM_E1155Standard(this);
  @SuppressWarnings("unused")
  final DIN_18202Standard din_18202Standard = new DIN_18202Standard(this);


  /**
   * The order here sets the order of getSelectedStandards, and so the order of buildShortNames and
   * of the tolerance and slope scans.
   */
  final SurveyStandard[] standardRoster = new SurveyStandard[]
    {

      aci_FminStandard, tr34_DMStandard, tr34_FMStandard,

      new GapUnderStraightEdgeStandard(this),

      new EN_15620_Class_200Standard(this),
      en_15620_Class_300Standard,
      en_15620_Class_400Standard,
      astm_E1155Standard,
      din_18202Standard,

      new IsoplethStandard(this)
    };



  /**
   * Filters standardRoster by each standard's bit and keeps roster order; standards of 0 gives an
   * empty list.
   */
  final List<SurveyStandard> getSelectedStandards()
  {
    List<SurveyStandard> selectedStandards = new LinkedList<>();
    for (SurveyStandard standard : standardRoster)
      if (useStandard(standard.getStandardBit()))
        selectedStandards.add(standard);
    return selectedStandards;
  }

  /**
   * A fresh list holding every roster entry regardless of the bitmask, so callers may change it
   * without touching standardRoster.
   */
  final List<SurveyStandard> getAllStandards()
  {
    LinkedList<SurveyStandard> selectedStandards = new LinkedList<>();
    Collections.addAll(selectedStandards, standardRoster);
    return selectedStandards;
  }

  /**
   * Bitmask of selected survey standards, read through useStandard.
   */
  int standards;

  /**
   * The id of the database record.
   */
  long id = 0;

  @SuppressWarnings("unused")
  final String CUSTOM_LONGITUDINAL_TOLERANCE_KEY = "Custom Longitudinal Tolerance";

  long deviceId = 0;
  Device device;

  @SuppressWarnings("RedundantMethodOverride")
  abstract class RunArm extends IArm
  {

    static final String ZERO_OFFSET_KEY = " Zero Offset";
    /**
     * Set only by calculateArmExtremes; null until that runs, and also when the arm has no sensor,
     * at most one step or no non-null elevation.
     */
    Integer minimumStepIndex = null;
    Integer maximumStepIndex = null;
    Integer extremeStepIndex = null;
    @SuppressWarnings("unused")
    Double normal = null;
    @SuppressWarnings("unused")
    int normalizedStepCount = 0;
    List<CountDegreePair> allDegrees = new ArrayList<>();
    List<CountDegreePair> culledDegrees = new ArrayList<>();
    long nextIntervalCount = 0;
    /**
     * End elevation found by calculateCurrentBias with the bias removed; left at 0.0 when that
     * elevation is null.
     */
    Double totalBias;
    /**
     * Cached result of getRange; putRange clears it.
     */
    Double theRange = null;

    RunArm()
    {

      // The new arm's index is the current length and the array grows by one, so arms are numbered
      // in creation order.
      armIndex = runArms.length;
      runArms = Arrays.copyOf(runArms, runArms.length + 1);
      runArms[armIndex] = this;
    }

    @Override
    String getRunName()
    {
      return name;
    }

    @Override
    String getArmTitle()
    {
      return getDeviceTitle();
    }

    @Override
    String getDeviceTitle()
    {
      return device.name;
    }

    @Override
    String getAbbreviation()
    {
      return device.arms[armIndex].getAbbreviation();
    }

    @Override
    boolean isLongitudinalArm()
    {
      return device.arms[armIndex].isLongitudinalArm();
    }

    @Override
    double getBase()
    {
      return getArm().getBase();
    }

    final String formatZeroOffsetInShortUnits()
    {
      return Engineering.formatSignificantDigits(device.maybeConvertShortUnitsToView(getEffectiveZeroOffset()), 6);
    }

    /**
     * A run-level override wins only when its key exists and holds a number; otherwise the device
     * arm's own zero offset is used.
     */
    double getEffectiveZeroOffset()
    {
      String deviceName = getArm().getDeviceName();
      boolean hasArmZeroOffset = runStash.has(deviceName + ZERO_OFFSET_KEY);
      if (hasArmZeroOffset)
      {
        Double armZeroOffset = getZeroOffset();
        if (armZeroOffset != null) return armZeroOffset;
      }
      return getArm().getZeroOffset();
    }

    /**
     * Writes the value and then persists the whole stash right away.
     */
    void putZeroOffset(double zeroOffset)
    {
      String deviceName = getArm().getDeviceName();
      String key = deviceName + ZERO_OFFSET_KEY;
      Engineering.putDouble(runStash, key, zeroOffset);
      saveStash();
    }

    @SuppressWarnings("BoxingBoxedValue")
    Double getZeroOffset()
    {
      String deviceName = getArm().getDeviceName();
      String key = deviceName + ZERO_OFFSET_KEY;
      return getDouble(key, null);
    }

    /**
     * Unlike putZeroOffset, this does not call saveStash; the value reaches the database only with
     * a later save.
     */
    void putIntervalMM(int intervalMM)
    {
      String deviceName = getArm().getDeviceName();
      String key = deviceName + " Interval";
      Engineering.putLong(runStash, key, intervalMM);
    }

    /**
     * Defaults to 300 mm when no interval is stored for this arm's device name.
     */
    int getIntervalMM()
    {
      String deviceName = getArm().getDeviceName();
      String key = deviceName + " Interval";
      Long intervalMM = Engineering.getLong(runStash, key);
      return (intervalMM == null) ? 300 : intervalMM.intValue();
    }

    /**
     * The cast applies to the product, so counts are truncated only after multiplying. Example:
     * 1000 counts per revolution on a 4 in wheel gives a 12.566 in (319.19 mm) circumference,
     * 3.133 counts/mm, times 300 mm = 939.9, truncated to 939.
     */
    @SuppressWarnings("WeakerAccess")
    long getCountsPerInterval()
    {
      double circumference = device.driveWheelDiameter * Math.PI;
      double countsPerMM = device.countsPerRevolution / Engineering.convertInchesToMillimetres(circumference);
      long intervalMM = getIntervalMM();
      return (long) (countsPerMM * intervalMM);
    }

    final String formatDefinedSlope()
    {
      // Pattern 0.0### keeps at least one and at most four decimals, so 2 becomes "2.0" and 0.125
      // stays "0.125".
      DecimalFormat format = new DecimalFormat("0.0###");
      return Engineering.formatDoubleOrNull(device.maybeConvertShortUnitsToView(definedSlope), format);
    }

    /**
     * Stored ranges above 1.0 and exactly 0 fall back to 1.0, so 1.5 gives 1.0 while 0.8 stays
     * 0.8; a missing key gives 1.0 through the default. The result is cached until putRange.
     */
    double getRange()
    {
      if (theRange != null) return theRange;
      Double customRange = getDouble(getRangeKey(), 1.0);
      theRange = (customRange.doubleValue() > 1.0) || (customRange == 0) ? 1.0 : customRange;
      return theRange;
    }

    private String getRangeKey()
    {
      return getArm().getDeviceName() + RANGE_KEY;
    }

    /**
     * Clears the cache before storing so the next getRange rereads and reclamps the value, then
     * persists the stash.
     */
    @SuppressWarnings("WeakerAccess")
    void putRange(double range)
    {
      theRange = null;
      Engineering.putDouble(runStash, getRangeKey(), range);
      saveStash();
    }

    /**
     * The readings in each step are indexed the same way as runArms.
     */
    Step.Reading getReading(Step step)
    {
      return step.readings[armIndex];
    }

    Device.Arm getArm()
    {
      return device.arms[armIndex];
    }

    @Override
    final boolean hasSensor()
    {
      return getArm().hasSensor();
    }


    /**
     * Scans the elevations for the lowest and highest non-null values, keeping the first index on
     * ties, then takes whichever has the larger magnitude as the extreme. Example: [null, 0.2,
     * -0.5, 0.3] gives minimum 2, maximum 3 and extreme 2, since |-0.5| > |0.3|; equal magnitudes
     * keep the maximum.
     */
    @SuppressWarnings("unused")
    final void calculateArmExtremes()
    {
      minimumStepIndex = null;
      maximumStepIndex = null;
      extremeStepIndex = null;
      if (!hasSensor()) return;
      if (getSteps().length <= 1) return;
      Double[] elevations = calculateElevations();
      double minimumElevation = Double.MAX_VALUE;
      double maximumElevation = -Double.MAX_VALUE;
      for (int index = 0; index < elevations.length; index++)
      {
        Double elevation = elevations[index];
        if (elevation == null)
          continue;
        if (minimumElevation > elevation)
        {
          minimumStepIndex = index;
          minimumElevation = elevation;
        }
        if (maximumElevation < elevation)
        {
          maximumStepIndex = index;
          maximumElevation = elevation;
        }
      }
      if ((minimumStepIndex == null) || (maximumStepIndex == null)) return;
      extremeStepIndex = maximumStepIndex;
      if (Math.abs(elevations[maximumStepIndex]) < Math.abs(elevations[minimumStepIndex]))
        extremeStepIndex = minimumStepIndex;
    }

    /**
     * Base arms carry no bias and setBias ignores its argument; LongitudinalRunArm keeps the bias
     * in the stash.
     */
    double getBias()
    {
      return 0;
    }

    void setBias(@SuppressWarnings("SameParameterValue") double bias)
    {
    }

    /**
     * Base arms keep every step; LongitudinalRunArm may defer to the run setting.
     */
    boolean useTrailerSteps()
    {
      return true;
    }

    /**
     * When trailer steps are excluded, the first floor(base / stepSize) + 1 entries stay null: a
     * base of 120 with a step size of 12 blanks indices 0 to 10.
     */
    @SuppressWarnings("WeakerAccess")
    final Double[] calculateElevations()
    {
      int stepIndex;
      if (!useTrailerSteps())
        stepIndex = (int) (getBase() / stepSize) + 1;
      else
        stepIndex = 0;
      Step[] steps = getSteps();
      if (steps == null) return new Double[0];
      Double[] elevations = new Double[steps.length];
      List<Step.Reading> signalList = getSignalList();
      for (int i = 0; i < signalList.size(); i++)
        if (i >= stepIndex)
          elevations[i] = signalList.get(i).calculateElevation();
        else elevations[i] = null;
      return elevations;
    }

    /**
     * Counts readings with an arm defect or a property E or F defect; null readings are skipped
     * but still count in the step total. Example: 3 defects over 50 steps gives 100 - 300 / 50 =
     * 94 percent. No steps gives N/A.
     */
    @SuppressWarnings("WeakerAccess")
    final String formatArmGoodPercent()
    {
      List<Step.Reading> signalList = getSignalList();
      int defectCount = 0;
      for (Step.Reading reading : signalList)
      {
        if (reading == null) continue;
        if (reading.hasArmDefect() || reading.hasPropertyEOrFDefects()) defectCount++;
      }
      Step[] steps = getSteps();
      if (steps.length > 0)
      {
        double goodPercent = 100.0 - defectCount * 100.0 / steps.length;
        return Engineering.formatPercent(goodPercent);
      }
      return "N/A";
    }

    /**
     * One entry per step in step order, holding whatever reading is stored at armIndex, nulls
     * included.
     */
    final List<Step.Reading> getSignalList()
    {
      List<Step.Reading> readings = new ArrayList<>(getSteps().length);
      eachReading(readings::add);
      return readings;
    }

    final void eachReading(Consumer<Step.Reading> consumer)
    {
      Step[] steps = getSteps();
      for (Step step : steps)
        consumer.accept(getReading(step));
    }

    /**
     * Null without a sensor or with a base under 1. Otherwise it folds each selected standard's
     * arm tolerance into a running minimum that starts at null, then weighs the custom tolerance,
     * where 0 means none: the custom value replaces the standards only when it is tighter or when
     * no standard gave one. Example: standards 0.25 and custom 0.2 gives 0.2; custom 0.3 gives
     * 0.25; no standard and custom 0.2 gives 0.2.
     */
    final Double calculateNarrowestTolerance()
    {
      if (!hasSensor() || (getBase() < 1.0)) return null;
      Double narrowest = null;
      for (SurveyStandard standard : getSelectedStandards())
        narrowest = Engineering.minimum(standard.calculateArmTolerance(this), narrowest);
      double customTolerance = getCustomTolerance(this);
      return (customTolerance == 0) || ((narrowest != null) && (narrowest <= customTolerance))
        ? narrowest
        : Double.valueOf(customTolerance);
    }

    /**
     * Null when there is no sensor, the base is zero or slope detection is off; otherwise the
     * running minimum of each selected standard's maximum slope, also null when no standard is
     * selected.
     */
    final Double calculateNarrowestMaximumSlope()
    {
      if (!hasSensor()) return null;
      if (getBase() == 0) return null;
      if (!detectSlopeDefects) return null;

      Double narrowest = null;
      for (SurveyStandard standard : getSelectedStandards())
        narrowest = Engineering.minimum(standard.calculateArmMaximumSlope(this), narrowest);
      return narrowest;
    }

    final String formatMinimumFmin()
    {
      return "" + getMinimumFmin();
    }

    final String formatTolerance()
    {
      if (getBase() == 0) return "N/A";
      Double narrowestTolerance = calculateNarrowestTolerance();
      return device.formatShortUnits(narrowestTolerance);
    }

    @SuppressWarnings("unused")
    final String formatMaximumStepIndex()
    {
      if (maximumStepIndex == null) return "N/A";
      return "" + maximumStepIndex;
    }

    /**
     * Depends on extremeStepIndex from an earlier calculateArmExtremes call; before that, or when
     * no extreme exists, it reports N/A.
     */
    final String formatMinimumOutputFmin()
    {
      if (extremeStepIndex == null) return "N/A";
      Step step = getSteps()[extremeStepIndex.intValue()];
      Step.Reading reading = getReading(step);
      return reading.formatPropertyFmin();
    }

    /**
     * The longitudinal arm supplies the defined movement's scaled X figure and the transverse arm
     * its Z figure, both in millimetres.
     */
    final String formatDee()
    {
      double deeInMillimetres = calculateTR34_DMToleranceInMillimetres();
      DecimalFormat millimetreInputFormat = Engineering.MILLIMETRE_INPUT_FORMAT;
      return millimetreInputFormat.format(deeInMillimetres);
    }

    abstract double calculateTR34_DMToleranceInMillimetres();

    final String formatDeeSquared()
    {

      double deeSquaredInMM = calculateTR34_DMMaximumSlopeInMillimetres();

      DecimalFormat millimetreInputFormat = Engineering.MILLIMETRE_INPUT_FORMAT;
      return millimetreInputFormat.format(deeSquaredInMM);
    }

    abstract double calculateTR34_DMMaximumSlopeInMillimetres();

    /**
     * Computes the per-step bias with the stored bias removed, stores it through setBias,
     * recomputes every elevation with it and returns totalBias, the unbiased end elevation found
     * along the way.
     */
    final double calculateBias()
    {
      setBias(calculateCurrentBias());
      recalculateElevations();
      return totalBias;
    }

    /**
     * Spreads the last step's elevation evenly over the steps after the first: an end elevation of
     * 0.5 over 11 steps gives 0.05 per step. The end elevation is read through device.arms[0]'s
     * reading of the last step. The finally block restores the earlier bias and elevations even if
     * the calculation throws, so only totalBias changes. An empty step array throws at the
     * last-step lookup.
     */
    @SuppressWarnings("WeakerAccess")
    double calculateCurrentBias()
    {
      double priorBias = getBias();
      double biasPerStep = 0;
      totalBias = 0.0;
      try
      {
        // Zeroing the bias first makes the end elevation the raw drift rather than what remains
        // after an earlier correction.
        setBias(0);
        recalculateElevations();
        Step[] steps = getSteps();
        Step lastStep = steps[steps.length - 1];
        Double lastElevation = device.arms[0].getReading(lastStep).elevation;
        if (lastElevation != null)
        {
          totalBias = lastElevation.doubleValue();
          biasPerStep = totalBias / (steps.length - 1);
        }
      }
      finally
      {
        setBias(priorBias);
        recalculateElevations();
      }
      return biasPerStep;
    }

    /**
     * Clears each reading's stored elevation and then asks it to calculate again, so a change of
     * bias reaches every step of this arm.
     */
    final void recalculateElevations()
    {
      eachReading(reading ->
      {

        reading.elevation = null;

        reading.calculateElevation();
      });
    }

    abstract Double calculateEN_15620_Class_200Tolerance();

    abstract double calculateEN_15620_Class_300Tolerance();

    abstract double calculateEN_15620_Class_300MaximumSlope();

    abstract Double calculateEN_15620_Class_400Tolerance();

    Double calculateTR34_FMTolerance()
    {
      return null;
    }

    boolean canNormalize()
    {
      return false;
    }

    /**
     * Converts the millimetre value from calculateTR34_DMMaximumSlopeInMillimetres to inches.
     */
    final double calculateTR34_DMMaximumSlope()
    {
      return Engineering.convertMillimetresToInches(calculateTR34_DMMaximumSlopeInMillimetres());
    }

    /**
     * The tolerance arrives in inches and is shown in millimetres; a zero base or a null tolerance
     * gives N/A.
     */
    String formatEN_15620Tolerance(Double tolerance)
    {
      if (getBase() == 0) return "N/A";
      if (tolerance == null) return "N/A";
      double millimetres = Engineering.convertInchesToMillimetres(tolerance);
      DecimalFormat millimetreInputFormat = Engineering.MILLIMETRE_INPUT_FORMAT;
      return Engineering.formatDoubleOrNull(millimetres, millimetreInputFormat);
    }

    /**
     * Needs no null check, since every arm returns the class 300 maximum slope as a primitive
     * double in inches.
     */
    String formatEN_15620_Class_300MaximumSlope()
    {
      double millimetres = Engineering.convertInchesToMillimetres(calculateEN_15620_Class_300MaximumSlope());
      DecimalFormat millimetreInputFormat = Engineering.MILLIMETRE_INPUT_FORMAT;
      return Engineering.formatDoubleOrNull(millimetres, millimetreInputFormat);
    }

    final RunRecord getRun()
    {
      return RunRecord.this;
    }

    abstract String getStandardCode();

    abstract int getProfileColor();
  }

  /**
   * Base records add nothing to the report.
   */
  void buildPropertyEReportForRunArm(@SuppressWarnings("unused") Report report)
  {
  }



  /**
   * The arms in the profileograph.
   */
  @SuppressWarnings("ComparableImplementedButEqualsNotOverridden")
  RunArm[] runArms = new RunArm[0];

  /**
   * Plain fields hold the run's descriptive data; settings that vary by key are kept in runStash
   * instead.
   */
  boolean include = true;
  String timeZone = "America/Los_Angeles";
  String project = "";
  /**
   * Holds "error" until calculateEN_15620Classification replaces it with a DM or FM class name.
   */
  String en_15620Classification = "error";
  /**
   * Per-run settings keyed by name; the put and get helpers below read and write it, and saveStash
   * persists its JSON text under id.
   */
  JSONObject runStash = Engineering.JSONRunStashConverter.newJSONAddress("");
  String telephone = "";
  String testLab = "";

  /**
   * Distance between steps in inches, as stepToFeet and getStraightEdgeSteps treat it; 12.0 is one
   * foot.
   */
  Double stepSize = 12.0;

  @SuppressWarnings("unused")
  Integer specifiedOverallValueFloorFlatness = null;
  @SuppressWarnings("unused")
  Integer specifiedOverallValueFloorLevelness = null;
  Integer longitudinalMinimumFmin = null;
  Integer transverseMinimumFmin = null;
  Integer minimumLocalValueFloorFlatness = null;
  @SuppressWarnings("unused")
  Integer minimumLocalValueFloorLevelness = null;
  String surface = null;
  String section = null;
  Double sectionLength = null;
  Double sectionWidth = null;
  double definedSlope = 0.0;
  @SuppressWarnings("unused")
  double transverseDefinedSlope = 0.0;
  double sensorSettleSeconds = 0.0;

  String surveyor = null;
  boolean engageMotor_ = true;

  /**
   * Wraps each selected standard's short name in a span and joins them with commas in roster
   * order, such as "<span>A</span>, <span>B</span>"; the capacity from the bit count is only a
   * size hint. With no standard selected the result is an empty string.
   */
  @SuppressWarnings("WeakerAccess")
  final String buildShortNames()
  {
    List<String> shortNames = new ArrayList<>(Integer.bitCount(standards));
    for (SurveyStandard standard : getSelectedStandards())
      shortNames.add("<span>" + standard.getShortName() + "</span>");
    return String.join(", ", shortNames);
  }

  /**
   * Writes the whole stash as JSON text for this record's id, so every earlier unsaved put goes
   * with it.
   */
  void saveStash()
  {
    getDatabase().putRunStash(id, runStash.toString());
  }

  DataAccessObject getDatabase()
  {
    return DataAccessObject.hostDatabase;
  }

  /**
   * Reports the last step's relative orientation; a null step array and an empty one give
   * different fixed texts.
   */
  @SuppressWarnings("WeakerAccess")
  String getCurrentOrientation()
  {
    Step[] steps = getSteps();
    if (steps == null) return "no steps";
    if (steps.length == 0) return "N/A";
    int currentStepIndex = steps.length - 1;
    Step lastStep = steps[currentStepIndex];
    return lastStep.getRelativeOrientation();
  }

  /**
   * Held in feet; defaults to 1.2 m converted to feet, about 3.937 ft. Like the other simple put
   * helpers, putShortGapSpacing does not persist.
   */
  double getShortGapSpacing()
  {
    return Engineering.getDouble(runStash, "Short Gap Spacing", Engineering.convertMetresToFeet(1.2));
  }

  void putShortGapSpacing(double shortGapSpacing)
  {
    Engineering.putDouble(runStash, "Short Gap Spacing", shortGapSpacing);
  }

  boolean populateRunName = false;

  /**
   * Defaults to 2.4 m in feet, about 7.874 ft.
   */
  double getLongGapSpacing()
  {
    return Engineering.getDouble(runStash, "Long Gap Spacing", Engineering.convertMetresToFeet(2.4));
  }

  void putLongGapSpacing(double longGapSpacing)
  {
    Engineering.putDouble(runStash, "Long Gap Spacing", longGapSpacing);
  }

  double getStraightEdgeLength()
  {
    return getDouble(STRAIGHT_EDGE_LENGTH_KEY);
  }

  void putStraightEdgeLength(double length)
  {
    putDouble(STRAIGHT_EDGE_LENGTH_KEY, length);
  }

  /**
   * Straight edge length is held in feet; it is converted to inches, divided by step size and
   * rounded to the nearest step: 10 ft is 120 in, or 10 steps of 12 in, and 10.5 ft gives 10.5
   * steps, rounded to 11.
   */
  @SuppressWarnings("unused")
  public int getStraightEdgeSteps()
  {
    return (int) Math.round(Engineering.convertFeetToInches(getStraightEdgeLength()) / stepSize);
  }

  @SuppressWarnings("unused")
  double getMaximumAllowedGap()
  {
    return getDouble(MAXIMUM_ALLOWED_GAP_KEY);
  }

  @SuppressWarnings("unused")
  void putMaximumAllowedGap(double gap)
  {
    putDouble(MAXIMUM_ALLOWED_GAP_KEY, gap);
  }

  /**
   * Snaps the distance to whole steps first, so the limit shown is what the steps really cover: 3
   * m at 12 in steps is 9.84 steps, rounded up to 10, i.e. 120 in, shown as 3.048. A zero distance
   * hands a null value to the formatter. Trailing zeros after a decimal point are then removed.
   */
  final String formatMetreLimit(int metres)
  {
    double inches = metresToOffset(metres) * stepSize;
    Double limitMetres = (inches == 0.0) ? null : Engineering.convertInchesToMillimetres(inches) / 1000.0;
    String limit = Engineering.removeRedundantPrecision(Engineering.formatPreciseDouble(limitMetres));
    if (limit.contains("."))
      while (limit.endsWith("0"))
        limit = limit.substring(0, limit.length() - 1);
    return limit;
  }

  final String formatStepSize()
  {
    DecimalFormat format = Engineering.DOUBLE_FORMAT;
    return Engineering.formatDoubleOrNull(device.maybeConvertShortUnitsToView(stepSize), format);
  }

  /**
   * Stored as "<number> <unit>"; unit m is converted to feet and any other unit is taken as feet
   * already. Example: "2 m" gives about 6.5617 ft and "3 f" gives 3. A value without a unit means
   * 1 m, and a zero spacing also falls back to 1 m in feet.
   */
  final double getWestEastSpacing()
  {
    String[] parts = Engineering.splitString(getString(WEST_EAST_SPACING_KEY, "1 m"), " ");
    double spacing;
    String unit;
    if (parts.length > 1)
    {
      spacing = Engineering.safelyParseDouble(parts[0]);
      unit = parts[1];
    }
    else
    {
      spacing = 1.0;
      unit = "m";
    }
    if (unit.equals("m")) spacing = Engineering.convertMetresToFeet(spacing);
    if (spacing == 0.0) return Engineering.convertMetresToFeet(1.0);
    return spacing;
  }

  /**
   * Same parsing and fallbacks as getWestEastSpacing, for the south-north key.
   */
  final double getSouthNorthSpacing()
  {
    String[] parts = Engineering.splitString(getString(SOUTH_NORTH_SPACING_KEY, "1 m"), " ");
    double spacing;
    String unit;
    if (parts.length > 1)
    {
      spacing = Engineering.safelyParseDouble(parts[0]);
      unit = parts[1];
    }
    else
    {
      spacing = 1.0;
      unit = "m";
    }
    if (unit.equals("m")) spacing = Engineering.convertMetresToFeet(spacing);
    if (spacing == 0.0) return Engineering.convertMetresToFeet(1.0);
    return spacing;
  }

  /**
   * True for metres, and also when the stored text has no unit part.
   */
  final boolean getWestEastSpacingMetrics()
  {
    String[] parts = Engineering.splitString(getString(WEST_EAST_SPACING_KEY, "1 m"), " ");
    if (parts.length > 1) return parts[1].equals("m");
    return true;
  }

  final boolean getSouthNorthSpacingMetrics()
  {
    String[] parts = Engineering.splitString(getString(SOUTH_NORTH_SPACING_KEY, "1 m"), " ");
    if (parts.length > 1) return parts[1].equals("m");
    return true;
  }

  /**
   * Returns the number as stored, or an empty string when the value has no unit part.
   */
  final String getWestEastSpacingString()
  {
    String[] parts = Engineering.splitString(getString(WEST_EAST_SPACING_KEY, "1 m"), " ");
    if (parts.length > 1) return parts[0];
    return "";
  }

  final String getSouthNorthSpacingString()
  {
    String[] parts = Engineering.splitString(getString(SOUTH_NORTH_SPACING_KEY, "1 m"), " ");
    if (parts.length > 1) return parts[0];
    return "";
  }

  /**
   * Writes the "<number> <unit>" form the getters parse, with f for feet.
   */
  final void putWestEastSpacing(String spacing, boolean metrics)
  {
    putString(WEST_EAST_SPACING_KEY, spacing + " " + (metrics ? "m" : "f"));
  }

  final void putSouthNorthSpacing(String spacing, boolean metrics)
  {
    putString(SOUTH_NORTH_SPACING_KEY, spacing + (metrics ? " m" : " f"));
  }

  final void setUseTrailerSteps(boolean useTrailerSteps)
  {
    putBoolean(USE_TRAILER_STEPS, useTrailerSteps);
  }

  /**
   * Defaults to true when unset; LongitudinalRunArm consults it only for profileographs.
   */
  final boolean useTrailerSteps()
  {
    return getBoolean(USE_TRAILER_STEPS, true);
  }

  final void putNormalize(@SuppressWarnings("SameParameterValue") boolean value)
  {
    putBoolean("Normalize", value);
  }

  /**
   * FLIP_Q devices always normalise; others follow the stored flag, which defaults to true.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  final boolean shouldNormalize()
  {
    return device.isFLIP_Q() || getBoolean("Normalize", true);
  }

  final void putInitialElevation(@SuppressWarnings("SameParameterValue") double elevation)
  {
    putDouble(INITIAL_ELEVATION_KEY, elevation);
  }

  /**
   * The stored elevation goes through the device's short-unit view conversion before formatting.
   */
  final String formatInitialElevation()
  {
    Double initialElevation = getInitialElevation();
    initialElevation = device.maybeConvertShortUnitsToView(initialElevation);

    DecimalFormat format = Engineering.DOUBLE_FORMAT;
    return Engineering.formatDoubleOrNull(initialElevation, format);
  }

  final double getInitialElevation()
  {
    return getDouble(INITIAL_ELEVATION_KEY);
  }

  final void putInitialEFElevation(double elevationInches)
  {
    putDouble(INITIAL_EF_ELEVATION_KEY, elevationInches);
  }

  final double getInitialEFElevation()
  {
    return getDouble(INITIAL_EF_ELEVATION_KEY);
  }

  /**
   * The stored value is in inches and is shown in millimetres.
   */
  final String formatInitialEFElevation()
  {
    double elevationMillimetres = Engineering.convertInchesToMillimetres(getInitialEFElevation());
    DecimalFormat format = Engineering.DOUBLE_FORMAT;
    return Engineering.formatDoubleOrNull(elevationMillimetres, format);
  }

  final void putProjectModified(Instant time)
  {
    setTimeStamp(PROJECT_MODIFIED_TIME_KEY, time);
  }

  /**
   * Stored as epoch milliseconds under the given key; getTimeStamp returns null when no value is
   * stored.
   */
  void setTimeStamp(@SuppressWarnings("SameParameterValue") String timeStampName,
                    @SuppressWarnings("SameParameterValue") Instant time)
  {
    putLong(timeStampName, time.toEpochMilli());
  }

  final Instant getProjectModifiedTime()
  {
    return getTimeStamp(PROJECT_MODIFIED_TIME_KEY);
  }

  @SuppressWarnings("UnusedReturnValue")
  Instant getTimeStamp(@SuppressWarnings("SameParameterValue") String timeStampName)
  {
    Long time = getLong(timeStampName);
    return (time == null) ? null : Instant.ofEpochMilli(time);
  }

  final void putLong(@SuppressWarnings("SameParameterValue") String key, @SuppressWarnings("SameParameterValue") long value)
  {
    Engineering.putLong(runStash, key, value);
  }

  final void putDouble(String key, double value)
  {
    Engineering.putDouble(runStash, key, value);
  }

  final double getDouble(String key)
  {
    return Engineering.getDouble(runStash, key);
  }

  final Double getDouble(String key, Double defaultValue)
  {
    return Engineering.getDouble(runStash, key, defaultValue);
  }

  @SuppressWarnings("SameParameterValue")
  final Long getLong(String key)
  {
    return Engineering.getLong(runStash, key);
  }

  @SuppressWarnings({"BoxedValueEquality", "SameParameterValue", "BooleanMethodIsAlwaysInverted"})
  Integer getInt(String key, Integer defaultValue)
  {
    return Engineering.getInt(runStash, key, defaultValue);
  }

  @SuppressWarnings("WeakerAccess")
  final void putString(@SuppressWarnings("SameParameterValue") String key,
                       @SuppressWarnings("SameParameterValue") String slug)
  {
    Engineering.putString(runStash, key, slug);
  }

  final String getString(String key, String defaultValue)
  {
    return Engineering.getString(runStash, key, defaultValue);
  }

  final void putBoolean(String key, boolean value)
  {
    Engineering.putBoolean(runStash, key, value);
  }

  final boolean getBoolean(String key, boolean defaultValue)
  {
    return Engineering.getBoolean(runStash, key, defaultValue);
  }

  /**
   * Step size must lie strictly between 249 mm (about 9.80 in) and 12.01 in: 12 in passes, 9.5 in
   * fails.
   */
  final boolean isStepSizeValidForFmin()
  {
    return (stepSize > Engineering.convertMillimetresToInches(249.0))
           && (stepSize < 12.01);
  }

  /**
   * DIN 18202 alone is enough; otherwise defect detection follows isTolerant.
   */
  final boolean detectsDefects()
  {
    return isTolerant() || useDIN_18202();
  }

  /**
   * Only the first arm's custom tolerance is checked; runArms holds at least one arm after any
   * constructor.
   */
  final boolean isTolerant()
  {
    return hasGrindTickets() || (getCustomTolerance(runArms[0]) != 0);
  }

  @SuppressWarnings("unused")
  final boolean hasGrindTickets()
  {
    return useACI_Fmin() || useTR34_DM() || useTR34_FM() || useEN_15620();
  }

  @SuppressWarnings("unused")
  final boolean usePropertyEAggregation()
  {
    return useTR34_FM() || useEN_15620_Class_400();
  }

  /**
   * Property E is needed for TR34 FM and for EN 15620 classes 300 and 400, but not class 200.
   */
  final boolean shouldCalculatePropertyE()
  {
    return useTR34_FM() || useEN_15620_Class_300() || useEN_15620_Class_400();
  }

  /**
   * Converts a distance in metres to a step count using the step size in millimetres. A fraction
   * under 0.001 is dropped and anything larger rounds up: at 12 in (304.8 mm) steps, 3.048 m gives
   * exactly 10, 3 m gives 9.84 and so 10, and 3.1 m gives 10.17 and so 11.
   */
  @SuppressWarnings("WeakerAccess")
  final int metresToOffset(double metres)
  {
    double stepSizeInMillimetres = Engineering.convertInchesToMillimetres(stepSize);
    double exactOffset = metres / stepSizeInMillimetres * 1000.0;
    double minimumOffset = Math.floor(exactOffset);
    if (exactOffset - minimumOffset < 0.001) return (int) minimumOffset;
    return (int) Math.ceil(exactOffset);
  }

  /**
   * Reads "Custom <device arm name> Tolerance" in inches; 0 means no custom tolerance, and that is
   * also the result when nothing is stored.
   */
  final double getCustomTolerance(RunArm runArm)
  {
    String key = "Custom " + runArm.getArm().getDeviceName() + " Tolerance";
    Double customToleranceInInches = getDouble(key, 0.0);
    return (customToleranceInInches != null) ? customToleranceInInches : 0;
  }

  /**
   * Only positive values are stored; zero or a negative value removes the key, which
   * getCustomTolerance then reads as 0.
   */
  final void putCustomTolerance(RunArm arm, double toleranceInInches)
  {
    String key = "Custom " + arm.getArm().getDeviceName() + " Tolerance";
    if (toleranceInInches > 0) putDouble(key, toleranceInInches);
    else runStash.remove(key);
  }

  /**
   * Returns the text unused when the minor tolerance exceeds the major one, and null otherwise or
   * when either is null.
   */
  static String undercut(Double majorTolerance, Double minorTolerance)
  {
    if ((majorTolerance == null) || (minorTolerance == null)) return null;
    if (minorTolerance > majorTolerance) return "unused";
    return null;
  }

  /**
   * Null if either input is null; an fMin of 0 returns 0.1 before any division. From 55 upward the
   * result is 3.9778 / fMin, so fMin 20 gives 0.19889. Below 55 a quadratic in the elevation is
   * divided by fMin × 1000: elevation 10 gives -40 + 439 + 2773.3 = 3172.3, and with fMin 25 the
   * result is 0.126892.
   */
  static Double _calculateFminMaximumSlope(@SuppressWarnings("SameParameterValue") Double elevationInches, Integer fMin)
  {
    if ((elevationInches == null) || (fMin == null)) return null;
    if (fMin == 0) return 0.1;

    if ((elevationInches >= 55))
    {

      double maximumSlopeFt = 3.9778 / fMin;
      return maximumSlopeFt;
    }

    double a = elevationInches * -0.4 * elevationInches;
    double b = elevationInches * 43.9;
    double c = 2773.3;
    double sigmaFlatFt = a + b + c;
    double maximumSlopeFt = sigmaFlatFt / (fMin * 1_000.0);
    return maximumSlopeFt;
  }

  final String getAddress()
  {
    return getString("address", "");
  }

  final void setAddress(String address)
  {
    putString("address", address);
  }

  /**
   * Section length goes through the device's long-unit conversion before formatting, and redundant
   * precision is then trimmed.
   */
  final String formatSectionLength(DecimalFormat format)
  {
    Double confinedSpaceLength = device.maybeConvertLongUnits(sectionLength);
    String textField = Engineering.formatDoubleOrNull(confinedSpaceLength, format);
    return Engineering.removeRedundantPrecision(textField);
  }

  final String formatSectionWidth(DecimalFormat format)
  {
    Double confinedSpaceWidth = device.maybeConvertLongUnits(sectionWidth);
    String textField = Engineering.formatDoubleOrNull(confinedSpaceWidth, format);
    return Engineering.removeRedundantPrecision(textField);
  }

  @SuppressWarnings("unused")
  final String formatRackingTopBeamHeight()
  {
    return device.formatLongUnits(rackingTopBeamHeight);
  }

  /**
   * Heights above 13 m give DM1, above 8 m DM2, otherwise DM3; the thresholds are strict, so
   * exactly 8 m gives DM3.
   */
  @SuppressWarnings("unused")
  final DefinedMovement getDefinedMovement()
  {
    if (rackingTopBeamHeight > Engineering.convertMetresToFeet(13.0)) return new DM1();
    if (rackingTopBeamHeight > Engineering.convertMetresToFeet(8.0)) return new DM2();
    return new DM3();
  }

  boolean sideShift = false;

  /**
   * A check mark character when side shift is on, a white square character otherwise.
   */
  @SuppressWarnings("unused")
  final String formatSideShift()
  {
    if (sideShift)
      return "\u2714";
    else
      return "\u2B1C";
  }

  /**
   * With side shift only two classes apply: under 4 m FM4, else FM3. Without it the thresholds are
   * inclusive, so exactly 8 m gives FM2 while getDefinedMovement gives DM3 for the same height.
   */
  final FloorClass getFloorClass()
  {
    if (sideShift)
    {
      if (rackingTopBeamHeight < Engineering.convertMetresToFeet(4.0)) return new FM4();
      return new FM3();
    }
    if (rackingTopBeamHeight >= Engineering.convertMetresToFeet(13.0)) return new FM1();
    if (rackingTopBeamHeight >= Engineering.convertMetresToFeet(8.0)) return new FM2();
    if (rackingTopBeamHeight >= Engineering.convertMetresToFeet(4.0)) return new FM3();
    return new FM4();
  }

  /**
   * Each subclass supplies fixed X and Z figures; the base scales X by the device's longitudinal
   * base and derives the squared Z from Z. getName returns the subclass's simple name, such as
   * DM2.
   */
  abstract class DefinedMovement
  {

    final String getName()
    {
      return this.getClass().getSimpleName();
    }

    /**
     * Scales the per-2000 figure to the longitudinal base in millimetres: DM2's 4.4 with a 120 in
     * (3048 mm) base gives 4.4 / 2000 × 3048 = 6.7056.
     */
    final double getDeeExx()
    {
      return _getDeeExx()
             / 2000.0
             * Engineering.convertInchesToMillimetres(device.longitudinalBase);
    }

    abstract double _getDeeExx();

    abstract double getDeeSquaredExx();

    final double getDeeZee()
    {
      return getZeeSlope();
    }

    abstract double getZeeSlope();

    /**
     * Three quarters of the Z figure: DM1's 1.3 gives 0.975.
     */
    final double getDeeSquaredZee()
    {
      return getDeeZee() * 0.75;
    }
  }

  final class DM1 extends DefinedMovement
  {

    @Override
    double _getDeeExx()
    {
      return 2.9;
    }

    @Override
    double getDeeSquaredExx()
    {
      return 1.5;
    }

    @Override
    double getZeeSlope()
    {
      return 1.3;
    }
  }

  final class DM2 extends DefinedMovement
  {

    @Override
    double _getDeeExx()
    {
      return 4.4;
    }

    @Override
    double getDeeSquaredExx()
    {
      return 2.0;
    }

    @Override
    double getZeeSlope()
    {
      return 2;
    }
  }

  final class DM3 extends DefinedMovement
  {

    @Override
    double _getDeeExx()
    {
      return 5.5;
    }

    @Override
    double getDeeSquaredExx()
    {
      return 2.5;
    }

    @Override
    double getZeeSlope()
    {
      return 2.5;
    }
  }

  /**
   * Takes its Fmin from transverseMinimumFmin and its TR34 DM figures from the Z values; it has no
   * class 200 or class 400 tolerance.
   */
  final class TransverseRunArm extends RunArm
  {

    @Override
    Integer getMinimumFmin()
    {
      return transverseMinimumFmin;
    }

    @Override
    double calculateTR34_DMToleranceInMillimetres()
    {
      return getDefinedMovement().getDeeZee();
    }

    @Override
    double calculateTR34_DMMaximumSlopeInMillimetres()
    {
      return getDefinedMovement().getDeeSquaredZee();
    }

    @Override
    Double calculateEN_15620_Class_200Tolerance()
    {
      return null;
    }

    @Override
    double calculateEN_15620_Class_300Tolerance()
    {
      // Same strict 13 m and 8 m thresholds as getDefinedMovement, each scaled to the transverse
      // base.
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(13.0))
        return scaleToBase(0.051);
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(8.0))
        return scaleToBase(0.079);
      return scaleToBase(0.098);
    }

    @Override
    double calculateEN_15620_Class_300MaximumSlope()
    {
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(13.0))
        return Engineering.convertMillimetresToInches(1.0);
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(8.0))
        return Engineering.convertMillimetresToInches(1.5);
      return Engineering.convertMillimetresToInches(1.9);
    }

    /**
     * Multiplies the per-metre figure by the transverse base in inches and divides by 1000 mm in
     * inches (about 39.37): 0.098 with a 24 in base gives about 0.0597.
     */
    @SuppressWarnings("WeakerAccess")
    double scaleToBase(double milimetresAtFoot)
    {
      return milimetresAtFoot * device.transverseBase / Engineering.convertMillimetresToInches(1000.0);
    }

    @Override
    Double calculateEN_15620_Class_400Tolerance()
    {
      return null;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    String getStandardCode()
    {
      return "Z";
    }

    @Override
    int getProfileColor()
    {
      // Opaque ARGB colour 0xff00008b.
      return 0xff000000 + 0x0000008b;
    }
  }

  /**
   * The only arm kind that stores a bias, can normalise and has class 200 and class 400
   * tolerances.
   */
  final class LongitudinalRunArm extends RunArm
  {

    @Override
    boolean useTrailerSteps()
    {
      // Only profileographs can exclude trailer steps; other devices always use them.
      if (!device.isProfileograph()) return true;
      return RunRecord.this.useTrailerSteps();
    }

    @Override
    boolean canNormalize()
    {
      return device.isProfileograph();
    }

    @Override
    Integer getMinimumFmin()
    {
      return longitudinalMinimumFmin;
    }

    @Override
    double calculateTR34_DMToleranceInMillimetres()
    {
      return getDefinedMovement().getDeeExx();
    }

    @Override
    double calculateTR34_DMMaximumSlopeInMillimetres()
    {
      return getDefinedMovement().getDeeSquaredExx();
    }

    @Override
    Double calculateTR34_FMTolerance()
    {
      return Engineering.convertMillimetresToInches(15.0);
    }

    /**
     * Interpolates linearly from 15 mm at 150 m to 20 mm at 250 m of section length (held in
     * feet), clamped outside that span: 200 m gives 17.5 mm, about 0.689 in. No section length
     * gives null.
     */
    @Override
    Double calculateEN_15620_Class_200Tolerance()
    {
      if (sectionLength == null) return null;

      double sectionLengthLowerLimit = Engineering.convertMetresToFeet(150.0);
      double sectionLengthUpperLimit = Engineering.convertMetresToFeet(250.0);
      double maximumInches = Engineering.convertMillimetresToInches(20.0);
      double minimumInches = Engineering.convertMillimetresToInches(15.0);

      if (sectionLength > sectionLengthUpperLimit) return maximumInches;
      if (sectionLength < sectionLengthLowerLimit) return minimumInches;

      return minimumInches + ((maximumInches - minimumInches)
                              * ((sectionLength - sectionLengthLowerLimit) / (sectionLengthUpperLimit - sectionLengthLowerLimit)));
    }

    @Override
    double calculateEN_15620_Class_300Tolerance()
    {
      // Side effect: each call sets the class 400 standard's maximum property E standard deviation
      // to 3.25, which buildMaximumPropertyE then finds already set.
      en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 3.25;
      double deeInMillimetres = getDefinedMovement().getDeeExx();
      double inches = Engineering.convertMillimetresToInches(deeInMillimetres);
      return inches;
    }

    @Override
    double calculateEN_15620_Class_300MaximumSlope()
    {
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(13.0))
        return Engineering.convertMillimetresToInches(1.5);
      if (rackingTopBeamHeight > Engineering.convertMetresToFeet(8.0))
        return Engineering.convertMillimetresToInches(2.0);
      return Engineering.convertMillimetresToInches(2.5);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    String getStandardCode()
    {
      return "X";
    }

    @Override
    Double calculateEN_15620_Class_400Tolerance()
    {
      return Engineering.convertMillimetresToInches(15.0);
    }

    /**
     * A zero bias removes the key instead of storing 0, so the stash only ever holds a non-zero
     * bias.
     */
    @Override
    void setBias(double bias)
    {
      if (bias == 0)
      {
        if (runStash.has(BIAS_KEY)) runStash.remove(BIAS_KEY);
        return;
      }

      putDouble(BIAS_KEY, bias);
    }

    @Override
    double getBias()
    {
      // Read from the run's stash under BIAS_KEY, shared by every longitudinal arm of the run.
      return RunRecord.this.getDouble(BIAS_KEY);
    }

    @Override
    int getProfileColor()
    {
      // Opaque ARGB colour 0xff8b0000.
      return 0xff000000 + 0x008b0000;
    }
  }

  void build1155FlatnessStatistics(@SuppressWarnings("unused") Report report, String code, String title)
  {

  }

  void build1155LevelnessStatistics(@SuppressWarnings("unused") Report report, String code, String title)
  {

  }

  /**
   * Base records report no property E values; the F lists, section E lists and the 95th percentile
   * F value below are likewise empty or 0.0.
   */
  List<Double> calculatePropertiesE()
  {
    return new ArrayList<>(0);
  }

  /**
   * A zero maximum means nothing has set it yet, so classification runs to fill it in; nothing is
   * reported while it stays at or below zero. In analyze mode the measured standard deviation is
   * then computed and shown with its failure class, or N/A when none is available.
   */
  void buildMaximumPropertyE(@SuppressWarnings("unused") Report report)
  {
    if (en_15620_Class_400Standard.maximumPropertyEStandardDeviation == 0) calculateEN_15620Classification();
    if (en_15620_Class_400Standard.maximumPropertyEStandardDeviation > 0)
    {
      buildMaximumPropertyEStandardDeviation(report, "Property E Standard Deviation");
      if (report.isAnalyze())
      {
        en_15620_Class_400Standard.calculatePropertyEStandardDeviation();
        if (en_15620_Class_400Standard.propertyEStandardDeviation != null)
          report.buildClassLabelOutputPlusRaw("Property E Standard Deviation",
                                              en_15620_Class_400Standard.getFailureClass(),
                                              Engineering.formatPreciseStandardDeviation(en_15620_Class_400Standard.propertyEStandardDeviation),
                                              "E<sub>SD</sub> mm");
        else
          report.buildLabelOutput("Property E Standard Deviation", "N/A");
      }
    }
  }

  void buildMaximumPropertyEStandardDeviation(Report report, String slug)
  {
    report.buildClassLabelOutputPlusRaw("Maximum " + slug,
                                        null,
                                        Engineering.formatMillimetres(en_15620_Class_400Standard.maximumPropertyEStandardDeviation),
                                        "E<sub>SD</sub> mm");
  }

  void buildPropertyFReportForTR34_FM(@SuppressWarnings("unused") Report report)
  {
  }

  /**
   * An empty database key puts the device name in front of the project name.
   */
  final String getCombinedTestSectionReportTitle()
  {
    if (getDatabaseKey().isEmpty())
      return device.name + " " + project + " Combined Test Sections";
    else
      return project + " Combined Test Sections";
  }

  List<Double> calculatePropertiesF()
  {
    return new ArrayList<>(0);
  }


  Double calculateNinetyFifthPercentilePropertyF()
  {
    return 0.0;
  }

  /**
   * Truncates size × 0.95: 20 gives 19, 10 gives 9 (9.5 cut down), and 1 or 0 gives 0.
   */
  @SuppressWarnings("WeakerAccess")
  static int calculateNinetyFifthPercentileIndex(int size)
  {
    final double coverage = 0.95;

    final int index = (int) (size * coverage);
    return index;
  }

  /**
   * getName takes the text after the first $ of the binary class name, so RunRecord$FM2 gives FM2;
   * this relies on subclasses nested directly in RunRecord.
   */
  abstract static class FloorClass
  {

    final String getName()
    {
      return Engineering.splitString(getClass().getName(), "$")[1];
    }

    abstract double getMaximum95thPercentilePropertyE();

    abstract double getMaximum95thPercentilePropertyF();

  }

  /**
   * FM1 to FM4 hold fixed 95th-percentile limits that loosen from FM1 to FM4: 4.5 to 10 for
   * property E and 1.8 to 2.4 for property F.
   */
  @SuppressWarnings("WeakerAccess")
  static final class FM1 extends FloorClass
  {

    @Override
    double getMaximum95thPercentilePropertyE()
    {
      return 4.5;
    }

    @Override
    double getMaximum95thPercentilePropertyF()
    {
      return 1.8;
    }
  }

  @SuppressWarnings("WeakerAccess")
  static final class FM2 extends FloorClass
  {

    @Override
    double getMaximum95thPercentilePropertyE()
    {
      return 6.5;
    }

    @Override
    double getMaximum95thPercentilePropertyF()
    {
      return 2.0;
    }
  }

  @SuppressWarnings("WeakerAccess")
  static final class FM3 extends FloorClass
  {

    @Override
    double getMaximum95thPercentilePropertyE()
    {
      return 8.0;
    }

    @Override
    double getMaximum95thPercentilePropertyF()
    {
      return 2.2;
    }
  }

  @SuppressWarnings("WeakerAccess")
  static final class FM4 extends FloorClass
  {

    @Override
    double getMaximum95thPercentilePropertyE()
    {
      return 10;
    }

    @Override
    double getMaximum95thPercentilePropertyF()
    {
      return 2.4;
    }
  }

  /**
   * Base records have no recipient run and are never join donors.
   */
  Run getRecipientRun()
  {
    return null;
  }

  boolean isJoinDonor()
  {
    return false;
  }

  /**
   * Picks a class name and the class 400 maximum standard deviation from side shift, the class 300
   * selection and racking top beam height. Side shift with class 400 gives FM3 and 4. Otherwise
   * under 8 m gives DM3 with 3.25 or FM3 with 4; under 13 m gives DM2 or FM2, both 3.25; from 13 m
   * gives DM1 with 3.25 or FM1 with 2.25. Example: 10 m without class 300 gives FM2 and 3.25.
   */
  final void calculateEN_15620Classification()
  {
    if (sideShift && useEN_15620_Class_400())
    {
      en_15620Classification = "FM3";
      en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 4;
    }
    else
    {
      if (rackingTopBeamHeight < Engineering.convertMetresToFeet(8.0))
      {
        if (useEN_15620_Class_300())
        {
          en_15620Classification = "DM3";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 3.25;
        }
        else
        {
          en_15620Classification = "FM3";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 4;
        }
      }
      else if (rackingTopBeamHeight < Engineering.convertMetresToFeet(13.0))
      {
        if (useEN_15620_Class_300())
        {
          en_15620Classification = "DM2";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 3.25;
        }
        else
        {
          en_15620Classification = "FM2";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 3.25;
        }
      }
      else
      {
        if (useEN_15620_Class_300())
        {
          en_15620Classification = "DM1";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 3.25;
        }
        else
        {
          en_15620Classification = "FM1";
          en_15620_Class_400Standard.maximumPropertyEStandardDeviation = 2.25;
        }
      }
    }
  }

  List<Double> calculateSectionPropertiesE(@SuppressWarnings("SameParameterValue") int standardBit)
  {
    return new ArrayList<>(0);
  }

  /**
   * Preview reports show slope defects even when detection is off.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  boolean showSlopeDefects(Report report)
  {
    return detectSlopeDefects || report.isPreview();
  }

  /**
   * 25 steps of 12 in is 300 in, or 25 ft.
   */
  final double stepToFeet(double step)
  {
    double inches = step * stepSize;
    return Engineering.convertInchesToFeet(inches);
  }

  /**
   * Replaces any existing arms with the FLIP_Q layout: four longitudinal arms at indices 0 to 3
   * and a transverse arm at 4.
   */
  void createFLIP_QRunArms()
  {
    runArms = Arrays.copyOf(runArms, 0);
    new LongitudinalRunArm();
    new LongitudinalRunArm();
    new LongitudinalRunArm();
    new LongitudinalRunArm();
    new TransverseRunArm();
  }

}
