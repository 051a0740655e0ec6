/*
 * Models one survey run: its device, its steps, its run arms, the drive state used while it
 * records (Robotics), and the comparison and join context used while it reports (Analytics). A new
 * run is built by createRun. A stored run is prepared for reporting by loadRecords or
 * reloadRecords, which load the device, rebuild the arms, load the steps and then compute per-arm
 * extremes. While loading, the steps of joined donor runs are placed into this run's step array at
 * their saved offsets. Comparisons and joins are kept as string entries in the run stashes and are
 * read back by the donor loaders. The report builders derive percentiles, ASTM E1155 statistics
 * and DIN 18202 differences from the loaded steps.
 */
package com.talvalix.planarinfinity;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The steps array is the working copy that loadSteps replaces on each load, and join donors may
 * write their steps into it. Analytics is null on a plain run, and many methods treat that as
 * having no comparisons and an empty database key.
 */
final class Run extends RunRecord implements Chore.Cargo {
	/**
	 * Holds the parsed form of compareOffset; setComparisonOffset clears it so the next
	 * getViewCompareOffset parses the new string.
	 */
	Double viewCompareOffset;
	/**
	 * Set only by loadRecords, and only when this run is a join donor.
	 */
	RunLink joinRecipientRunLink;
	/**
	 * Holds the section's Property E values from the last
	 * calculateSectionNinetyFifthPercentilePropertyE call, sorted by absolute value.
	 */
	List<Double> propsE;
	Robotics robotics;
	/**
	 * May be null before steps are loaded; addStep and getLastStep both accept that case.
	 */
	Step[] steps;

	/**
	 * Stored in a donor's stash; while the key is present, isJoinDonor is true and the value names
	 * the run that receives the donor's steps.
	 */
	static final String JOIN_RECIPIENT_RUN_ID_KEY = "join_recipient_run_id";

	/**
	 * Writes into this run's stash only; saveStash must follow for the value to be stored.
	 */
	void putJoinRecipientRunId(long joinRecipientRunID) { putLong(JOIN_RECIPIENT_RUN_ID_KEY, joinRecipientRunID); }

	/**
	 * Returns "Error" when putCollectingVersion was never called, for example when createRun was
	 * given a null build.
	 */
	String getCollectingVersion() { return getString(COLLECTING_VERSION_KEY, "Error"); }

	public static final String COLLECTING_VERSION_KEY = "Collecting Version";

	Run() {
	}

	Run(Device d) {
		super(d);
	}

	/**
	 * Builds a new, not-yet-stored Run by reading a record with getRunById, passing the project's
	 * id, and reusing it as a template. A FLIP-Q run gets a freshly inserted device of its own,
	 * while other runs share currentDevice. The arms are created for the device type, build
	 * information is stamped when a build is supplied, and Robotics is created last.
	 */
	static Run createRun(String runName, Device currentDevice, Project currentProject, String build) {
		Run run = DataAccessObject.hostDatabase.getRunById(currentProject.id);
		// The template's id is cleared so the returned object does not carry the template record's
		// identity; generateComparisonTitle returns an empty title for a run whose id is 0.
		run.id = 0L;
		run.timeZone = TimeZone.getDefault().getID();
		if (currentDevice.isFLIP_Q()) {
			// A FLIP-Q Run gets its own copy of the device.
			Device device = DataAccessObject.hostDatabase.getDevice(currentDevice.id);
			device.id = 0L;
			long deviceId = DataAccessObject.hostDatabase.insertDevice(device);
			device = DataAccessObject.hostDatabase.getDevice(deviceId);
			run.device = device;
			run.deviceId = device.id;
		} else {
			run.device = currentDevice;
			run.deviceId = currentDevice.id;
		}
		run.name = runName;
		run.steps = new Step[]{};

		// The arm object is created only for the side effect of its constructor, and the reference
		// is discarded.
		if (currentDevice.isProfileograph()) {
			run.new TransverseRunArm();
		} else if (currentDevice.isFLIP_Q()) {
			run.createFLIP_QRunArms();
		}

		// With a null build, no Build or Collecting Version entry is written, so getBuild returns
		// null and getCollectingVersion returns "Error".
		if (build != null) {
			run.putBuild(build);
			run.putCollectingVersion();
		}

		// Robotics must come after the device and arms are set, because its constructor reads
		// device and, for FLIP-Q, iterates runArms.
		run.robotics = run.new Robotics();

		return run;
	}

	void putCollectingVersion() { putString(COLLECTING_VERSION_KEY, RunReport.currentVersion); }

	static final String BALANCE_SCALES = "⚖";
	static final String IMPORT_DATE_KEY = "Import Date";
	static final String CUSTOM_RUN_LENGTH_KEY = "Custom Run Length";

	/**
	 * Checks whether this run can be joined to other. It returns null when the two runs match, or
	 * else a message for the first difference found, starting "Run <name> ". Because the checks
	 * run in a fixed order, only the earliest mismatch is reported. Doubles are compared with
	 * Engineering.doubleEquality, and the boxed specification values are compared with
	 * Objects.equals, so two nulls count as equal.
	 */
	String canJoin(RunRecord other) {
		final String message = "Run " + name + " ";

		if (!this.section.equalsIgnoreCase(other.section)) return message + "is not in Section " + other.section + ".";
		if (!this.surface.equalsIgnoreCase(other.surface)) return message + "is not in Surface " + other.surface + ".";
		if (!this.project.equalsIgnoreCase(other.project)) return message + "is not in Project " + other.project + ".";

		// A run without steps, or one that is not included, cannot be joined, whatever its
		// settings.
		if (steps.length == 0) return message + "has no Steps.";

		if (!include) return message + "is not included.";

		Device device2 = other.device;
		Device.HardwareType currentHardwareType = device2.hardwareType;

		if (device.hardwareType != currentHardwareType)
			return message + "does not use hardware type " + device2.convertHardwareTypeToString() + ".";

		if (!Engineering.doubleEquality(stepSize, other.stepSize))
			return message + "does not have a Step Size of " + other.formatStepSize() + " " + device2.getShortUnit() + ".";

		// The longitudinal base is compared only when other's first arm has a sensor.
		if (device2.arms[0].hasSensor() && !Engineering.doubleEquality(device.arms[0].getBase(), device2.arms[0].getBase()))
			return message + "does not have a Longitudinal Base of " + device2.arms[0].formatBase(Engineering.GENERAL_FORMAT) + " " + device2.getShortUnit() + ".";

		// Equal arm counts are required before index 1 is read on both arm arrays in the
		// transverse base check.
		if (device2.arms.length != device.arms.length)
			return message + "does not have the same number of arms.";

		if (device2.arms.length > 1 && device2.arms[1].hasSensor() && !Engineering.doubleEquality(device.arms[1].getBase(), device2.arms[1].getBase()))
			return message + "does not have a Transverse Base of " + device2.arms[1].formatBase(Engineering.GENERAL_FORMAT) + " " + device2.getShortUnit() + ".";

		// standards is compared as a whole value, so any difference in the selected standards
		// fails. The span tags are stripped from the short names for the message.
		if (this.standards != other.standards)
			return message + "does not use standard " + Engineering.replaceString(Engineering.replaceString(other.buildShortNames(), "<span>", ""), "</span>", "") + ".";

		if (!Objects.equals(longitudinalMinimumFmin, other.longitudinalMinimumFmin))
			return message + "does not have a Longitudinal Minimum F-min of " + other.longitudinalMinimumFmin + ".";

		if (!Objects.equals(transverseMinimumFmin, other.transverseMinimumFmin))
			return message + "does not have a Transverse Minimum F-min of " + other.transverseMinimumFmin + ".";

		if (!Engineering.doubleEquality(rackingTopBeamHeight, other.rackingTopBeamHeight))
			return message + "does not have a Racking Top Beam Height of " + other.formatRackingTopBeamHeight() + " " + other.device.getLongUnit() + ".";

		if (sideShift != other.sideShift)
			return message + "does not have a Side Shift of " + other.formatSideShift() + ".";

		if (!Objects.equals(specifiedOverallValueFloorFlatness, other.specifiedOverallValueFloorFlatness))
			return message + "does not have a Specified Overall Floor Flatness of " + other.specifiedOverallValueFloorFlatness + ".";

		if (!Objects.equals(specifiedOverallValueFloorLevelness, other.specifiedOverallValueFloorLevelness))
			return message + "does not have a Specified Overall Floor Levelness of " + other.specifiedOverallValueFloorLevelness + ".";

		if (!Objects.equals(minimumLocalValueFloorFlatness, other.minimumLocalValueFloorFlatness))
			return message + "does not have a Minimum Local Floor Flatness of " + other.minimumLocalValueFloorFlatness + ".";

		if (!Objects.equals(minimumLocalValueFloorLevelness, other.minimumLocalValueFloorLevelness))
			return message + "does not have a Minimum Local Floor Levelness of " + other.minimumLocalValueFloorLevelness + ".";

		if (!Engineering.doubleEquality(sectionLength, other.sectionLength))
			return message + "does not have a Section Length of " + other.formatSectionLength(Engineering.GENERAL_FORMAT) + " " + other.device.getLongUnit() + ".";

		if (!Engineering.doubleEquality(sectionWidth, other.sectionWidth))
			return message + "does not have a Section Width of " + other.formatSectionWidth(Engineering.GENERAL_FORMAT) + " " + other.device.getLongUnit() + ".";

		if (!Engineering.doubleEquality(definedSlope, other.definedSlope))
			return message + "does not have a Defined Slope of " + other.runArms[0].formatDefinedSlope() + " " + other.device.getShortUnit() + ".";

		// Sensor presence on the first run arm must match in both directions; each direction has
		// its own message.
		if (this.runArms[0].hasSensor() && !other.runArms[0].hasSensor())
			return message + "has a Longitudinal Arm.";

		if (!this.runArms[0].hasSensor() && other.runArms[0].hasSensor())
			return message + "has no Longitudinal Arm.";

		// The transverse arm is compared only for a profileograph with a second run arm. A null
		// second arm on other skips both checks.
		if (device.isProfileograph() && this.runArms[1] != null) {
			if (this.runArms[1].hasSensor() && other.runArms[1] != null && !other.runArms[1].hasSensor())
				return message + "has a Transverse Arm.";

			if (!this.runArms[1].hasSensor() && other.runArms[1] != null && other.runArms[1].hasSensor())
				return message + "has no Transverse Arm.";
		}

		return null;
	}

	/**
	 * For example, a FLIP run named "Bias 2" returns true; the match ignores case, and a non-FLIP
	 * device or a null name returns false.
	 */
	boolean isBiasRun() {
		if (name == null) return false;
		return device.isFLIP() && name.toLowerCase().contains("bias");
	}

