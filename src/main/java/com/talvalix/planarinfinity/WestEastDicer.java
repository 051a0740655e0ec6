package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** dices a survey's runs in west-east order and manages its four leg runs.
 *
 */
class WestEastDicer extends IDicer {

    /** if we diced a box. */
    Run
        boxRun;
    /** 1 of 4 runs forming a bounding box of a survey.
     * <p>These are either runs named as legs or legs split from a box run. */
    Run
        leg1Run,
        leg2Run,
        leg3Run,
        leg4Run;
    Integer
        perimeter;
    Double
        totalPerimeterBias;
    List<Run>
        legs = new ArrayList<>(4);

    /**
     * The superclass constructor runs before assignLegs, so allRuns and runs must already be set
     * when legs are assigned.
     */
    WestEastDicer(String orientation, List<Run> surveyRuns) {
        super(orientation, surveyRuns);
        assignLegs();
        weDicer = this;
    }

    /** Determines an ordering sequence for Runs.
     * <p>List is ordered: leg4 (when leg3 exists), the runs in reverse, then leg1 (when it exists).
     */
    @Override
    List<Run> arrangeDicedRuns(WestEastDicer weDicer) {
        List<Run> orderedRuns = new ArrayList<>(runs.length);

        // leg4 is added only when leg3 exists, so a survey without leg3 starts directly with the
        // last run.
        if (weDicer.leg3Run != null) {
            orderedRuns.add(weDicer.leg4Run);
        }

        // The index is decremented inside the body, walking runs from last to first.
        for (int index = runs.length - 1; index >= 0; ) {
            orderedRuns.add(runs[index--]);
        }

        if (weDicer.leg1Run != null) {
            orderedRuns.add(weDicer.leg1Run);
        }

        return orderedRuns;
    }

