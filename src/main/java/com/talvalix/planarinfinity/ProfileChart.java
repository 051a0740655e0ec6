/*
 * Builds and maintains an AChartEngine line chart of a run's elevation profile, with one series
 * per sensing arm plus ten slots for comparison donor runs. The constructor adds every series and
 * its renderer to dataSet and renderer in a fixed order, and the xySerieses and xyFLIP_QSerieses
 * arrays look up an arm's series by its arm index. refreshChartData clears the chart, stores the
 * run that most other methods read, pushes each step's readings and then adds step annotations.
 * zoomChartOut then fits the axes through ZoomLimits and redraws either the horizontal grid or the
 * tolerance tints. compareProfile puts a donor run into a slot of the run's analytics and plots it
 * in the matching donor series, shifted vertically to line up with this run.
 */
package com.talvalix.planarinfinity;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

class ProfileChart {

	/**
	 * Colour table for donor series, filled once when the class loads; pseudoRandomDonorColors
	 * reads one entry per donor slot.
	 */
	final static int[] DONOR_COLORS = generateDonorColors(1000);

	/**
	 * Spacing between horizontal grid lines in view units, picked by device.metrics in
	 * maybeRenderHorizontalGrid; with a Y axis max of 5 and the millimetre spacing, that method
	 * works out 5 / 0.5 + 1 = 11.
	 */
	static final double MILLIMETRE_MINOR_GRID_LINE = 0.5;
	static final double INCH_MINOR_GRID_LINE = 0.02;

	static final float DATA_LINE_WIDTH = 2f;
	/**
	 * Passed to renderer.setPointRadius in the constructor.
	 */
	static final float POINT_SIZE = 10f;

	final XYSeriesRenderer longitudinalXYRenderer = new XYSeriesRenderer();
	final XYSeries longitudinalXYSeries = new XYSeries();
	final XYSeriesRenderer transverseXYRenderer = new XYSeriesRenderer();

	/**
	 * Holds only the longitudinal and transverse renderers; maybeRenderHorizontalGrid builds its
	 * own array of the same two renderers and does not read this one.
	 */
	@Deprecated
	final XYSeriesRenderer[] xySeriesRenderers = new XYSeriesRenderer[] {
			longitudinalXYRenderer, transverseXYRenderer
	};
	final XYSeries transverseXYSeries = new XYSeries();

	final XYSeriesRenderer longitudinal_2XYRenderer = new XYSeriesRenderer();
	final XYSeries longitudinal_2XYSeries = new XYSeries();

	final XYSeriesRenderer longitudinal_3XYRenderer = new XYSeriesRenderer();
	final XYSeries longitudinal_3XYSeries = new XYSeries();

	final XYSeriesRenderer longitudinal_4XYRenderer = new XYSeriesRenderer();
	final XYSeries longitudinal_4XYSeries = new XYSeries();

	final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	final XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

	/**
	 * Ten donor slots; the renderer at each index belongs to the series at the same index in
	 * donorXYSerieses, and compareArmProfile fills the slot whose index compareProfile chose.
	 */
	final XYSeriesRenderer[] donorXYRenderers = {
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer(),
			new XYSeriesRenderer()
	};
	final XYSeries[] donorXYSerieses = {
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries(),
			new XYSeries()
	};
	/**
	 * Indexed by arm index on devices that are not FLIP-Q: 0 is longitudinal and 1 is transverse.
	 */
	XYSeries[] xySerieses;
	/**
	 * Indexed by arm index on FLIP-Q devices: five arms, longitudinal first and transverse last;
	 * xyFLIP_QRenderers lists the matching renderers in the same order.
	 */
	XYSeries[] xyFLIP_QSerieses;
	XYSeriesRenderer[] xyFLIP_QRenderers;
	/**
	 * Set by refreshChartData and set to null by clearChart; most methods dereference it, so they
	 * need refreshChartData to have run first.
	 */
	Run run;
	LineChart chart;
	/**
	 * chart and chartArea are built only when SurveyState.app is non-null, so chartArea can stay
	 * null; compareProfile checks for this before repainting.
	 */
	GraphicalView chartArea;