	/**
	 * Compares the donor's stored recipient id with this run's id; the null check comes first so
	 * the Long is unboxed only when present.
	 */
	boolean isJoined(Run donorRun) {
		Long recipientRunId = donorRun.getJoinRecipientRunID();
		return recipientRunId != null && recipientRunId == id;
	}

	@Deprecated
	Run getDonorRun() {
		// Returns slot 0 of the donor slots, or null when there is no analytics.
		if (analytics != null) return analytics.getAnalyticDonorRun();
		return null;
	}

	static final String RUN_LENGTH_KEY = "Run Length";
	static final String COMPARE_OFFSET = "compare_offset_";
	static final String REVERSE_CODE = "reverse_";

	/**
	 * Counts the occupied slots among the ten analytic donor slots; empty slots are skipped
	 * wherever they appear, so the slots need not be filled in order.
	 */
	int getDonorCount() {
		if (analytics == null) return 0;
		if (analytics.analyticDonorRuns == null) return 0;

		Run[] analyticDonorRuns = analytics.analyticDonorRuns;

		int count = 0;

		for (Run analyticDonorRun : analyticDonorRuns) {
			if (analyticDonorRun != null) count++;
		}

		return count;
	}

	/**
	 * Without analytics, the run is its own recipient.
	 */
	@Override
	Run getRecipientRun() {
		if (analytics != null) return analytics.recipientRun;
		return this;
	}

	/**
	 * The normalized step count is stored on the first run arm, so runArms[0] must exist.
	 */
	int getNormalizedStepCount() { return runArms[0].normalizedStepCount; }

	void setNormalizedStepCount(int normalizedStepCount) { runArms[0].normalizedStepCount = normalizedStepCount; }

	/**
	 * Grows the array by one on each call, copying all existing entries. For example, with 3 steps
	 * the new array has length 4 and the step goes to index 3.
	 */
	void addStep(Step step) {
		if (steps == null) steps = new Step[]{};
		int stepsLength = steps.length;

		steps = Arrays.copyOf(steps, stepsLength + 1);
		steps[stepsLength] = step;
	}

	/**
	 * Only loads the device, not the steps.
	 * For steps, use loadRecords();
	 */
	void loadDevice() {
		// Loads only when no device is set. The arms for the device type are added only when the
		// device is newly loaded and was found.
		if (device == null) {
			device = getDatabase().getDevice(deviceId);
			if (device != null) {
				if (device.isProfileograph()) {
					new TransverseRunArm();
				} else if (device.isFLIP_Q()) {
					createFLIP_QRunArms();
				}
			}
		}
	}

	/**
	 * Reuses the device of a matching run when one is already loaded.
	 */
	void reloadDevice(Run[] runs) {
		// Reuses the device of a loaded run that has the same deviceId and the same database key,
		// which avoids a database read. Only the profileograph transverse arm is added on this
		// path; when no match is found, loadDevice handles both device types.
		for (Run run : runs) {
			if (run != null && run.device != null && run.deviceId == deviceId && run.getDatabaseKey().equals(getDatabaseKey())) {
				device = run.device;
				if (device.isProfileograph()) new TransverseRunArm();
				return;
			}
		}

		loadDevice();
	}

	/**
	 * Load everything required for report generation.
	 */
	void loadRecords(String databaseKey) {
		// Analytics is created only when missing, so an existing database key is kept. The device
		// must be loaded before the steps, because maybeJoinSteps reads device for the reading
		// layout.
		if (analytics == null) analytics = new Analytics(databaseKey);

		loadDevice();
		loadAndAnalyzeSteps();

		if (isJoinDonor())
			joinRecipientRunLink = getDatabase().getRunLink(getJoinRecipientRunID());
	}

	/**
	 * Builds the section map once for an isopleth run; a non-null sectionMap skips all of the
	 * work. The run names are parsed into west-east and south-north dicers, and the map is built
	 * only when at least one dicer found runs.
	 */
	void maybePreloadSection() {
		if (useIsopleth() && analytics.sectionMap == null) {
			analytics.findAndLoadAllRunsInSection();
			List<Run> sectionRuns = Arrays.asList(analytics.sectionRuns);

			WestEastDicer weDicer = new WestEastDicer("WE", sectionRuns);
			SouthNorthDicer snDicer = new SouthNorthDicer("SN", sectionRuns, weDicer);

			weDicer.parseRunNames();
			snDicer.parseRunNames();

			if (!sectionRuns.isEmpty() && (weDicer.runs.length >= 1 || snDicer.runs.length >= 1)) {
				weDicer.weDicer.calculateBoundingBiasAndRelevel();
				analytics.sectionMap = new SectionMap(null, weDicer, snDicer);

				if (analytics.sectionMap.weDicer.errorMessage == null) {
					analytics.sectionMap.weDicer.getBoundingPerimeter();
					// Spreads the total perimeter bias evenly over perimeter minus 4 positions.
					// For example, a total bias of 4.0 with a perimeter of 12 gives 0.5 to each.
					double averagePerimeterBias = analytics.sectionMap.weDicer.totalPerimeterBias / (analytics.sectionMap.weDicer.perimeter - 4);
					IDicer.applyPerimeterBias(analytics.sectionMap.weDicer, averagePerimeterBias);
				}

				// With legs present, each dicer is releveled from a leg run, using the west leg's
				// west-east spacing or the south leg's south-north spacing converted from feet to
				// metres.
				if (analytics.sectionMap.weDicer.hasLegs()) {
					Run wLegRun = analytics.sectionMap.weDicer.leg4Run;
					Run sLegRun = analytics.sectionMap.weDicer.leg1Run;
					double wLongitudinalDistanceToRun = Engineering.convertFeetToMetres(wLegRun.getWestEastSpacing());
					double sTransverseDistanceToRun = Engineering.convertFeetToMetres(sLegRun.getSouthNorthSpacing());

					analytics.sectionMap.weDicer.relevelRuns(wLegRun, wLongitudinalDistanceToRun);
					analytics.sectionMap.snDicer.relevelRuns(sLegRun, sTransverseDistanceToRun);
				}

			}
		}
	}

	/**
	 * Like loadRecords, but takes devices and section runs from projectRuns instead of querying
	 * the database. The arms are emptied and rebuilt for the device type before the steps are
	 * loaded.
	 */
	void reloadRecords(String databaseKey, Run[] projectRuns) {
		if (analytics == null) analytics = new Analytics(databaseKey);

		reloadDevice(projectRuns);
		// Copying to length 0 empties runArms, so the arm constructors called next start from an
		// empty array.
		runArms = Arrays.copyOf(runArms, 0);
		if (device.isFLIP_Q()) createFLIP_QRunArms();
		else {
			new LongitudinalRunArm();
			if (device.isProfileograph()) new TransverseRunArm();
		}

		loadAndAnalyzeSteps();

		// Concatenating with "" turns a null field into the string "null", so a run with a null
		// section never throws here. The result can include this run itself when it appears in
		// projectRuns.
		analytics.sectionRuns = Arrays.stream(projectRuns).filter(r -> r != null
				&& ("" + r.section).equalsIgnoreCase(section)
				&& ("" + r.surface).equalsIgnoreCase(surface)
				&& ("" + r.project).equalsIgnoreCase(project)
		).toArray(Run[]::new);
	}

	/**
	 * The steps must be loaded before calculateStatistics, because the arm extremes are computed
	 * from them.
	 */
	void loadAndAnalyzeSteps() {
		loadSteps();
		calculateStatistics();
	}

	/**
	 * These flags are static, so one setting applies to every Run.
	 */
	@Deprecated
	static boolean orderStepsByTimeStamp;
	static boolean subtractLongitudinalBase;

	void loadSteps() {
		// Join donors are merged only when this run is included, because include is passed as the
		// recurse flag.
		maybeJoinSteps(include, this, 0);
		analyzeSteps();
	}

	/**
	 * Loads this run's steps, cuts them to the recipient's custom run length, and gives each step
	 * the readings its device needs. When recursing, it then loads the join donor runs and writes
	 * their steps into this run's array at each donor's offset. recursionLevel limits how deeply
	 * donors of donors are followed.
	 */
	void maybeJoinSteps(boolean recurse, Run recipientRun, int recursionLevel) {
		if (Run.orderStepsByTimeStamp) {
			steps = getDatabase().findSteps(id);
		} else {
			steps = getDatabase().findStepsOld(id);
			for (Step step : steps) step.run = this;

			// A FLIP loop's closing step shares the first step's time stamp; move it to the front.
			if (steps.length > 1 && device.isFLIP()) {
				if (steps[steps.length - 1].timeStamp.toEpochMilli() == steps[0].timeStamp.toEpochMilli()) {
					// The closing step is moved to the front only when its first reading's
					// elevation is zero; a matching time stamp alone is not enough.
					if (Engineering.doubleEquality(steps[steps.length - 1].readings[0].cookElevation(), 0.0d)) {
						Step loopStep = steps[steps.length - 1];
						for (int i = steps.length - 1; i > 0; i--)
							steps[i] = steps[i - 1];
						steps[0] = loopStep;
					}
				}
			}
		}

		// The custom length is read from recipientRun, so donor steps are cut by the recipient's
		// setting. For example, a custom length of 50 with 80 loaded steps keeps 50; a value of 0
		// or at least the step count leaves the array as loaded.
		int effectiveRunLength = recipientRun.getInt(CUSTOM_RUN_LENGTH_KEY, steps.length);

		if (effectiveRunLength > 0 && effectiveRunLength < steps.length)
			steps = Arrays.copyOf(steps, effectiveRunLength);

		for (Step step : steps) {
			step.run = this;
			step.setRecipientRun(recipientRun);

			// A profileograph step gains a transverse reading. A FLIP-Q step has its readings
			// replaced by a fixed layout in this order: longitudinal, three extra longitudinal,
			// transverse.
			if (device.isProfileograph()) {
				step.new TransverseReading();
			} else if (device.isFLIP_Q()) {
				step.readings = Arrays.copyOf(step.readings, 0);
				step.new LongitudinalReading();
				step.new ExtraLongitudinalReading();
				step.new ExtraLongitudinalReading();
				step.new ExtraLongitudinalReading();
				step.new TransverseReading();
			}
		}

		// A non-recursing call leaves analytics.joinDonorRuns untouched and loads no donors.
		if (!recurse) return;

		// An empty donor list is stored as null, which keeps isJoinRecipientRun false.
		analytics.joinDonorRuns = loadJoinDonorRuns();
		if (analytics.joinDonorRuns.length == 0) {
			analytics.joinDonorRuns = null;
		} else {
			// The top-level call is level 0 and its donors are level 1. A donor at level 2 stores
			// its own donor list but merges none of it.
			if (recursionLevel >= 2) return;

			for (Run joinedRun : analytics.joinDonorRuns) {
				// A donor recurses only when it is not reversed. Every level passes the same
				// recipientRun, so all of them use the top recipient's custom length.
				joinedRun.maybeJoinSteps(!joinedRun.isReverseCompare, recipientRun, recursionLevel + 1);
				// The integer part of the offset picks the slot, and the full value shifts the
				// distance. For offset "12.5" with 10 donor steps, forward step 0 goes to slot 12
				// and its distance grows by 12.5. When reversed, the last donor step goes to slot
				// 12 with distance 12 + 0.5 = 12.5.
				double joinOffset = Engineering.safelyParseDouble(joinedRun.isReverseCompare ? joinedRun.compareOffset.substring(REVERSE_CODE.length()) : joinedRun.compareOffset);
				int offsetIndex = (int) joinOffset;

				for (int i = 0; i < joinedRun.steps.length; i++) {
					boolean isReverse = joinedRun.isReverseCompare;
					// A reversed donor is walked from its last step backwards, so its steps land
					// in reverse order.
					Step joinedStep = joinedRun.steps[isReverse ? joinedRun.steps.length - (i + 1) : i];
					int slotIndex = i + offsetIndex;

					if (isReverse) {
						joinedStep.stepDistance = slotIndex + joinOffset - Math.floor(joinOffset);
					} else joinedStep.stepDistance += joinOffset;

					// Pad with empty steps up to the joined position.
					for (int n = this.steps.length; n <= slotIndex; n++) {
						Step emptyStep = new Step(this);
						emptyStep.stepDistance = n;
						addStep(emptyStep);
					}

					// Overwrites whatever occupies the slot, including one of this run's own steps
					// or a step from an earlier donor.
					this.steps[slotIndex] = joinedStep;
				}
			}
		}
	}