    /** assigns so-called leg runs from the list of all Runs for a site. */
    void assignLegs() {
        {
            // Clears all legs first so that a second call does not keep legs from an earlier
            // assignment.
            leg4Run = leg3Run = leg2Run = leg1Run = null;

            Map<String, Consumer<Run>> legNameToSetter = new HashMap<>();
            legNameToSetter.put("leg1", x -> leg1Run = x);
            legNameToSetter.put("leg2", x -> leg2Run = x);
            legNameToSetter.put("leg3", x -> leg3Run = x);
            legNameToSetter.put("leg4", x -> leg4Run = x);

            Map<String, String[]> legAliases = Map.of(
                    "leg1", new String[]{"bias1", "biasa", "legA", "legone", "oneleg", "1leg", "1leg"},
                    "leg2", new String[]{"bias2", "biasb", "legB", "legtwo", "twoleg", "2leg", "2leg"},
                    "leg3", new String[]{"bias3", "biasc", "legC", "legthree", "threeleg", "3leg", "3leg"},
                    "leg4", new String[]{"bias4", "biasd", "legD", "legfour", "fourleg", "4leg", "4leg"}
            );

            Set<Run> biasSet = new HashSet<>();
            for (Run _run : allRuns)
                if (_run != null && _run.name != null && _run.include) {
                    String
                            runNameLowerCased = _run.name.toLowerCase().replace(" ", "");
                    // A name holding a direction pair such as "we" or "ns" is kept as a direction
                    // leg and placed by direction below, not by its leg number.
                    boolean
                            isAlsoBias = runNameLowerCased.contains("we")
                            || runNameLowerCased.contains("ew")
                            || runNameLowerCased.contains("ns")
                            || runNameLowerCased.contains("sn");
                    legNameToSetter.forEach(
                            (title, resetter) -> {
                                String
                                        legBias[] = legAliases.get(title);
                                // A run matching several leg names or aliases is passed to each
                                // matching setter, so whichever setter runs last for it wins.
                                if (runNameLowerCased.contains(title) || legBias != null && Arrays.stream(legBias).anyMatch(bias -> runNameLowerCased.contains(bias)))
                                    if (isAlsoBias)
                                        biasSet.add(_run);
                                    else
                                        resetter.accept(_run);
                            }
                    );
                }

            // Direction legs replace numbered legs when exactly four were found, or when no leg1
            // was named.
            if (biasSet.size() == 4 || leg1Run == null)
                for (Run _run : biasSet) {
                    String
                            runNameLowerCased = _run.name.toLowerCase();
                    if (runNameLowerCased.contains("we")) {
                        leg1Run = _run;
                    } else if (runNameLowerCased.contains("sn")) {
                        leg2Run = _run;
                    } else if (runNameLowerCased.contains("ew")) {
                        leg3Run = _run;
                    } else if (runNameLowerCased.contains("ns")) {
                        leg4Run = _run;
                    }
                }

            // The first run whose name contains "bias" and that is no other leg becomes leg1 and,
            // when it has all three corners, is split into four legs, replacing any legs found above.
            for (Run _run : allRuns)
                if (_run != null && _run.name != null && (_run == leg1Run || !runIsLeg(_run)) && _run.name.toLowerCase().contains("bias")) {
                    leg1Run = _run;
                    Step
                            step = leg1Run.findCorner("SN"),
                            step1 = leg1Run.findCorner("EW"),
                            step2 = leg1Run.findCorner("NS");
                    if (step != null && step1 != null && step2 != null)
                        unbox(step, step1, step2);
                    break;
                }
        }

        // A lone leg1 with corners is treated as a box run; a box already split above is not split
        // again.
        if (boxRun == null)
            if (leg1Run != null && leg2Run == null && leg3Run == null && leg4Run == null) // a single run with corners is split into four legs.
            {
                Step
                        corner = leg1Run.findCorner("SN"),
                        corner1 = leg1Run.findCorner("EW"),
                        corner2 = leg1Run.findCorner("NS");
                if (corner != null && corner1 != null && corner2 != null)
                    unbox(corner, corner1, corner2);
            }

        // legs always holds four entries in leg order, some of which may be null.
        legs.add(leg1Run);
        legs.add(leg2Run);
        legs.add(leg3Run);
        legs.add(leg4Run);
    }

    /** splits the box run at its corners into 4 leg runs. */
    void unbox(Step step1, Step step2, Step step3) {
        // The original run is kept as boxRun before leg1Run is replaced by a new run.
        boxRun = leg1Run;
        leg1Run = new Run(leg1Run.device);
        leg2Run = new Run(leg1Run.device);
        leg3Run = new Run(leg1Run.device);
        leg4Run = new Run(leg1Run.device);

        leg1Run.analytics = leg1Run.new Analytics(leg1Run.getDatabaseKey());
        leg2Run.analytics = leg1Run.new Analytics(leg1Run.getDatabaseKey());
        leg3Run.analytics = leg1Run.new Analytics(leg1Run.getDatabaseKey());
        leg4Run.analytics = leg1Run.new Analytics(leg1Run.getDatabaseKey());
        leg4Run.analytics.natural = leg3Run.analytics.natural = leg2Run.analytics.natural = leg1Run.analytics.natural = false;

        leg1Run.name = boxRun.name + " · " + leg1Run.getCurrentOrientation();
        leg2Run.name = boxRun.name + "· " + leg2Run.getCurrentOrientation();
        leg3Run.name = boxRun.name + "· " + leg3Run.getCurrentOrientation();
        leg4Run.name = boxRun.name + "· " + leg4Run.getCurrentOrientation();
        leg4Run.project = leg3Run.project = leg2Run.project = leg1Run.project = boxRun.project;
        leg4Run.surface = leg3Run.surface = leg2Run.surface = leg1Run.surface = boxRun.surface;
        leg4Run.section = leg3Run.section = leg2Run.section = leg1Run.section = boxRun.section;
        leg4Run.device = leg3Run.device = leg2Run.device = leg1Run.device = boxRun.device;

        int
            index1 = step1.getIndex(),
                index2 = step2.getIndex(),
                index3 = step3.getIndex();
        // Example: corners at indices 10, 20 and 30 of 40 steps give leg1 steps 0 to 9, and legs
        // 2, 3 and 4 a fresh first step followed by steps 10 to 19, 20 to 29 and 30 to 39.
        leg1Run.steps = Arrays.copyOf(boxRun.steps, index1);
        borrowSteps(leg2Run, index1, index2);
        borrowSteps(leg3Run, index2, index3);
        borrowSteps(leg4Run, index3, boxRun.steps.length);
        leg1Run.steps[0].putOrientation("WE");
        leg2Run.steps[0].putOrientation("SN");
        leg3Run.steps[0].putOrientation("EW");
        leg4Run.steps[0].putOrientation("NS");
        leg1Run.name = "WE · " + boxRun.name;
        leg2Run.name = "SN ·";
        leg3Run.name = "EW ·";
        leg4Run.name = "NS ·";
    }

