/*
 * Turns an exported HTML run report, passed in as a string, into a Run by parsing it as XML and
 * reading values with XPath. eatRunArticle parses the text into the static importDoc, then picks
 * the hardware type and reads the address and the survey standards. It then calls eatRunFields for
 * names, calibration, units, sizes and tolerances, and finally eatRunArticleSteps for the results
 * table. Every getXPath and getXPathAttribute call evaluates against whatever importDoc holds at
 * that moment. eatRunArticleSteps rebinds importDoc to each table row, so the document-wide reads
 * must all happen before it runs.
 */
package com.talvalix.planarinfinity;

import static com.talvalix.planarinfinity.Engineering.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// ******************Importing Run from an exported report********************
class RunEater {

	/**
	 * Holds the parsed document until eatRunArticleSteps replaces it with one table row after
	 * another, so that relative paths such as "td[2]" resolve inside the current row.
	 */
	static Node importDoc;  //The XMLDocument the RunEater regurgitates over

	/**
	 * Returns null when the text cannot be parsed. IllegalArgumentException propagates from
	 * eatRunFields, and from HardwareType.valueOf when the hardware name matches no constant.
	 */
	static Run eatRunArticle(String profileFile) throws IllegalArgumentException {  //strings come in this clown car and I turn it into a dancing bear

		try {
			// An HTML void <br> has no closing tag, so the XML parser would throw SAXException on
			// it; rewriting it as the self-closed <br/> lets the report parse.
			profileFile = replaceString(profileFile, "<br>", "<br/>");
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(profileFile.getBytes(StandardCharsets.UTF_8));
			importDoc = builder.parse(bais);
		} catch (ParserConfigurationException | IOException | SAXException parserExceptions) {
			log("Error parsing Project file", parserExceptions);
			return null;
		}

		// Yields an empty string when the report has no Hardware label, which sends control into
		// the fallback below.
		String deviceName = getXPath(".//label[ 'Hardware ' = text() ]/output/text()");

		if (deviceName.isEmpty()) {  // it is the Old Way of deduping the Profileograph axis
			// Without a Hardware label, the type is guessed from layout: FLIP when neither the
			// first style block mentions ".transverse" nor any element has a class containing
			// "transverse"; otherwise Profileograph.
			if (!getXPath("(//style)[1]").contains(".transverse") && getXPath("//*[ contains(@class, 'transverse') ]").isEmpty())
				deviceName = "FLIP";
			else
				deviceName = "Profileograph";
		}

		// Maps display names onto enum constant names: "Profileograph" becomes "PROFILEOGRAPH" and
		// "FLIP Q" becomes "FLIP_Q", while any other name, such as "FLIP", goes to valueOf
		// unchanged.
		if("Profileograph".equals( deviceName) ) {
			deviceName = "PROFILEOGRAPH";
			// ToDo: for Profileograph: if the spin arm is axis one, turn into a FLIP
		}
		else if("FLIP Q".equals(deviceName)) {
			deviceName = "FLIP_Q";
			// ToDo: cough up the X,Y, and Z arm names somehow
		}

		Device device = new Device( Device.HardwareType.valueOf(deviceName) );
		Run run = new Run(device);
		// A plain substring test on the raw text skips the XPath query for reports without an
		// address element.
		if ( profileFile.contains("<address") ) {
			String address = getXPath("//address/div/.");
			// Drops the three-character " · " separator that may lead the address text.
			if ( address.startsWith(" · ") )
				address = address.substring(3);
			run.setAddress(address);
		}

		// Each standard found in an h3 sets its own bit in run.standards; the bits are OR-ed so
		// several standards can coexist.
		String standard = getXPath("//h3[ contains(., 'ACI F-min') ]/.");
		if ( standard.contains("ACI F-min") )
			run.standards |= SurveyStandard.STANDARD_ACI_F_MIN_BIT;

		standard = getXPath("//h3[ contains(., 'Gap Under Straight Edge') ]/.");
		if ( standard.contains("Gap Under Straight Edge") )
			run.standards |= SurveyStandard.STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT;

		standard = getXPath("//h3[ contains(., 'ASTM E1155') ]/.");
		if ( standard.contains("ASTM E1155") ) {
			run.standards |= SurveyStandard.STANDARD_ASTM_E1155_BIT;
			// The four E1155 targets are read only when that heading is present; each takes the
			// first matching output's text, passed through safelyParseInteger.
			run.specifiedOverallValueFloorFlatness = getXPathInteger("//label[ text() = 'Specified Overall Flatness ' ]/output/.");
			run.specifiedOverallValueFloorLevelness = getXPathInteger("//label[ text() = 'Specified Overall Levelness ' ]/output/.");
			run.minimumLocalValueFloorFlatness = getXPathInteger("//label[ text() = 'Minimum Local Flatness ' ]/output/.");
			run.minimumLocalValueFloorLevelness = getXPathInteger("//label[ text() = 'Minimum Local Levelness ' ]/output/.");
		}

		standard = getXPath("//h3[ contains(., 'Isopleth') ]/.");
		if ( standard.contains("Isopleth") )
			run.standards |= SurveyStandard.STANDARD_ISOPLETH_BIT;
		// Must run while importDoc is still the whole document, because eatRunArticleSteps rebinds
		// it to table rows.
		eatRunFields(run);

		// Takes the datetime attribute of the first time element; Instant.parse accepts only an
		// ISO-8601 instant ending in Z and throws DateTimeParseException otherwise, which is not
		// caught here.
		String stampText = getXPath("(//time)[1]/@datetime");
		// Without a stamp, step times are built from the current time, so two imports of the same
		// report get different timestamps.
		final java.time.Instant  now = (!stampText.isEmpty()) ? java.time.Instant.parse(stampText) : java.time.Instant.now();

		try {
			// Only XPathExpressionException is caught, so the run is still returned, holding
			// whatever steps were added before the failure.
			eatRunArticleSteps(run, now);
		} catch (XPathExpressionException stepReadingFailed) {
			log("Error reading Run Report Results tablet", stepReadingFailed);
		}

		return run;
	}