	/**
	 * Runs defect detection on each loaded step, including steps placed by join donors.
	 */
	void analyzeSteps() {
		for (Step step : steps) step.detectDefects();
	}

	void calculateStatistics() {
		for (RunArm runArm : runArms)
			runArm.calculateArmExtremes();
	}

	/**
	 * Falls back to arm 0 when compareArmIndex is beyond the arm count; getDonorRunArm does the
	 * same for runArms.
	 */
	Device.Arm getDonorArm() {
		return device.arms[analytics.compareArmIndex < device.arms.length ? analytics.compareArmIndex : 0];
	}

	RunArm getDonorRunArm() { return runArms[analytics.compareArmIndex < runArms.length ? analytics.compareArmIndex : 0]; }

	void maybeLoadRunsInSection() {
		// Loads the section runs when Property E aggregation or isopleth output is used; analytics
		// must already exist.
		if (usePropertyEAggregation() || useIsopleth())
			analytics.findAndLoadAllRunsInSection();
	}

	Step getLastStep() {
		if (steps == null || steps.length == 0) return null;
		return steps[steps.length - 1];
	}

	@Override
	Step[] getSteps() {
		return steps;
	}

	/**
	 * Depends on maybeJoinSteps storing an empty donor list as null.
	 */
	boolean isJoinRecipientRun() { return analytics != null && analytics.joinDonorRuns != null && analytics.joinDonorRuns.length > 0; }

	@Override
	boolean isJoinDonor() { return runStash.has(JOIN_RECIPIENT_RUN_ID_KEY); }

	/**
	 * isJoinDonor is checked first, so the stored Long is present when it is unboxed for the
	 * comparison.
	 */
	boolean isJoinDonorToRun(long runId) { return isJoinDonor() && runId == getJoinRecipientRunID(); }

	Long getJoinRecipientRunID() { return getLong(JOIN_RECIPIENT_RUN_ID_KEY); }

	void putBuild(String build) { putString("Build", build); }

	String getBuild() { return getString("Build", null); }

	/**
	 * True as soon as one selected standard is an aggregate one.
	 */
	boolean useAggregateStandard() {
		for (SurveyStandard standard : getSelectedStandards()) {
			if (standard.isAggregate()) return true;
		}
		return false;
	}

	/**
	 * Returns the aggregate standards' short names separated by ", ", or an empty string when none
	 * is selected.
	 */
	String getAggregateStandardNames() {
		List<String> aggregates = new LinkedList<>();

		for (SurveyStandard standard : getSelectedStandards()) {
			if (standard.isAggregate()) aggregates.add(standard.getShortName());
		}

		return String.join(", ", aggregates);
	}

	/**
	 * Both calculateQs and calculateZs work on the elevations of the first run arm.
	 */
	double[] calculateQs() { return _calculateQs(runArms[0].calculateElevations()); }

	double[] calculateZs() { return _calculateZs(runArms[0].calculateElevations()); }

	/**
	 * Builds second differences over each three consecutive elevations and skips any triple that
	 * contains a null. Fewer than 3 results give an empty array. For example, elevations [0, 1, 3,
	 * 6] give 3 - 2 + 0 = 1 and 6 - 6 + 1 = 1, only two values, so the result is empty.
	 */
	static double[] _calculateQs(Double[] elevations) {
		ArrayList<Double> qs = new java.util.ArrayList<>(elevations.length);

		for (int i = 0; i < elevations.length - 2; i++) {
			Double qi = elevations[i + 2];
			Double qi1 = elevations[i + 1];
			Double qi2 = elevations[i];

			if (qi != null && qi1 != null && qi2 != null) {
				double q = qi - 2 * qi1 + qi2;
				qs.add(q);
			}
		}

		if (qs.size() < 3) return new double[]{};

		double[] _qs = new double[qs.size()];
		for (int i = 0; i < _qs.length; i++) {
			_qs[i] = qs.get(i);
		}

		return _qs;
	}

	/**
	 * Builds differences between elevations ten positions apart and skips pairs with a null. For
	 * example, 12 elevations give at most e[10] - e[0] and e[11] - e[1]; fewer than 11 elevations
	 * give an empty array.
	 */
	static double[] _calculateZs(Double[] elevations) {
		if (elevations.length < 11) return new double[]{};

		ArrayList<Double> zs = new java.util.ArrayList<>(elevations.length);

		for (int i = 0; i < elevations.length - 10; i++) {
			Double zi = elevations[i + 10];
			Double zi1 = elevations[i];

			if (zi != null && zi1 != null) {
				double z = zi - zi1;
				zs.add(z);
			}
		}

		double[] _zs = new double[zs.size()];
		for (int i = 0; i < _zs.length; i++) {
			_zs[i] = zs.get(i);
		}

		return _zs;
	}

	/**
	 * Shows "N/A" when there are no steps or the arm's extreme step index is missing or out of
	 * range. It marks the output "fail" when the extreme step's F-min is below the arm's minimum,
	 * provided both values exist.
	 */
	void buildLegendFmin(Report report, Device.Arm arm) {
		String output;
		String classLabel = null;
		RunArm runArm = arm.getRunArm(this);

		if (steps.length > 0 && runArm.extremeStepIndex != null && runArm.extremeStepIndex < steps.length) {
			output = runArm.formatMinimumOutputFmin();

			Double fmin = runArm.getReading(steps[runArm.extremeStepIndex]).calculatePropertyFmin();
			Integer minimumFmin = runArm.getMinimumFmin();

			if (fmin != null && minimumFmin != null && fmin < minimumFmin) {
				classLabel = "fail";
			}
		} else output = "N/A";

		report.buildClassLabelOutput("F-min", classLabel, output);
	}

	/**
	 * FLIP devices use the integer format and others the distance format, after conversion from
	 * feet to the device's long units.
	 */
	String formatStepDistance(double feet) {
		Double stepDistance = device.maybeConvertLongUnits(feet);

		return (device.isFLIP() ? Engineering.INTEGER_FORMAT : Engineering.DISTANCE_FORMAT).format(stepDistance);
	}

	/**
	 * A FLIP run reports the step's index instead of a distance, and feet is ignored.
	 */
	String reportStepDistance(Step step, double feet) {
		if (this.device.isFLIP()) return String.valueOf(step.getIndex());
		Double stepDistance = device.maybeConvertLongUnits(feet);
		return Engineering.SIMPLE_DECIMAL.format(stepDistance);
	}

	/**
	 * Converts the last step's distance from inches to feet; a run without steps has length 0.
	 */
	double getRunLengthInFeet() {
		Step lastStep = getLastStep();
		if (lastStep == null) return 0.0D;
		return Engineering.convertInchesToFeet(lastStep.getDistanceInInches());
	}

	/**
	 * True while the last step is short of the section length, less the resume offset and less one
	 * more stretch. That stretch is the longitudinal base span when subtractLongitudinalBase is
	 * set and one step otherwise. For example, a 12 in base with 12 in steps gives ceil(1 + 1) = 2
	 * steps, or 2 ft, instead of 1 ft. FLIP-Q runs and runs without steps always return true.
	 */
	boolean shouldProceed() {
		Step lastStep = getLastStep();
		if (lastStep == null) return true;
		double stepsPerVerticalBase = Math.ceil((device.longitudinalBase / stepSize) + 1);
		double distanceInFeet = Engineering.convertInchesToFeet(lastStep.getDistanceInInches());
		if (device.isFLIP_Q()) return true;
		if (subtractLongitudinalBase) return distanceInFeet < this.sectionLength - Engineering.convertInchesToFeet(robotics.resumeOffset * stepSize) - Engineering.convertInchesToFeet(stepsPerVerticalBase * stepSize);
		else return distanceInFeet < this.sectionLength - Engineering.convertInchesToFeet(robotics.resumeOffset * stepSize) - Engineering.convertInchesToFeet(stepSize);
	}

	/**
	 * Produces "compare_" followed by the recipient key, the arm abbreviation and the donor key,
	 * separated by underscores.
	 */
	String getComparisonAddress(IArm arm, RunHandle donor) {
		String armAbbr = arm.getAbbreviation();
		RunHandle recipient = new RunHandle(this);
		return "compare_" + recipient.getKey() + '_' + armAbbr + '_' + donor.getKey();
	}

	/**
	 * Gives the stash key under which a recipient stores this run's offset as a donor. Without
	 * analytics it uses the bare id; with analytics it uses the RunHandle key.
	 */
	String getComparisonKey() {
		if (analytics == null)
			return COMPARE_OFFSET + id;
		else {
			RunHandle runId = new RunHandle(this);
			return COMPARE_OFFSET + runId.getKey();
		}
	}

	/**
	 * Clearing the cache forces the next getViewCompareOffset to parse the new string.
	 */
	void setComparisonOffset(String compareOffset) {
		viewCompareOffset = null;
		this.compareOffset = compareOffset;
	}