	ProfileChart() {
		renderer.setMargins(new int[] {
				20, 65, 24, 20 // top, left, bottom, right
		});
		renderer.setPointRadius( POINT_SIZE );
		renderer.setLabelsColor( Color.BLACK );
		renderer.setLabelsTextSize( renderer.getLabelsTextSize() * 1.25f );
		renderer.setXLabelsColor( Color.BLACK );
		renderer.mYLabelsColor = Color.BLACK;
		renderer.setYLabelsAlign( Paint.Align.RIGHT );
		renderer.setGridColor( 0xffc0c0c0 );
		renderer.setGridLineWidth( 0 );
		renderer.setShowGridX( false );
		renderer.setShowGridY( false );

		renderer.setGridColor( 0xffb0b0b0 );
		renderer.setChartTitleTextSize( 30f );

		longitudinalXYRenderer.setColor( Color.RED );
		longitudinalXYRenderer.setPointStyle( PointStyle.POINT );
		longitudinalXYRenderer.setAnnotationsColor( Color.RED );
		longitudinalXYRenderer.setLineWidth( DATA_LINE_WIDTH );

		// The same three channel mixes come back in maybeRenderHorizontalGrid as faint tint
		// colours for the middle FLIP-Q arms.
		int purple = Color.rgb( 127, 0, 127 );
		int orange = Color.rgb( 127, 127, 0 );
		longitudinal_2XYRenderer.setColor( Color.GREEN );
		longitudinal_3XYRenderer.setColor( purple );
		longitudinal_4XYRenderer.setColor( orange );
		transverseXYRenderer.setColor( Color.BLUE );

		longitudinal_2XYRenderer.setPointStyle( PointStyle.POINT );
		longitudinal_2XYRenderer.setAnnotationsColor( Color.GREEN );
		longitudinal_2XYRenderer.setLineWidth( DATA_LINE_WIDTH );

		longitudinal_3XYRenderer.setPointStyle( PointStyle.POINT );
		longitudinal_3XYRenderer.setAnnotationsColor( purple );
		longitudinal_3XYRenderer.setLineWidth( DATA_LINE_WIDTH );

		longitudinal_4XYRenderer.setPointStyle( PointStyle.POINT );
		longitudinal_4XYRenderer.setAnnotationsColor( orange );
		longitudinal_4XYRenderer.setLineWidth( DATA_LINE_WIDTH );

		transverseXYRenderer.setPointStyle( PointStyle.POINT );
		transverseXYRenderer.setAnnotationsColor( Color.BLUE );
		transverseXYRenderer.setLineWidth( DATA_LINE_WIDTH );

		// The order of these calls fixes each series' index in dataSet. Donors follow at indices 5
		// and up.
		addSeriesAndRenderer( longitudinalXYSeries, longitudinalXYRenderer );
		// FLIP-Q arms
		addSeriesAndRenderer( longitudinal_2XYSeries, longitudinal_2XYRenderer );
		addSeriesAndRenderer( longitudinal_3XYSeries, longitudinal_3XYRenderer );
		addSeriesAndRenderer( longitudinal_4XYSeries, longitudinal_4XYRenderer );

		addSeriesAndRenderer( transverseXYSeries, transverseXYRenderer );

		// Must be built after the series fields exist, because each entry is looked up by
		// reading.armIndex in pushStepIntoArmSeries and ZoomLimits.
		xySerieses = new XYSeries[] { longitudinalXYSeries, transverseXYSeries };

		xyFLIP_QSerieses = new XYSeries[] {
				longitudinalXYSeries, longitudinal_2XYSeries, longitudinal_3XYSeries, longitudinal_4XYSeries,
				transverseXYSeries
		};
		xyFLIP_QRenderers = new XYSeriesRenderer[] {
				longitudinalXYRenderer, longitudinal_2XYRenderer, longitudinal_3XYRenderer, longitudinal_4XYRenderer,
				transverseXYRenderer
		};

		// Donor renderers start hidden and are shown only when compareArmProfile fills their slot;
		// clearChart hides them again.
		for ( int i = 0; i < donorXYSerieses.length; i++ ) {
			donorXYRenderers[i].setPointStyle( PointStyle.POINT );
			donorXYRenderers[i].setLineWidth( DATA_LINE_WIDTH );
			donorXYRenderers[i].setVisibility( View.GONE );
			addSeriesAndRenderer( donorXYSerieses[i], donorXYRenderers[i] );
		}
		// Without SurveyState.app no view is built, but the series and renderer model is still
		// fully set up.
		if ( SurveyState.app != null ) {
			chart = new LineChart( dataSet, renderer );
			chartArea = SurveyState.app.plugIntoView( chart );
		}
	}

	/**
	 * Builds n colours, one for each index from 0 to n-1, taken from
	 * RandomColors.pseudoRandomColor.
	 */
	static int[] generateDonorColors(int n) {
		int[] colors = new int[n];
		for ( int i = 0; i < colors.length; i++ ) {
			colors[i] = RandomColors.pseudoRandomColor( i );
		}
		return colors;
	}

	/**
	 * Holds the axis bounds for the current run. The constructor sets minX, maxX, maxY and yNudge;
	 * minY stays 0 until calculateZoomLimits sets it to -maxY, which makes the Y axis symmetric
	 * about zero.
	 */
	final class ZoomLimits {
		double minX;
		double maxX;
		double minY;
		double maxY;
		double yNudge;

