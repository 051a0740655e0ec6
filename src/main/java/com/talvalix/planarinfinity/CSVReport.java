/*
 * Writes one run as a tab-separated spreadsheet. It starts with metadata lines: section, sensors,
 * optional Ff and Fl ratings, surveyor, date, time, F-min, run length, step size and arm bases.
 * Two header lines and one row per step follow. build creates the writer, so it must run before
 * writeLine or buildCSVRow output can go anywhere. Every metadata line passes through compact,
 * which drops null cells, so a line shrinks or empties when a condition turns its cells to null.
 * Cells are never quoted.
 */
package com.talvalix.planarinfinity;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.Writer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CSVReport {

	/**
	 * Null until build runs; writeLine called earlier would fail on it.
	 */
	ICSVWriter writer;
	final Run run;


	CSVReport(Run run) {
		this.run = run;
	}


	// Uses OpenCSV to write the run's metadata and steps as a tab-separated spreadsheet.
	void build(Writer output) {
		Device d = run.device;
		List<Step> steps = Arrays.asList(run.steps);
		// Date and time come from the first step's time stamp, so an empty run is stamped with the
		// current instant instead.
		Instant timeStamp = steps.isEmpty() ? Instant.now() : steps.get(0).timeStamp;

		this.writer = new CSVWriterBuilder(output)
				.withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
				.withSeparator('\t')
				.withLineEnd(ICSVWriter.DEFAULT_LINE_END)
				.build();

		// Write out the metadata.

		final Device.Arm frontArm = d.arms[0];
		final boolean hasSensor = frontArm.hasSensor();
		// 1 only for a profileograph whose second arm has a sensor, otherwise 0. Below, "rearArm
		// != 0" means a transverse column exists.
		final int rearArm = d.isProfileograph() && d.arms[1].hasSensor() ? 1 : 0;
		final boolean e1155 = run.useASTM_E1155();
		final String sensorTitlePrefix = e1155 ? "" : "L. ";

		String viewFf = "";
		String viewFl = "";
		// Ratings are computed only with a front sensor under ASTM E1155. Otherwise both stay
		// empty and the two rating lines below reduce to rows with no cells, since every cell is
		// null.
		if (hasSensor && e1155) {
			double[] floorQ = run.calculateQs();
			ASTM_E1155Statistics qStatistics = new ASTM_E1155Statistics(floorQ);
			qStatistics.calculateFloorFlatness();
			Double ff = qStatistics.floorRating;
			// A null rating prints as "N/A" rather than "null".
			viewFf = ff == null? "N/A": "" + ff;

			double[] floorZ = run.calculateZs();
			ASTM_E1155Statistics zStatistics = new ASTM_E1155Statistics(floorZ);
			zStatistics.calculateFloorLevelness();
			Double fl = zStatistics.floorRating;
			viewFl = fl == null? "N/A": "" + fl;
		}
		final String transverseTitle = e1155 ? null : "T. Sensor";
		final String transverseSensor = !e1155 ? d.transverseSensor : null;


		// Section
		writeLine("Section", run.name, "Bluetooth", d.getBluetoothSignature());
		writeLine("", run.section, sensorTitlePrefix + "Sensor", frontArm.getSensorSerialNumber());
		// Surface
		writeLine("Customer", run.surface);
		// Project
		writeLine(run.project);
		writeLine(hasSensor && e1155 ? "" : null
				, hasSensor && e1155 ? "" : null
				, hasSensor && e1155 ? sensorTitlePrefix + "Ff" : null
				, hasSensor && e1155 ? viewFf : null);
		writeLine(hasSensor && e1155 ? "" : null
				, hasSensor && e1155 ? "" : null
				, hasSensor && e1155 ? sensorTitlePrefix + "Fl" : null
				, hasSensor && e1155 ? viewFl : null);
		// Under E1155 this collapses to a single empty cell. Otherwise it writes two empty cells,
		// then "T. Sensor" and the device's transverse sensor.
		writeLine("", e1155 ? null : "", transverseTitle , transverseSensor);

		// Surveyor
		writeLine("Surveyor", run.surveyor);
		// Date
		final ZoneId zoneId = ZoneId.of(run.timeZone);
		// Formatted in the run's own zone; ZoneId.of throws for an unrecognised zone ID.
		String date = DateTimeFormatter.ofPattern("MM/dd/yy").format(ZonedDateTime.ofInstant(timeStamp, zoneId));
		String time = DateTimeFormatter.ofPattern("HH:mm:ss").format(ZonedDateTime.ofInstant(timeStamp, zoneId));
		writeLine("Date", date);
		// Time
		writeLine("Time", time);
		writeLine();


		// F-min
		if(run.useACI_Fmin()) {
			// F-min values follow the sensor arms: both for a profileograph with a front sensor,
			// otherwise only the arm that has one. With no sensor at all, no F-min line is
			// written.
			if (hasSensor && rearArm != 0) // Profileograph
				writeLine("F-min", run.runArms[0].formatMinimumFmin(), run.runArms[1].formatMinimumFmin());
			else if (hasSensor)
				writeLine("F-min", run.runArms[0].formatMinimumFmin());
			else if (rearArm != 0)
				writeLine("F-min", run.runArms[1].formatMinimumFmin());
		} else
			writeLine();

		// Run
		final double runLengthInFeet = run.getRunLengthInFeet();
		final String floorSensorLengthMeasurementUnits = d.metrics? "m": "ft";
		final String runLengthToDisplay = Engineering.formatDoubleOrNull(d.maybeConvertLongUnits(runLengthInFeet)
				, d.metrics ? Engineering.PRECISE_COMMA_FREE_MILLIMETRE_FORMAT : Engineering.DOUBLE_FORMAT);

		writeLine("Run (" + floorSensorLengthMeasurementUnits + ".)", runLengthToDisplay);

		// Stepsize
		writeLine("Stepsize", run.reportStepSize());
		// Length
		String wheelBase = frontArm.reportBase();
		writeLine("Length", wheelBase);
		// F. width
		if (rearArm != 0) {
			String profileographWheelBase = d.arms[1].reportBase();
			writeLine("F. width", profileographWheelBase);
		} else writeLine();
		// R. Width
		if (hasSensor && !e1155 && d.rearWheelBase != null)
			writeLine("R. width", "" + d.maybeConvertShortUnitsToView(d.rearWheelBase));
		else
			writeLine();

		writeLine();


		// Write out the tab-delimited table of steps.
		// Header 2
		writeLine();

		final String specificUnit = d.getCapitalizedLongUnit();
		final String milli = d.metrics ? "Millimetres" : "Inches";
		// Unit header columns match the data rows: two elevation columns only when both the front
		// sensor and the rear arm are present.
		if (hasSensor && rearArm != 0)
			writeLine(specificUnit, milli, milli);
		else
			writeLine(specificUnit, milli);

		// Header 3
		final String longitude = "Longitude";
		// With neither a front sensor nor a rear arm, this header line is skipped entirely.
		if (hasSensor && rearArm != 0)
			writeLine("Distance", longitude, "Transverse");
		else if (hasSensor)
			writeLine("Distance", d.isFoot() ? frontArm.getDeviceName() : longitude);
		else if (rearArm != 0)
			writeLine("Distance", "Transverse");


		// Data
		for (int i = 0; i < steps.size(); i++) {
			final List<String> strings = buildCSVRow(steps.get(i));
			writer.writeNext(strings.toArray(String[]::new));
		}
	}

	/**
	 * A row is the distance, then one elevation per reading whose arm has a sensor. For example, a
	 * marked step on a two-sensor profileograph gives five cells: distance, two elevations, "1"
	 * and the mark text.
	 */
	List<String> buildCSVRow(Step step) {
		List<String> output = new ArrayList<>(5);

		// Reporting canonical distance, never "nice units" like millimetres:
		final double distanceInFeet = Engineering.convertInchesToFeet(step.getDistanceInInches());

		output.add(run.reportStepDistance(step, distanceInFeet));
		for (Step.Reading r : step.readings) {
			if (r.getArm().hasSensor())
				output.add("" + r.calculateViewElevation());
		}

		if (step.hasMark()) {
			output.add("1");
			output.add(step.getMarkAndAnnotation());
		}
		return output;
	}


	// Writes one line, leaving out the null cells.
	void writeLine(String ... x) {
		// Nulls are removed, not blanked, so later cells shift left. For example, writeLine("",
		// null, "Ff", null) writes the two cells "" and "Ff".
		writer.writeNext(compact(x));
	}

	// Returns an array of the strings without any nulls
	static String[] compact(String[] array) {
		List<String> output = new ArrayList<>(6);
		for (String s: array)
			if (s != null)
				output.add(s);
		return output.toArray(String[]::new);
	}
}