	boolean hasSavedComparison(long runId) {
		return runStash.has(COMPARE_OFFSET + runId);
	}

	/**
	 * The offset is kept as text and may carry the REVERSE_CODE prefix; "0" means no offset.
	 */
	String compareOffset = "0";
	boolean isReverseCompare = false;

	// Parses and caches the offset, noting a reverse prefix.
	double getViewCompareOffset() {
		if (viewCompareOffset != null) return viewCompareOffset;

		String offset = compareOffset;

		// isReverseCompare is only ever set to true here; the loaders set the flag from the prefix
		// themselves.
		if (offset.startsWith(REVERSE_CODE)) {
			isReverseCompare = true;
			offset = offset.substring(REVERSE_CODE.length());
		}

		double value = Engineering.safelyParseDouble(offset);
		viewCompareOffset = value;
		return value;
	}

	/**
	 * For example, "reverse_3.5" gives -3.5 and "3.5" gives 3.5.
	 */
	double getCompareOffset() {
		double offset = getViewCompareOffset();

		return isReverseCompare ? -offset : offset;
	}

	/**
	 * Takes the part of each comparison key after the prefix, so "compare_offset_42" yields "42".
	 */
	String[] getSavedDonorIDs() {
		List<String> keys = Engineering.findJSONObjects(runStash, COMPARE_OFFSET);
		List<String> ids = new ArrayList<>(keys.size());

		for (String key : keys) {
			ids.add(Engineering.splitString(key, COMPARE_OFFSET)[1]);
		}

		return ids.toArray(new String[]{});
	}

	/**
	 * Loads each saved donor and sets its offset and reverse flag from this run's stash. When any
	 * donor cannot be loaded, the whole list is emptied. If analytics is missing, it is created
	 * with an empty database key.
	 */
	void loadSavedDonorRuns() {
		String[] donorIDs = getSavedDonorIDs();

		if (analytics == null) analytics = new Analytics("");
		analytics.donorRuns = new Run[donorIDs.length];

		for (int i = 0; i < donorIDs.length; i++) {
			RunHandle donorHandle = new RunHandle(donorIDs[i]);

			Run donorRun = donorHandle.loadRun();

			if (donorRun == null) {
				// One missing donor drops them all.
				analytics.donorRuns = new Run[]{};
				return;
			}

			// analytics.donorRuns holds only the donors loaded so far, so a donor can reuse only
			// an earlier donor's device.
			donorRun.reloadRecords(donorRun.getDatabaseKey(), analytics.donorRuns);

			// The offset is stored in this recipient's stash under the donor's comparison key.
			donorRun.compareOffset = getString(donorRun.getComparisonKey(), "0");
			donorRun.isReverseCompare = donorRun.compareOffset.startsWith(REVERSE_CODE);

			analytics.donorRuns[i] = donorRun;
		}
	}

	/**
	 * Each joined run gets its offset and reverse flag from this run's stash, analytics bearing
	 * this run's database key, and a device shared with the other joined runs where possible.
	 */
	Run[] loadJoinDonorRuns() {
		Run[] joinedRuns = findMyJoinedRuns();

		for (Run joinRun : joinedRuns) {
			joinRun.compareOffset = getString(joinRun.getComparisonKey(), "0");
			joinRun.isReverseCompare = joinRun.compareOffset.startsWith(REVERSE_CODE);
			joinRun.analytics = joinRun.new Analytics(getDatabaseKey());
			joinRun.reloadDevice(joinedRuns);
		}

		return joinedRuns;
	}

	/**
	 * Skips the database query when no comparison keys exist.
	 */
	Run[] findMyJoinedRuns() {
		List<Long> donorRunIds = getDonorRunIDs();

		if (!donorRunIds.isEmpty())
			return getDatabase().findJoinedRuns(id, donorRunIds);
		return new Run[]{};
	}

	List<Long> findMyJoinedRunIds() {
		Run[] joinedRuns = findMyJoinedRuns();

		List<Long> ids = new ArrayList<>(joinedRuns.length);
		for (Run joinedRun : joinedRuns) {
			ids.add(joinedRun.id);
		}
		return ids;
	}

	/**
	 * Collects donor run ids from the comparison keys whose offset is not negative, after
	 * stripping the reverse prefix. For example, "reverse_5" is kept and "-2" is dropped.
	 */
	List<Long> getDonorRunIDs() {
		List<String> keys = Engineering.findJSONObjects(runStash, COMPARE_OFFSET);
		List<Long> ids = new ArrayList<>(0);

		for (String l : keys) {
			String string = getString(l, "0");
			if (string.startsWith(REVERSE_CODE)) {
				string = string.substring(REVERSE_CODE.length());
			}

			double compareOffset = Engineering.safelyParseDouble(string);
			if (compareOffset >= 0) {
				String[] strings = Engineering.splitString(l, COMPARE_OFFSET);
				long id = new RunHandle(strings[1]).runId;
				ids.add(id);
			}
		}

		return ids;
	}

	/**
	 * analytics must exist. It returns true when any loaded donor is not joined to this run.
	 */
	boolean anyComparisonsAreNotJoins() {
		if (analytics.donorRuns == null) return false;
		return Arrays.stream(analytics.donorRuns).anyMatch(run -> !run.isJoinDonorToRun(id));
	}

	String reportStepSize() {
		Double stepSize = this.stepSize;

		return Engineering.reportDouble(device.maybeConvertShortUnitsToView(stepSize));
	}

	String formatProjectSurfaceSection() {
		return formatProjectSurface() + " · " + Engineering.labelValue("Section", section);
	}

	String formatProjectSurface() { return Engineering.labelValue("Project", project) + " · " + Engineering.labelValue("Surface", surface); }

	/**
	 * Returns the share of steps without defects as a percentage, or "N/A" when there are fewer
	 * than 2 steps. For example, 6 defective steps out of 40 is 15%, which gives 85%. The EN 15620
	 * classification is computed first when its maximum standard deviation is still 0.
	 */
	String formatRank() {
		if (steps.length < 2) return "N/A";

		if (useEN_15620_Class_300() || useEN_15620_Class_400()) {
			if (en_15620_Class_400Standard.maximumPropertyEStandardDeviation == 0)
				calculateEN_15620Classification();
		}

		int defectiveSteps = 0;
		for (Step step : steps) {
			// A step counts as defective when it has a defect or its first reading has Property E
			// or F defects.
			if (step.hasDefect() || step.readings[0].hasPropertyEOrFDefects()) defectiveSteps++;
		}

		double fracPercent = ((double) (defectiveSteps) / steps.length) * 100d;

		return Engineering.formatPercent(100 - fracPercent);
	}

	/**
	 * Lowercased, so runs whose surface and section differ only in letter case share a key.
	 */
	String getCollationKey() {
		return surface.toLowerCase() + "/" + section.toLowerCase();
	}

	/**
	 * Returns 0 when either dimension is missing.
	 */
	double calculateSectionArea() {
		if (sectionLength == null || sectionWidth == null) return 0;
		return sectionLength * sectionWidth;
	}

	/**
	 * Returns "error" for a donor without steps and "" for a donor with id 0. Otherwise the title
	 * is both GPS lines and the donor's first-step date, followed by the donor's project, surface
	 * or section wherever these differ from this run's, ignoring case.
	 */
	String generateComparisonTitle(Run donorRun) {
		Step[] donorSteps = donorRun.steps;
		if (donorSteps == null || donorSteps.length == 0) return "error";
		Step firstStep = donorSteps[0];

		if (donorRun.id == 0) return "";

		String donorDate = Engineering.formatShortDateTime(donorRun.timeZone, firstStep.timeStamp);

		String comparisonTitle = generateGPSLocation() + "\n" + donorRun.generateGPSLocation() + "\n" + donorDate;

		if (!donorRun.project.equalsIgnoreCase(this.project))
			comparisonTitle += " · " + donorRun.project;
		if (donorRun.surface != null && this.surface != null && !donorRun.surface.equalsIgnoreCase(this.surface))
			comparisonTitle += " · " + donorRun.surface;
		if (donorRun.section != null && this.section != null && !donorRun.section.equalsIgnoreCase(this.section))
			comparisonTitle += " · " + donorRun.section;

		return comparisonTitle;
	}

	String getRunReportTitle() {
		return "Run " + name + " - " + section + " - " + surface + " - " + project + " - " + device.name;
	}

	/**
	 * Same layout as getRunReportTitle, but the fields are escaped for HTML and the name goes
	 * through MarkupUtils.embiggen.
	 */
	String getHTMLRunTitle() {
		return "Run " + MarkupUtils.embiggen(name) + " - " + MarkupUtils.escapeElementEntities(section) + " - " + MarkupUtils.escapeElementEntities(surface) + " - " + MarkupUtils.escapeElementEntities(project) + " - " + MarkupUtils.escapeElementEntities(device.name);
	}

	/**
	 * The device name is prefixed only when the database key is empty and a device is loaded.
	 */
	String getProjectReportTitle() {
		return getDatabaseKey().isEmpty() && device != null
				? device.name + " " + getShortProjectReportTitle()
				: getShortProjectReportTitle();
	}

	String getShortProjectReportTitle() {
		return "Project " + project + " Report";
	}

	/**
	 * Annotates the steps at the largest straightedge gaps, using 0.125 as the allowed gap when
	 * none is set. Nothing is annotated unless there are more gaps than the straightedge length
	 * and more than three gaps. The top two are always written, and the third only when its index
	 * differs from both. The run stash and each annotated step's stash are then saved.
	 */
	void annotateTopThreeGaps() {
		List<GapUnderStraightEdge> gaps = new java.util.ArrayList<>();
		double maximumAllowedGap = getMaximumAllowedGap();
		if (maximumAllowedGap == 0) maximumAllowedGap = 0.125;
		int efficientLength = getStraightEdgeSteps();

		GapUnderStraightEdge.extractGaps(gaps, this, efficientLength);
		if (gaps.size() <= efficientLength) return;
		if (gaps.size() <= 3) return;

		GapUnderStraightEdge.FindTopThreeGaps top3 = new GapUnderStraightEdge.FindTopThreeGaps(gaps);

		GapUnderStraightEdge g1 = top3.g1;
		steps[g1.maxGapIndex].putAnnotation(g1.getGUSESignature(maximumAllowedGap, device));
		GapUnderStraightEdge g2 = top3.g2;
		steps[g2.maxGapIndex].putAnnotation(g2.getGUSESignature(maximumAllowedGap, device));

		putLong("Gap 1 Index", g1.maxGapIndex);
		putLong("Gap 2 Index", g2.maxGapIndex);

		DataAccessObject database = getDatabase();

		GapUnderStraightEdge g3 = top3.g3;

		if (g3.maxGapIndex != g1.maxGapIndex && g3.maxGapIndex != g2.maxGapIndex) {
			steps[g3.maxGapIndex].putAnnotation(g3.getGUSESignature(maximumAllowedGap, device));

			putLong("Gap 3 Index", g3.maxGapIndex);

			database.updateStash(steps[g3.maxGapIndex].id, steps[g3.maxGapIndex].stepStash.toString());
		}

		saveStash();

		database.updateStash(steps[g1.maxGapIndex].id, steps[g1.maxGapIndex].stepStash.toString());
		database.updateStash(steps[g2.maxGapIndex].id, steps[g2.maxGapIndex].stepStash.toString());
	}