	static int getXPathInteger(String xpathTarget) {
		return safelyParseInteger(getXPath(xpathTarget));
	}

	/**
	 * Fills the run and its device from labelled outputs and data attributes. It throws
	 * IllegalArgumentException when the Run name is empty, when Length or Width parses to zero, or
	 * when a Defined Slope comes from an older export; metric values are converted to feet and
	 * inches near the end.
	 */
	static void eatRunFields(Run run) throws IllegalArgumentException  {   // heavy lifting on the Run file
		Device device = run.device;

		// The Run anchor name has the form "run_<key>". For example, "run_site_42" loses its
		// prefix to give "site_42", and RunHandle then takes the last underscore-separated part,
		// so run.id becomes 42.
		String whereRunWas = getXPath(".//label[ 'Run ' = text() ]/output/a/@name");

		whereRunWas = replaceString(whereRunWas, "run_", "");
		RunHandle runHandle = new RunHandle(whereRunWas);
		run.id = runHandle.runId;
		// A device anchor named "device_17" gives deviceId 17; when the anchor is absent, the
		// parse falls back to 0.
		run.deviceId = safelyParseLong(replaceString(getXPath(".//label[ 'Device ' = text() ]/output/a/@name"), "device_", ""), 0L);
		run.device.id = run.deviceId;
		
		String hardwareName = getXPath(".//label[ 'Hardware ' = text() ]/output/text()");

		String lonOffset = getXPathAttribute(".//@data-longitudinal_offset");
		String lonGain = getXPathAttribute(".//@data-longitudinal_gain");
		String latOffset = getXPathAttribute(".//@data-transverse_offset");
		String latGain = getXPathAttribute(".//@data-transverse_gain");
		if ( lonOffset.isEmpty() ) {   // older html carries the flip attributes instead
			lonOffset = getXPathAttribute(".//@data-flip_offset");
			lonGain = getXPathAttribute(".//@data-flip_gain");
		}
		// Device calibration is overwritten only when at least one of the pair was found, so a
		// report without these attributes leaves the device's existing values in place.
		if (!lonOffset.isEmpty() || !lonGain.isEmpty()) {
			device.longitudinalOffset = safelyParseDouble(lonOffset);
			device.longitudinalGain = safelyParseDouble(lonGain);
		}
		if (!latOffset.isEmpty() || !latGain.isEmpty()) {
			device.transverseOffset = safelyParseDouble(latOffset);
			device.transverseGain = safelyParseDouble(latGain);
		}

		// Metric mode is inferred from the Step Size label's whole text content, output included,
		// ending in " mm", as in "Step Size 300 mm".
		run.device.metrics = getXPath("//label[ 'Step Size ' = text() and contains(., ' mm') ]").endsWith(" mm");
		run.stepSize = getLabelOutputDouble("Step Size");
		run.rackingTopBeamHeight = getLabelOutputDouble("Racking Top Beam Height");
		if ( run.device.metrics )
			run.rackingTopBeamHeight = convertMetresToFeet(run.rackingTopBeamHeight);

		// The XPath already filters by heading text, so any non-empty result means the standard is
		// present and its bit is OR-ed in.
		String standard = getXPath("//h3[ contains(., 'TR34 DM') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_TR34_DM_BIT;
		standard = getXPath("//h3[ contains(., 'TR34 FM') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_TR34_FM_BIT;

		standard = getXPath("//h3[ contains(., 'EN 15620 Class 200') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_EN_15620_CLASS_200_BIT;
		standard = getXPath("//h3[ contains(., 'EN 15620 Class 300') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_EN_15620_CLASS_300_BIT;
		standard = getXPath("//h3[ contains(., 'EN 15620 Class 400') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_EN_15620_CLASS_400_BIT;

		standard = getXPath("//h3[ contains(., 'DIN 18202') ]/.");
		if ( !standard.isEmpty() )
			run.standards |= SurveyStandard.STANDARD_DIN_18202_BIT;

		// True only when the output is exactly the check mark; any other text, or a missing label,
		// gives false.
		run.sideShift = "✔".equals(getLabelOutput("Side Shift"));

		run.name = getLabelOutput("Run");
		if ( run.name.isEmpty() )
			throw new IllegalArgumentException("Missing <label> containing 'Run '.");

		// Single-arm case: FLIP hardware, or a report with neither Longitudinal nor Transverse
		// labels. Arm 0's base is the step size, still in the report's units here and converted
		// later if metric.
		if ("FLIP".equals(hardwareName)  ||
			(getXPath("//label[ contains(text(), 'Longitudinal ') ]").isEmpty() &&
			getXPath("//label[ contains(text(), 'Transverse ') ]").isEmpty()) ) {

			device.arms[0].putBase( run.stepSize );
			// The Defined Slope passes through maybeConvertShortUnitsToImperial before it is
			// checked.
			run.definedSlope = run.device.maybeConvertShortUnitsToImperial(safelyParseDouble(getLabelOutput("Defined Slope")));
			// A non-zero Defined Slope needs the newer gain/offset attributes; lonOffset is still
			// empty only for older exports.
			if (run.definedSlope != 0 && lonOffset.isEmpty())
				throw new IllegalArgumentException("The exporting tablet must use a Summer 2025 version or greater to export Runs with Defined Slopes.");
		}

		run.project = getLabelOutput("Project");

		String timeZone = getXPath("//time/@data-timezone");
		// Without a data-timezone attribute on a time element, the zone defaults to
		// America/Los_Angeles.
		run.timeZone = ( !timeZone.isEmpty() ) ? timeZone : "America/Los_Angeles";

		// Each arm's sensor serial comes from a "<arm name> Sensor " label inside an element whose
		// class equals the arm class exactly.
		for (Device.Arm arm : run.device.arms)
			arm.putSensorSerialNumber(getXPath("//*[ '" + arm.getArmClass() + "' = @class ]//label[ '" + arm.getDeviceName() + " Sensor ' = text() ]/output/text()"));

		run.surface = getLabelOutput("Surface");
		run.section = getLabelOutput("Section");
		run.surveyor = getLabelOutput("Surveyor");
		run.testLab = getLabelOutput("Test Lab");
		run.device.name = getLabelOutput("Device");
		run.device.bluetoothAddress = getLabelOutput("Bluetooth");
		// Re-read as the raw label value, which replaces the converted value set above; the metric
		// block further down converts it once.
		run.rackingTopBeamHeight = getLabelOutputDouble("Racking Top Beam Height");
		run.sectionLength = getLabelOutputDouble("Length");
		// A zero Length, whether the label is absent or really reads 0, aborts the import.
		if ( run.sectionLength == 0.0 )
			throw new IllegalArgumentException("Run " + run.name + " is missing a <label> containing 'Length '.");
		run.sectionWidth = getLabelOutputDouble("Width");
		if ( run.sectionWidth == 0.0 )
			throw new IllegalArgumentException("Run " + run.name + " is missing a <label> containing 'Width '.");

		// A Profileograph reads its two bases from the longitudinal and transverse containers,
		// while a FLIP_Q reads one base per arm from the container whose class contains that arm's
		// class.
		if ( run.device.isProfileograph() ) {
			device.longitudinalBase = safelyParseDouble(getXPath("//*[ contains(@class, 'longitudinal') ]//label[ text() = 'Longitudinal Base ' ]/output/."));
			device.transverseBase = safelyParseDouble(getXPath("//*[ contains(@class, 'transverse') ]//label[ text() = 'Transverse Base ' ]/output/."));
		}
		else if ( run.device.isFLIP_Q() ) {
			for (Device.Arm arm : run.device.arms) {
				double base = safelyParseDouble(getXPath("//*[ contains(@class, '" + arm.getArmClass() + "') ]//label[ text() = '" + arm.getDeviceName() + " Base ' ]/output/."));
				// In a non-metric report, a base whose label unit text ends in " mm" is converted
				// now; for example, 600 is passed through convertMillimetresToInches. Metric
				// reports convert every arm base in the block below instead.
				if( !run.device.metrics &&
						getXPath("//*[ contains(@class, '" + arm.getArmClass() + "') ]//label[ text() = '" + arm.getDeviceName() + " Base ' ]/text()[2]").endsWith(" mm") )
					base = convertMillimetresToInches(base);
				arm.putBase( base );
			}
		}

		// Tries the arm-specific label first and then the generic "Minimum F-min " label, and
		// leaves longitudinalMinimumFmin untouched when neither exists.
		String minFmin = getXPath("//*[ contains(@class, 'longitudinal') ]//label[ 'Longitudinal Minimum F-min ' = text() ]/output/.");
		if ( minFmin.isEmpty() )
			minFmin = getXPath("//*[ contains(@class, 'longitudinal') ]//label[ 'Minimum F-min ' = text() ]/output/.");
		if (!minFmin.isEmpty())
			run.longitudinalMinimumFmin = safelyParseInteger(minFmin);
		// The transverse fallback triggers on a zero result rather than on empty text, so a
		// reported 0 also consults the generic label.
		run.transverseMinimumFmin = getXPathInteger("//*[ contains(@class, 'transverse') ]//label[ 'Transverse Minimum F-min ' = text() ]/output/.");
		if ( run.transverseMinimumFmin == 0 )
			run.transverseMinimumFmin = getXPathInteger("//*[ contains(@class, 'transverse') ]//label[ 'Minimum F-min ' = text() ]/output/.");

		// The plain Spacing label and the West East label both feed putWestEastSpacing, plain
		// first; units count as metric only when the trailing text is exactly "metres".
		String spacing = getLabelOutput("Spacing");
		String units = getLabelUnit("Spacing");
		if  ( !spacing.isBlank() )
			run.putWestEastSpacing(spacing, units.equals("metres"));
		spacing = getLabelOutput("West East Spacing");
		units = getLabelUnit("West East Spacing");
		if  ( !spacing.isBlank() )
			run.putWestEastSpacing(spacing, units.equals("metres"));
		spacing = getLabelOutput("South North Spacing");
		units = getLabelUnit("South North Spacing");
		if  ( !spacing.isBlank() )
			run.putSouthNorthSpacing(spacing, units.equals("metres"));

		// Converts metric reports to imperial storage: lengths go from metres to feet, and step
		// size and arm bases go from millimetres to inches.
		if ( run.device.metrics ) {
			run.rackingTopBeamHeight = convertMetresToFeet( run.rackingTopBeamHeight );
			run.sectionLength = convertMetresToFeet( run.sectionLength );
			run.sectionWidth = convertMetresToFeet( run.sectionWidth );
			run.stepSize = convertMillimetresToInches( run.stepSize );
			for (Device.Arm arm : run.device.arms)
				arm.putBase( convertMillimetresToInches(arm.getBase()) );
		}

		String latitude = getLabelOutput("Latitude");
		String longitude = getLabelOutput("Longitude");
		String altitude = getLabelOutput("Altitude");
		// The placeholder "N/A" is treated the same as an absent value and is not stored.
		if ( !latitude.isEmpty() && !latitude.equals("N/A") )
			run.putString("Latitude", latitude);
		if ( !longitude.isEmpty() && !longitude.equals("N/A") )
			run.putString("Longitude", longitude);
		if ( !altitude.isEmpty() && !altitude.equals("N/A") )
			run.putString("Altitude", altitude);

		// Looks for a "Custom <arm name> Tolerance" label for each run arm and converts any value
		// found before storing it.
		for (RunRecord.RunArm arm : run.runArms) {
			String customTolerance = getLabelOutput("Custom " + arm.getArm().getDeviceName()  + " Tolerance");
			if ( !customTolerance.isEmpty() )
				run.putCustomTolerance(arm, run.device.maybeConvertShortUnitsToImperial(safelyParseDouble(customTolerance)));
		}
	}

	static double getLabelOutputDouble(String field) {
		return safelyParseDouble( getLabelOutput(field) );
	}

	/**
	 * Rebuilds run.steps from the results table. A row whose reading cell has text starts a new
	 * step, and a row without it adds its first cell as an annotation on the latest step.
	 * importDoc is left bound to the last row afterwards, or unchanged when the table has no rows.
	 */
	public static void eatRunArticleSteps(Run run, java.time.Instant now) throws XPathExpressionException {  //All the quick little steps
		final Node[] rows = evaluateXPathNode(importDoc, "//table[ contains(@class, 'run_results') ]/tbody/tr");

		run.steps = new Step[0];
		Step step = null;
		// The placeholder "nada" fills index 0 so that each heading's list index equals its
		// 1-based th/td position; for example, a first header "Distance" sits at 1 and is read
		// with td[1].
		List<String> headings = new ArrayList<>(rows.length);  // why are headings the size of other people's steps?
		headings.add("nada");
		int headingIndex = 1;

		String heading = getXPath("//table[ contains(@class, 'run_results') ]/thead/tr[last()]/th[" + headingIndex + "]/.");
		// Collects headers from the last thead row until a th index yields empty text, so a header
		// with blank text ends the scan early.
		while ( !heading.isEmpty() ) {  //find the results table headers
			headings.add(heading);
			++headingIndex;
			heading = getXPath("//table[ contains(@class, 'run_results') ]/thead/tr[last()]/th[" + headingIndex + "]/.");
		}

		// Distance needs an exact heading match, while the reading columns use substring matching
		// through findColumnIndex.
		int distancedex = headings.indexOf("Distance");
		int relativeReadingIndex = findColumnIndex(headings, "Reading");;
		int reading1dex = findColumnIndex(headings, "Elevation");
		if ( relativeReadingIndex == -1 ) {
			relativeReadingIndex = findColumnIndex(headings, "Relative Reading");
		}
		if ( relativeReadingIndex == -1 ) {
			relativeReadingIndex = findColumnIndex(headings, "Relative\nReading");
		}
		// A heading containing "Reading" takes priority over the Elevation column. If nothing
		// matches, reading1dex stays -1, td[-1] never matches, and no steps are built.
		if( relativeReadingIndex > -1 ) {
			reading1dex = relativeReadingIndex;
		}
		// The second Elevation column is searched only after the first reading column, and its
		// index is relative to that sublist. For a Profileograph it is made absolute: with
		// headings [nada, Distance, Elevation, Elevation], reading1dex is 2, the sublist index is
		// 0, and 0 + 3 gives 3.
		int reading2dex = findColumnIndex(headings.subList(reading1dex + 1, headings.size()), "Elevation");
		if (run.device.isProfileograph()) {
			if (reading2dex != -1)
				reading2dex += reading1dex+1;
		}

		for (Node row : rows) {
			// Rebinding the shared node lets the relative "td[n]" and "@class" paths below resolve
			// inside this row.
			importDoc = row;
			String gapString = getXPath("td[" + reading1dex + "]/." );
			if (!gapString.isEmpty()) {  // build a new step
				step = new Step(run);
				// The longitudinal angle falls back to the data-flip_degrees attribute and then to
				// data-longitudinal_1_degrees.
				String longitudinalDegrees = getXPathAttribute(".//@data-longitudinal_degrees");
				String transverseDegrees = getXPathAttribute(".//@data-transverse_degrees");
				if (longitudinalDegrees.isEmpty())
					longitudinalDegrees = getXPathAttribute(".//@data-flip_degrees");
				if (longitudinalDegrees.isEmpty())
					longitudinalDegrees = getXPathAttribute(".//@data-longitudinal_1_degrees");
				// A row class of "step_12" yields the id 12; without a "step_" part the id keeps
				// its default.
				String[] stepClassParts = splitString(getXPath("@class"), "step_");
				if (stepClassParts.length > 1)
					step.id = safelyParseLong(stepClassParts[1], 0L);
				// Without a Distance column, a step's distance is the number of steps already in
				// the run: 0, 1, 2 and so on.
				if (distancedex > -1)
					step.stepDistance = safelyParseDouble(getXPath("td[" + distancedex + "]/."));
				else
					step.stepDistance = run.steps.length;

				// steps are spaced 45 seconds apart
				step.timeStamp = now.plusSeconds(run.steps.length * 45L);
				// FLIP_Q readings come only from row attributes: slots 0 to 3 take longitudinal
				// arms 1 to 4 and slot 4 takes the transverse angle, while the table cells are not
				// read.
				if ( run.device.isFLIP_Q() ) {
					String longitudinal2Degrees = getXPathAttribute(".//@data-longitudinal_2_degrees");
					String longitudinal3Degrees = getXPathAttribute(".//@data-longitudinal_3_degrees");
					String longitudinal4Degrees = getXPathAttribute(".//@data-longitudinal_4_degrees");
					step.readings[0].setDegrees(safelyParseDoubleOrNull(longitudinalDegrees));
					step.readings[1].setDegrees(safelyParseDoubleOrNull(longitudinal2Degrees));
					step.readings[2].setDegrees(safelyParseDoubleOrNull(longitudinal3Degrees));
					step.readings[3].setDegrees(safelyParseDoubleOrNull(longitudinal4Degrees));
					step.readings[4].setDegrees(safelyParseDoubleOrNull(transverseDegrees));
				} else {
					String readingData1 = getXPath("td[" + reading1dex + "]/text()");
					String readingData2 = getXPath("td[" + reading2dex + "]/text()");

					// A cell reading "--" or a degrees attribute of "null" means no reading.
					// Otherwise the elevation is parsed and converted if metric, used to derive
					// degrees only when the attribute is missing, and then cleared, so each
					// reading keeps degrees alone.
					if (run.device.arms[0].hasSensor()) {
						if ( ( !readingData1.equals("--") ) &&
							!"null".equals(longitudinalDegrees) ) {
							step.readings[0].elevation = safelyParseDouble(readingData1);
							if (run.device.metrics)
								step.readings[0].elevation =  convertMillimetresToInches(step.readings[0].elevation);
							if (!longitudinalDegrees.isEmpty()) {
								step.readings[0].setDegrees(safelyParseDoubleOrNull(longitudinalDegrees));
							} else {
								step.readings[0].setDegrees(run.device.arms[0].reverseTrigonometry(step.readings[0].elevation));
							}
							step.readings[0].elevation = null;
						}
						// The second arm reads from the reading2dex column and the transverse
						// angle, guarded by the arm count and the reading count.
						if ( (run.device.arms.length > 1) && ( run.device.arms[1].hasSensor() ) &&
							( !readingData2.equals("--") ) &&
							( !"null".equals(transverseDegrees) ) ) {
							if (step.readings.length > 1)
								step.readings[1].elevation = safelyParseDouble(readingData2);
							if (run.device.metrics && (step.readings.length > 1))
								step.readings[1].elevation =  convertMillimetresToInches(step.readings[1].elevation);
							if (step.readings.length > 1) {
								if (!transverseDegrees.isEmpty()) {
									step.readings[1].setDegrees(safelyParseDoubleOrNull(transverseDegrees));
								} else {
									step.readings[1].setDegrees(run.device.arms[1].reverseTrigonometry(step.readings[1].elevation));
								}
								step.readings[1].elevation = null;
							}
						}
					} else {
						// When arm 0 has no sensor, arm 1's value sits in the first reading column
						// and its degrees are always derived from that elevation.
						if ( (run.device.arms[1].hasSensor()) &&
								( !readingData1.equals("--") ) ) {
							if (step.readings.length > 1)
								step.readings[1].elevation = safelyParseDouble(readingData1);
							if (run.device.metrics && (step.readings.length > 1))
								step.readings[1].elevation =  convertMillimetresToInches(step.readings[1].elevation);
							if ( (run.device.arms.length > 1) && (step.readings.length > 1) ) {
								step.readings[1].setDegrees(run.device.arms[1].reverseTrigonometry(step.readings[1].elevation));
								step.readings[1].elevation = null;
							}
						}
					}
				}
				run.addStep(step);
			}
			else {  // Annotations go here
				// Annotation rows that come before the first step are dropped.
				if ( step != null ) {
					String annotationField = getXPath("td[1]/text()");
					if (!annotationField.isEmpty()) {
						// Turns newlines into <br/> so multi-line annotations keep their breaks.
						annotationField = replaceString(annotationField, "\n", "<br/>");
						step.putAnnotation(annotationField);
					}
				}
			}
		}
	}

	/**
	 * Returns the first index whose heading contains the text, or -1; the index is relative to the
	 * list passed in, which matters for sublists.
	 */
	private static int findColumnIndex(List<String> headings, String text) {
		for (int i = 0; i < headings.size(); i++) {
			if ( headings.get(i).contains(text) )
				return i;
		}
		return -1;
	}

	/**
	 * Matches a label whose own text is the name plus exactly one trailing space, and returns its
	 * output child's text content.
	 */
	static String getLabelOutput(String label) {
		return getXPath(String.format("//label[ text() = '%s ' ]/output/.", label));
	}

	/**
	 * Returns the label's second text node, trimmed, which is the unit after the output; for
	 * example, "Spacing <output>3</output> metres" gives "metres".
	 */
	static String getLabelUnit(String label) {
		return getXPath(String.format("//label[ text() = '%s ' ]/text()[2]", label)).trim();
	}

	/**
	 * Compiles the expression on every call and returns the first match's text content; no match,
	 * or an expression that fails (which is logged), gives "".
	 */
	static String getXPath(final String xpathExpression) {
		try {
			final XPathExpression xpe = xpath.compile(xpathExpression);
			final NodeList nodeList = (NodeList)xpe.evaluate(importDoc, XPathConstants.NODESET);

			if (nodeList.getLength() > 0)
				return nodeList.item(0).getTextContent();
		}
		catch (XPathExpressionException xpeError) {
			log("Error parsing Project file", xpeError);
		}
		return "";
	}

	/**
	 * Evaluates to the first matching node, whose node value is the attribute's value for
	 * attribute paths; "" when nothing matches.
	 */
	static String getXPathAttribute(final String xpathExpression) {
		try {
			XPathExpression xpe = xpath.compile(xpathExpression);
			final Node node = (Node)xpe.evaluate(importDoc, XPathConstants.NODE);
			if ( node != null)
				return node.getNodeValue();

		}
		catch (XPathExpressionException xpeError) {
			log("Error parsing Project file", xpeError);
		}
		return "";
	}

}