		ZoomLimits(boolean report) {
			// Counts as robotic only when the run has robotics and is also tolerant.
			boolean isRobotic = run.robotics != null && run.isTolerant();

			double maxPlot = Double.MAX_VALUE;

			// Bounds start at the opposite extremes so that the first series that qualifies
			// replaces them; if no series qualifies, minX stays at Double.MAX_VALUE and maxX at
			// -Double.MAX_VALUE.
			minX = Double.MAX_VALUE;
			maxX = -Double.MAX_VALUE;
			maxY = -Double.MAX_VALUE;

			final Step[] steps = run.steps;

			// For a normalized robotic run, each reading's stored elevation is cleared and
			// recomputed, and the new view elevation replaces the Y value at the step's index.
			// Steps whose index is past the series' plotted points are skipped.
			if ( run.shouldNormalize() && isRobotic ) { // recalculate elevations
														// based on
														// offset
				for ( Step step : steps ) {
					for ( Step.Reading reading : step.readings ) {
						reading.elevation = null;

						Double viewElevation = reading.calculateViewElevation();
						// The arm index picks the series from the same arrays that
						// pushStepIntoArmSeries uses, with or without FLIP-Q.
						XYSeries xySeries = ( run.device.isFLIP_Q() ?
								xyFLIP_QSerieses : xySerieses )[reading.armIndex];

						if ( viewElevation != null ) {
							if ( step.getIndex() < xySeries.mXY.indexList.size() ) { // Only update points already plotted
								xySeries.setY( step.getIndex(), viewElevation );
							}
						}
					}
				}
			}

			// Walks the series from last to first. Only the longitudinal series, the transverse
			// series and, when there is a donor run, the first donor series widen the X bounds,
			// but every series widens maxY.
			int i = dataSet.getSeriesCount();
			while ( i-- > 0 ) {
				XYSeries xySeries = dataSet.getSeriesAt( i );

				if ( xySeries == longitudinalXYSeries ||
						xySeries == transverseXYSeries ||
						( run.getDonorRun() != null &&
						xySeries == getDonorXYSeries() ) ) {

					minX = Math.min( minX, xySeries.getMinX() );
					maxX = Math.max( maxX, xySeries.getMaxX() );

					// For robotic runs with more than 10 steps, minX is moved to maxX - 9 so that
					// only the latest stretch shows; for example, maxX 40 gives minX 31.
					if ( isRobotic && steps.length > 10 ) {
						double aPartOfTheAxis = 1d;
						double tentPoleSize = 10d;
						minX = maxX - tentPoleSize + aPartOfTheAxis; // Show only the latest part of the run
					}
				}

				// maxY becomes the largest absolute Y seen so far: a series spanning -3 to 2 gives
				// 3.
				maxY = Math.max( Math.max( maxY, xySeries.getMaxY() ), -xySeries.getMinY() );
				maxPlot = Math.min( maxPlot, -maxY );
			}

			// ...and do a like-wise calculation on the Y text labels drawn on the graph (i.e.
			// horizon drawing)
			for ( Double elevation : getYTextLabels().keySet() ) {
				maxY = Math.max( maxY, elevation );
				maxPlot = Math.min( maxPlot, elevation );
			}

			final int minimumSafeXAxisLabelWidth = 10;
			// One X label per 10 units of distance, with a floor of 4: a range of 0 to 55 gives 1
			// + 5 = 6 labels, and 0 to 20 gives 3, which is raised to 4.
			final int xLabels = 1+(int)((maxX-minX)/minimumSafeXAxisLabelWidth);
			renderer.setXLabels( 
					xLabels < 4 ? 4 : xLabels );

			maxY = useZoomPanel( report, maxY );

			// Leaves a 3% margin beyond maxY, so maxY 3 gives 0.09; a zero, tiny or negative maxY
			// falls back to a margin of 1.
			yNudge = maxY * 0.03;
			if (yNudge < 1e-15)
				yNudge = 1;
		}
	}

	/**
	 * Returns maxY unchanged here; ZoomLimits passes its maxY through this before working out
	 * yNudge.
	 */
	double useZoomPanel(boolean report, double maxY) {
		return maxY;
	}

	/**
	 * AChartEngine pairs series and renderers by position, so each series must be added together
	 * with its renderer to keep the two lists aligned.
	 */
	void addSeriesAndRenderer(XYSeries xySeries, XYSeriesRenderer xySeriesRenderer) {
		dataSet.addSeries( xySeries );
		renderer.addSeriesRenderer( xySeriesRenderer );
	}