	/**
	 * Splits the steps into groups of consecutive steps with the same runId, so steps placed by
	 * join donors form their own groups. For example, runIds 1, 1, 2, 2, 1 give three groups: [1,
	 * 1], [2, 2], [1].
	 */
	List<List<Step>> partitionStepsByRunId() {
		List<List<Step>> runPartitions = new ArrayList<>(steps.length);

		if (steps.length == 0) return runPartitions;

		List<Step> run = new ArrayList<>();
		run.add(steps[0]);

		for (int i = 1; i < steps.length; i++) {
			Step step = steps[i];
			Step previous = steps[i - 1];

			if (step.runId == previous.runId) {
				run.add(step);
			} else {
				runPartitions.add(run);
				run = new ArrayList<>();
				run.add(step);
			}
		}

		runPartitions.add(run);

		return runPartitions;
	}

	/**
	 * Adds up each group's span in whole seconds, truncating each group separately, so the time
	 * between groups is not counted. For example, 125 seconds in total gives "2:" followed by the
	 * seconds part 5 in SECOND_FORMAT.
	 */
	String formatMinutes() {
		long dt = 0;
		for (List<Step> run : partitionStepsByRunId()) {
			Step startStep = run.get(0);
			Step endStep = run.get(run.size() - 1);
			long l = startStep.timeStamp.toEpochMilli();
			long millis = endStep.timeStamp.toEpochMilli() - l;
			long seconds = millis / 1000L;
			dt += seconds;
		}

		long minutes = dt / 60L;
		return minutes + ":" + Engineering.SECOND_FORMAT.format(dt % 60L);
	}

	/**
	 * Appends " · Lat", " · Lon" or " · Alt" with each non-empty stored value and prefixes the run
	 * name. It returns an empty string when none of them is stored.
	 */
	String generateGPSLocation() {
		StringBuilder location = new StringBuilder();
		String[] props = {"Latitude", "Longitude", "Altitude"};

		for (String propertyName : props) {
			String locality = getString(propertyName, null);

			if (locality != null && !locality.isEmpty()) {
				String propertyAbbr = propertyName.substring(0, 3);
				location.append(" · ").append(propertyAbbr).append(" ").append(locality);
			}
		}

		String locationText = location.toString();

		if (!locationText.isEmpty()) return name + locationText;

		return locationText;
	}

	String getLatitude() { return getString("Latitude", null); }

	String getLongitude() { return getString("Longitude", null); }

	/**
	 * Marks the run's 95th percentile Property E "fail" when its absolute value exceeds the
	 * maximum. For TR34 FM, it adds a section line built from all section runs using that
	 * standard.
	 */
	@Override
	void buildPropertyEReportForRunArm(Report report) {
		String ninetyFifthOutput = tr34_FMStandard.formatNinetyFifthPercentilePropertyE();
		String label = "Property E";
		String classLabel = null;
		if (tr34_FMStandard.ninetyFifthPercentilePropertyE != null && !(Math.abs(tr34_FMStandard.ninetyFifthPercentilePropertyE) <= tr34_FMStandard.maximumNinetyFifthPercentilePropertyE)) {
			classLabel = "fail";
		}

		String dimensionLabel = "P<sub>95%</sub> mm";
		report.buildClassLabelOutputPlusRaw(label, classLabel, ninetyFifthOutput, dimensionLabel);

		if (useTR34_FM()) {
			Double sectionNinetyFifthPercentilePropertyE = calculateSectionNinetyFifthPercentilePropertyE();
			classLabel = null;
			if (sectionNinetyFifthPercentilePropertyE != null) if (Math.abs(sectionNinetyFifthPercentilePropertyE) > tr34_FMStandard.maximumNinetyFifthPercentilePropertyE) {
				classLabel = "fail";
			}
			String sectionFormattedValue = Engineering.formatPreciseDouble(sectionNinetyFifthPercentilePropertyE);
			String units = dimensionLabel;

			report.label();
			report.raw("Section ").buildOutput(section);
			report.raw(" ").raw(label).raw(" ");
			report.output().classAndTitle(classLabel);
			report.raw(sectionFormattedValue);
			report.end("output");

			// Units are added only when a value was formatted, so an "N/A" value stands without
			// them.
			if (!"N/A".equals(sectionFormattedValue)) report.raw(" " + units);

			report.end("label");
		}
	}

	/**
	 * The percentile index is computed from the count, and the list is then sorted by absolute
	 * value. The result is therefore the value at that rank by magnitude, with its sign kept, or
	 * null when the index is out of range.
	 */
	Double calculateSectionNinetyFifthPercentilePropertyE() {
		propsE = calculateSectionPropertiesE(SurveyStandard.STANDARD_TR34_FM_BIT);
		int p95Index = calculateNinetyFifthPercentileIndex(propsE.size());

		propsE.sort(Comparator.comparingDouble(sE -> Math.abs(sE)));

		if (p95Index < propsE.size()) return propsE.get(p95Index);
		else return null;
	}

	List<Double> sectionPropertiesF;

	@Override
	void buildPropertyFReportForTR34_FM(Report report) {
		// Stores the floor class maximum on the standard. The run's 95th percentile Property F is
		// computed only when it is not yet set, so it is reused on later calls.
		double maxF = getFloorClass().getMaximum95thPercentilePropertyF();
		tr34_FMStandard.maximumNinetyFifthPercentilePropertyF = maxF;
		if (tr34_FMStandard.ninetyFifthPercentilePropertyF == null) {
			tr34_FMStandard.ninetyFifthPercentilePropertyF = calculateNinetyFifthPercentilePropertyF();
		}
		String armNinetyFifthPercentilePropertyF = Engineering.formatPreciseDouble(tr34_FMStandard.ninetyFifthPercentilePropertyF);

		String label = "Property F";
		String classLabel = null;
		if (tr34_FMStandard.ninetyFifthPercentilePropertyF != null && !(Math.abs(tr34_FMStandard.ninetyFifthPercentilePropertyF) <= Math.abs(maxF))) {
			classLabel = "fail";
		}

		String dimensionLabel = "P<sub>95%</sub> mm";

		report.buildClassLabelOutputPlusRaw(label, classLabel, armNinetyFifthPercentilePropertyF, dimensionLabel);

		Double sectionNinetyFifthPercentilePropertyF = calculateSectionNinetyFifthPercentilePropertyF();

		classLabel = null;
		if (sectionNinetyFifthPercentilePropertyF != null) {
			// A section value above the maximum is marked "warn" rather than "fail". The signed
			// value is compared here, while the run check uses absolute values.
			if (sectionNinetyFifthPercentilePropertyF > maxF) {
				classLabel = "warn";
			}
		}

		String sectionFormattedValue = Engineering.formatPreciseDouble(sectionNinetyFifthPercentilePropertyF);

		report.label();
		report.raw("Section ").buildOutput(section);
		report.raw(" ").raw(label).raw(" ");
		report.output().classAndTitle(classLabel);
		report.raw(sectionFormattedValue);
		report.end("output");

		if (!"N/A".equals(sectionFormattedValue)) report.raw(" " + dimensionLabel);

		report.end("label");
	}

	/**
	 * Returns 0 without analytics or section runs, and null when the percentile index falls
	 * outside the list. It collects Property F from each section run using TR34 FM and sorts the
	 * values by magnitude.
	 */
	Double calculateSectionNinetyFifthPercentilePropertyF() {
		if (analytics == null || analytics.sectionRuns == null)
			return 0d;

		sectionPropertiesF = new ArrayList<>(analytics.sectionRuns.length);

		for (Run run : analytics.sectionRuns) {
			if (run.useTR34_FM()) {
				List<Double> effs = run.calculatePropertiesF();
				sectionPropertiesF.addAll(effs);
			}
		}

		sectionPropertiesF.sort(Comparator.comparingDouble(sE -> Math.abs(sE)));

		int p95Index = calculateNinetyFifthPercentileIndex(sectionPropertiesF.size());

		if (p95Index > -1 && p95Index < sectionPropertiesF.size()) return sectionPropertiesF.get(p95Index);
		return null;
	}

	/**
	 * Set by format1155Statistics and read by the two E1155 report builders.
	 */
	ASTM_E1155Statistics floorFlatnessStatistics;
	ASTM_E1155Statistics floorLevelnessStatistics;

	/**
	 * Computes both flatness and levelness statistics in one pass, from the Q and Z differences of
	 * the first arm.
	 */
	void format1155Statistics(Report report) {
		double[] qs = calculateQs();
		double[] zs = calculateZs();

		floorFlatnessStatistics = new ASTM_E1155Statistics(qs);
		floorLevelnessStatistics = new ASTM_E1155Statistics(zs);

		floorFlatnessStatistics.calculateFloorFlatness();
		floorLevelnessStatistics.calculateFloorLevelness();

		floorFlatnessStatistics.formatConfidentStatistic(report.isPublished(), false);
		floorLevelnessStatistics.formatConfidentStatistic(report.isPublished(), false);
	}

	@Override
	void build1155FlatnessStatistics(Report report, String indentedLabel, String accentedValue) {
		format1155Statistics(report);

		buildRunFloorRating(report, indentedLabel, accentedValue, floorFlatnessStatistics, minimumLocalValueFloorFlatness);
	}

	/**
	 * Uses floorLevelnessStatistics as set by build1155FlatnessStatistics, so that method must run
	 * first on the same run.
	 */
	@Override
	void build1155LevelnessStatistics(Report report, String indentedLabel, String accentedValue) {
		buildRunFloorRating(report, indentedLabel, accentedValue, floorLevelnessStatistics, minimumLocalValueFloorLevelness);
	}

	/**
	 * Marks "fail" only when both the minimum and the rating exist and the rating is below the
	 * minimum.
	 */
	static void buildRunFloorRating(Report report, String indentedLabel, String accentedValue, ASTM_E1155Statistics stat, Integer minFR) {
		String formattedFloorRating = stat.formattedFloorStatistic;
		String classLabel = null;

		if (minFR != null && stat.floorRating != null &&
				stat.floorRating < minFR)
			classLabel = "fail";

		report.buildClassLabelOutputPlusRaw(indentedLabel, classLabel, formattedFloorRating, accentedValue);
	}