    void borrowSteps(Run targetRun, int first, int last) {
        // Each borrowed leg starts with a new step whose first reading is set from
        // reverseTrigonometry(0.0), ahead of the box run's steps.
        Step
            copy = new Step(targetRun);
        copy.readings[0].setDegrees(copy.readings[0].getArm().reverseTrigonometry(0.0));
        targetRun.addStep(copy);
        for (int index = first; index < last; index++)
            targetRun.addStep(boxRun.steps[index]);
    }

    boolean runIsLeg(Run run) {
        return leg1Run == run || leg2Run == run || leg3Run == run || leg4Run == run;
    }

    boolean hasLegs() {
        return leg1Run != null && leg2Run != null && leg3Run != null && leg4Run != null;
    }

    /** assumes all four legs are present. */
    int getBoundingPerimeter() {
        return
            perimeter = leg1Run.steps.length + leg3Run.steps.length + leg2Run.steps.length + leg4Run.steps.length;
    }

    /** returns the ratio of the given Run's step size to the step size of leg1.
     * <p>if leg1 is not found, assumes 1:1 ratio.
     */
    double stepsPerCell(Run run) {
        // Example: a run stepping 2.0 against leg1 stepping 0.5 gives 4 steps per cell.
        if (leg1Run != null)
            return
                run.stepSize / leg1Run.stepSize;
        else
            return 1;
    }

    /** returns true if the given Run is the leg with the given number (1 to 4). */
    boolean isLeg(Run run, int legNumber) {
        return run == leg1Run && legNumber == 1
            || run == leg2Run && legNumber == 2
            || run == leg3Run && legNumber == 3
            || run == leg4Run && legNumber == 4;
    }

    @Override
    double getSpacingInMetres(Run run) {
        return Engineering.convertFeetToMetres(run.getWestEastSpacing());
    }

    /** establishes elevation for the legs, singly-ended or bounding box.
     * <p>If this is a box, biases the box run instead.
     * <p>returns the total perimeter bias when the legs were releveled, otherwise 0; sets errorMessage if a leg is missing.
     */
    double calculateBoundingBiasAndRelevel() {
        // Legs are checked in order, so only the first missing leg is reported.
        if (leg1Run == null) { errorMessage = "leg1 Run not found."; return 0; } else
        if (leg2Run == null) { errorMessage = "leg2 Run not found."; return 0; } else
        if (leg3Run == null) { errorMessage = "leg3 Run not found."; return 0; } else
        if (leg4Run == null) { errorMessage = "leg4 Run not found."; return 0; }

        Step
                endStep = leg1Run.getLastStep();

        if (endStep != null)
            if (boxRun != null) {
                biasBoxRun();
            } else {
                Double
                    reLeveledElevation = endStep.calculateRelativeElevation();
                if (reLeveledElevation != null) {
                    // Each leg is raised by the end elevation of the leg before it, carrying the
                    // level around the perimeter.
                    reLeveledElevation = reLevelRun(leg2Run, reLeveledElevation);
                    reLeveledElevation = reLevelRun(leg3Run, reLeveledElevation);
                    return totalPerimeterBias = reLevelRun(leg4Run, reLeveledElevation);
                }
            }

        return 0;
    }