	/**
	 * Order matters: clearChart sets run to null, so run has to be reassigned before
	 * setDonorColors and the step pushes read it, and markSteps comes after the steps are pushed.
	 */
	final void refreshChartData(Run run) {
		clearChart();

		this.run = run;

		setDonorColors();

		for ( Step step : run.steps ) {
			pushStepIntoXYSeries( step );
		}

		markSteps();
		refreshStatistics();
	}

	void setDonorColors() {
		run.getDonorCount();

		// A settings flag picks gray shades or the pseudo-random table for all donor slots.
		if ( Coeff.settings.getGrayComparisonRamp() ) {
			grayRampDonorColors();
		} else {
			pseudoRandomDonorColors();
		}
	}

	/**
	 * Fewer than 20 steps turns the Y grid on. A series with exactly one point is drawn as a
	 * circle so the lone point can be seen; only the first donor slot is adjusted.
	 */
	final void maybeMakePointsVisible() {
		boolean fewSteps = run.steps.length < 20;

		renderer.setShowGridY( fewSteps );

		PointStyle style = PointStyle.POINT;
		if ( SurveyState.app != null ) {
			style = SurveyState.app.getPointStyle();
		}

		longitudinalXYRenderer.setPointStyle(
				longitudinalXYSeries.getItemCount() == 1 ? PointStyle.CIRCLE : style );

		transverseXYRenderer.setPointStyle(
				transverseXYSeries.getItemCount() == 1 ? PointStyle.CIRCLE : style );

		PointStyle donorStyle = getDonorXYSeries().getItemCount() == 1 ? PointStyle.CIRCLE : PointStyle.POINT;
		getDonorXYRenderer().setPointStyle( donorStyle );

		refreshInteractiveChartData( donorStyle );
	}

	void refreshInteractiveChartData(PointStyle style) {
	}

	void grayRampDonorColors() {
		for ( int i = 0; i < donorXYSerieses.length; i++ ) {
			// OR-ing in 0xff000000 makes each gray fully opaque; Engineering.GRAYS needs at least
			// as many entries as there are donor slots.
			donorXYRenderers[i].setColor( 0xff000000 | Engineering.GRAYS[i] );
		}
	}

	void pseudoRandomDonorColors() {
		for ( int i = 0; i < donorXYSerieses.length; i++ ) {
			donorXYRenderers[i].setColor( DONOR_COLORS[i] );
		}
	}

	final void pushStepIntoXYSeries(Step step) {
		// clearChart clears the Y text labels, so the first step pushed after a reset draws the
		// horizon and tolerance bands again.
		if ( getYTextLabels().isEmpty() ) {
			initialize();
		}

		for ( Step.Reading reading : step.readings ) {
			pushStepIntoArmSeries( reading );
		}
	}

	/**
	 * Readings from arms without a sensor, and readings with no view elevation, are skipped. A
	 * step index above the item count appends the point; otherwise add(index, …) puts it at that
	 * position. For example, with 3 points, index 5 appends, while index 2 or 3 inserts at that
	 * index.
	 */
	void pushStepIntoArmSeries(Step.Reading reading) {
		if ( reading.getArm().hasSensor() ) {
			Step step = reading.getStep();
			XYSeries xySeries = ( run.device.isFLIP_Q() ?
					xyFLIP_QSerieses : xySerieses )[reading.armIndex];

			Double elevation = reading.calculateViewElevation();
			if ( elevation != null ) {
				if ( step.getIndex() > xySeries.getItemCount() ) { // Appending to series?
					xySeries.add( step.stepDistance, elevation );
				} else {
					xySeries.add( step.getIndex(),
							step.stepDistance, elevation );
				}
			}
		}
	}

	void initialize() {
		drawHorizon();
		drawToleranceBands();
	}

	/**
	 * The Y grid is shown here only for foot devices. For each sensing arm, labels go at
	 * +tolerance (formatted tolerance plus the arm's abbreviation) and at -tolerance (empty text),
	 * both in the arm's profile colour.
	 */
	void drawToleranceBands() {
		Device device = run.device;

		renderer.setShowGridY( device.isFoot() );

		for ( RunRecord.RunArm arm : run.runArms ) {
			if ( arm.hasSensor() ) {
				Double shortTolerance = arm.calculateNarrowestTolerance();
				String shortSuffix = arm.formatTolerance();

				// Only longitudinal arms fall back; a transverse arm with no narrowest tolerance
				// gets no band.
				if ( shortTolerance == null &&
						arm.getArm().isLongitudinalArm() ) { // Fall back to the custom tolerance
															// of the first arm
					shortTolerance = run.getCustomTolerance( run.runArms[0] );

					// A zero or negative custom tolerance means no band is drawn.
					if ( shortTolerance > 0 ) {
						shortSuffix = run.device.formatShortUnits( shortTolerance );
					} else {
						shortTolerance = null;
					}
				}

				if ( shortTolerance != null ) {
					int profileColor = arm.getProfileColor();

					Double tolerance = device.maybeConvertShortUnitsToView( shortTolerance );
					if ( tolerance != null ) {
						String suffix = arm.getAbbreviation();

						renderer.addYTextLabel(
								tolerance, shortSuffix + " " + suffix, profileColor, false );
						renderer.addYTextLabel(
								-tolerance, "", profileColor, false );
					}
				}
			}
		}
	}