	/**
	 * The window lengths, in metres, for the DIN 18202 difference sets.
	 */
	static final int DIN_18202_1_METRE = 1;
	static final int DIN_18202_4_METRE = 4;
	static final int DIN_18202_10_METRE = 10;
	static final int DIN_18202_15_METRE = 15;

	/**
	 * Cached by getDIN_18202_DIFFS; it is null until the first call.
	 */
	DIN_18202Differences[] analyzeDIN18202Differences = null;

	/**
	 * Builds the four difference sets once and reuses them afterwards. Later changes to the steps
	 * are not reflected unless the field is cleared.
	 */
	DIN_18202Differences[] getDIN_18202_DIFFS() {
		if (analyzeDIN18202Differences == null) {
			DIN_18202Differences din1 = new DIN_18202Differences(DIN_18202_1_METRE, Step::getOneMetreDefects);
			DIN_18202Differences din4 = new DIN_18202Differences(DIN_18202_4_METRE, Step::getFourMetreDefects);
			DIN_18202Differences din10 = new DIN_18202Differences(DIN_18202_10_METRE, Step::getTenMetreDefects);
			DIN_18202Differences din15 = new DIN_18202Differences(DIN_18202_15_METRE, Step::getFifteenMetreDefects);

			analyzeDIN18202Differences = new DIN_18202Differences[]{din1, din4, din10, din15};

			for (DIN_18202Differences diff : analyzeDIN18202Differences) diff.calculateDifferences(this);
		}

		return analyzeDIN18202Differences;
	}

	/**
	 * Starts with a 0 entry and then adds Property E for each step whose index is a multiple of 10
	 * and whose value exists. For example, steps 0 to 24 can add values from steps 0, 10 and 20.
	 */
	@Override
	List<Double> calculatePropertiesE() {
		List<Double> propertiesE = new ArrayList<>(steps.length);
		propertiesE.add(0d);

		for (Step s : steps) {
			Double propertyE = s.calculatePropertyE();
			if (propertyE != null && s.getIndex() % 10 == 0) propertiesE.add(propertyE);
		}

		return propertiesE;
	}

	@Deprecated
	List<Step> calculateThreeMetres() {
		List<Step> threeMetres = new ArrayList<>(steps.length);

		for (Step s : steps) {
			Double propertyE = s.calculatePropertyE();
			if (propertyE != null && s.getIndex() % 10 == 0) threeMetres.add(s);
		}

		return threeMetres;
	}

	/**
	 * Collects Property F from the third step onward, skipping nulls, and sorts the values by
	 * absolute value. A run not using TR34 FM gets an empty list.
	 */
	@Override
	List<Double> calculatePropertiesF() {
		List<Double> effs = new ArrayList<>(steps.length > 2 ? steps.length - 2 : 1);

		if (!this.useTR34_FM()) return effs;

		for (int i = 0; i < steps.length - 2; i++) {
			Double Fi = steps[i + 2].calculatePropertyF();

			if (Fi == null) continue;

			effs.add(Fi);
		}

		effs.sort(Comparator.comparingDouble(sE -> Math.abs(sE)));

		return effs;
	}

	/**
	 * Collects Property E from every section run that uses the given standard bit, which includes
	 * this run when it is among the section runs. Without section runs the list is empty.
	 */
	@Override
	List<Double> calculateSectionPropertiesE(int standardBit) {
		List<Double> propertiesE = new ArrayList<>(0);

		if (analytics.sectionRuns != null) {
			for (Run run : analytics.sectionRuns) {
				if (!run.useStandard(standardBit)) continue;

				propertiesE.addAll(run.calculatePropertiesE());
			}
		}

		return propertiesE;
	}

	/**
	 * Returns null for fewer than 4 steps or fewer than 3 Property F values; otherwise it picks
	 * from the list already sorted by magnitude.
	 */
	@Override
	Double calculateNinetyFifthPercentilePropertyF() {
		if (steps.length < 4) return null;
		List<Double> propertiesF = calculatePropertiesF();
		if (propertiesF.size() < 3) return null;
		int p95Index = calculateNinetyFifthPercentileIndex(propertiesF.size());
		return propertiesF.get(p95Index);
	}

	/**
	 * Lists candidate tracks for comparison. A track is kept when some arm of its device and the
	 * same arm of this run both have sensors. The break means each track is added at most once.
	 */
	CompareIndex[] findTracksForRun() {
		String[] donorIds = getSavedDonorIDs();
		CompareIndex[] trackIndices = findAllTracks(donorIds);

		List<CompareIndex> _compareIndices = new ArrayList<>(trackIndices.length);

		for (CompareIndex index : trackIndices) {
			Device device = new Device(index);

			for (Device.Arm arm : device.arms) {
				boolean thisDeviceARMHasASensor = arm.armIndex < runArms.length && runArms[arm.armIndex].hasSensor();
				boolean thatDeviceARMHasASensor = arm.hasSensor();

				if (!thisDeviceARMHasASensor || !thatDeviceARMHasASensor) continue;

				// A saved donor gets the "✔" marker; a donor whose stored recipient is this run
				// gets the other marker instead.
				if (Arrays.stream(donorIds).anyMatch(donorId -> runKeysMatch(index, donorId))) {
					Long recipientRunId = Engineering.getLong(index.runStash, JOIN_RECIPIENT_RUN_ID_KEY);
					index.marker = "✔";

					if (recipientRunId != null && recipientRunId == this.id) {
						index.marker = "\uD83E\uDE79";
					}
				}

				_compareIndices.add(index);
				break;
			}
		}

		return _compareIndices.toArray(new CompareIndex[]{});
	}

	/**
	 * Matches only when both the database key and the run id agree.
	 */
	static boolean runKeysMatch(CompareIndex key, String donorId) {
		RunHandle runKey = new RunHandle(donorId);
		return runKey.databaseKey.equals(key.databaseKey) && runKey.runId == (key.runId);
	}

	/**
	 * Queries every database for tracks with this device's hardware type, surface and section.
	 * This run's id is passed only for its own database and -1 elsewhere, and each result is
	 * tagged with its database key.
	 */
	CompareIndex[] findAllTracks(String[] donorIds) {
		List<CompareIndex> tracks = new ArrayList<>();

		RunHandle[] runKeys = new RunHandle[donorIds.length];
		for (int i = 0; i < donorIds.length; i++) {
			String id = donorIds[i];
			runKeys[i] = new RunHandle(id);
		}

		Map<String, List<Long>> dbaseRunIds = RunHandle.groupRunIdsByDatabase(runKeys);

		for (Map.Entry<String, DataAccessObject> entry : DataAccessObject.databases.entrySet()) {
			DataAccessObject database = entry.getValue();

			String databaseKey = entry.getKey();

			long runIdArg = this.getDatabaseKey().equals(databaseKey) ? this.id : -1L;

			// computeIfAbsent also stores the empty list in the map for databases without saved
			// donors.
			List<Long> dbRunIds = dbaseRunIds.computeIfAbsent(databaseKey, _key -> new ArrayList<>());

			CompareIndex[] trackIndices = database.findTracks(device.hardwareType.ordinal(), surface, section, runIdArg, dbRunIds);

			for (CompareIndex compareIndex : trackIndices) {
				compareIndex.databaseKey = databaseKey;
			}

			tracks.addAll(Arrays.asList(trackIndices));
		}

		// List.sort is stable, so tracks that the common-leading-characters comparator treats as
		// equal keep their name order from the first sort.
		tracks.sort(Comparator.comparing(a -> a.runName.toLowerCase()));
		tracks.sort(Engineering.commonLeadingCharactersComparator(this));

		return tracks.toArray(new CompareIndex[]{});
	}

	boolean isFree() {
		return analytics != null && analytics.free;
	}

	/**
	 * Interpolates the relative elevation at a fractional step position, using the first or last
	 * step for positions outside the range. For example, 2.25 between elevations 1.0 and 1.4 gives
	 * 1.0 + 0.4 × 0.25 = 1.1. It returns null when either neighbouring elevation is null.
	 */
	Double calculateIdealizedElevation(double distanceInSteps) {

		if (distanceInSteps <= 0) return steps[0].calculateRelativeElevation();
		if (distanceInSteps >= steps.length - 1)
			return steps[steps.length - 1].calculateRelativeElevation();


		int elevationIndex = (int) Math.floor(distanceInSteps);
		int elevationIndex_plus_1 = (int) Math.ceil(distanceInSteps);

		Double elevation = steps[elevationIndex].calculateRelativeElevation();
		Double elevation_plus_1 = steps[elevationIndex_plus_1].calculateRelativeElevation();

		double stepFraction = (distanceInSteps - elevationIndex);

		if (elevation != null && elevation_plus_1 != null) {
			double miniRiseinches = (elevation_plus_1 - elevation);
			double miniRiseFraction = miniRiseinches * stepFraction;
			return elevation + miniRiseFraction;
		} else {
			return null;
		}
	}

	/**
	 * Holds the drive state while recording. It reads the enclosing run's device, steps and step
	 * size on each call.
	 */
	final class Robotics {

		String steeringCommand = "";
		/**
		 * The last encoder count read by convertEncoderCountToDistance.
		 */
		long encoderCount;
		/**
		 * The distance in inches from the last encoder count; it stays null until the first count
		 * arrives.
		 */
		Double stashedDistance = null;
		/**
		 * Added, in steps, to the distance measured by the encoder.
		 */
		double stepOffset = 0;
		/**
		 * Measured in steps; shouldProceed subtracts it times the step size from the section
		 * length.
		 */
		double resumeOffset = 0;
		String originOrientation = null;
		/**
		 * The progress toward the next step from the last calculateDriveCommand call.
		 */
		double stepInterval;

		/**
		 * For FLIP-Q, each arm's next interval count is seeded from its counts per interval.
		 */
		Robotics() {
			if (device.isFLIP_Q()) {
				for (RunArm runArm : runArms)
					runArm.nextIntervalCount = runArm.getCountsPerInterval();
			}
		}