    /** adds the given elevation to each Step of the Run that has a relative elevation.
     * <p>returns the last Step's relative elevation, or the given elevation if there is none.
     */
    static double reLevelRun(Run targetRun, double elevation) {
        // Steps without a relative elevation are left unchanged.
        for (Step step : targetRun.steps)
            if (step.calculateRelativeElevation() != null)
                step.readings[0].elevation += elevation;
        Double endProgressiveAdjust;
        Step endStep;
        if ((endStep = targetRun.getLastStep()) != null)
            endProgressiveAdjust = endStep.calculateRelativeElevation();
        else
            endProgressiveAdjust = null;
        return endProgressiveAdjust != null ? endProgressiveAdjust : elevation;
    }

    /** biases the box run if it was split into legs, otherwise relevels the legs. */
    void maybeBiasBoxRun() {
        if (hasLegs() && boxRun != null)
            biasBoxRun();
        else
            calculateBoundingBiasAndRelevel();
    }

    /** takes the perimeter bias from the box run, sets each leg's first elevation and clears the rest. */
    void biasBoxRun() {
        totalPerimeterBias = boxRun.runArms[0].calculateBias();
        leg2Run.steps[0].readings[0].elevation = leg1Run.getLastStep().readings[0].elevation;
        leg3Run.steps[0].readings[0].elevation = leg2Run.getLastStep().readings[0].elevation;
        leg4Run.steps[0].readings[0].elevation = leg3Run.getLastStep().readings[0].elevation;

        for (Step step : leg2Run.steps)
            if (step.getIndex() > 0)
                step.readings[0].elevation = null;

        for (Step step : leg3Run.steps)
            if (step.getIndex() > 0)
                step.readings[0].elevation = null;

        for (Step step : leg4Run.steps)
            if (step.getIndex() > 0)
                step.readings[0].elevation = null;
    }

    /** distributes the perimeter bias over the legs, relevels the runs and marks each Run as releveled to the section.
     *
     * @param runList   the Runs to mark as releveled.
     * @param partnerSectionMap
     */
    void relevelRunsToSection(List<Run> runList, SectionMap partnerSectionMap) {

        if (hasLegs() && boxRun == null && totalPerimeterBias != null && partnerSectionMap.weDicer.errorMessage == null) { // box runs are biased in biasBoxRun
            getBoundingPerimeter();
            // Four is taken from the perimeter before dividing. Example: a total bias of 0.8 over
            // a perimeter of 44 steps gives 0.02 per step.
            double unitBias = totalPerimeterBias / (perimeter - 4);
            applyPerimeterBias(partnerSectionMap.weDicer, unitBias);
        }

        if (hasLegs()) {
            Run
                eastLeg = leg4Run,
                northLeg = leg1Run;

            double
                eastWest = Engineering.convertFeetToMetres(eastLeg.getWestEastSpacing()),
                southNorth = Engineering.convertFeetToMetres(northLeg.getSouthNorthSpacing());
            // The east leg is releveled west to east here, and the north leg south to north by the
            // partner section's dicer.
            relevelRuns(eastLeg, eastWest);
            partnerSectionMap.snDicer.relevelRuns(northLeg, southNorth);
        }

        for (Run run : runList) {
            // Runs without analytics get an empty-keyed one so the releveled mark can always be
            // set.
            if (run.analytics == null) run.analytics = run.new Analytics("");
            run.analytics.releveled = partnerSectionMap;
        }
    }
}