	void drawHorizon() {
		Device device = run.device;
		// The centre label has two decimals for metric devices and three otherwise; FLIP devices
		// pass one extra argument to addYTextLabel.
		String centerLabel = device.metrics ? "0.00" : "0.000";

		if ( device.isFLIP() ) {
			renderer.addYTextLabel(
					0, centerLabel, 0xff000001, false, 1f );
		} else {
			renderer.addYTextLabel(
					0, centerLabel, 0xff000001, false );
		}
	}

	/**
	 * Returns the renderer's own map, not a copy, so clearing it, as clearChart does, removes the
	 * renderer's Y labels too.
	 */
	final Map<Double, String> getYTextLabels() {
		return renderer.mYTextLabels;
	}

	void markSteps() {
		// Cleared first so that calling this again does not pile up duplicate annotations.
		renderer.mXTextLabels.clear();

		for ( Step step : run.steps ) {
			maybeAddAnnotation( step );
		}
	}

	final void maybeAddAnnotation(Step step) {
		if ( step.hasMark() ||
				step.hasLongitudinalSlopeDefect() ||
				step.hasTransverseSlopeDefect() ) {
			addAnnotation( step );
		}
	}

	/**
	 * Defects and marks are joined with blank lines, and any <br/> is turned into a newline before
	 * the text is placed as an X label at the step's distance.
	 */
	final void addAnnotation(final Step step) {
		final String defect = step.getDefectsAndMarks( "\n\n\n" );
		final String annotation = Engineering.replaceString( defect, "<br/>", "\n" );

		final double stepDistance = step.stepDistance;
		renderer.addXTextLabel( stepDistance, annotation );
	}

	/**
	 * Reads the saved chart elevation for the current unit system; calculateZoomLimits treats a
	 * parsed 0 as unset.
	 */
	double getChartElevation() {
		final String elevation = Coeff.settings
				.getChartElevation( run.device.metrics );

		return Engineering.safelyParseDouble( elevation );
	}

	/**
	 * The limits are kept in the zoomLimits field and applied to the axes before the grid is
	 * redrawn, because maybeRenderHorizontalGrid reads renderer.getYAxisMax.
	 */
	final void zoomChartOut(boolean report, boolean ignoreZoomElevationFromDevice) {
		zoomLimits = calculateZoomLimits( report, ignoreZoomElevationFromDevice );

		renderer.setXAxisMin( zoomLimits.minX );
		renderer.setYAxisMin( zoomLimits.minY );
		renderer.setXAxisMax( zoomLimits.maxX );
		renderer.setYAxisMax( zoomLimits.maxY );

		maybeRenderHorizontalGrid();
	}

	ZoomLimits zoomLimits;

	/**
	 * Example: maxY 3 with yNudge 0.09 gives a Y axis of -3.09 to 3.09; a saved chart elevation of
	 * 2 gives -2.06 to 2.06 instead. Equal X bounds are widened by 0.5 on each side, so a single
	 * point at 4 gives 3.5 to 4.5.
	 */
	final ZoomLimits calculateZoomLimits(boolean report, boolean ignoreZoomElevationFromDevice) {
		final ZoomLimits zoomLimits = new ZoomLimits( report );

		zoomLimits.minY = -zoomLimits.maxY + 0d;

		double nudgeY = zoomLimits.yNudge;

		double zoomElevation = ignoreZoomElevationFromDevice ? 0 : getChartElevation();

		if ( zoomElevation != 0 ) { // A set chart elevation overrides the computed Y limits

			zoomLimits.minY = -zoomElevation;
			zoomLimits.maxY = -zoomLimits.minY + 0;
			nudgeY = ( zoomLimits.maxY * 0.03 );
			if (nudgeY < 1E-15)
				nudgeY = 1;
		}

		if ( Math.abs( zoomLimits.minX - zoomLimits.maxX ) < 1E-8 ) {
			zoomLimits.minX -= 0.5d;
			zoomLimits.maxX += 0.5d;
		}

		zoomLimits.minY -= nudgeY;
		zoomLimits.maxY += nudgeY;

		return zoomLimits;
	}

