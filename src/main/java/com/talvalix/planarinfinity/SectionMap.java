/*
 * Renders one surveyed section into an IsoplethReport as an inline SVG map, an HTML figure caption
 * of summary figures, a Property C table and a threshold-marked grid of interpolated elevations.
 * buildSVGMap drives the map. It sizes the viewBox from calculateBoundingBox, then draws a rect
 * per step of each west-east and south-north run. When the west-east dicer has four perimeter legs
 * it instead gathers the leg points into locations, interpolates a contour grid from them and
 * draws that grid. The shared fields maxX, maxY, lowestElevation and highestElevation feed the
 * colours, the callout geometry and the caption, so calculateBoundingBox must run before anything
 * is drawn or summarised. contourElevations is filled only by buildSVGMap in legs mode, so
 * buildContourElevationsTable shows rows only after that.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Stream;

class SectionMap {

  /**
   * Appended to the callout script only when the report is a section popup. On each click of a
   * named anchor it strips the 'selected' class and title from the first element that has them and
   * puts them on the clicked anchor, so the highlight moves from anchor to anchor.
   */
  static final String SELECTION_EMPHASIS_MOVER = """
    document.querySelectorAll('a[name]').forEach(anchor => {
      anchor.addEventListener('click', function() {
        const currentLemon = document.querySelector('.selected');
        if (currentLemon) {
          currentLemon.classList.remove('selected');
          currentLemon.removeAttribute('title');
        }
        this.classList.add('selected');
        this.setAttribute('title', 'selected');
      });
    });
    """;

  /**
   * Contour sample points added by buildLegs and the two stick builders; in legs mode it is
   * thinned to at most 5000 entries before the grid is interpolated from it.
   */
  final List<ContourLocation> locations = new ArrayList<>(0);
  /**
   * Interpolated grid, rows by columns; stays null unless buildSVGMap ran in legs mode. Null cells
   * are gaps that the contour drawing and the table both skip or leave blank.
   */
  ContourLocation.ContourStep[][] contourElevations = null;
  /**
   * Largest step or run indices that carried a reading, in step units; reset on every
   * calculateBoundingBox call and used for the viewBox, the callout position and the Collected
   * WE/SN figures.
   */
  double maxX = 0, maxY = 0;
  /**
   * Starts at the opposite extreme so the first reading always replaces it; buildGridSummaryGuts
   * treats an untouched pair as "no readings seen" and then omits the colour ranges.
   */
  double lowestElevation = Double.MAX_VALUE;
  double highestElevation = -Double.MAX_VALUE;
  /**
   * Header/cell pairs for buildPropTable. It is built in the constructor because the cell lambdas
   * call instance methods, and the Passing Cs cell updates hitPropsC and totalPropsC as a side
   * effect of being rendered.
   */
  final List<ReportProperty<Run>> PROPERTY_C_TABLE;
  /**
   * Running totals that formatPropertyCPassingPercent() adds to while rows are rendered; the table caption reads them
   * to show the section-wide success rate.
   */
  int hitPropsC = 0;
  /**
   * Number of 3 m steps examined across non-bias runs; the caption divides hitPropsC by it and
   * shows 0% while it is zero.
   */
  int totalPropsC = 0;

  final IsoplethReport report;
  final WestEastDicer weDicer;
  final SouthNorthDicer snDicer;
  final Run firstRun;

  /**
   * The dicers must already hold their runs, because firstRun is taken here from the west-east
   * dicer's allRuns.
   */
  SectionMap(IsoplethReport report, WestEastDicer weDicer, SouthNorthDicer snDicer) {
    this.report = report;
    this.weDicer = weDicer;
    this.snDicer = snDicer;
    // firstRun is null when allRuns is empty; the title, the number cells and the contour table
    // check for that before using it.
    this.firstRun = !weDicer.allRuns.isEmpty() ? weDicer.allRuns.get(0) : null;
    // Four columns: run name, lowest and highest 3 m elevation in mm, and passing percentage. The
    // "%" suffix is added only when the cell context's myIndex is 0.
    this.PROPERTY_C_TABLE = Arrays.asList(
      new ReportProperty<>(c -> c.raw("Run"),
        c -> c.report.buildRunName("", new RunIndex(c.run))),
      new ReportProperty<>(c -> c.raw("Lowest\nmm"),
        c -> c.text(formatLowestThreeMetreElevation(c.run))),
      new ReportProperty<>(c -> c.raw("Highest\nmm"),
        c -> c.text(formatHighestThreeMetreElevation(c.run))),
      new ReportProperty<>(c -> c.raw("Passing Cs"),
        c -> c.text(formatPropertyCPassingPercent(c.run)).raw(c.myIndex == 0 ? "%" : null)));
  }

  /**
   * With a summary, the SVG is wrapped in a relatively positioned div inside a figure that
   * buildGridSummary later closes. Without one, only the bare SVG is written.
   */
  void buildSVG(boolean buildGridSummary) {
    if (buildGridSummary) {
      report.raw("<figure><div style=\"position: relative; display: inline-block;\">");
    }
    // The map has to come first because the caption reads the bounding box and elevation range
    // that buildSVGMap computes.
    buildSVGMap(buildGridSummary);
    if (buildGridSummary) {
      buildGridSummary();
    }
  }

  /**
   * Closes the div and figure opened by buildSVG and adds the caption, so it must only follow
   * buildSVG(true).
   */
  void buildGridSummary() {
    // The compass overlay is absolutely positioned in the corner of the wrapper div and only
    // appears in web view when either dicer has runs.
    if ((weDicer.runs.length > 0 || snDicer.runs.length > 0)
      && report.isWebView()) {
      report.raw("""
        <figcaption style="position: absolute; bottom: 0; right: 0; opacity: 50%; text-align: center; font-size: 0.5em; display: inline-block; padding: 1em;">
          <div>N</div>
          <div style="display: flex; align-items: center; justify-content: center;"><span>W</span><span style="font-size: 2.5em;">🧭</span><span>E</span>
          </div>
          <div>S</div>
        </figcaption>
        """);
    }
    // Always emitted, even without the overlay, to balance the div opened in buildSVG.
    report.raw("</div>\n");
    report.raw("<figcaption>");
    buildGridSummaryGuts();
    report.raw("</figcaption></figure>").flush();
  }

  /**
   * Summary maps take 95% width with automatic height; plain maps take half the width and full
   * height.
   */
  void buildSVGMap(boolean buildSummary) {
    String width = buildSummary ? "95%" : "50%";
    String height = buildSummary ? "auto" : "100%";
    report.raw("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" style=\"width: " + width + "; height: "
      + height + "; min-width: 2em; min-height: 2em; display: inline-block;\" ");
    // Run before the viewBox is written so maxX and maxY are current. The extra 8 units leave room
    // for labels and the 4-unit left offset the sticks use.
    calculateBoundingBox();
    // Taken from leg1Run when legs exist, otherwise from the first run; this requires allRuns to
    // be non-empty.
    double stepFactor = getReferenceRun(weDicer.allRuns.get(0)).getStepsPerMetre();
    report.raw("viewBox=\"0 0 " + (maxX + 8.0) + " " + (maxY + 8.0) + "\">\n");
    long firstRunID = firstRun.id;
    // The callout script attaches its click handlers to every rect inside this group, so step and
    // contour rects must be drawn before it closes and dots and labels after.
    report.raw("<g id=\"rect_grid_" + firstRunID + "\">");
    buildWestEastSticks(weDicer);
    buildSouthNorthSticks(snDicer);
    if (weDicer.hasLegs()) {
      buildLegs();
      // The fixed seed makes the same points drop out on every render of the same data. For
      // example, 6000 points lead to 1000 random single removals, after which the grid is always
      // built from 5000.
      Random randomForRemoval = new Random(42);
      while (locations.size() > 5000) {
        int removeIndex = randomForRemoval.nextInt(locations.size());
        locations.remove(removeIndex);
      }
      // The bounding box is recomputed after the grid exists because calculateBoundingBox then
      // takes the elevation range from the interpolated cells, so the contour colours span the
      // grid's own values.
      contourElevations = ContourLocation.generateContourGrid(locations);
      calculateBoundingBox();
      buildInterpolatedContour();
      report.raw("</g>");
      // The dots go outside the clickable group so they never trigger the callout.
      buildDotsOnLegs();
    } else {
      report.raw("</g>");
    }
    buildWestEastLabels(stepFactor);
    buildSouthNorthLabels(stepFactor);
    buildLegLabels();
    // The stick builders fill the registration lists while drawing; only lines with both ends set
    // are drawn.
    Stream.concat(weDicer.registrations.stream(), snDicer.registrations.stream())
      .filter(line -> line.beginning != null && line.end != null)
      .forEach(this::buildRegistrationLines);
    // Written last so the callout bubble paints over the map.
    buildCellCallouts(firstRunID);
    report.raw("</svg>");
  }

  /**
   * Draws one thin white line between the first and last registration points that a stick builder
   * recorded.
   */
  void buildRegistrationLines(IDicer.Line rd) {
    report.raw("<line x1=\"" + rd.beginning.x + "\" y1=\"" + rd.beginning.y
      + "\" x2=\"" + rd.end.x + "\" y2=\"" + rd.end.y + "\""
      + " stroke=\"white\" stroke-width=\"0.1\"/>\n");
  }

  /**
   * Places each grid cell at column + 3.5, row + 1.5, then scales it. An axis with fewer than 100
   * cells keeps scale 1; longer axes use integer length / 100, for example 250 rows give 2.
   */
  void buildInterpolatedContour() {
    ContourLocation.ContourStep[][] es = contourElevations;
    int xScale = es.length < 100 ? 1 : es.length / 100;
    int yScale = es[0].length < 100 ? 1 : es[0].length / 100;
    // The counters live in one-element arrays because the lambda below cannot assign to a plain
    // local variable.
    int[] contourStepY = new int[]{0};
    for (ContourLocation.ContourStep[] es1 : es) {
      int[] contourStepX = new int[]{0};
      Arrays.stream(es1).forEach((contourStep) -> {
        // Columns at or past the length of leg1Run's step array are not drawn.
        if (contourStep != null && contourStepX[0] < es1.length
          && contourStepX[0] < weDicer.leg1Run.steps.length) {
          buildContourStep(contourStep.elevation, contourStepX[0] + 3.5, contourStepY[0] + 1.5,
            contourStep.step, xScale, yScale);
        }
        // Incremented for null cells too, so every cell keeps its own column.
        contourStepX[0]++;
      });
      contourStepY[0]++;
    }
  }

  /**
   * Runs are scaled against leg1Run whenever legs exist, so all sticks share one steps-per-metre
   * and step size.
   */
  Run getReferenceRun(Run r) {
    if (weDicer.leg1Run != null)
      return weDicer.leg1Run;
    return r;
  }

  /**
   * Draws a dot along each of the four legs at about the positions buildLegs uses. The loop form
   * for (i = n; --i > -1;) runs exactly n times, for n = 3 with i = 2, 1, 0.
   */
  void buildDotsOnLegs() {
    int northSouthLength = weDicer.leg4Run.getEffectiveRunLength();
    int contourStep = 0;
    for (int i = northSouthLength; --i > -1; ) {
      // Leg 4 runs down the left edge at x 3.5, with y increasing from 0.5.
      buildDot(3.5, contourStep++ + 0.5);
    }
    int southNorthLength = getSouthNorthLengthInSteps();
    int westEastLength = weDicer.leg1Run.getEffectiveRunLength();
    contourStep = 4;
    for (int i = westEastLength; --i > -1; ) {
      // Leg 1 runs along the bottom, starting at x 4.3, on the row just below the south-north
      // length.
      buildDot((contourStep++) + 0.3, southNorthLength + 1.5);
    }
    int eastNorthLength = weDicer.leg4Run.getEffectiveRunLength();
    contourStep = 4 + weDicer.leg1Run.getEffectiveRunLength();
    int northWestLegLength = weDicer.leg2Run.getEffectiveRunLength();
    for (int i = northWestLegLength; --i > -1; ) {
      // Leg 2 sits at the right edge with y counting down from the leg 4 length, so it climbs back
      // toward the top.
      buildDot(contourStep - 0.8, --eastNorthLength + 0.5);
    }
    int westEastLegLength = weDicer.leg3Run.getEffectiveRunLength();
    // Both counts come from leg 3, so x counts down from its length + 2.5. For a length of 3 the x
    // values are 5.5, 4.5 and 3.5, all on the top row.
    int southeastLegLength = weDicer.leg3Run.getEffectiveRunLength();
    for (int i = southeastLegLength; --i > -1; ) {
      buildDot(westEastLegLength + 2.5, 0);
      --westEastLegLength;
    }
  }

  /**
   * Uses the leg 3 length when legs exist, otherwise the last step index of the longest west-east
   * run.
   */
  int getWestEastLengthInSteps() {
    return weDicer.leg3Run != null ? weDicer.leg3Run.getEffectiveRunLength() : weDicer.getMaximumStepCount() - 1;
  }

  /**
   * Without leg 4 and without south-north runs, the height falls back to the number of west-east
   * rows. Otherwise it uses the leg 4 length, or the last index of the longest south-north run.
   */
  int getSouthNorthLengthInSteps() {
    return weDicer.leg4Run == null && snDicer.runs.length == 0 ? weDicer.runs.length :
      (weDicer.leg4Run != null ? weDicer.leg4Run.getEffectiveRunLength() : snDicer.getMaximumStepCount() - 1);
  }

  /**
   * Called only when legs exist, in which case buildStep emits nothing, so the lasting effect is
   * the points added to locations. Steps without a reading are skipped and do not advance the
   * position counters.
   */
  void buildLegs() {
    // Leg 4 along the left edge.
    int contourStep = 0;
    for (Step step : weDicer.leg4Run.steps) {
      Double firstReadingElevation = step.calculateRelativeElevation();
      if (firstReadingElevation != null) {
        double elevation = firstReadingElevation;
        double contourStepX = 3.5;
        // Gives y = index + 0.5, so the first leg 4 point with a reading sits at 0.5.
        double contourStepY = contourStep + 1.5 - 1;
        buildStep(elevation, contourStepX, contourStepY, step, 1, 1, 1);
        locations.add(new ContourLocation(step, contourStepX, contourStepY, false, true));
        ++contourStep;
      }
    }
    // Leg 1 along the bottom edge.
    int southNorthLength = getSouthNorthLengthInSteps();
    contourStep = 4;
    for (Step step : weDicer.leg1Run.steps) {
      Double firstReadingElevation1 = step.calculateRelativeElevation();
      if (firstReadingElevation1 != null) {
        double elevation = firstReadingElevation1;
        // The buildStep and ContourLocation arguments are swapped here, so contourStepY is the x
        // coordinate (index + 3.5) and contourStepX the fixed y row.
        double contourStepX = southNorthLength + 1.5 - 2;
        double contourStepY = (double) contourStep - 0.5;
        buildStep(elevation, contourStepY, contourStepX, step, 1, 1, 1);
        // Horizontal legs pass the flag pair (true, false) and vertical legs (false, true),
        // matching the west-east and south-north sticks.
        locations.add(new ContourLocation(step, contourStepY, contourStepX, true, false));
        ++contourStep;
      }
    }
    // Leg 2 along the right edge.
    int westEastLength = weDicer.leg1Run.getEffectiveRunLength();
    int eastNorthLength = weDicer.leg4Run.getEffectiveRunLength();
    for (Step step : weDicer.leg2Run.steps) {
      Double firstReadingElevation2 = step.calculateRelativeElevation();
      if (firstReadingElevation2 != null) {
        double elevation = firstReadingElevation2;
        double contourStepX = westEastLength + 2.5;
        buildStep(elevation, contourStepX, eastNorthLength + 1.5, step, 1, 1, 1);
        --eastNorthLength;
        locations.add(new ContourLocation(step, contourStepX, eastNorthLength + 1.5, false, true));
      }
    }
    // Leg 3 along the top edge.
    for (Step step : weDicer.leg3Run.steps) {
      Double firstReadingElevation3 = step.calculateRelativeElevation();
      if (firstReadingElevation3 != null) {
        double elevation = firstReadingElevation3;
        // westEastLength carries over from leg 2's setup, so leg 3's x counts back from the east
        // end toward the west.
        double contourStepX = westEastLength + 2.5;
        double contourStepY = 0.5;
        buildStep(elevation, contourStepX, contourStepY, step, 1, 1, 1);
        locations.add(new ContourLocation(step, contourStepX, contourStepY, true, false));
        --westEastLength;
      }
    }
  }

  /**
   * Puts one label per leg: leg 1 near the bottom left, leg 2 on the east side, leg 3 near the top
   * at its east end, and leg 4 rotated at the origin.
   */
  void buildLegLabels() {
    if (weDicer.hasLegs()) {
      buildWestEastLabel(weDicer.leg1Run, 1, weDicer.leg4Run.getEffectiveRunLength() + 1);
      buildSouthNorthLabel(weDicer.leg2Run, weDicer.leg1Run.getEffectiveRunLength(), weDicer.leg2Run.getEffectiveRunLength() + 2);
      buildWestEastLabel(weDicer.leg3Run, weDicer.leg3Run.getEffectiveRunLength() + 4, 0);
      buildSouthNorthLabel(weDicer.leg4Run, 0, 0);
    }
  }

  /**
   * Labels each non-null west-east row. Reversed runs are labelled at the east end, either leg1
   * length + 4 or 4 + stepFactor × the longest step count; other runs are labelled at x 1.
   */
  void buildWestEastLabels(double stepFactor) {
    int contourY = 0;
    for (int i = 0; i < weDicer.runs.length; i++) {
      Run run = weDicer.runs[i];
      if (run != null) {
        double labelX = weDicer.isReversed(run)
          ? (weDicer.leg1Run != null ? weDicer.leg1Run.getEffectiveRunLength() + 4
          : (4 + stepFactor * weDicer.getMaximumStepCount()))
          : 1;
        // The row is counted down from the south-north length. For example, length 10, stepFactor
        // 1 and row 2 give 10 − 3 = 7, and the text lands at 10 after the +3 in
        // buildWestEastLabel.
        double labelY = getSouthNorthLengthInSteps() - (contourY + 1) * stepFactor;
        buildWestEastLabel(run, labelX, labelY);
      }
      // Advances for null runs too, so rows keep their spacing.
      ++contourY;
    }
  }

  void buildWestEastLabel(Run run, double labelX, double labelY) {
    // Run names are escaped before going into the SVG text element.
    String name = MarkupUtils.escapeElementEntities(run.name);
    report.raw("<text x=\"" + Engineering.DOUBLE_FORMAT.format(labelX));
    report.raw("\" y=\"" + Engineering.DOUBLE_FORMAT.format(labelY + 3));
    report.raw("\" stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">" + name);
    report.raw("</text>\n");
  }

  void buildSouthNorthLabels(double stepFactor) {
    int contourX = 0;
    for (int i = 0; i < snDicer.runs.length; i++) {
      Run run = snDicer.runs[i];
      if (run != null) {
        double labelX = (contourX + 1) * stepFactor;
        // Reversed runs put the label above the map; the +3 below then puts it at y 0 or at the
        // longest step count + 5.
        double labelY = snDicer.isReversed(run) ? -3 : snDicer.getMaximumStepCount() + 2;
        labelY += 3;
        buildSouthNorthLabel(run, labelX, labelY);
      }
      ++contourX;
    }
  }

  /**
   * Rotates the text 90° about its own anchor so the name reads down along its column; the +4
   * matches the stick offset.
   */
  void buildSouthNorthLabel(Run run, double labelX, double labelY) {
    String name = MarkupUtils.escapeElementEntities(run.name);
    report.raw("<text x=\"" + Engineering.DOUBLE_FORMAT.format(labelX + 4)
      + "\" y=\"" + Engineering.DOUBLE_FORMAT.format(labelY)
      + "\" transform=\"rotate(90, " + Engineering.DOUBLE_FORMAT.format(labelX + 4) + ", " + Engineering.DOUBLE_FORMAT.format(labelY) + ")\""
      + " stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">" + name + "</text>\n");
  }

  /**
   * Returns a new array holding the same Run references in reverse order and leaves the input
   * array unchanged.
   */
  static Run[] reverseRunArray(Run[] runs) {
    Run[] reversedRuns = new Run[runs.length];
    for (int i = 0; i < runs.length; i++) {
      reversedRuns[i] = runs[runs.length - 1 - i];
    }
    return reversedRuns;
  }

  /**
   * contourY advances for every slot, null or unnamed, so each run keeps its row. A fresh Line per
   * run collects registration endpoints and is kept only for registration runs.
   */
  void buildWestEastSticks(WestEastDicer weDicer) {
    int contourY = 0;
    for (int i = 0; i < weDicer.runs.length; i++) {
      Run run = weDicer.runs[i];
      if (run != null) {
        // Each row is scaled by the reference run's steps per metre, so one metre takes the same
        // height in every row.
        double stepFactor = getReferenceRun(run).getStepsPerMetre();
        if (run.name != null) {
          boolean reg = weDicer.isRegistrationRun(run);
          IDicer.Line registrationLine = new IDicer.Line();
          buildWestEastStick(weDicer, run, contourY, registrationLine, stepFactor);
          if (reg) {
            weDicer.registrations.add(registrationLine);
          }
        }
      }
      ++contourY;
    }
  }

  /**
   * Puts step s in column s, or in getWestEastLengthInSteps() − s for reversed runs. For example,
   * a length of 20 puts s = 0 in column 20, so cellX is 4 + 20 − 0.5 = 23.5, and that x is
   * multiplied by stepZ.
   */
  void buildWestEastStick(WestEastDicer weDicer, Run run, int contourY, IDicer.Line registrationLine, double stepFactor) {
    boolean reg = weDicer.isRegistrationRun(run);
    boolean reverse = weDicer.isReversed(run);
    double stepZ = weDicer.stepsPerCell(run);
    Run referenceRun = this.weDicer.leg1Run != null ? this.weDicer.leg1Run : run;
    // rowY mirrors the label placement and then drops 1.5, so for length 10, stepFactor 1 and row
    // 2 the cells sit at 8.5.
    double rowY = getSouthNorthLengthInSteps() - (contourY + 1) * stepFactor;
    rowY += 1.5;
    for (int s = 0; s < run.steps.length; s++) {
      Step step = run.steps[s];
      double contourStepX = reverse ? getWestEastLengthInSteps() - s : s;
      Double firstReadingElevation = step.calculateRelativeElevation();
      if (firstReadingElevation != null) {
        double elevation = firstReadingElevation;
        double cellX = 4 + contourStepX - 0.5;
        // Steps whose scaled index reaches the reference run's effective length are left out of
        // both the contour points and the drawing.
        if (s * stepZ < referenceRun.getEffectiveRunLength()) {
          locations.add(new ContourLocation(step, cellX * stepZ, rowY, true, false));
          buildStep(elevation, cellX * stepZ, rowY, step, 1, stepFactor, stepZ);
          if (reg) {
            // The first drawn cell fixes the line start and each later one moves the end, one unit
            // below the row.
            if (registrationLine.beginning == null) {
              registrationLine.beginning = new IDicer.PointD(cellX, rowY + 1);
            }
            registrationLine.end = new IDicer.PointD(cellX, rowY + 1);
          }
        }
      }
    }
    // For reversed registration runs the end is pinned back to x 4, the west margin, on the row
    // itself.
    if (reverse && reg) {
      registrationLine.end = new IDicer.PointD(4, rowY);
    }
  }

  /**
   * The loop index doubles as the column, so skipped runs still leave their column empty.
   */
  void buildSouthNorthSticks(SouthNorthDicer snDicer) {
    if (snDicer != null) {
      for (int i = 0; i < snDicer.runs.length; i++) {
        Run run = snDicer.runs[i];
        if (run != null && run.name != null) {
          boolean reg = snDicer.isRegistrationRun(run);
          IDicer.Line registrationLine = new IDicer.Line();
          double stepFactor = getReferenceRun(run).getStepsPerMetre();
          buildSouthNorthStick(snDicer, run, i, registrationLine, stepFactor);
          if (reg) {
            snDicer.registrations.add(registrationLine);
          }
        }
      }
    }
  }

  /**
   * rowX is the column's left edge (4 − 0.5 offset) and rowX2 one stepFactor to its right; contour
   * points and registration lines use rowX2 and the rect uses rowX.
   */
  void buildSouthNorthStick(SouthNorthDicer snDicer, Run run, double contourX, IDicer.Line registrationLine, double stepFactor) {
    boolean reg = snDicer.isRegistrationRun(run);
    boolean reverse = snDicer.isReversed(run);
    double stepZ = weDicer.stepsPerCell(run);
    double rowX = contourX * stepFactor + 4 - 0.5;
    double rowX2 = rowX + stepFactor;
    for (int s = 0; s < run.steps.length; s++) {
      Step step = run.steps[s];
      // Non-reversed runs count y down from the south-north length and reversed runs count up from
      // 0.
      double contourStepY = reverse ? s : getSouthNorthLengthInSteps() - s;
      // Steps whose owning run is missing or unnamed are skipped entirely.
      Run legRun = (Run) step.run;
      if (legRun != null && legRun.name != null) {
        Double firstReadingElevation = step.calculateRelativeElevation();
        if (firstReadingElevation != null) {
          double elevation = firstReadingElevation;
          contourStepY += 1.5;
          // After the +1.5 shift, points at or above y 1 are dropped. With a length of 10, s = 10
          // gives 1.5 and is kept, but s = 11 gives 0.5 and is skipped; reversed runs always start
          // at 1.5.
          if (contourStepY > 1) {
            // The rect height is the ratio of this run's step size to the reference run's, for
            // example 0.5 against 1.0 gives half-height cells.
            double stepZ2 = run.stepSize / getReferenceRun(run).stepSize;
            locations.add(new ContourLocation(step, rowX2, contourStepY * stepZ, false, true));
            buildStep(elevation, rowX, contourStepY * stepZ, step, stepFactor, stepZ2, 1);
            if (reg) {
              if (registrationLine.beginning == null) {
                registrationLine.beginning = new IDicer.PointD(rowX2, contourStepY * stepZ);
              }
              registrationLine.end = new IDicer.PointD(rowX2, contourStepY * stepZ + 1.0);
            }
          }
        }
      }
    }
  }

  /**
   * Emits nothing when legs exist. Otherwise it draws a half-opaque rect that is xStride × zStride
   * wide and yStride high, coloured from the current elevation range.
   */
  void buildStep(double elevation, double x, double y, Step step, double xStride, double yStride, double zStride) {
    if (!weDicer.hasLegs()) {
      String contourColor = getColorForElevation(elevation);
      String stepID = "" + step.id;
      String runHandle = step.run.getDatabaseKey();
      // When the run has a database key, it prefixes the step id so ids from different runs on one
      // page stay distinct.
      if (!runHandle.isEmpty()) {
        stepID = runHandle + "_" + stepID;
      }
      // The title carries the step signature, which the callout script copies into the bubble on
      // click.
      report.raw("<rect x=\"" + Engineering.DOUBLE_FORMAT.format(x)
        + "\" y=\"" + Engineering.DOUBLE_FORMAT.format(y)
        + "\" title=\"" + step.getSignature() + "\""
        + " data-step_id=\"" + stepID + "\""
        + " width=\"" + xStride * zStride + "\" height=\"" + yStride + "\" fill=\"" + contourColor + "\" stroke=\"none\" opacity=\"50%\"/>\n");
    }
  }

  /**
   * The step may be null for cells that have no source step; every step-derived value is guarded,
   * and data-step_id is written only when a step exists.
   */
  void buildContourStep(double elevation, double x, double y, Step step, int xScale, int yScale) {
    String contourColor = getColorForElevation(elevation);
    String stepID = null;
    String runHandle = null;
    String devicePrecision = null;
    if (step != null) {
      stepID = "" + step.id;
    }
    if (step != null) {
      runHandle = step.run.getDatabaseKey();
    }
    if (step != null) {
      devicePrecision = step.run.device.formatShortUnits(elevation);
    }
    if (runHandle != null && !runHandle.isEmpty()) {
      stepID = runHandle + "_" + stepID;
    }
    // Position is multiplied by the scale and width and height equal it, so on coarse grids each
    // cell covers scale × scale units.
    report.raw("<rect x=\"" + Engineering.DOUBLE_FORMAT.format(x * xScale)
      + "\" y=\"" + Engineering.DOUBLE_FORMAT.format(y * xScale)
      + "\" title=\"" + devicePrecision
      + (step != null ? " · " + MarkupUtils.escapeElementEntities(step.run.name) + " · " + step.getIndex() : "")
      + (stepID != null ? ("\" data-step_id=\"" + stepID) : "")
      + "\" width=\"" + xScale + "\" height=\"" + yScale + "\" fill=\"" + contourColor + "\" stroke=\"none\"/>\n");
  }

  /**
   * Places an escaped middle-dot character two units below y as a perimeter marker.
   */
  void buildDot(double x, double y) {
    String dotEntity = MarkupUtils.escapeElementEntities("·");
    report.raw("<text x=\"" + x);
    report.raw("\" y=\"" + (y + 2.0));
    report.raw("\" stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">");
    report.raw(dotEntity);
    report.raw("</text>\n");
  }

  /**
   * Writes a hidden callout bubble near the bottom-right corner and a script that shows it when
   * any rect in this map's grid group is clicked. The bubble's text becomes the rect's title and
   * both tail polygons are re-aimed at the rect's x and y. Clicking the bubble hides it again.
   */
  void buildCellCallouts(long firstRunID) {
    String SCRIPT = report.isSectionPopup() ? SELECTION_EMPHASIS_MOVER : "";
    // The 31 %s placeholders are filled by position from the argument list, so adding one means
    // inserting its value at the same point. The ${...} parts are untouched by formatted and are
    // filled by JavaScript template literals.
    report
    .raw("""
      <g id="callout_%s" visibility="hidden">
        <polygon id="callout_tail_%s" stroke-width="0.1" points="%s, %s %s, %s 80,50" fill="white" stroke="black"></polygon>
        <rect x="%s" y="%s" width="10" height="2" fill="white" stroke-width="0.1" stroke="black" rx="5" ry="5" onclick="document.getElementById('callout_%s').setAttribute('visibility', 'hidden');"></rect>
        <polygon id="callout_tail_white_%s" stroke-width="0.1" points="%s, %s %s, %s 80,50" fill="white" stroke="none"></polygon>
        <text x="%s" y="%s" id="callout_text_%s" font-size="0.75pt" fill="black">--</text>
      </g>
      <script type="text/javascript" defer="defer">
      document.querySelectorAll('#rect_grid_%s rect').forEach(rect => {
        rect.addEventListener('click', function() {
          document.getElementById('callout_%s').setAttribute('visibility', 'visible');
          document.getElementById('callout_text_%s').textContent = rect.getAttribute('title');
          let rectX = rect.getAttribute('x');
          let rectY = rect.getAttribute('y');
          let tail = document.getElementById('callout_tail_%s');
          tail.setAttribute('points', `%s, %s %s, %s ${rectX},${rectY}`);
          tail = document.getElementById('callout_tail_white_%s');
          tail.setAttribute('points', `%s, %s %s, %s ${rectX},${rectY}`);
        });
      });
      %s</script>
      """.formatted(
          firstRunID,
          firstRunID,
          maxX + 2.5,
          maxY + 3.5,
          maxX + 3.5,
          maxY + 3.5,
          maxX - 1.0,
          maxY + 2.0,
          firstRunID,
          firstRunID,
          maxX + 2.5,
          maxY + 3.5,
          maxX + 3.5,
          maxY + 3.5,
          maxX,
          maxY + 3.5,
          firstRunID,
          firstRunID,
          firstRunID,
          firstRunID,
          firstRunID,
          maxX + 2.5,
          maxY + 3.5,
          maxX + 3.5,
          maxY + 3.5,
          firstRunID,
          maxX + 2.5,
          maxY + 3.5,
          maxX + 3.5,
          maxY + 3.5,
          SCRIPT)
    );
  }

  /**
   * Resets all four values first so repeated calls never keep stale extremes. In legs mode, leg 1
   * sets maxX and the leg 4 step count sets maxY, leg 2 can raise both, and legs 3 and 4 only
   * widen the elevation range.
   */
  void calculateBoundingBox() {
    maxX = 0;
    maxY = 0;
    lowestElevation = Double.MAX_VALUE;
    highestElevation = -Double.MAX_VALUE;
    if (weDicer != null && weDicer.hasLegs()) {
      Run leg1 = weDicer.leg1Run;
      // This height counts every leg 4 step, including those without a reading.
      int leg1Y = weDicer.leg4Run.steps.length;
      for (int i = 0; i < leg1.steps.length; i++) {
        Double firstReadingElevation1 = leg1.steps[i].calculateRelativeElevation();
        if (firstReadingElevation1 != null) {
          double elevation = firstReadingElevation1;
          if (i > maxX) {
            maxX = i;
          }
          if (leg1Y > maxY) {
            maxY = leg1Y;
          }
          if (elevation < lowestElevation) {
            lowestElevation = elevation;
          }
          if (elevation > highestElevation) {
            highestElevation = elevation;
          }
        }
      }
      Run leg2Run = weDicer.leg2Run;
      int leg2Left = weDicer.leg1Run.getEffectiveRunLength();
      for (int i = 0; i < leg2Run.getEffectiveRunLength(); i++) {
        Double firstReadingElevation2 = leg2Run.steps[i].calculateRelativeElevation();
        if (firstReadingElevation2 != null) {
          double elevation = firstReadingElevation2;
          if (leg2Left > maxX) {
            maxX = leg2Left;
          }
          if (i > maxY) {
            maxY = i;
          }
          if (elevation < lowestElevation) {
            lowestElevation = elevation;
          }
          if (elevation > highestElevation) {
            highestElevation = elevation;
          }
        }
      }
      Run leg3Run = weDicer.leg3Run;
      for (int i = 0; i < leg3Run.steps.length; i++) {
        Double firstReadingElevation3 = leg3Run.steps[i].calculateRelativeElevation();
        if (firstReadingElevation3 != null) {
          double elevation = firstReadingElevation3;
          if (elevation < lowestElevation) {
            lowestElevation = elevation;
          }
          if (elevation > highestElevation) {
            highestElevation = elevation;
          }
        }
      }
      Run leg4Run = weDicer.leg4Run;
      for (int i = 0; i < leg4Run.steps.length; i++) {
        Double firstReadingElevation4 = leg4Run.steps[i].calculateRelativeElevation();
        if (firstReadingElevation4 != null) {
          double elevation = firstReadingElevation4;
          if (elevation < lowestElevation) {
            lowestElevation = elevation;
          }
          if (elevation > highestElevation) {
            highestElevation = elevation;
          }
        }
      }
    } else {
      convertInternalRunsIntoBoundingBox();
    }
    // Once a grid exists, its cells alone set the elevation range and replace the leg readings.
    if (contourElevations != null) {
      lowestElevation = Double.MAX_VALUE;
      highestElevation = -Double.MAX_VALUE;
      for (ContourLocation.ContourStep[] es : contourElevations) {
        for (ContourLocation.ContourStep stepE : es) {
          if (stepE != null) {
            if (lowestElevation > stepE.elevation) {
              lowestElevation = stepE.elevation;
            }
            if (highestElevation < stepE.elevation) {
              highestElevation = stepE.elevation;
            }
          }
        }
      }
    }
  }

  /**
   * West-east runs set maxX from step indices and maxY from run indices; south-north runs swap the
   * roles. For example, three west-east runs with readings at steps 0–9 give maxX 9 and maxY 2.
   * Only steps within each run's effective length are read.
   */
  void convertInternalRunsIntoBoundingBox() {
    for (int i = 0; i < weDicer.runs.length; i++) {
      Run run = weDicer.runs[i];
      if (run != null) {
        for (int xOffset = 0; xOffset < run.getEffectiveRunLength(); xOffset++) {
          Double firstReadingElevation1 = run.steps[xOffset].calculateRelativeElevation();
          if (firstReadingElevation1 != null) {
            double elevation = firstReadingElevation1;
            if (xOffset > maxX) {
              maxX = xOffset;
            }
            if (i > maxY) {
              maxY = i;
            }
            if (elevation < lowestElevation) {
              lowestElevation = elevation;
            }
            if (elevation > highestElevation) {
              highestElevation = elevation;
            }
          }
        }
      }
    }
    for (int xOffset = 0; xOffset < snDicer.runs.length; xOffset++) {
      Run run = snDicer.runs[xOffset];
      if (run != null) {
        for (int zOffset = 0; zOffset < run.getEffectiveRunLength(); zOffset++) {
          Double firstReadingElevation2 = run.steps[zOffset].calculateRelativeElevation();
          if (firstReadingElevation2 != null) {
            double elevation = firstReadingElevation2;
            if (xOffset > maxX) {
              maxX = xOffset;
            }
            if (zOffset > maxY) {
              maxY = zOffset;
            }
            if (elevation < lowestElevation) {
              lowestElevation = elevation;
            }
            if (elevation > highestElevation) {
              highestElevation = elevation;
            }
          }
        }
      }
    }
  }

  /**
   * Writes the section title, the colour ranges, perimeter figures, the collected extent and the
   * per-leg step counts.
   */
  void buildGridSummaryGuts() {
    if (firstRun != null) {
      report.span();
      buildSectionTitle();
      report.end("span");
    }
    report.raw("<div>");
    report.raw("<div>");
    if (report.run != null && report.run.device != null) {
      // Both sentinels must have moved, meaning at least one reading or grid cell was seen.
      if (lowestElevation != Double.MAX_VALUE && highestElevation != -Double.MAX_VALUE) {
        buildIsoplethRanges();
      }
    }
    if (weDicer.totalPerimeterBias != null) {
      if (weDicer.boxRun != null) {
        report.buildLabelOutput("Perimeter", "" + weDicer.boxRun.steps.length);
      } else {
        report.buildLabelOutput("Perimeter", "" + weDicer.perimeter);
      }
      if (weDicer.totalPerimeterBias != null) {
        // The bias is averaged over boxRun steps − 1, or perimeter − 4 without a box run. For
        // example, a perimeter of 40 with a total bias of 3.6 gives 3.6 / 36 = 0.1.
        int cellpoints = weDicer.boxRun != null ? weDicer.boxRun.steps.length - 1 : (weDicer.perimeter - 4);
        double perimeterBias = weDicer.totalPerimeterBias / cellpoints;
        // On metric devices the bias is converted to millimetres before display.
        if (weDicer.allRuns.get(0).device.metrics) {
          perimeterBias = Engineering.convertInchesToMillimetres(perimeterBias);
        }
        report.buildClassLabelOutputPlusRaw(
          "Perimeter Bias", null,
          Engineering.formatInsignificantDigits(perimeterBias),
          weDicer.allRuns.get(0).device.getShortUnit());
      }
    }
    report.raw("</div>");
    report.div();
    report.buildLabelOutput("Collected WE", "" + Engineering.safelyParseInteger("" + maxX));
    report.buildClassLabelOutputPlusRaw("Collected SN", null, "" + Engineering.safelyParseInteger("" + maxY), "steps");
    if (weDicer.hasLegs()) {
      report.div();
      report.raw("· Perimeter Steps ");
      buildLegStepCount("WE", weDicer.leg1Run.steps, ",", " ");
      buildLegStepCount("SN", weDicer.leg2Run.steps, ",", " ");
      buildLegStepCount("EW", weDicer.leg3Run.steps, ",", " ");
      buildLegStepCount("NS", weDicer.leg4Run.steps, "", "");
      report.end("div");
    }
    report.end("div");
    if (firstRun != null) {
      // Dicer errors are shown only for FLIP devices and never in published output.
      if (firstRun.device.isFLIP() && weDicer.errorMessage != null) {
        if (!report.isPublished())
          report.div().text("Error: " + weDicer.errorMessage).end("div");
      }
    }
    report.raw("</div>");
  }

  /**
   * The blue and red used for the ends match getColorForElevation at the bottom and top of the
   * range, and the origin swatch is computed for 0.0 within the current range. The unit is written
   * once, after the highest value.
   */
  private void buildIsoplethRanges() {
    double highestIsopleth = highestElevation;
    double lowestIsopleth = lowestElevation;
    String highEnd = report.run.device.formatShortUnits(highestIsopleth);
    String zeroValue = report.run.device.formatShortUnits(0.0);
    String lowestEnd = report.run.device.formatShortUnits(lowestIsopleth);
    report.label().raw("Lowest Color ");
    report.output().classAndTitle(null).style("color: #0000FF;");
    report.text(lowestEnd);
    report.end("output");
    report.end("label");
    report.label().raw("Origin Color ");
    report.output().classAndTitle(null).style("color: " + getColorForElevation(0.0) + ";");
    report.text(zeroValue);
    report.end("output");
    report.end("label");
    report.label().raw("Highest Color ");
    report.output().classAndTitle(null).style("color: #FF0000;");
    report.text(highEnd);
    report.end("output");
    if (report.run.device != null) {
      report.raw(" " + report.run.device.getShortUnit());
    }
    report.end("label");
  }

  /**
   * The heading gains "Releveled" when the slice returns any runs. The caption callback reads the
   * totals that the row cells accumulate.
   */
  void buildPropertyCTable(Run sectionRun) {
    Run[] propertyCRuns = IsoplethReport.sliceAllStandardRuns(weDicer.allRuns, 1316);
    String releveled = propertyCRuns.length > 0 ? "Releveled " : "";
    report.raw("""
      <h3>Property C</h3>
      """ + releveled + " Steps at 3m gridpoints &lt;= 20 mm of the lower left corner Origin's horizon.");
    Consumer<Report> cb = (Report t) -> {
      // Rounds half up: 17 passing of 23 gives 73.9 + 0.5, truncated to 74%. With no counted steps
      // it shows 0%.
      int totalPassingInt = totalPropsC > 0 ? (int) ((hitPropsC * 100d / totalPropsC) + 0.5) : 0;
      report.caption().style("caption-side: top;");
      report.buildLabelOutput("Total Section Property C Success", totalPassingInt + "%");
      // Adds a link to this section run's property summary anchor.
      report.raw(" <a href=\""
        + "#property_summary_" + sectionRun.id + "\""
        + " style=\""
        + "display: inline-flex;"
        + " flex-direction: column;"
        + " align-items: center;"
        + " line-height: 0;"
        + " font-size: 1.2em;"
        + " text-decoration: none;"
        + "\""
        + ">\n"
        + "📑"
        + "<span style=\"margin-top: +0.2em;\">⇩</span>\n"
        + "</a>");
      report.end("caption");
    };
    report.buildPropTable(PROPERTY_C_TABLE, propertyCRuns, cb);
  }

  /**
   * Scans the first reading of each 3 m step and converts the minimum from inches to millimetres.
   * An empty list leaves the starting value 100001, which is then converted and formatted.
   */
  static String formatLowestThreeMetreElevation(Run run) {
    List<Step> stepThrees = run.calculateThreeMetres();
    double stepThreesMin = 100001;
    double stepThreesMax = -100001;
    for (Step stepE : stepThrees) {
      if (stepThreesMin > stepE.readings[0].elevation) {
        stepThreesMin = stepE.readings[0].elevation;
      }
      if (stepThreesMax < stepE.readings[0].elevation) {
        stepThreesMax = stepE.readings[0].elevation;
      }
    }
    return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(stepThreesMin));
  }

  /**
   * Same scan as formatLowestThreeMetreElevation, but returns the highest value.
   */
  static String formatHighestThreeMetreElevation(Run run) {
    List<Step> stepThrees = run.calculateThreeMetres();
    double stepThreesMin = 100001;
    double stepThreesMax = -100001;
    for (Step stepE : stepThrees) {
      if (stepThreesMin > stepE.readings[0].elevation) {
        stepThreesMin = stepE.readings[0].elevation;
      }
      if (stepThreesMax < stepE.readings[0].elevation) {
        stepThreesMax = stepE.readings[0].elevation;
      }
    }
    // An empty list leaves the starting value −100001, which is converted and formatted.
    return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(stepThreesMax));
  }

  /**
   * The 20 mm limit is converted to inches, so readings are compared in inches, inclusive at both
   * ends. For example, 7 passing of 9 gives 77.8 + 0.5, truncated to 78.
   */
  String formatPropertyCPassingPercent(Run run) {
    List<Step> stepThrees = run.calculateThreeMetres();
    double limit = Engineering.convertMillimetresToInches(20.0);
    int passing = 0;
    for (Step stepE : stepThrees) {
      Double elevation = stepE.readings[0].elevation;
      if (elevation >= -limit && elevation <= limit) {
        ++passing;
      }
    }
    // Returns before the totals are touched, so runs without 3 m steps add nothing to the section
    // rate.
    if (stepThrees.size() == 0) {
      return "--";
    }
    int passingPercent = (int) ((passing * 100d / stepThrees.size()) + 0.5);
    // Runs whose name contains "bias" in any letter case still show their own percentage but stay
    // out of the section totals.
    if (!run.name.toLowerCase().contains("bias")) {
      hitPropsC += passing;
      totalPropsC += stepThrees.size();
    }
    return "" + passingPercent;
  }

  /**
   * Writes the project, surface and section of the first run as consecutive labels.
   */
  void buildSectionTitle() {
    if (firstRun != null) {
      report.labelText(firstRun.project)
      .labelText(firstRun.surface)
      .labelText(firstRun.section);
    }
  }

  /**
   * The first step's orientation overrides the default unless it is "N/A", so the array must not
   * be empty. delimiter1 stays inside the nobr with the count and delimiter2 goes after it.
   */
  void buildLegStepCount(String defaultOrientation, Step[] steps, String delimiter1, String delimiter2) {
    String orientation = steps[0].getOrientation();
    orientation = !"N/A".equals(orientation) ? orientation : defaultOrientation;
    report.nobr();
    report.buildOutput(orientation + " " + steps.length);
    report.raw(delimiter1).end("nobr").raw(delimiter2);
  }

  void buildContourElevationsTable() {
    if (firstRun == null) return;
    RunHandle runHandle = new RunHandle(firstRun);
    // This key links the threshold input, the table id and the markCells call to one another.
    String readingKey = runHandle.getKey();
    String onInput = ("markCells('" + readingKey + "');");
    IsoplethReport r = report;
    String thresholdText = Engineering.formatDoubleOrNull(report.isoplethElevationThreshold, Engineering.GENERAL_FORMAT);
    buildContourElevationsJavaScript();
    buildSectionTitle();
    Run run = r.run;
    // Published output shows the threshold as fixed text. Otherwise a number input re-runs
    // markCells on every key release and input.
    if (r.isPublished()) {
      r.maybeBuildLinkedLabelOutputUnitRaw("Threshold", null, "", thresholdText, run.device.getShortUnit());
    } else {
      r.label()
      .raw("Threshold")
      .raw(" ")
      .input()
      .id("threshold_input_" + readingKey)
      .type("number")
      .onkeyup(onInput)
      .oninput(onInput)
      .value(thresholdText)
      .end("input")
      .raw(" ").buildShortUnit()
      .end("label");
    }
    r.table().id("grid_table_" + readingKey)
      .style("display: block; max-height: 20em; overflow-y: auto;")
      .tbody();
    // Null cells become empty td elements so the columns stay aligned.
    if (contourElevations != null) {
      for (ContourLocation.ContourStep[] es : contourElevations) {
        r.tr();
        for (ContourLocation.ContourStep contourStep : es) {
          if (contourStep != null) {
            buildNumberCell(contourStep);
          } else {
            r.td().end("td");
          }
        }
        r.end("tr");
      }
    }
    r.end("tbody");
    r.end("table");
  }

  /**
   * Emits markCells at most once per report, and never in published output. It wraps cells whose
   * parsed value exceeds the input threshold in a fail mark, unwraps the rest, then passes the
   * section id and raw input text to JSInterface.setThreshold.
   */
  void buildContourElevationsJavaScript() {
    if (!report.seenJavaScript && !report.isPublished()) {
      report.script()
      .type("text/javascript")
      .raw("""
      function markCells(sectionId) {
        var input = document.getElementById('threshold_input_' + sectionId);
        let threshold = parseFloat(input.value);
        document.querySelectorAll('#grid_table_' + sectionId + ' td').forEach(td => {
          let value = parseFloat(td.textContent);
          if (value > threshold) {
            if (!td.querySelector("mark")) {
              td.innerHTML = `<mark class="fail">${td.textContent}</mark>`;
            }
          } else {
            let mark = td.querySelector("mark");
            if (mark) td.innerHTML = mark.textContent;
          }
        });
        JSInterface.setThreshold(sectionId, input.value);
      }
      """)
      .end("script");
      report.seenJavaScript = true;
    }
  }

  /**
   * The threshold is held in millimetres and converted to inches before comparing with the
   * elevation. Only values strictly above it get the "fail" class.
   */
  void buildNumberCell(ContourLocation.ContourStep contourStep) {
    if (contourStep != null && firstRun != null) {
      String text = firstRun.device.formatShortUnits(contourStep.elevation);
      String klass = Engineering.convertMillimetresToInches(report.isoplethElevationThreshold)
        < contourStep.elevation ? "fail" : null;
      report.td();
      report.maybeBuildMark(klass, text);
      report.end("td");
    }
  }

  /**
   * Maps elevation linearly into the range and clamps it, so values outside the range take the end
   * colours. For example, low −10, high 10 and elevation 0 give 0.5, which yields #7FFF7F. If the
   * range is empty the ratio is NaN, each channel casts to 0, and the colour is #000000.
   */
  String getColorForElevation(double elevation) {
    double normalized = (elevation - lowestElevation) / (highestElevation - lowestElevation);
    normalized = Math.max(0, Math.min(1, normalized)); // Clamp between 0 and 1

    int red = (int) (normalized * 255); // Red goes up with elevation
    int green = (int) ((1 - Math.abs(normalized - 0.5) * 2) * 255); // Green peaks in the middle
    int blue = (int) ((1 - normalized) * 255); // Blue goes down with elevation

    return String.format("#%02X%02X%02X", red, green, blue);
  }
}