		/**
		 * Chooses the drive phase from the progress toward the next step and returns a command of
		 * power, target count, steering center and steering jink. The target is clicks per step
		 * times the step count plus stepOffset, with one more step for FLIP-Q. For example, a 4 in
		 * wheel with 1000 counts per revolution gives about 79.6 clicks per inch; with 12 in steps
		 * and 10 steps, the target is about 9549.
		 */
		String calculateDriveCommand(Consumer<SurveyEvent> transitioner) {
			stepInterval = calculateInterval();

			double driveWheelCircumference = device.driveWheelDiameter * Math.PI;
			double clicksPerInch = device.countsPerRevolution / driveWheelCircumference;
			double clicksPerStep = clicksPerInch * stepSize;
			double allStepsCounter = clicksPerStep * steps.length;
			double offsetClicks = clicksPerStep * stepOffset;
			allStepsCounter += offsetClicks;

			if (device.isFLIP_Q()) allStepsCounter += clicksPerStep;

			String powerLevel;

			// The phase event is passed on each call made within that phase, not only when the
			// phase changes.
			if (stepInterval < 0.15) {
				powerLevel = device.getLaunchDrivePower();
			} else if (stepInterval < 0.85) {
				transitioner.accept(SurveyEvent.LAUNCHED);
				powerLevel = device.getCruiseDrivePower();
			} else if (stepInterval < 1) {
				transitioner.accept(SurveyEvent.CRUISED);
				powerLevel = device.getArriveDrivePower();
			} else {
				transitioner.accept(SurveyEvent.ARRIVED);
				Device currentDevice = device;

				// On arrival, a FLIP-Q device moves to SETTLED and gets no command.
				if (currentDevice.isFLIP_Q()) {
					Transition.transit(SurveyEvent.SETTLED);
					return "";
				}

				Long steeringCenter = device.getLong("Steering Center");
				Long steeringJink = device.getLong("Steering Jink");

				// Arrived: zero power.
				String command = String.format(Locale.ROOT, " %s %.0f %d %d", 0d, allStepsCounter, steeringCenter == null ? 0 : steeringCenter, steeringJink == null ? 0 : steeringJink);
				// A pending steering command is appended once and then cleared, so it is sent in
				// one command only.
				if (!steeringCommand.isEmpty()) {
					command += " " + steeringCommand;
					steeringCommand = "";
				}

				return command;
			}

			Long steeringCenter = device.getLong("Steering Center");
			Long steeringJink = device.getLong("Steering Jink");
			// Power level "10" becomes "1.0" and any other level becomes a decimal fraction; for
			// example, "7" gives "0.7" and "75" gives "0.75".
			String drivePower = "10".equals(powerLevel) ? "1.0" : "0." + powerLevel;

			String command = String.format(Locale.ROOT, " %s %.0f %d %d", drivePower, allStepsCounter, steeringCenter == null ? 0 : steeringCenter, steeringJink == null ? 0 : steeringJink);
			if (!steeringCommand.isEmpty()) {
				command += " " + steeringCommand;
				steeringCommand = "";
			}

			return command;
		}

		/**
		 * Needs a nonzero wheel diameter and count per revolution and a "count" field; otherwise
		 * it returns null. A parse failure is logged and also gives null.
		 */
		Double convertEncoderCountToDistance(JSONObject jObject) {
			if (device.driveWheelDiameter != 0 && device.countsPerRevolution != 0 && jObject.has("count")) {
				try {
					encoderCount = jObject.getLong("count");
					stashedDistance = encoderCount * device.getInchesPerClick();
					return stashedDistance;
				} catch (JSONException e) {
					Engineering.log("Error parsing encoder count", e);
				}
			}

			return null;
		}

		double getDistanceInSteps() { return stepOffset + getRawDistanceInSteps(); }

		double getRawDistanceInSteps() { return stashedDistance == null ? 0 : (stashedDistance / stepSize); }

		/**
		 * Gives 1 minus the steps still to travel. For example, with 10 recorded steps and a
		 * distance of 9.5 steps the result is 0.5, and it reaches 1, the arrival phase, at 10.
		 */
		double calculateInterval() { return 1 - (steps.length - getDistanceInSteps()); }

	}

	/**
	 * Null on plain runs; comparison, join, section and database-key methods depend on it.
	 */
	Analytics analytics;

	/**
	 * Holds the comparison and section context of the enclosing run: the donors, the section runs,
	 * the join donors and the database key.
	 */
	final class Analytics {

		/**
		 * Uses the donor's own compareArmIndex, so slot 0 must hold a donor whose analytics is
		 * set.
		 */
		String getCompareAddress() {
			RunArm compareArm = getAnalyticDonorRun().runArms[getAnalyticDonorRun().analytics.compareArmIndex];
			return getComparisonAddress(compareArm.getArm(), new RunHandle(getAnalyticDonorRun()));
		}
		Run[] donorRuns;

		/**
		 * Returned by getDatabaseKey of the enclosing run.
		 */
		String databaseKey = "";

		boolean free = false;

		boolean isJoinable = false;

		Run[] sectionRuns = null;
		Run[] joinDonorRuns = null;

		/**
		 * Starts as the enclosing run.
		 */
		Run recipientRun = Run.this;

		/**
		 * Ten donor slots; slot 0 is the donor that the single-donor methods use.
		 */
		Run[] analyticDonorRuns = new Run[]{null, null, null, null, null, null, null, null, null, null};

		int compareArmIndex = 0;

		SectionMap sectionMap = null;

		boolean natural = true;

		SectionMap releveled = null;

		Analytics(String databaseKey) {
			this.databaseKey = databaseKey;
		}

		/**
		 * Sets isJoinable only when the recipient and the primary donor both have an empty
		 * database key. The primary donor must then be found among the host's joined runs, and it
		 * must not be joined to any run or already be joined to this one.
		 */
		void setIsJoinable() {
			isJoinable = false;

			if (!Run.this.getDatabaseKey().isEmpty()) return;
			if (analytics == null) return;
			// Slot 0 must hold a donor at this point.
			if (!analytics.analyticDonorRuns[0].getDatabaseKey().isEmpty()) return;

			long recipientRunId = Run.this.id;
			long donorId = analyticDonorRuns[0].id;

			List<Long> donorRunIds = new ArrayList<>(Collections.singletonList(donorId));
			Run[] joinedRuns = DataAccessObject.hostDatabase.findJoinedRuns(recipientRunId, donorRunIds);

			for (Run runRecord : joinedRuns) {
				Long joinedRecipientRunId = runRecord.getJoinRecipientRunID();
				boolean isDonorRun = runRecord.id == getAnalyticDonorRun().id;
				boolean isThisRecipientRun = joinedRecipientRunId != null && joinedRecipientRunId == Run.this.id;
				if (isDonorRun && (joinedRecipientRunId == null || isThisRecipientRun)) {
					isJoinable = true;
					break;
				}
			}
		}

		/**
		 * Saves each donor's offset in this run's stash, with the reverse prefix added. Saving an
		 * unchanged offset again removes the comparison and the join. A changed offset on an
		 * included recipient and an excluded donor can start a join. It returns a message when the
		 * join is refused, and null otherwise.
		 */
		String saveDonorComparison(Runnable coordinator) {
			for (Run donorRun : analyticDonorRuns) {
				if (donorRun == null) continue;

				String newOffset = donorRun.compareOffset;
				String key = donorRun.getComparisonKey();
				String oldOffset = Run.this.getString(key, "");

				if (donorRun.isReverseCompare) newOffset = REVERSE_CODE + newOffset;

				// An excluded recipient cannot keep a join, so the donor's join marker is removed.
				if (!Run.this.include && donorRun.isJoinDonor()) {
					donorRun.runStash.remove(JOIN_RECIPIENT_RUN_ID_KEY);
					donorRun.saveStash();
				}

				if (oldOffset.equals(newOffset)) {
					Long oldRunId = donorRun.getJoinRecipientRunID();

					// When the donor is already joined to this run and a coordinator is given,
					// control passes to it, and any remaining donors are not processed.
					if (oldRunId != null && Run.this.id == oldRunId && coordinator != null) {
						coordinator.run();
						return null;
					}

					Run.this.runStash.remove(key);
					Run.this.runStash.remove(RUN_LENGTH_KEY);
					donorRun.runStash.remove(JOIN_RECIPIENT_RUN_ID_KEY);
					Run.this.saveStash();
					donorRun.saveStash();
				} else {

					boolean joining = false;

					// Joins apply only from an included recipient to an excluded donor; canJoin is
					// consulted only when isJoinable is set.
					if (Run.this.include && !donorRun.include) {
						if (Run.this.analytics.isJoinable) {
							String canJoinMessage = canJoin(donorRun);

							if (canJoinMessage != null) {
								return canJoinMessage;
							}
						}

						double direction = Engineering.safelyParseDouble(newOffset);

						// A negative offset such as "-3" is refused.
						if (direction < 0) {
							return "Cannot join with a negative offset";
						}


						Long discernedRunId = donorRun.getJoinRecipientRunID();
						// A join needs a forward offset, a joinable pair and a donor not already
						// joined to this run. Otherwise any existing join marker on the donor is
						// removed.
						joining = !donorRun.isReverseCompare && Run.this.analytics.isJoinable && (discernedRunId == null || Run.this.id != discernedRunId);

						if (joining) {
							if (coordinator != null) {
								coordinator.run();
							} else {
								joinRuns();
							}
						} else if (donorRun.isJoinDonor()) {
							donorRun.runStash.remove(JOIN_RECIPIENT_RUN_ID_KEY);
							donorRun.saveStash();
						}
					}

					// When joining, the offset is written by joinRuns or by the coordinator, so it
					// is not written here.
					if (!joining) {
						Run.this.putString(key, newOffset);
						Run.this.saveStash();
					}
				}
			}

			return null;
		}

		/**
		 * Marks the primary donor as joined to this run, stores its offset under its comparison
		 * key, and records the run length of a freshly loaded copy of this run in display units.
		 */
		void joinRuns() {
			String joinKey = getAnalyticDonorRun().getComparisonKey();

			getAnalyticDonorRun().putJoinRecipientRunId(Run.this.id);
			getAnalyticDonorRun().saveStash();

			Run.this.putString(joinKey, getAnalyticDonorRun().compareOffset);
			Run.this.saveStash();

			RunHandle recipientKey = new RunHandle(Run.this);
			// The recipient is loaded again so that the run length reflects the stored steps; if
			// the load fails, no run length is written.
			Run tempRecipientRun = recipientKey.loadRun();

			if (tempRecipientRun != null) {
				double runLengthInFeet = tempRecipientRun.getRunLengthInFeet();
				Run.this.putString(RUN_LENGTH_KEY, tempRecipientRun.formatStepDistance(runLengthInFeet));
				Run.this.saveStash();
			}
		}

		/**
		 * Removes the comparison offset, the run length and the donor's join marker, and saves
		 * both stashes.
		 */
		void unjoinRuns() {
			String key = getAnalyticDonorRun().getComparisonKey();
			Run.this.runStash.remove(key);
			Run.this.runStash.remove(RUN_LENGTH_KEY);
			getAnalyticDonorRun().runStash.remove(JOIN_RECIPIENT_RUN_ID_KEY);
			Run.this.saveStash();
			getAnalyticDonorRun().saveStash();
		}