	/**
	 * Grid labels are drawn only when there is no donor run and the run is not tolerant. All Y
	 * labels are cleared first, which also removes the tolerance labels from drawToleranceBands,
	 * and then the horizon is added back.
	 */
	void maybeRenderHorizontalGrid() {
		if ( run.getDonorRun() == null && !run.isTolerant() ) {
			Device device = run.device;

			final double horizontalGridLineStep = device.metrics ? MILLIMETRE_MINOR_GRID_LINE
					: INCH_MINOR_GRID_LINE;

			// Number of grid steps from zero to the top of the axis: a Y max of 5 with the 0.5
			// spacing gives 11, so lines are drawn for i = 1 to 10, with labels at 2.5 and 5.0.
			final double gridFrequency = renderer.getYAxisMax() / horizontalGridLineStep + 1;

			renderer.mYTextLabels.clear();
			drawHorizon();

			int labelModulo = 5;

			// Labels thin out on tall axes: every 5th line by default, every 20th above 100 steps
			// and every 50th above 200.
			if ( gridFrequency > 100 ) {
				labelModulo = 20;
			}

			if ( gridFrequency > 200 ) {
				labelModulo = 50;
			}

			for ( int i = 1; i < gridFrequency; i++ ) {
				final double y = i * horizontalGridLineStep;

				if ( i % labelModulo == 0 ) { // Labelled grid line
					String s = Engineering.formatDoubleOrNull( y, device.metrics ?
							Engineering.MILLIMETRE_FORMAT : Engineering.PRECISE_FORMAT );

					renderer.addYTextLabel( y, s, 0xffaaaaaa, false );
					renderer.addYTextLabel( -y, s, 0xffaaaaaa, false );

				} else if ( gridFrequency < 20 ) { // Unlabelled minor lines only when few

					renderer.addYTextLabel( y, "", 0xffaaaaaa, true );
					renderer.addYTextLabel( -y, "", 0xffaaaaaa, true );
				}
			}
		}

		// Tolerant runs get translucent fills beyond each arm's tolerance: red for arm 0, blue for
		// the transverse arm, and on FLIP-Q the three middle arms use faint versions of the
		// constructor's green, purple and orange.
		if ( run.isTolerant() ) {
			if ( isToleranceFaultTinted() ) {
				int toleranceColor = Color.argb( 0.1f, 1f, 0f, 0f );
				int toleranceColor2 = Color.argb( 0.1f, 0f, 0f, 1f );

				XYSeriesRenderer[] xySeriesRenderers =
						run.device.isFLIP_Q() ? this.xyFLIP_QRenderers : new XYSeriesRenderer[] {
								this.longitudinalXYRenderer, this.transverseXYRenderer
						};

				int[] renderColors = new int[] {
						toleranceColor, toleranceColor2
				};

				if ( run.device.isFLIP_Q() ) {
					renderColors = new int[] {
							toleranceColor,
							Color.argb( 12, 0, 127, 0 ),
							Color.argb( 12, 127, 0, 127 ),
							Color.argb( 12, 127, 127, 0 ),
							toleranceColor2
					};
				}

				for ( RunRecord.RunArm arm : run.runArms ) {
					// Arms whose index falls outside the renderer array are skipped; any old fills
					// are cleared first so that repeated zooms do not stack tints.
					if ( arm.armIndex < xySeriesRenderers.length ) {
						xySeriesRenderers[arm.armIndex].clearFillOutsideBoundary();
						setToleranceFaultTint( arm, xySeriesRenderers[arm.armIndex],
								renderColors[arm.armIndex] );
					}
				}
			}
		}
	}

	boolean isToleranceFaultTinted() {
		return Coeff.settings.publishToleranceFaultTint();
	}

	/**
	 * Uses the same longitudinal fallback to the first arm's custom tolerance as
	 * drawToleranceBands, then fills the area above +tolerance and below -tolerance in the given
	 * colour. The renderer parameter hides the field of the same name.
	 */
	void setToleranceFaultTint(RunRecord.RunArm runArm, XYSeriesRenderer renderer, int color) {
		Double shortTolerance = runArm.calculateNarrowestTolerance();
		if ( shortTolerance == null &&
				runArm.getArm().isLongitudinalArm() ) { // Fall back to the custom tolerance
														// of the first arm
			shortTolerance = run.getCustomTolerance( run.runArms[0] );

			if ( shortTolerance <= 0 ) {
				shortTolerance = null;
			}
		}

		if ( shortTolerance != null ) {
			Double tolerance = run.device.maybeConvertShortUnitsToView( shortTolerance );
			if ( tolerance != null ) {
				XYSeriesRenderer.FillOutsideBoundary fillAbove = new XYSeriesRenderer.FillOutsideBoundary(
						XYSeriesRenderer.FillOutsideBoundary.Type.BOUNDS_ABOVE );
				fillAbove.setColor( color );
				fillAbove.setBoundary( tolerance );
				renderer.addFillOutsideBoundary( fillAbove );

				XYSeriesRenderer.FillOutsideBoundary fillBelow = new XYSeriesRenderer.FillOutsideBoundary(
						XYSeriesRenderer.FillOutsideBoundary.Type.BOUNDS_BELOW );
				fillBelow.setColor( color );
				fillBelow.setBoundary( -tolerance );
				renderer.addFillOutsideBoundary( fillBelow );
			}
		}
	}

