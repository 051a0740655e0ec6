/*
 * Renders one surveyed section as an SVG elevation map inside an HTML figure, plus a caption of
 * summary figures and an optional elevation table, all written through a ContourReport. Runs from
 * the west-east and south-north dicers are drawn as coloured step rectangles. When the west-east
 * dicer has four perimeter legs, it instead collects leg locations into a contour grid and draws
 * that grid. The map pass fills shared state that later calls read: the bounding box, the
 * elevation range, the contour grid and the registration lines. So calculateBoundingBox must run
 * before any colour is chosen, and buildSVGMap must run before the caption or the elevation table.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

class SectionGrid {
  /**
   * Browser script for section popups: clicking a named anchor moves the 'selected' class and
   * title from the previously selected anchor to the clicked one, so at most one anchor carries
   * them.
   */
  static final String SELECTION_EMPHASIS_MOVER = "document.querySelectorAll('a[name]').forEach(anchor => {\n" +
      "  anchor.addEventListener('click', function() {\n" +
      "    const currentLemon = document.querySelector('.selected');\n" +
      "    if (currentLemon) {\n" +
      "      currentLemon.classList.remove('selected');\n" +
      "      currentLemon.removeAttribute('title');\n" +
      "    }\n" +
      "    this.classList.add('selected');\n" +
      "    this.setAttribute('title', 'selected');\n" +
      "  });\n" +
      "});\n";

  /**
   * Every point that gets an elevation, in SVG coordinates, is added here while legs and sticks
   * are drawn; only leg mode turns these points into a contour grid.
   */
  final List<ContourLocation> locations = new ArrayList<>(0);
  /**
   * Stays null until buildSVGMap runs in leg mode; while null, calculateBoundingBox keeps the
   * range taken from the raw steps.
   */
  ContourLocation.ContourStep[][] contourElevations = null;
  double maxX = 0, maxY = 0;
  /**
   * The two MAX_VALUE sentinels mark an empty range; the caption prints the legend only once both
   * have been replaced.
   */
  double lowestElevation = Double.MAX_VALUE;
  double highestElevation = -Double.MAX_VALUE;
  final ContourReport report;
  final WestEastDicer weDicer;
  final SouthNorthDicer snDicer;
  final Run firstRun;
  /**
   * Property C counters, reset at the start of each table and raised by passRatePercent.
   */
  int hitPropsC = 0;
  int totalPropsC = 0;

  SectionGrid(final ContourReport report, final WestEastDicer weDicer,
              final SouthNorthDicer snDicer) {
    this.report  = report;
    this.weDicer = weDicer;
    this.snDicer = snDicer;
    // Null when the dicer has no runs; the title and table builders check for this, but
    // buildSVGMap reads firstRun.id directly.
    this.firstRun = !weDicer.allRuns.isEmpty() ? weDicer.allRuns.get(0) : null;
  }

  /**
   * The figure and its wrapping div are opened here and closed by buildGridSummary, so only the
   * first section of a figure gets a caption and closing tags.
   */
  void buildSVG(final boolean first_section) {
    if (first_section) {
      report.raw("<figure class=\"swivel\"><div style=\"position: relative; display: inline-block;\">");
    }
    buildSVGMap(first_section);
    if (first_section) {
      buildGridSummary();
    }
  }

  void buildGridSummary() {
    // The compass overlay is drawn only in the web view and only when at least one dicer has runs.
    if ((weDicer.runs.length > 0 || snDicer.runs.length > 0) && report.isWebView()) {
      report.raw("<figcaption style=\"position: absolute; bottom: 0; right: 0; opacity: 50%; " +
          "text-align: center; font-size: 0.5em; display: inline-block; padding: 1em;\">\n"
          + "  <div>N</div>\n"
          + "  <div style=\"display: flex; align-items: center; justify-content: center;\"><span>W</span><span style=\"font-size: 2.5em;\">\uD83E\uDDED</span><span>E</span>\n"
          + "  </div>\n  <div>S</div>\n" +
          "</figcaption>\n");
    }
    // Closes the relative-positioned div opened in buildSVG, so the compass sits over the map and
    // the text caption sits below it.
    report.raw("</div>\n");
    report.raw("<figcaption>");
    buildGridSummaryGuts();
    report.raw("</figcaption></figure>").flush();
  }

  /**
   * The flag sets the size: with a summary the map is 95% wide with automatic height; without one
   * it is 50% wide and 100% high.
   */
  void buildSVGMap(boolean include_summary) {
    String w = include_summary ? "95%" : "50%";
    String h = include_summary ? "auto" : "100%";
    report
        .raw("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" style=\"width: " + w + "; height: " + h + "; min-width: 2em; min-height: 2em; display: inline-block;\" ");
    // The box must be known before the viewBox is written and before any rectangle asks
    // getColorForElevation for a colour.
    calculateBoundingBox();
    // Needs at least one run in allRuns; the scale comes from leg 1 when it exists, otherwise from
    // that first run.
    final double stepsPerMetre = getReferenceRun(
        weDicer.allRuns.get(0)).getStepsPerMetre();
    // The viewBox adds 8 units of margin on each axis to hold labels and the callout box, so a 20
    // by 10 box gives "0 0 28.0 18.0".
    report.raw(
        "viewBox=\"0 0 " + (maxX + 8.0) + " " + (maxY + 8.0) + "\">\n");
    final long svgId = this.firstRun.id;
    // Only rectangles inside this group get the click handlers set up by buildCellCallouts.
    report.raw("<g id=\"rect_grid_" + svgId + "\">");
    buildWestEastSticks(weDicer);
    buildSouthNorthSticks(snDicer);
    // In leg mode buildStep draws nothing, so legs and sticks only add locations and the map shows
    // the interpolated contour cells instead.
    if (weDicer.hasLegs()) {
      buildLegs();
      final Random rand =
          new Random(42); // so we get the same pseudo-random numbers on repeated calls
      // Thins the points to at most 5000 by removing random indices; for example 5003 points lose
      // three.
      while (locations.size() > 5000) {
        locations.remove(rand.nextInt(locations.size()));
      }
      contourElevations = ContourLocation.generateContourGrid(locations);
      // Run a second time so the colour range comes from the interpolated grid rather than from
      // the raw steps.
      calculateBoundingBox();
      buildInterpolatedContour();
      report.raw("</g>");
      // The dots are drawn after the group is closed, so clicking them never opens the callout.
      buildDotsOnLegs();
    } else {
      report.raw("</g>");
    }
    buildWestEastLabels(stepsPerMetre);
    buildSouthNorthLabels(stepsPerMetre);
    buildLegLabels();
    // Registration lines are collected while the sticks are drawn, so they can only be emitted
    // now; lines that never got both ends are skipped.
    Stream.concat(
        weDicer.registrations.stream(),
        snDicer.registrations.stream()
    ).filter(line -> line.beginning != null && line.end != null).forEach(this::buildRegistrationLines);
    buildCellCallouts(svgId);
    report.raw("</svg>");
  }

  /**
   * Draws one thin white line between the first and last positions that buildWestEastStick or
   * buildSouthNorthStick recorded for a registration run.
   */
  void buildRegistrationLines(Dicer.Line line) {
    report.raw(
        "<line x1=\"" + line.beginning.x + "\" y1=\"" + line.beginning.y +
            "\" x2=\"" + line.end.x + "\" y2=\"" + line.end.y +
            "\" stroke=\"white\" stroke-width=\"0.1\"/>\n");
  }

  /**
   * Needs a contour grid with at least one row. The cell size is one unit per hundred rows or
   * columns, at least 1: 250 rows give 2 and 80 rows give 1.
   */
  void buildInterpolatedContour() {
    final int xl = contourElevations.length < 100 ? 1 : contourElevations.length / 100;
    final int yl = contourElevations[0].length < 100 ? 1 : contourElevations[0].length / 100;
    int yi = 0;
    for (final ContourLocation.ContourStep[] elevations : contourElevations) {
      int xi = 0;
      for (final ContourLocation.ContourStep contour_step : elevations) {
        if (contour_step != null) {
          // Columns at or beyond the number of leg 1 steps are not drawn, so the grid never
          // reaches past the south leg's width.
          if (xi < elevations.length && xi < weDicer.leg1Run.steps.length) {
            // Cells are offset by 3.5 units in x and 1.5 in y so they line up inside the leg
            // rectangles and the dots.
            buildContourStep(contour_step.elevation, xi + 2.0 + 1.5, yi + .5 + 1.0,
                contour_step.step, xl, yl);
          }
        }
        xi++;
      }
      yi++;
    }
  }

  /**
   * Leg 1 sets the scale (steps per metre, step size) for every run whenever it exists, so all
   * sticks share one grid.
   */
  Run getReferenceRun(final Run run) {
    return weDicer.leg1Run != null ? weDicer.leg1Run : run;
  }

  /**
   * Puts a dot on each leg step around the perimeter: west going down, south going right, east
   * going up, north going left.
   */
  void buildDotsOnLegs() {
    // west
    int yi;
    int xi = 0;
    // Counts down the west leg's effective length; xi is the vertical position here, so the dots
    // are at y 0.5, 1.5 and so on.
    for (yi = weDicer.leg4Run.getEffectiveRunLength();
         --yi > -1; ) {
      buildDot(2.0 + 1.5, xi + .5);
      xi++;
    }
    // The south row sits at the south-north length, the same y that buildLegs uses for leg 1.
    final int wel = getSouthNorthLengthInSteps();
    // south
    yi = wel;
    xi = 4;
    for (int z = weDicer.leg1Run.getEffectiveRunLength(); --z > -1;
         xi++) {
      buildDot(xi + 0.3, yi + .5 + 1.0);
    }
    // east
    xi = weDicer.leg4Run.getEffectiveRunLength() - 1;
    // The east column sits at leg 1's length plus 4, shifted 0.8 to the left; its y counts down
    // from the west leg's length minus 1.
    yi = weDicer.leg1Run.getEffectiveRunLength() + 4;
    for (int z = weDicer.leg2Run.getEffectiveRunLength(); --z > -1;
         xi--) {
      buildDot(yi - 0.8, xi + .5);
    }
    // north
    xi = weDicer.leg3Run.getEffectiveRunLength();
    // This loop makes one more pass than the length, and the first pass is skipped, so it draws
    // one dot per step. With length 3, z is 2 (skipped), then 1, 0 and -1, giving dots at x 5.5,
    // 4.5 and 3.5.
    for (int z = weDicer.leg3Run.getEffectiveRunLength(); z-- > -1; ) {
      if (z == weDicer.leg3Run.getEffectiveRunLength() - 1) {
        continue;
      }
      buildDot(xi + 2.5, 0);
      xi--;
    }
  }

  /**
   * Leg 3's effective length when that leg exists, otherwise one less than the dicer's largest
   * step count.
   */
  int getWestEastLengthInSteps() {
    return weDicer.leg3Run != null ? weDicer.leg3Run.getEffectiveRunLength() :
        weDicer.getMaximumStepCount() - 1;
  }

  /**
   * Gives the map's height in steps, which sets where each west-east row and the south leg are
   * placed.
   */
  int getSouthNorthLengthInSteps() {
    // Leg 4's length comes first, then one less than the south-north dicer's largest step count;
    // only with neither does it fall back to the number of west-east runs.
    if (weDicer.leg4Run != null || snDicer.runs.length > 0) {
      return weDicer.leg4Run != null ? weDicer.leg4Run.getEffectiveRunLength() :
          snDicer.getMaximumStepCount() - 1;
    }
    return weDicer.runs.length;
  }

  /**
   * Walks the four legs in order (west, south, east, north) and records each step that has an
   * elevation. A position counter moves only on those steps, so a missing reading closes up the
   * gap instead of leaving a hole.
   */
  void buildLegs() {
    int yi;
    Double elevation;
    int xi = 0;
    for (final Step step : weDicer.leg4Run.steps) {
      elevation = step.calculateRelativeElevation();
      // Steps with no relative elevation are left out, both from drawing and from the contour
      // points.
      if (elevation != null) {
        buildStep(elevation, 2.0 + 1.5, xi + 1.5 - 1,
            // west
            step, 1.0, 1.0, 1.0);
        locations.add(
            new ContourLocation(step, 2 + 1.5, xi + 1.5 - 1, false,
                // above - south
                true));
        // below - north
        xi++;
      }
    }
    // The south leg runs along y equal to the south-north length, starting at x 4, just right of
    // the west labels.
    yi = getSouthNorthLengthInSteps();
    xi = 4;
    for (final Step step : weDicer.leg1Run.steps) {
      elevation = step.calculateRelativeElevation();
      if (elevation != null) {
        buildStep(elevation, xi - 0.5,
            yi + 1.5 - 2,
            // South
            step, 1.0, 1.0, 1.0);
        locations.add(new ContourLocation(step, xi - 0.5,
            yi + 1.5 - 2, true, false));
        xi++;
      }
    }
    // The east leg starts at the bottom of the west leg and climbs, at x equal to leg 1's length
    // plus 4.
    xi = weDicer.leg4Run.getEffectiveRunLength();
    yi = weDicer.leg1Run.getEffectiveRunLength() + 4;
    for (final Step step : weDicer.leg2Run.steps) {
      elevation = step.calculateRelativeElevation();
      if (elevation != null) {
        buildStep(elevation, yi - 1.5, xi + 1.5,
            // East
            step, 1.0, 1.0, 1.0);
        locations.add(new ContourLocation(step, yi - 1.5,
            xi + 1.5 - 1, false, true));
        xi--;
      }
    }
    // The north leg reuses the east column's x counter and walks it left, one step per elevation,
    // along y 0.5.
    for (final Step step : weDicer.leg3Run.steps) {
      elevation = step.calculateRelativeElevation();
      if (elevation != null) {
        buildStep(elevation, yi - 1.5, 0.5,
            // North
            step, 1.0, 1.0, 1.0);
        locations.add(new ContourLocation(step, yi - 1.5, .5, true, false));
        yi--;
      }
    }
  }

  /**
   * Labels the four legs at their sides; the south-north labels are rotated by
   * buildSouthNorthLabel.
   */
  void buildLegLabels() {
    if (weDicer.hasLegs()) {
      buildWestEastLabel(weDicer.leg1Run, 1,
          weDicer.leg4Run.getEffectiveRunLength() + 1);
      buildSouthNorthLabel(weDicer.leg2Run,
          weDicer.leg1Run.getEffectiveRunLength(),
          weDicer.leg2Run.getEffectiveRunLength() + 2);
      buildWestEastLabel(weDicer.leg3Run, weDicer.leg3Run.getEffectiveRunLength() + 4,
          0);
      buildSouthNorthLabel(weDicer.leg4Run, 0, 0);
    }
  }

  // room to build labels
  void buildWestEastLabels(final double steps_per_metre) {
    // z counts every slot, null ones included, so each label stays level with its stick, which is
    // placed by the same index.
    int z = 0;
    // Reversed runs are labelled at the east edge (leg 1's length plus 4, or the scaled largest
    // step count plus 4) and other runs at x 1. With a south-north length of 10 and 1 step per
    // metre, row 0 sits at y 9.
    for (final Run inner_run : weDicer.runs) {
      if (inner_run != null) {
        buildWestEastLabel(inner_run,
            weDicer.isReversed(inner_run) ?
                weDicer.leg1Run != null ?
                    weDicer.leg1Run.getEffectiveRunLength() + 4 :
                    weDicer.getMaximumStepCount() * steps_per_metre + 4 :
                1, getSouthNorthLengthInSteps()
                - ((z + 1) * steps_per_metre));
      }
      z++;
    }
  }

  /**
   * x is used as given; y gets 3 units added so the text baseline falls inside the row.
   */
  void buildWestEastLabel(final Run inner_run,
                          final double x_left, final double y_top) {
    // The run name is escaped because it is written straight into the markup.
    final String inner_labelName = MarkupUtils.escapeElementEntities(inner_run.name);
    report.raw("<text x=\"" + Engineering.DOUBLE_FORMAT.format(x_left));
    report.raw("\" y=\"" + Engineering.DOUBLE_FORMAT.format(y_top + 2.0 + 1.0));
    report.raw(
        "\" stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">" +
            inner_labelName);
    report.raw("</text>\n");
  }

  /**
   * Reversed runs are labelled at the top (y 0, since 3 minus 3 is 0); others below the largest
   * step count, at that count plus 5.
   */
  void buildSouthNorthLabels(final double steps_per_metre) {
    int z = 0;
    for (final Run inner_run : snDicer.runs) {
      if (inner_run != null) {
        // z counts every slot so column positions match the ones buildSouthNorthStick uses.
        buildSouthNorthLabel(inner_run, (z + 1) * steps_per_metre, 2.0 + 1.0 +
            (snDicer.isReversed(inner_run) ? -3.0 : snDicer.getMaximumStepCount() + 2.0
            ));
      }
      z++;
    }
  }

  void buildSouthNorthLabel(final Run inner_run,
                            final double x_left, final double y_top) {
    final String inner_labelName = MarkupUtils.escapeElementEntities(inner_run.name);
    // Shifts the anchor 4 units right and rotates 90 degrees around that same point, so the text
    // runs down beside the column.
    report.raw("<text x=\"" + Engineering.DOUBLE_FORMAT.format(x_left + 1.0 + 3.0) +
        "\" y=\"" + Engineering.DOUBLE_FORMAT.format(y_top) +
        "\" transform=\"rotate(90, " +
        Engineering.DOUBLE_FORMAT.format(x_left + 1.0 + 3.0) +
        ", " + Engineering.DOUBLE_FORMAT.format(y_top) + ")" +
        "\" stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">" +
        inner_labelName + "</text>\n"
    );
  }


  /**
   * Returns a new array in reverse order and leaves the input unchanged; for example, [a, b, c]
   * gives [c, b, a].
   */
  static Run[] reverseRunArray(final Run[] array) {
    final Run[] ret = new Run[array.length];
    int z = 0;
    for (final Run inner_run : array) {
      ret[z] = array[array.length - 1 - z];
      z++;
    }
    return ret;
  }

  void buildWestEastSticks(WestEastDicer dicer) {
    int z = 0;
    // Runs that are null or have no name are skipped, but z still advances so later rows keep
    // their positions.
    for (final Run run : dicer.runs) {
      if (run != null) {
        final double stepsPerMetre = getReferenceRun(run).getStepsPerMetre();
        if (run.name != null) {
          final boolean isDotted = dicer.isRegistrationRun(run);
          final Dicer.Line line = new Dicer.Line();
          buildWestEastStick(dicer, run, z, line, stepsPerMetre);
          if (isDotted) {
            dicer.registrations.add(line);
          }
        }
      }
      z++;
    }
  }

  /**
   * Draws one west-east run as a row of cells at a fixed y. It adds each drawn step to locations
   * and, for a registration run, records the span of the row in dotted_line.
   */
  void buildWestEastStick(
      final WestEastDicer dicer,
      final Run run, final int west_index, final Dicer.Line dotted_line,
      final double steps_per_metre) {
    final boolean isDotted = dicer.isRegistrationRun(run);
    final boolean is_reversed = dicer.isReversed(run);
    // The row's y counts up from the bottom: with a south-north length of 10, index 2 and 1 step
    // per metre, it is 10 - 3 + 1.5 = 8.5.
    final double z_orig = getSouthNorthLengthInSteps()
        - (west_index + 1) * steps_per_metre
        + 1.5;
    // Cell width in grid units for this run, used both for the x position and for the rectangle
    // width.
    final double steps_per_cell = dicer.stepsPerCell(run);
    double z = z_orig;
    // Steps whose scaled position reaches leg 1's effective length (or this run's own length) are
    // not drawn, which keeps long rows inside the map.
    final int width_limit = (weDicer.leg1Run != null ? weDicer.leg1Run : run)
        .getEffectiveRunLength();
    for (int x = 0; x < run.steps.length; ++x) {
      final Step step =
          run.steps[x];
      // Reversed runs are mirrored across the west-east length, so step 0 lands at the east end.
      double xx = !is_reversed ? x :
          getWestEastLengthInSteps() - x;
      final Double elevation = step.calculateRelativeElevation();
      if (elevation != null) {
        // Adding 4 clears the west labels, and subtracting 0.5 centres the cell on its step.
        xx += 4;
        xx -= 0.5;
        if (x * steps_per_cell < width_limit) {
          locations.add(new ContourLocation(step, xx * steps_per_cell,
              // below = north
              z,
              // above = south
              true, false));
          buildStep(elevation, xx * steps_per_cell, z, step, 1.0, steps_per_metre,
              steps_per_cell);
          if (isDotted) {
            double x2;
            double y2;
            // The first drawn step fixes the start of the registration line; each later step moves
            // its end, one unit below the row.
            if (dotted_line.beginning == null) {
              dotted_line.beginning = new Dicer.PointD(x2 = xx, (y2 = z) + 1);
            } else {
              x2 = xx;
              y2 = z;
            }
            dotted_line.end = new Dicer.PointD(x2, y2 + 1);
          }
        }
      }
    }
    // For a reversed registration run the line is drawn back to x 4, the west edge.
    if (is_reversed && isDotted) {
      dotted_line.end = new Dicer.PointD(4, z);
    }
  }

  /**
   * Does nothing without a south-north dicer; otherwise draws each named run as a column, keeping
   * the slot index for position as the west-east sticks do.
   */
  void buildSouthNorthSticks(final SouthNorthDicer dicer) {
    if (dicer == null) {
      return;
    }
    int z = 0;
    for (final Run run : dicer.runs) {
      if (run != null && run.name != null) {
        final boolean isDotted = dicer.isRegistrationRun(run);
        final Dicer.Line line = new Dicer.Line();
        buildSouthNorthStick(dicer, run, z, line, getReferenceRun(run).getStepsPerMetre());
        if (isDotted) {
          dicer.registrations.add(line);
        }
      }
      z++;
    }
  }

  /**
   * Draws one south-north run as a column at a fixed x. Its steps are placed from the bottom up
   * unless the run is reversed.
   */
  void buildSouthNorthStick(
      SouthNorthDicer dicer,
      final Run run, final double south_index,
      final Dicer.Line dotted_line,
      final double steps_per_metre) {
    final boolean isDotted = dicer.isRegistrationRun(run);
    final boolean is_reversed = dicer.isReversed(run);
    // The cell height factor comes from the west-east dicer, so both directions share one scale.
    final double steps_per_cell = weDicer.stepsPerCell(run);
    // The column's x is the scaled slot index plus 4 for the west labels, minus 0.5 to centre it:
    // index 2 at 1 step per metre gives 5.5.
    final double x_orig = (south_index * steps_per_metre +
        4.0 // west labels
    ) - 0.5;
    double x = x_orig;
    for (int y = 0; y < run.steps.length; ++y) {
      final Step step = run.steps[y];
      // Non-reversed runs count down from the south-north length, so step 0 is at the bottom
      // (south) edge.
      final int yy = is_reversed ? y :
          getSouthNorthLengthInSteps() - y;
      if (step.run == null) {
        continue;
      }
      if (step.run.name == null) {
        continue;
      }
      final Double elevation =
          step.calculateRelativeElevation();
      if (elevation == null) {
        continue;
      }
      // Because yy is an int, this skips only negative positions, meaning steps beyond the map's
      // height.
      if (yy + 1.5 <= 1.0) continue;
      // The rectangle height is the ratio of this run's step size to the reference step size; for
      // example, 0.5 over 1.0 gives half-height cells.
      final double y_height = run.stepSize / getReferenceRun(run).stepSize;
      // above = south
      locations.add(new ContourLocation(step, x + steps_per_metre, (yy + 1.5) * steps_per_cell,
          false,
          // below - north
          true));
      buildStep(elevation,
          x,
          (yy + 1.5) * steps_per_cell,
          step, steps_per_metre, y_height, 1.0);
      // As for west-east sticks, the first drawn step starts the registration line and each later
      // one moves its end, one unit lower.
      if (isDotted) {
        double x2;
        double y2;
        if (dotted_line.beginning == null) {
          dotted_line.beginning = new Dicer.PointD(x2 = x + steps_per_metre, y2 = (yy + 1.5) * steps_per_cell);
        } else {
          x2 = x + steps_per_metre;
          y2 = (yy + 1.5) * steps_per_cell;
        }
        dotted_line.end = new Dicer.PointD(x2, y2 + 1.0);
      }
    }
  }

  /**
   * Draws one semi-transparent step rectangle coloured by elevation; its width is width times
   * steps_per_cell.
   */
  void buildStep(
      final double elevation,
      final double x, final double y, final Step step,
      final double width,
      final double height, final double steps_per_cell) {
    // In leg mode the step map is replaced by contour cells, so no rectangle is drawn here and
    // callers only record locations.
    if (weDicer.hasLegs()) {
      return;
    }
    final String bgfill = this.getColorForElevation(elevation);
    final String inner_stepId = "" + step.id;
    final String section_stepId_fck = step.run.getDatabaseKey();
    // The element id is the run's database key joined to the step id with an underscore, or just
    // the step id when the key is empty.
    final String section_stepId =
        !section_stepId_fck.isEmpty() ? section_stepId_fck + "_" + inner_stepId
            : inner_stepId;
    String escapedSignature = step.getSignature();
    // The title is what the callout script shows when the rectangle is clicked.
    report.raw("<rect x=\"" + Engineering.DOUBLE_FORMAT.format(x) +
        "\" y=\"" + Engineering.DOUBLE_FORMAT.format(y) +
        "\" title=\"" + escapedSignature + "\" data-step_id=\"" + section_stepId +
        "\" width=\"" + (width * steps_per_cell) + "\" height=\"" + height + "\" fill=\"" + bgfill +
        "\" stroke=\"none\" opacity=\"50%\"/>\n");
  }

  /**
   * Draws one interpolated contour cell. A null step gives a cell with no step id and no run or
   * index in its title.
   */
  void buildContourStep(
      final double elevation,
      final double x, final double y, final Step step,
      final int width,
      final int height) {
    final String bgfill = this.getColorForElevation(elevation);
    final String inner_stepId = step != null ? "" + step.id : null;
    final String section_stepId_fck = step != null ? step.run.getDatabaseKey() : null;
    final String elevationText = step != null
        ? step.run.device.formatShortUnits(elevation)
        : null;
    final String section_stepId =
        section_stepId_fck != null && !section_stepId_fck.isEmpty()
            ? section_stepId_fck + "_" + inner_stepId
            : inner_stepId;
    // Both coordinates are scaled by width only, so the grid is laid out on square pitches even
    // when height differs.
    report.raw("<rect x=\"" + Engineering.DOUBLE_FORMAT.format(x * width) +
        "\" y=\"" + Engineering.DOUBLE_FORMAT.format(y * width) +
        "\" title=\"" + elevationText +
        (step == null ?
            "" :
            (" · " + MarkupUtils.escapeElementEntities(step.run.name) + " · " +
                step.getIndex())) +
        (section_stepId != null ? "\" data-step_id=\"" + section_stepId : "") +
        "\" width=\"" + width + "\" height=\"" + height + "\" fill=\"" + bgfill +
        "\" stroke=\"none" + "\"/>\n");
  }

  /**
   * Marks a perimeter position with a middle dot placed 2 units below y, matching the label
   * baseline offset.
   */
  void buildDot(final double x, final double y) {
    final String escapedDot = MarkupUtils.escapeElementEntities("·");
    report.raw("<text x=\"" + (x));
    report.raw("\" y=\"" + (y + 2.0));
    report.raw(
        "\" stroke=\"black\" vector-effect=\"non-scaling-stroke\" font-size=\"0.75\">");
    report.raw(escapedDot);
    report.raw("</text>\n");
  }

  /**
   * Writes a hidden callout box near the lower-right corner of the bounding box and a script that,
   * when any step or contour rectangle in this map's group is clicked, shows the callout, copies
   * the rectangle's title into it and points both tail polygons at the rectangle's x,y. Clicking
   * the box hides it again.
   */
  void buildCellCallouts(long id) {
    // The anchor selection script is added only for section popups.
    String scr =
        report.isSectionPopup() ? SELECTION_EMPHASIS_MOVER : "";
    // The ids carry the map id, so several maps on one page keep separate callouts and handlers.
    report.raw("<g id=\"callout_" + id + "\" visibility=\"hidden\">\n"
        + "  <polygon id=\"callout_tail_" + id + "\" stroke-width=\"0.1\" points=\""
        + (maxX + 2.5) + ", " + (maxY + 3.5) + " " + (maxX + 3.5) + ", " + (maxY + 3.5)
        +
        " 80,50\" fill=\"white\" stroke=\"black\"></polygon>\n"
        + "  <rect x=\"" + (maxX - 1.0) + "\" y=\"" + (maxY + 2.0) + "\" width=\"" + 10
        + "\" height=\"" + 2
        + "\" fill=\"white\" stroke-width=\"0.1\" stroke=\"black\" rx=\"5\" ry=\"5\" onclick=\"document.getElementById('callout_"
        + id + "').setAttribute('visibility', 'hidden');\"></rect>\n"
        + "  <polygon id=\"callout_tail_white_" + id + "\" stroke-width=\"0.1\" points=\"" + (maxX + 2.5) + ", " +
        (maxY + 3.5) + " "
        + (maxX + 3.5) + ", " + (maxY + 3.5) +
        " 80,50\" fill=\"white\" stroke=\"none\"></polygon>\n"
        + "  <text x=\"" + maxX + "\" y=\"" + (maxY + 3.5)
        + "\" id=\"callout_text_" + id + "\" font-size=\"0.75pt\" fill=\"black\">--</text>\n"
        + "</g>\n<script type=\"text/javascript\" defer=\"defer\">\n"
        + "document.querySelectorAll('#rect_grid_" + id + " rect').forEach(rect => {\n"
        + "  rect.addEventListener('click', function() {\n"
        + "    document.getElementById('callout_" + id + "').setAttribute('visibility', 'visible');\n"
        + "    document.getElementById('callout_text_" + id + "').textContent = rect.getAttribute('title');\n"
        + "    let rectX = rect.getAttribute('x');\n"
        + "    let rectY = rect.getAttribute('y');\n"
        + "    let tail = document.getElementById('callout_tail_" + id + "');\n"
        + "    tail.setAttribute('points', `" + (maxX + 2.5) + ", " + (maxY + 3.5) + " " + (maxX + 3.5) + ", "
        + (maxY + 3.5) + " ${rectX},${rectY}`);\n"
        + "    tail = document.getElementById('callout_tail_white_" + id + "');\n"
        + "    tail.setAttribute('points', `" + (maxX + 2.5) + ", " + (maxY + 3.5) + " " + (maxX + 3.5) + ", "
        + (maxY + 3.5) + " ${rectX},${rectY}`);\n"
        + "  });\n});\n" + scr + "</script>\n");
  }

  /**
   * Recomputes the extent of the data and the elevation range from scratch on each call, so
   * calling it twice gives a clean result.
   */
  void calculateBoundingBox() {
    maxX = maxY = 0;
    lowestElevation = Double.MAX_VALUE;
    highestElevation = -Double.MAX_VALUE;
    // In leg mode, leg 1 sets maxX from its highest index with an elevation, and maxY from the
    // length of the west leg.
    if (weDicer != null && weDicer.hasLegs()) {
      {
        Run leg = weDicer.leg1Run;
        final int westEastLengthInSteps =
            weDicer.leg4Run.steps.length;
        for (int xi = 0; xi < leg.steps.length; ++xi) {
          Double elevation = leg.steps[xi].calculateRelativeElevation();
          if (elevation != null) {
            if (xi > maxX) {
              maxX = xi;
            }
            if (westEastLengthInSteps > maxY) {
              maxY = westEastLengthInSteps;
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
      {
        // Leg 2 widens maxX to leg 1's effective length and raises maxY to its highest index with
        // an elevation.
        Run leg = weDicer.leg2Run;
        final int westEastMax = weDicer.leg1Run.getEffectiveRunLength();
        for (int yi = 0; yi < leg.getEffectiveRunLength(); ++yi) {
          Double elevation = leg.steps[yi].calculateRelativeElevation();
          if (elevation != null) {
            if (westEastMax > maxX) {
              maxX = westEastMax;
            }
            if (yi > maxY) {
              maxY = yi;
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
      {
        // Legs 3 and 4 add only to the elevation range, not to the extent.
        Run leg = weDicer.leg3Run;
        for (int xi = 0; xi < leg.steps.length; ++xi) {
          Double elevation = leg.steps[xi].calculateRelativeElevation();
          if (elevation != null) {
            if (elevation < lowestElevation) {
              lowestElevation = elevation;
            }
            if (elevation > highestElevation) {
              highestElevation = elevation;
            }
          }
        }
      }
      {
        Run leg = weDicer.leg4Run;
        for (int yi = 0; yi < leg.steps.length; ++yi) {
          Double elevation = leg.steps[yi].calculateRelativeElevation();
          if (elevation != null) {
            if (elevation < lowestElevation) {
              lowestElevation = elevation;
            }
            if (elevation > highestElevation) {
              highestElevation = elevation;
            }
          }
        }
      }
    } else {
      convertInternalRunsIntoBoundingBox();
    }
    // Once a contour grid exists, its values replace the raw elevation range, so colours spread
    // across the interpolated values.
    if (contourElevations != null) {
      lowestElevation = Double.MAX_VALUE;
      highestElevation = -Double.MAX_VALUE;
      for (final ContourLocation.ContourStep[] contourElevs : contourElevations) {
        for (final ContourLocation.ContourStep contourElev : contourElevs) {
          if (contourElev == null) {
            continue;
          }
          if (lowestElevation > contourElev.elevation) {
            lowestElevation = contourElev.elevation;
          }
          if (highestElevation < contourElev.elevation) {
            highestElevation = contourElev.elevation;
          }
        }
      }
    }
  }

  /**
   * Without legs, the extent comes from the runs themselves. West-east runs put the step index
   * into maxX and the run index into maxY; south-north runs swap these, putting the run index into
   * maxX and the step index into maxY.
   */
  void convertInternalRunsIntoBoundingBox() {
    final Dicer dicer = weDicer;
    for (int westIndex = 0; westIndex < dicer.runs.length; ++westIndex) {
      Run eastWestRun = dicer.runs[westIndex];
      if (eastWestRun == null) {
        continue;
      }
      final int eastWestLength =
          eastWestRun.getEffectiveRunLength();
      for (int stepIndex = 0; stepIndex < eastWestLength; ++stepIndex) {
        Double elevation = eastWestRun.steps[stepIndex].calculateRelativeElevation();
        if (elevation != null) {
          if (stepIndex > maxX) {
            maxX = stepIndex;
          }
          if (westIndex > maxY) {
            maxY = westIndex;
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
    for (int y = 0; y < snDicer.runs.length; ++y) {
      final Run south_north_run = snDicer.runs[y];
      if (south_north_run == null) {
        continue;
      }
      for (int x = 0;
           x < south_north_run
               .getEffectiveRunLength();
           ++x) {
        Double elevation =
            south_north_run.steps[x].calculateRelativeElevation();
        if (elevation != null) {
          // Indices count only steps with an elevation, so a run whose last readings are missing
          // does not stretch the box.
          if (y > maxX) {
            maxX = y;
          }
          if (x > maxY) {
            maxY = x;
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

  /**
   * Writes the caption: the section title, the elevation legend, perimeter figures, collected
   * extents, leg step counts, the Property C table and any error message.
   */
  void buildGridSummaryGuts() {
    if (firstRun != null) {
      report.span();
      buildSectionTitle();
      report.end("span");
    }
    // Both divs are opened as raw markup; the raw close further down ends the first swivel, and
    // the final raw close ends the swiveler.
    report.raw("<div class=\"swiveler\">");
    report.raw("<div class=\"swivel\">");
    // The legend needs a device for unit formatting and a filled range; its blue and red match the
    // colours getColorForElevation gives the lowest and highest values.
    if (report.run != null && report.run.device != null) {
      if (lowestElevation != Double.MAX_VALUE) {
        if (highestElevation != -Double.MAX_VALUE) {
          final String highestElevationStr =
              report.run.device.formatShortUnits(highestElevation);
          final String zeroes = report.run.device.formatShortUnits(0.0);
          final String lowestElevationStr =
              report.run.device.formatShortUnits(lowestElevation);
          report.label().raw("Lowest ");
          report.output().classAndTitle(null).style("color: #0000FF;");
          report.text(lowestElevationStr);
          report.end("output");
          report.end("label");
          report.label().raw("Origin ");
          report.output().classAndTitle(null).style("color: " + this.getColorForElevation(0) + ";");
          report.text(zeroes);
          report.end("output");
          report.end("label");
          report.label().raw("Highest ");
          report.output().classAndTitle(null).style("color: #FF0000;");
          report.text(highestElevationStr);
          report.end("output");
          if (report.run.device != null) {
            report.raw(" " + report.run.device.getShortUnit());
          }
          report.end("label");
        }
      }
    }
    // The perimeter is the box run's step count when one exists, otherwise the dicer's perimeter
    // value.
    if (weDicer.totalPerimeterBias != null) {
      if (weDicer.boxRun != null) {
        report.buildLabelOutput("Perimeter",
            weDicer.boxRun.steps.length + "");
      } else {
        report.buildLabelOutput("Perimeter",
            weDicer.perimeter + "");
      }
    }
    if (weDicer.totalPerimeterBias != null) {
      // The bias is averaged over the box run's steps minus 1, or over the perimeter minus 4. For
      // example, a total of 2.0 over a perimeter of 44 gives 2.0 / 40 = 0.05.
      final int denominator =
          weDicer.boxRun != null ? weDicer.boxRun.steps.length - 1 :
              weDicer.perimeter - 4;
      double perimeterOut = weDicer.totalPerimeterBias / (double) denominator;
      // When the first run's device is metric, the average is converted from inches to millimetres
      // before it is shown.
      if (weDicer.allRuns.get(
          0).device.metrics) {
        perimeterOut = Engineering.convertInchesToMillimetres(perimeterOut);
      }
      report.buildClassLabelOutputPlusRaw("Perimeter Bias", null,
          Engineering.formatInsignificantDigits(perimeterOut),
          weDicer.allRuns.get(
              0).device.getShortUnit());
    }
    report.raw("</div>");
    // The second swivel is opened through the builder and closed by the end("div") after the
    // table.
    report.div().klass("swivel");
    {
      // The extents are the maxX and maxY indices from the last bounding-box pass, passed through
      // a string and parsed as integers.
      report.buildLabelOutput("Collected WE",
          "" + Engineering.safelyParseInteger(maxX + ""));
      report.buildClassLabelOutputPlusRaw("Collected SN", null,
          "" + Engineering.safelyParseInteger(maxY + ""),
          "steps");
    }
    {
      if (weDicer.hasLegs()) {
        report.div();
        report.raw("\u00B7 Perimeter Steps ");
        buildLegStepCount("WE", weDicer.leg1Run.steps,
            ",", " ");
        buildLegStepCount("SN", weDicer.leg2Run.steps,
            ",", " ");
        buildLegStepCount("EW", weDicer.leg3Run.steps,
            ",", " ");
        buildLegStepCount("NS", weDicer.leg4Run.steps, "",
            "");
        report.end("div");
      }
    }
    // Only runs returned by this lookup get a Property C row; with none, the table is left out.
    Run[] standardRuns = ContourReport.findAllStandardRuns(weDicer.allRuns, 1024);
    if (standardRuns.length > 0) {
      report.raw("<h3>Property C</h3>\n" +
          "Releveled Steps at 3m gridpoints &lt;= 20 mm of the lower left corner Origin's horizon.");
      report.table().thead().tr().th("Run").th("Lowest").th("Highest").th("Passing Cs").end("tr")
          .end("thead").tbody();
      // Reset before the rows, because passRatePercent adds to these totals for each row it
      // computes.
      hitPropsC = 0;
      totalPropsC = 0;
      String millimetreUnit = " mm";
      String percentUnit = "%";
      for (Run run : standardRuns) {
        // Runs whose name contains "bias", in any case, get no row and add nothing to the total.
        if (!run.name.toLowerCase().contains("bias")) {
          report.tr().td().text(run.name).end("td");
          report.td().text(lowestMillimetres(run)).raw(millimetreUnit).end("td");
          report.td().text(highestMillimetres(run)).raw(millimetreUnit).end("td");
          report.td().text(passRatePercent(run)).raw(percentUnit).end("td");
          report.end("tr");
          // units are shown on the first row only
          millimetreUnit = "";
          percentUnit = "";
        }
      }
      report.end("tbody");
      // Rounded to the nearest percent: 37 passing of 40 gives 92.5 + 0.5, which is 93.
      int successPercent = totalPropsC > 0 ? (int) (hitPropsC * 100.0 / totalPropsC + 0.5) : 0;
      report.tfoot().tr().td(" ").td(" ").td("Total Section Property C Success").td(successPercent + "%")
          .end("tr").end("tfoot");
      report.end("table");
    }
    report.end("div");
    // The error message is shown only in reports that are not published.
    if (weDicer.errorMessage != null && !report.isPublished()) {
      report.div().text("Error: " + weDicer.errorMessage).end("div");
    }
    report.raw("</div>");
  }

  /**
   * Takes the smallest first-reading elevation among the run's 3 m gridpoint steps and converts it
   * from inches to millimetres. The start value 100001 is above any expected reading, and it is
   * what gets converted when there are no steps.
   */
  String lowestMillimetres(Run run) {
    double lower = 100001;
    double higher = -lower;
    List<Step> steps = run.calculateThreeMetres();
    for (Step step : steps) {
      if (lower > step.readings[0].elevation) {
        lower = step.readings[0].elevation;
      }
      if (higher < step.readings[0].elevation) {
        higher = step.readings[0].elevation;
      }
    }
    return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(lower));
  }

  /**
   * The same scan as lowestMillimetres, returning the largest value, which starts at -100001.
   */
  String highestMillimetres(Run run) {
    double lower = 100001;
    double higher = -lower;
    List<Step> steps = run.calculateThreeMetres();
    for (Step step : steps) {
      if (lower > step.readings[0].elevation) {
        lower = step.readings[0].elevation;
      }
      if (higher < step.readings[0].elevation) {
        higher = step.readings[0].elevation;
      }
    }
    return Engineering.formatPreciseDouble(Engineering.convertInchesToMillimetres(higher));
  }

  /**
   * Counts the 3 m gridpoint steps whose first reading is within 20 mm of the origin, both ends
   * included. It returns the rounded percentage; for example, 7 of 9 gives 77.8 + 0.5, shown as
   * 78.
   */
  String passRatePercent(Run run) {
    List<Step> steps = run.calculateThreeMetres();
    // Readings are in inches, so the 20 mm limit is converted before comparing.
    double threshold = Engineering.convertMillimetresToInches(
        20);
    int count = 0;
    for (Step step : steps) {
      Double val = step.readings[0].elevation;
      if (val >= -threshold && val <= threshold) {
        count++;
      }
    }
    // With no steps it returns "--" before the percentage and before the totals change, so the
    // section total leaves that run out.
    if (steps.size() == 0) {
      return "--";
    }
    int ret = (int) (count * 100.0 / steps.size() + 0.5);
    if (!run.name.toLowerCase().contains("bias")) {
      hitPropsC += count;
      totalPropsC += steps.size();
    }
    return ret + "";
  }

  /**
   * Shows the first run's project, surface and section as three labels; nothing is shown without a
   * first run.
   */
  void buildSectionTitle() {
    if (firstRun != null) {
      report.label().text(firstRun.project).end("label");
      report.label().text(firstRun.surface).end("label");
      report.label().text(firstRun.section).end("label");
    }
  }

  /**
   * Needs at least one step. The orientation of the first step names the leg, unless it is "N/A",
   * in which case the given prefix is used. The output reads like "WE 12", followed by the
   * separator inside the nobr and the spacer after it.
   */
  void buildLegStepCount(String prefix,
                         final Step[] legSteps, final String nobr, final String span) {
    final String firstStepOrientation = legSteps[0].getOrientation();
    String elemPrefix = "N/A".equals(firstStepOrientation) ? prefix : firstStepOrientation;
    report.nobr();
    report.buildOutput(elemPrefix + " " + legSteps.length);
    report.raw(nobr).end("nobr").raw(span);
  }

  /**
   * Lists the contour grid as an HTML table, one row per grid row. It shows an editable threshold,
   * or a fixed one in published reports, and marks cells above that threshold.
   */
  void buildContourElevationsTable() {
    if (firstRun == null) return;
    // The section key ties the threshold input, the table id and the markCells call together, so
    // several sections can share one page.
    String sectionDbKey = new RunHandle(firstRun).getKey();
    String markCall = "markCells('" + sectionDbKey + "');";
    final ContourReport report = this.report;
    String threshold =
        Engineering.formatDoubleOrNull(report.contourElevationThreshold, Engineering.GENERAL_FORMAT);
    buildContourElevationsJavaScript();
    buildSectionTitle();
    Run run = report.run;
    // Published reports show the threshold as a fixed value, because they do not include the
    // script.
    if (report.isPublished()) {
      report.maybeBuildLinkedLabelOutputUnitRaw("Threshold", null, "",
          threshold, run.device.getShortUnit());
    } else {
      report.label().raw("Threshold ")
          .input().id("threshold_input_" + sectionDbKey).type("number")
          .onkeyup(markCall).oninput(markCall).value(threshold).end("input")
          .raw(" ")
          .buildShortUnit()
          .end("label");
    }
    // The table scrolls inside a 20em box so a large grid does not stretch the page.
    report.table().id("grid_table_" + sectionDbKey)
        .style("display: block; max-height: 20em; overflow-y: auto;").tbody();
    if (contourElevations != null) {
      for (ContourLocation.ContourStep[] row_engr_cells :
          contourElevations) {
        report.tr();
        for (ContourLocation.ContourStep engr_cell : row_engr_cells) {
          if (engr_cell != null) {
            buildNumberCell(engr_cell);
          } else {
            // Empty cells are still written so every column stays aligned with the grid.
            report.td().end("td");
          }
        }
        report.end("tr");
      }
    }
    report.end("tbody");
    report.end("table");
  }

  /**
   * Writes the markCells function only once per report, and only for reports that are not
   * published. It wraps each cell above the entered threshold in a fail mark, unwraps the others,
   * and then passes the threshold to JSInterface.setThreshold.
   */
  void buildContourElevationsJavaScript() {
    if (!report.seenJavaScript && !report.isPublished()) {
      report.script().type("text/javascript")
          .raw("function markCells(sectionId) {\n" +
              "  var input = document.getElementById('threshold_input_' + sectionId);\n" +
              "  let threshold = parseFloat(input.value);\n" +
              "  document.querySelectorAll('#grid_table_' + sectionId + ' td').forEach(td => {\n" +
              "    let value = parseFloat(td.textContent);\n" +
              "    if (value > threshold) {\n" +
              "      if (!td.querySelector(\"mark\")) {\n" +
              "        td.innerHTML = `<mark class=\"fail\">${td.textContent}</mark>`;\n" +
              "      }\n" +
              "    } else {\n" +
              "      let mark = td.querySelector(\"mark\");\n" +
              "      if (mark) td.innerHTML = mark.textContent;\n" +
              "    }\n" +
              "  });\n" +
              "  JSInterface.setThreshold(sectionId, input.value);\n" +
              "}\n")
          .end("script");
      // Setting this flag stops the next section from writing the function again.
      report.seenJavaScript = true;
    }
  }

  /**
   * Writes one grid value formatted in the first run's units, and marks it as fail when it is
   * above the report's threshold.
   */
  void buildNumberCell(ContourLocation.ContourStep contourStep) {
    if (contourStep == null) {
      return;
    }
    String elevationText = firstRun.device.formatShortUnits(contourStep.elevation);
    // The threshold is stored in millimetres and the elevations are in inches, so it is converted
    // before the comparison.
    String cls = Engineering.convertMillimetresToInches(report.contourElevationThreshold) < contourStep.elevation ? "fail" : null;
    report.td();
    report.maybeBuildMark(cls, elevationText);
    report.end("td");
  }

  // red for high, green for medium and blue for low elevation values
  String getColorForElevation(final double elevation) {
    // Scales the elevation into the range 0 to 1 between the lowest and highest values, clamping
    // values outside that range.
    final double normalized =
        Math.max(0, Math.min(1, (elevation - lowestElevation) / (highestElevation - lowestElevation)));
    final int r = (int) (normalized * 255);
    // Green is highest at the midpoint and falls to 0 at both ends. For example, 0.5 gives red
    // 127, green 255 and blue 127, which is #7FFF7F; 0 gives #0000FF and 1 gives #FF0000.
    final int g = (int) ((1 - Math.abs(normalized - 0.5) * 2) * 255);
    final int b = (int) ((1 - normalized) * 255);
    final String fill = String.format("#%02X%02X%02X", r, g, b);
    return fill;
  }

}