		/**
		 * Points to the comparison page when a primary donor is set, and to this run's report page
		 * otherwise.
		 */
		String getWebsiteAddress(String serverIP) {
			String baseURL = "http://" + serverIP + ":8000/";
			String runPage = baseURL + getRunReportTitle() + ".html";

			if (getDonorRun() != null) {
				String donor = getCompareAddress();
				return baseURL + donor + ".html";
			}

			return runPage;
		}

		@Deprecated
		Run getAnalyticDonorRun() { return analyticDonorRuns[0]; }

		@Deprecated
		void setDonorRun(Run comparisonRun) {
			analyticDonorRuns[0] = comparisonRun;
		}

		/**
		 * Queries every database for runs in this run's project, surface and section. This run's
		 * id is passed only for its own database and -1 elsewhere. Each run found gets analytics
		 * keyed to its database, a device shared within that database, and its steps.
		 */
		Run[] findSectionRuns() {
			List<Run> sectionRuns = new ArrayList<>();

			for (Map.Entry<String, DataAccessObject> entry : DataAccessObject.databases.entrySet()) {
				DataAccessObject database = entry.getValue();
				long runIdArg = Run.this.id;
				if (database != getDatabase()) runIdArg = -1;
				Run[] dbRuns = database.findSectionRuns(standards, project, surface, section, runIdArg, false);

				for (Run run : dbRuns) {
					run.analytics = run.new Analytics(entry.getKey());
					run.reloadDevice(dbRuns);
					run.loadSteps();
				}

				sectionRuns.addAll(Arrays.asList(dbRuns));
			}

			return sectionRuns.toArray(new Run[]{});
		}

		/**
		 * The transverse arm slot of a profileograph is replaced and its steps are loaded again.
		 * This run is then appended, so it is always the last entry of sectionRuns.
		 */
		void findAndLoadAllRunsInSection() {
			sectionRuns = findSectionRuns();

			for (Run sectionRun : sectionRuns) {
				if (sectionRun.device.isProfileograph())
					sectionRun.runArms[1] = sectionRun.new TransverseRunArm();
				sectionRun.loadSteps();
			}

			List<Run> mySectionRuns = new ArrayList<>(Arrays.asList(sectionRuns));
			mySectionRuns.add(Run.this);

			sectionRuns = mySectionRuns.toArray(new Run[]{});
		}
	}

	/**
	 * In production, the database is resolved through this run's RunHandle.
	 */
	@Override
	DataAccessObject getDatabase() {
		if (Engineering.isProduction()) return new RunHandle(this).getDatabase();

		// Outside production, a stub that finds nothing.
		return new DataAccessObject() {

			@Override
			String[] findBluetoothSignatures() { return new String[0]; }

			@Override
			Device[] findDevicesInProject(String projectName) { return new Device[0]; }

			@Override
			Device[] _queryDevices(SupportSQLiteQuery runQuery) { return new Device[0]; }

			@Override
			String getRunName(Long runId) { return ""; }

			@Override
			String getLatestRunName() { return ""; }

			@Override
			Run[] findJoinedRuns(long recipientRunId, List<Long> donorRunIds) { return new Run[0]; }

			@Override
			CompareIndex[] findTracks(int hardwareTypeOrdinal, String surface, String section, long runId, List<Long> dbRunIds) {return new CompareIndex[0]; }

			@Override
			RunIndex[] findRunIndex(boolean allProjects) { return new RunIndex[0]; }

			@Override
			RunIndex[] findRunIndicesInProject(Long projectId) { return new RunIndex[0]; }

			@Override
			Run[] findProjectRuns(String projectName, String databaseKey) { return new Run[0]; }

			@Override
			SectionStash getSectionStash(String projectProperty, String surface, String section) { return new SectionStash(); }

			@Override
			Run[] findRunsInProject(String projectName, boolean includeAggregates) { return new Run[0]; }

			@Override
			Run[] findSectionRuns(int standards, String project, String surface, String section, long runId, boolean includeAggregates) { return new Run[0]; }

			@Override
			Run[] findSurfaceRuns(String projectName, String surfaceName) { return new Run[0]; }

			@Override
			Long getIdByRunTitle(String runName) { return 0L; }

			@Override
			String getProjectByProjectReportTitle(String desiredTitle) { return ""; }

			@Override
			Run[] _queryRuns(SupportSQLiteQuery runQuery) { return new Run[0]; }

			@Override
			Step[] findSteps(long runId) { return new Step[0]; }

			@Override
			Step[] findStepsOld(long runId) { return new Step[0]; }

			@Override
			Step[] findAllStepsForRun(long runId) { return new Step[0]; }

			@Override
			Step[] _querySteps(SupportSQLiteQuery stepQuery) { return new Step[0]; }

			@Override
			String getSettingsStash() { return ""; }

			@Override
			long countMatchingActiveRunsSurfacesAndSections(String project, String surface, String section, String runName) { return 0; }

			@Override
			int countProjectSurfaces(String project, String surface) { return 0; }

			@Override
			int countSectionRuns(String runName, String project, String surface, String section) { return 0; }

			@Override
			int countSurfacesSections(String project, String surface, String section) { return 0; }

			@Override
			void deleteProjectSteps(String project) { }

			@Override
			boolean doesDeviceExist(long id) { return false; }

			@Override
			boolean doesRunExist(long id) { return false; }

			@Override
			Run getActiveRun(String id) { return null; }

			@Override
			Device getDevice_(long id) { return null; }

			@Override
			Device getLatestDevice() { return null; }

			@Override
			Run getLatestIncludedActiveRun() { return null; }

			@Override
			Project getLatestProject() { return null; }

			@Override
			Project getProjectById(long projectId) { return null; }

			@Override
			Run getProjectByName(String title) { return null; }

			@Override
			Run getRunById(long id) { return null; }

			@Override
			RunLink getRunLink(long id) { return null; }

			@Override
			boolean hasProjectRecords() { return false; }

			@Override
			long insertDevice(Device d) { return 0; }

			@Override
			long insertRunRecord(RunRecord runRecord) { return 0; }

			@Override
			long insertStep(Step step) { return 0; }

			@Override
			void moveStepsToRun(long runId, long stepId, long newRunId) { }

			@Override
			boolean projectHas1155Runs(String title) { return false; }

			@Override
			void propagate1155Specs(String title, int overallFlatnessSpecification, int overallLevelnessSpecification, int minimumLocalFlatnessSpecification, int minimumLocalLevelnessSpecification) { }

			@Override
			void putDeviceStash(long id, String json) { }

			@Override
			void putRunStash(long id, String json) { }

			@Override
			void putSettingsStash(String json) { }

			@Override
			void removeStep(long id) { }

			@Override
			void setProjectStandards(String title, int standards) { }

			@Override
			void updateAggregate(long id, boolean isAggregate) { }

			@Override
			void updateAllProjectNames(String oldName, String newProjectName) { }

			@Override
			void updateAllSectionNames(String project, String surface, String section, String newSectionName) { }

			@Override
			void updateAllSurfaceNames(long id, String newSurfaceName) { }

			@Override
			void updateDetectSlopeDefects(long id, boolean value) { }

			@Override
			void updateDevice(Device device) { }

			@Override
			void updateDeviceLongitudinalBase(long id, double longitudinalBase, double newLongitudinalOffset) { }

			@Override
			void updateDeviceTransverseBase(long id, double transverseBase, double newTransverseOffset) { }

			@Override
			void updateDeviceZeroOffset(long id, double zeroLongitudinalOffset, double zeroTransverseOffset) { }

			@Override
			void updateMinimumFmin(String title, double minimumLongitudinalFmin, double minimumTransverseFmin) { }

			@Override
			void updateMinimumLocalValueFloorFlatness(String title, int minFF) { }

			@Override
			void updateMinimumLocalValueFloorLevelness(String title, int minFL) { }

			@Override
			void updateProjectName(List<Long> runIds, String copy) { }

			@Override
			void updateRackingTopBeamHeight(long id, double rackingTopBeamHeight) { }

			@Override
			void updateRunAggregateBit(long id, boolean isAggregate) { }

			@Override
			void updateRunDefinedSlope(long id, double definedSlope) { }

			@Override
			void updateRunName(long id, String newRunName) { }

			@Override
			void updateRunRecord(RunRecord runRecord) { }

			@Override
			void updateRunStandard(long id, int standard) { }

			@Override
			void updateSectionLength(String project, String surface, String section, double sectionLength) { }

			@Override
			void updateSectionName(List<Long> runIds, String copy) { }

			@Override
			void updateSectionWidth(String project, String surface, String section, double sectionWidth) { }

			@Override
			void updateSideShift(long id, boolean sideShift) { }

			@Override
			void updateSpecifiedOverallValueFloorFlatness(String title, int overallFlatnessSpecification) { }

			@Override
			void updateSpecifiedOverallValueFloorLevelness(String title, int overallLevelnessSpecification) { }

			@Override
			void updateStash(long stepId, String toString) { }

			@Override
			void updateStepDistance(long id, double newDistance) { }

			@Override
			void updateStepSize(long id, double newStepSize) { }

			@Override
			void updateSurfaceName(List<Long> runIds, String copy) { }
		};
	}

	/**
	 * Converts the step size from inches to millimetres; for example, a 12 in step is 304.8 mm, or
	 * about 3.28 steps per metre.
	 */
	double getStepsPerMetre() {
		return 1000d / Engineering.convertInchesToMillimetres(stepSize);
	}

	/**
	 * The custom length when one is stored, otherwise the number of loaded steps.
	 */
	int getEffectiveRunLength() { return getInt(CUSTOM_RUN_LENGTH_KEY, steps.length); }

	/**
	 * A stored custom length replaces the measured length; -1 marks the absence of one. For
	 * example, 50 custom steps of 12 in give 50 ft.
	 */
	String formatRunLength() {
		double actualLength = getRunLengthInFeet();

		int customSteps = getInt(CUSTOM_RUN_LENGTH_KEY, -1);

		if (customSteps > -1) actualLength = Engineering.convertInchesToFeet(customSteps * stepSize);
		return device.formatLongUnits(actualLength);
	}

	/**
	 * Returns the first step whose orientation equals the given value, or null when none does;
	 * orientation must not be null.
	 */
	Step findCorner(String orientation) {
		Step cornerStep = null;

		for (Step step : getSteps()) {
			String stepOrientation = step.getOrientation();
			if (orientation.equals(stepOrientation)) {
				cornerStep = step;
				break;
			}
		}

		return cornerStep;
	}

	/**
	 * Empty when the run has no analytics.
	 */
	@Override
	String getDatabaseKey() {
		return analytics != null ? analytics.databaseKey : "";
	}
}