	/**
	 * Always the first donor slot; ZoomLimits and maybeMakePointsVisible look only at this slot.
	 */
	@Deprecated
	XYSeriesRenderer getDonorXYRenderer() {
		return donorXYRenderers[0];
	}

	@Deprecated
	XYSeries getDonorXYSeries() {
		return donorXYSerieses[0];
	}

	/**
	 * Same threshold of 20 steps as maybeMakePointsVisible.
	 */
	void refreshStatistics() {
		renderer.setShowGridY( run.steps.length < 20 );
	}

	void findJoinableRuns() {
	}

	/**
	 * Chooses a slot in analyticDonorRuns, plots the donor there, sets the title, widens the X
	 * axis if needed and repaints. Example: with slots [A, null, B], comparing B reuses slot 2,
	 * comparing C takes slot 1, and with no free slot the last slot is overwritten.
	 */
	final void compareProfile(Run donor) {
		Run.Analytics analytics = run.analytics;
		analytics.free = false;

		int compareIndex = 0;

		// Re-use the slot already holding this donor...
		for ( ; compareIndex < run.analytics.analyticDonorRuns.length; compareIndex++ ) {
			if ( run.analytics.analyticDonorRuns[compareIndex] != null
					&& new RunHandle( run.analytics.analyticDonorRuns[compareIndex] ).getKey().equals( new RunHandle(
							donor ).getKey() ) ) {
				break;
			}
		}

		// ...otherwise take the first free slot
		if ( compareIndex >= run.analytics.analyticDonorRuns.length ) {
			compareIndex = 0;
			while ( compareIndex < run.analytics.analyticDonorRuns.length
					&& run.analytics.analyticDonorRuns[compareIndex] != null ) {
				compareIndex++;
			}
			if ( compareIndex >= run.analytics.analyticDonorRuns.length ) { // All slots taken: reuse the last one
				compareIndex = run.analytics.analyticDonorRuns.length - 1;
			}
		}

		run.analytics.analyticDonorRuns[compareIndex] = donor;

		findJoinableRuns();

		// An offset of "0" counts as unset, so the offset saved under the donor's comparison key
		// is loaded, defaulting to "0".
		if ( "0".equals( donor.compareOffset ) ) { // Unset offset
			String lastOffsetSetting = donor.getComparisonKey();
			donor.setComparisonOffset( run.getString( lastOffsetSetting, "0" ) );
		}

		String description = run.generateComparisonTitle( donor );

		renderer.setChartTitle( description );

		reCompareProfile( compareIndex );

		// Building ZoomLimits also resets the X label count and, for normalized robotic runs,
		// rewrites plotted Y values; only its maxX is used here.
		double maxX = new ZoomLimits( true ).maxX; // Widen the X axis if the donor runs past it

		if ( maxX > renderer.getXAxisMax() ) {
			renderer.setXAxisMax( maxX );
		}

		setDonorColors();

		if ( chartArea != null ) {
			chartArea.repaint();
		}

		refreshStatistics();
	}

