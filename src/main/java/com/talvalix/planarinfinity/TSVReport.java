/*
 * Writes a run as tab-separated text through OpenCSV with quoting turned off: a fixed block of
 * header lines followed by data rows. build writes one row per recorded step, holding the
 * distance, the elevation from each sensor arm and any mark. buildArm writes rows for one arm from
 * its count-degree pairs, culled to the arm's interval, turning each degree into an elevation and
 * keeping a running total. Each entry method installs the writer field itself, so writeLine and
 * the row builders work only once build or buildArm has started. writeLine drops null cells, so
 * conditional header cells vanish instead of leaving empty columns.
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

final class TSVReport {
   /**
    * Stays null until build or buildArm creates it around the caller's Writer.
    */
   ICSVWriter writer;

   final RunRecord.RunArm runArm;

   /**
    * Holds the running elevation total: buildArm resets it to the run's initial elevation, and
    * each converted reading is added to it.
    */
   double accumulation = 0;

   TSVReport(Run run) {
      // Built from a whole run, the report works on the run's first arm.
      this.runArm = run.runArms[0];
   }

   TSVReport(RunRecord.RunArm runArm) {
      this.runArm = runArm;
   }

   void build(Writer writer) {
      Device device = getRun().device;

      List<Step> stepList = Arrays.asList(getRun().steps);
      Instant timeStamp;
      // The first step's time is used for the Date and Time lines; a run with no steps falls back
      // to the current time.
      if (!stepList.isEmpty()) {
         timeStamp = stepList.get(0).timeStamp;
      } else {
         timeStamp = Instant.now();
      }

      // Tab-separated, no quoting
      this.writer = new CSVWriterBuilder(writer)
              .withQuoteChar('\0')
              .withSeparator('\t')
              .withLineEnd("\n")
              .build();
      Device.Arm arm = device.arms[0];
      boolean hasSensor = arm.hasSensor();
      // A second sensor is considered only for a profileograph, and arms[1] is read only in that
      // case.
      boolean hasSecondSensor =
              (device.isProfileograph()) ?
                      device.arms[1].hasSensor()
                      : false;
      // e1155 chooses ASTM E1155 headers; otherwise rows are prefixed "L. " and a transverse sensor
      // line is written.
      boolean e1155 = getRun().useASTM_E1155();
      String sensorTitlePrefix;
      String ff;
      String fl;

      // Ff is computed from calculateQs and Fl from calculateZs, and a null rating is written as
      // "N/A".
      if (hasSensor && e1155) {
         double[] elevations = getRun().calculateQs();
         ASTM_E1155Statistics statistics = new ASTM_E1155Statistics(elevations);
         statistics.calculateFloorFlatness();
         ff = statistics.floorRating == null ? "N/A" : statistics.floorRating + "";
         elevations = getRun().calculateZs();
         statistics = new ASTM_E1155Statistics(elevations);
         statistics.calculateFloorLevelness();
         fl = statistics.floorRating == null ? "N/A" : statistics.floorRating + "";
      } else {
         ff = fl = "";
      }

      sensorTitlePrefix = e1155 ? "" : "L. ";

      // Line 1-8
      writeLine("Section", getRun().name, "Bluetooth", device.getBluetoothSignature());
      writeLine("", getRun().section, sensorTitlePrefix + "Sensor", arm.getSensorSerialNumber());
      writeLine("Customer", getRun().surface);
      writeLine(getRun().project);
      // When the E1155 sensor condition fails, every cell is null and compact removes them all, so
      // the line carries no cells.
      writeLine(hasSensor && e1155 ? "" : null, hasSensor && e1155 ? "" : null, hasSensor && e1155 ? sensorTitlePrefix + "Ff" : null,hasSensor && e1155 ? ff : null);
      writeLine(hasSensor && e1155 ? "" : null, hasSensor && e1155 ? "" : null, hasSensor && e1155 ? sensorTitlePrefix + "Fl" : null, hasSensor && e1155 ? fl : null);
      // Under E1155 only a single empty cell survives; otherwise the line reads "", "", "T.
      // Sensor" and the transverse sensor.
      writeLine(e1155 ? "" : "", e1155 ? null : "", e1155 ? null : "T. Sensor", e1155 ? null : device.transverseSensor);
      writeLine("Surveyor", getRun().surveyor);

      // timeZone must be a valid zone ID, because ZoneId.of throws on an unknown one.
      ZoneId zoneId = ZoneId.of(getRun().timeZone);

      String date = DateTimeFormatter.ofPattern("MM/dd/yy").format(ZonedDateTime.ofInstant(timeStamp, zoneId));

      String time = DateTimeFormatter.ofPattern("HH:mm:ss").format(ZonedDateTime.ofInstant(timeStamp, zoneId));

      writeLine("Date", date);
      writeLine("Time", time);
      writeLine();

      // Each sensor arm's minimum F-min is listed in arm order; if ACI F-min is used but no arm
      // has a sensor, no line is written here at all.
      if (getRun().useACI_Fmin()) {
         if (hasSensor && hasSecondSensor) {
            writeLine("F-min", getRun().runArms[0].formatMinimumFmin(), getRun().runArms[1].formatMinimumFmin());
         } else if (hasSensor) {
            writeLine("F-min", getRun().runArms[0].formatMinimumFmin());
         } else if (hasSecondSensor) {
            writeLine("F-min", getRun().runArms[1].formatMinimumFmin());
         }
      } else {
         writeLine();
      }


      double runLengthInFeet = getRun().getRunLengthInFeet();

      String metricsShort = device.metrics ? "m" : "ft";

      // The run length is stored in feet and converted to the device's long unit; metric output
      // uses the comma-free millimetre format.
      String runLengthText = Engineering.formatDoubleOrNull(device.maybeConvertLongUnits(runLengthInFeet), device.metrics ? Engineering.PRECISE_COMMA_FREE_MILLIMETRE_FORMAT : Engineering.DOUBLE_FORMAT);
      writeLine("Run (" + metricsShort + ".)", runLengthText);

      writeLine("Stepsize", getRun().reportStepSize());

      writeLine("Length", arm.reportBase());

      if (hasSecondSensor) {
         writeLine("F. width", device.arms[1].reportBase());
      } else {
         writeLine();
      }

      // R. width appears only for a non-E1155 run with a sensor and a recorded rear wheel base.
      if (hasSensor && (!e1155) && (device.rearWheelBase != null)) {
         writeLine("R. width", "" + device.maybeConvertShortUnitsToView(device.rearWheelBase));
      } else {
         writeLine();
      }

      writeLine();
      writeLine();

      String unit = device.getCapitalizedLongUnit();
      String units = device.metrics ? "Millimetres" : "Inches";
      // The unit line carries one heading per elevation column, so it gets two when both arms have
      // sensors.
      if (hasSensor && hasSecondSensor) {
         writeLine(unit, units, units);
      } else {
         writeLine(unit, units);
      }

      String longitude = "Longitude";
      if (hasSensor && hasSecondSensor) {
         writeLine("Distance", "Longitude", "Transverse");
      } else if (hasSensor) {
         // A foot device labels its single column with the arm's device name instead of
         // "Longitude".
         writeLine("Distance", device.isFoot() ? arm.getDeviceName() : longitude);
      } else if (hasSecondSensor) {
         writeLine("Distance", "Transverse");
      }

      // One row per step
      for (int step = 0; step < stepList.size(); step++) {
         // Each step row comes from buildTSVRow, and its cell count varies with the number of
         // sensor arms and whether the step has a mark.
         List<String> strings = buildTSVRow(stepList.get(step));
         this.writer.writeNext(strings.toArray(new String[0]));
      }

   }

   void buildArm(Writer writer) {
      List<CountDegreePair> pairs = collectRunCountDegrees(runArm);

      // Pairs are culled to the arm's counts-per-interval before any output, so the row count
      // equals the culled list size.
      pairs = CountDegreePair.cullDegreesByInterval(pairs, runArm.getCountsPerInterval());

      Device device = getRun().device;

      List<Step> stepList = Arrays.asList(getRun().steps);
      Instant timeStamp;
      if (!stepList.isEmpty()) {
         timeStamp = stepList.get(0).timeStamp;
      } else {
         timeStamp = Instant.now();
      }

      // Tab-separated, no quoting
      this.writer = new CSVWriterBuilder(writer)
              .withQuoteChar('\0')
              .withSeparator('\t')
              .withLineEnd("\n")
              .build();
      Device.Arm arm = runArm.getArm();
      boolean hasSensor = arm.hasSensor();
      boolean e1155 = getRun().useASTM_E1155();
      String sensorTitlePrefix;
      String ff;
      String fl;

      if (hasSensor && e1155) {
         double[] elevations = getRun().calculateQs();
         ASTM_E1155Statistics statistics = new ASTM_E1155Statistics(elevations);
         statistics.calculateFloorFlatness();
         ff = statistics.floorRating == null ? "N/A" : statistics.floorRating + "";
         elevations = getRun().calculateZs();
         statistics = new ASTM_E1155Statistics(elevations);
         statistics.calculateFloorLevelness();
         fl = statistics.floorRating == null ? "N/A" : statistics.floorRating + "";
      } else {
         ff = fl = "";
      }

      sensorTitlePrefix = e1155 ? "" : "L. ";

      // Line 1-8
      writeLine("Section", getRun().name, "Bluetooth", device.getBluetoothSignature());
      writeLine("", getRun().section, sensorTitlePrefix + "Sensor", arm.getSensorSerialNumber());
      writeLine("Customer", getRun().surface);
      writeLine(getRun().project);
      writeLine(hasSensor && e1155 ? "" : null, hasSensor && e1155 ? "" : null, hasSensor && e1155 ? sensorTitlePrefix + "Ff" : null,hasSensor && e1155 ? ff : null);
      writeLine(hasSensor && e1155 ? "" : null, hasSensor && e1155 ? "" : null, hasSensor && e1155 ? sensorTitlePrefix + "Fl" : null, hasSensor && e1155 ? fl : null);
      writeLine(e1155 ? "" : "", e1155 ? null : "", e1155 ? null : "T. Sensor", e1155 ? null : device.transverseSensor);
      writeLine("Surveyor", getRun().surveyor);

      ZoneId zoneId = ZoneId.of(getRun().timeZone);

      String date = DateTimeFormatter.ofPattern("MM/dd/yy").format(ZonedDateTime.ofInstant(timeStamp, zoneId));

      String time = DateTimeFormatter.ofPattern("HH:mm:ss").format(ZonedDateTime.ofInstant(timeStamp, zoneId));

      writeLine("Date", date);
      writeLine("Time", time);
      writeLine();
      writeLine();

      double runLengthInFeet = getRun().getRunLengthInFeet();

      String metricsShort = device.metrics ? "m" : "ft";

      String runLengthText = Engineering.formatDoubleOrNull(device.maybeConvertLongUnits(runLengthInFeet), device.metrics ? Engineering.PRECISE_COMMA_FREE_MILLIMETRE_FORMAT : Engineering.DOUBLE_FORMAT);
      writeLine("Run (" + metricsShort + ".)", runLengthText);

      writeLine("Stepsize", getRun().reportStepSize());

      writeLine("Length", arm.reportBase());

      writeLine();

      if (hasSensor && (!e1155) && (device.rearWheelBase != null)) {
         writeLine("R. width", "" + device.maybeConvertShortUnitsToView(device.rearWheelBase));
      } else {
         writeLine();
      }

      writeLine();
      writeLine();

      writeLine(device.getCapitalizedLongUnit(), device.metrics ? "Millimetres" : "Inches");
      writeLine("Distance", device.isFoot() ? arm.getDeviceName() : "Longitude");

      // Elevations accumulate from the run's initial elevation
      accumulation = runArm.getRun().getInitialElevation();
      for (int x = 0; x < pairs.size(); ++x) {
         List<String> row = new ArrayList<>(5);
         // A row holds the index, the reading's elevation and the total after adding it; with an
         // initial elevation of 10 and readings 0.5 then -0.2, the rows are "0 0.5 10.5" and "1
         // -0.2 10.3".
         buildTSVArmRow(x, row, pairs);
         this.writer.writeNext(row.toArray(new String[0]));
      }
   }

   void buildTSVArmRow(int x, List<String> strings, List<CountDegreePair> pairs) {
      strings.add("" + x);
      // The reading must be accumulated before the total is appended, or the row would show the
      // total from the previous row.
      double v = accumulateReading(x, pairs);
      strings.add("" + v);
      strings.add("" + accumulation);
   }

   Double accumulateReading(int x, List<CountDegreePair> pairs) {
      if (x >= pairs.size()) {
         // An index past the end yields -1.0 and leaves the total unchanged; buildArm's loop stays
         // within the list.
         return -1.0;
      } else {
         CountDegreePair countDegreePair = pairs.get(x);
         return convertDegreeToElevation(countDegreePair.degree);
      }
   }

   Double convertDegreeToElevation(double degrees) {
      // Reading's own elevation calculation is reused on a throwaway Step for this run, at this
      // arm's index, with its elevation cleared before the degrees are set.
      Step dummy = new Step(getRun());
      Step.Reading dummyReading = dummy.readings[runArm.armIndex];
      dummyReading.elevation = null;
      dummyReading.setDegrees(degrees);
      Double answer = dummyReading.calculateElevation();
      // Each conversion adds to the shared total, so calling this outside buildArm's loop would
      // shift the totals that follow.
      accumulation += answer;
      return answer;
   }

   static List<CountDegreePair> collectRunCountDegrees(RunRecord.RunArm runArm) {
      // runArm.allDegrees is replaced on every call, so the arm's previously collected pairs are
      // discarded; a run with no steps returns that new empty list.
      runArm.allDegrees = new ArrayList<>();
      Run run = (Run) runArm.getRun();
      if (run.steps == null || run.steps.length < 1) {
         return runArm.allDegrees;
      } else {
         // Pairs keep signal-list order, and within each reading they keep the reading's own
         // order.
         for (Step.Reading reading : runArm.getSignalList()) {
            for (CountDegreePair pair : reading.getCountDegrees()) {
               runArm.allDegrees.add(pair);
            }
         }
         return runArm.allDegrees;
      }
   }

   List<String> buildTSVRow(Step step) {
      List<String> strings = new ArrayList<>(5);

      // The step distance is converted from inches to feet before the run formats it for the row.
      double stepDistance = Engineering.convertInchesToFeet(step.getDistanceInInches());
      strings.add(getRun().reportStepDistance(step, stepDistance));

      for (Step.Reading reading : step.readings) {
         if (reading.getArm().hasSensor()) {
            strings.add("" + reading.calculateViewElevation());
         }
      }
      // A marked step gets a "1" flag cell followed by its mark and annotation.
      if (step.hasMark()) {
         strings.add("1");
         strings.add(step.getMarkAndAnnotation());
      }

      return strings;
   }

   void writeLine(String... x) {
      writer.writeNext(compact(x));
   }

   @Deprecated
   static String[] compact(String[] strings) {
      List<String> compact = new ArrayList<>(6);

      for (String string : strings) {
         if (string != null) {
            compact.add(string);
         }
      }

      return compact.toArray(new String[0]);
   }

   Run getRun() {
      // The cast requires the arm's run to be a Run; both build paths rely on Run fields such as
      // steps and device.
      return (Run) runArm.getRun();
   }
}