	/**
	 * Does nothing when there are no analytics, no donor in the slot or no donor arm; otherwise it
	 * plots the donor arm and shows only the profile of the matching direction.
	 */
	final void reCompareProfile(int donorIndex) {
		Run donorRun = run.analytics != null ? run.analytics.analyticDonorRuns[donorIndex] : null;
		Device.Arm arm = ( donorRun != null ) ? donorRun.getDonorArm() : null;

		if ( arm != null ) {
			compareArmProfile( donorRun.runArms[arm.armIndex], donorIndex );

			if ( donorRun.analytics.compareArmIndex == 0 ) { // Show only the longitudinal profile
				longitudinalXYRenderer.setVisibility( View.VISIBLE );
				transverseXYRenderer.setVisibility( View.GONE );
			} else { // Show only the transverse profile
				longitudinalXYRenderer.setVisibility( View.GONE );
				transverseXYRenderer.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Rebuilds the donor slot from scratch. X is the donor's offset step times scaleFactor; for
	 * example, a donor step size of 0.5 against this run's 0.25 gives a factor of 2, so offset
	 * step 10 plots at X 20. Y is the donor's elevation plus the horizon offset.
	 */
	void compareArmProfile(RunRecord.RunArm runArm, int donorIndex) {
		Run donor = (Run) runArm.getRun();
		Device.Arm donorArm = runArm.getArm();

		double scaleFactor = donor.stepSize / run.stepSize; // Scales donor distances to this run's step size

		XYSeries xySeries = donorXYSerieses[donorIndex];
		XYSeriesRenderer renderer = donorXYRenderers[donorIndex];

		xySeries.clear();
		renderer.setVisibility( View.VISIBLE );

		double yOffset = getComparisonHorizon( donorArm );

		// Reverse comparisons walk the steps from last to first and mirror X against the run
		// length: a length of 100 and a scaled position of 20 give X 80.
		if ( donor.isReverseCompare ) {
			double reverseLength = donor.getRunLengthInFeet();
			int i = donor.steps.length;

			while ( i-- > 0 ) {
				Step step = donor.steps[i];
				Step.Reading reading = runArm.getReading( step );

				Double metres = reading.calculateElevation();
				Double elevation = run.device.maybeConvertShortUnitsToView( metres );

				if ( elevation != null ) {
					xySeries.add(
							reverseLength -
									step.getOffsettedStep() * scaleFactor,
							elevation + yOffset );
				}
			}
		} else {
			for ( Step step : donor.steps ) {
				Step.Reading reading = runArm.getReading( step );

				Double metres = reading.calculateElevation();
				Double elevation = run.device.maybeConvertShortUnitsToView( metres );

				if ( elevation != null ) {
					xySeries.add(
							step.getOffsettedStep() * scaleFactor,
							elevation + yOffset );
				}
			}
		}

		// Grow chart boundaries when donor plots outside
		// of...

		double minY = this.renderer.getYAxisMin();
		double maxY = this.renderer.getYAxisMax();

		double donorMinY = xySeries.getMinY();
		double donorMaxY = xySeries.getMaxY();

		// When the donor goes beyond the Y axis, the axis is reset to be symmetric about the
		// largest absolute donor value: an axis of -3 to 3 and a donor spanning -1 to 5 become -5
		// to 5.
		if ( minY > donorMinY ||
				maxY < donorMaxY ) {
			double resizeChart = Math.max( Math.abs( donorMinY ), Math.abs( donorMaxY ) );

			this.renderer.setYAxisMin( -resizeChart );
			this.renderer.setYAxisMax( resizeChart );
		}
	}

	/**
	 * The offset is this run's elevation at step index compareOffset minus the donor's elevation
	 * at its first step (its last step when reversed), converted to view units. Out-of-range
	 * indices or a null conversion give 0; the cast drops the fraction, so 3.7 becomes step 3.
	 */
	double getComparisonHorizon(Device.Arm donorArm) {
		Run analyticDonorRun = run.analytics.getAnalyticDonorRun();

		int i = analyticDonorRun.isReverseCompare ? analyticDonorRun.steps.length-1 : 0;
		if ( i >= 0 && i < analyticDonorRun.steps.length ) {
			Step donorStep = analyticDonorRun.steps[i];
			Step.Reading reading = donorArm.getReading( donorStep );

			i = (int) analyticDonorRun.getCompareOffset();

			if ( i >= 0 && i < run.steps.length ) {
				Step step = run.steps[i];
				Step.Reading sibling = step.readings[donorArm.armIndex];
				Double elevation = sibling.calculateElevation();
				Double siblingElevation = reading.calculateElevation();

				double yOffset = 0;

				// If either elevation is missing the offset stays 0, which is still passed through
				// the unit conversion.
				if ( elevation != null && siblingElevation != null ) {
					yOffset = elevation - siblingElevation;
				}

				Double viewElevation = run.device.maybeConvertShortUnitsToView( yOffset );
				if ( viewElevation != null ) {
					return viewElevation;
				}
			}
		}

		return 0;
	}

	/**
	 * Sets run to null, so anything that reads run has to wait for the next refreshChartData.
	 * Clearing the Y labels here is what makes the next pushStepIntoXYSeries redraw the horizon
	 * and tolerance bands.
	 */
	final void clearChart() {
		run = null;

		longitudinalXYRenderer.setVisibility( View.VISIBLE );
		transverseXYRenderer.setVisibility( View.VISIBLE );

		longitudinalXYRenderer.clearFillOutsideBoundary();
		transverseXYRenderer.clearFillOutsideBoundary();

		longitudinalXYSeries.clear();
		longitudinal_2XYSeries.clear();
		longitudinal_3XYSeries.clear();
		longitudinal_4XYSeries.clear();
		transverseXYSeries.clear();

		renderer.mXTextLabels.clear();
		getYTextLabels().clear();
		renderer.setChartTitle( "" );

		for ( int i = 0; i < donorXYRenderers.length; i++ ) {
			donorXYRenderers[i].setVisibility( View.GONE );
			donorXYSerieses[i].clear();
		}
	}
}
