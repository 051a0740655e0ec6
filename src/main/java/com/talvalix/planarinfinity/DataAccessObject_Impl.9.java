package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Database access methods for runs, steps and devices.
 * Each method runs one prepared statement and either reads rows into objects or writes values back.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  Project getProjectById(final long id) {
    final String _sql = "SELECT * FROM Run WHERE id = ? ORDER BY id ASC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // getColumnIndexOrThrow fails here if the Run table lacks any of these columns. Renaming a
        // column breaks this read until the name is changed here too.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        // The runStash field is filled from the "address" column. That text is passed through the
        // JSON run-stash converter.
        final int _columnIndexOfRunStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        // The testLab field reads the "inspectionAgency" column.
        final int _columnIndexOfTestLab = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
        // The standards field reads the "statistics" column. updateRunStandard writes the same
        // column.
        final int _columnIndexOfStandards = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statistics");
        final int _columnIndexOfLongitudinalMinimumFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalTargetFmin");
        final int _columnIndexOfTransverseMinimumFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseTargetFmin");
        final int _columnIndexOfDetectSlopeDefects = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectSlopeDefects");
        final int _columnIndexOfRackingTopBeamHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rackingTopBeamHeight");
        final int _columnIndexOfSideShift = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sideShift");
        final int _columnIndexOfSurface = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surface");
        final int _columnIndexOfSpecifiedOverallValueFloorFlatness = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "specifiedOverallValueFloorFlatness");
        final int _columnIndexOfSpecifiedOverallValueFloorLevelness = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "specifiedOverallValueFloorLevelness");
        final int _columnIndexOfMinimumLocalValueFloorFlatness = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minimumLocalValueFloorFlatness");
        final int _columnIndexOfMinimumLocalValueFloorLevelness = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minimumLocalValueFloorLevelness");
        final int _columnIndexOfSection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "section");
        final int _columnIndexOfSectionLength = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sectionLength");
        final int _columnIndexOfSectionWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sectionWidth");
        // definedSlope and transverseDefinedSlope read the "longitudinalGrade" and
        // "transverseGrade" columns.
        final int _columnIndexOfDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        // sensorSettleSeconds reads the "autocaptureSettleSeconds" column.
        final int _columnIndexOfSensorSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final Project _result;
        // The query has LIMIT 1 and filters on id, so at most one row is read. When no run has
        // this id, the method returns null instead of throwing.
        if (_stmt.step()) {
          _result = new Project();
          _result.id = (_stmt.getLong(_columnIndexOfId));
          _result.deviceId = (_stmt.getLong(_columnIndexOfDeviceId));
          // The 64-bit column value is narrowed to int. Values outside the int range wrap instead
          // of failing.
          _result._version = ((int) (_stmt.getLong(_columnIndexOfVersion)));
          final int _tmp;
          // Booleans are stored as integers. Any nonzero value reads as true and 0 reads as false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
          _result.include = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _result.timeZone = null;
          } else {
            _result.timeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          if (_stmt.isNull(_columnIndexOfProject)) {
            _result.project = null;
          } else {
            _result.project = _stmt.getText(_columnIndexOfProject);
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfRunStash)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfRunStash);
          }
          // A NULL column value is passed to the converter as null. What comes back for null
          // depends on ConvertSource.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_1);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _result.telephone = null;
          } else {
            _result.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfTestLab)) {
            _result.testLab = null;
          } else {
            _result.testLab = _stmt.getText(_columnIndexOfTestLab);
          }
          // Nullable numeric columns are checked with isNull first. That keeps SQL NULL as a Java
          // null instead of turning it into 0.
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // This column and the plain double columns below are read without a NULL check. In
          // SQLite a NULL read as a number gives 0.
          _result.standards = ((int) (_stmt.getLong(_columnIndexOfStandards)));
          if (_stmt.isNull(_columnIndexOfLongitudinalMinimumFmin)) {
            _result.longitudinalMinimumFmin = null;
          } else {
            _result.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalMinimumFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseMinimumFmin)) {
            _result.transverseMinimumFmin = null;
          } else {
            _result.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseMinimumFmin));
          }
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _result.detectSlopeDefects = _tmp_2 != 0;
          _result.rackingTopBeamHeight = (_stmt.getDouble(_columnIndexOfRackingTopBeamHeight));
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _result.sideShift = _tmp_3 != 0;
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _result.surface = null;
          } else {
            _result.surface = _stmt.getText(_columnIndexOfSurface);
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorFlatness)) {
            _result.specifiedOverallValueFloorFlatness = null;
          } else {
            _result.specifiedOverallValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorLevelness)) {
            _result.specifiedOverallValueFloorLevelness = null;
          } else {
            _result.specifiedOverallValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorFlatness)) {
            _result.minimumLocalValueFloorFlatness = null;
          } else {
            _result.minimumLocalValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorLevelness)) {
            _result.minimumLocalValueFloorLevelness = null;
          } else {
            _result.minimumLocalValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfSection)) {
            _result.section = null;
          } else {
            _result.section = _stmt.getText(_columnIndexOfSection);
          }
          if (_stmt.isNull(_columnIndexOfSectionLength)) {
            _result.sectionLength = null;
          } else {
            _result.sectionLength = _stmt.getDouble(_columnIndexOfSectionLength);
          }
          if (_stmt.isNull(_columnIndexOfSectionWidth)) {
            _result.sectionWidth = null;
          } else {
            _result.sectionWidth = _stmt.getDouble(_columnIndexOfSectionWidth);
          }
          _result.definedSlope = (_stmt.getDouble(_columnIndexOfDefinedSlope));
          _result.transverseDefinedSlope = (_stmt.getDouble(_columnIndexOfTransverseDefinedSlope));
          _result.sensorSettleSeconds = (_stmt.getDouble(_columnIndexOfSensorSettleSeconds));
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _result.surveyor = null;
          } else {
            _result.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _result.engageMotor_ = _tmp_4 != 0;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _result.populateRunName = _tmp_5 != 0;
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  Long getIdByRunTitle(final String titleString) {
    // The title must match the text PRINTF builds from the run name, section, surface, project and
    // the device's Bluetooth host, joined by " - " after a leading "Run ". For example, name "A",
    // section "B", surface "C", project "D" and host "E" give "Run A - B - C - D - E". Both sides
    // go through LOWER, so the match ignores letter case.
    final String _sql = "SELECT Run.id FROM Run, Device, Reading WHERE LOWER(?) = LOWER(PRINTF('Run %s - %s - %s - %s - %s', Run.name, section, surface, project, Device.bluetoothHost)) AND Run.deviceId = Device.id AND Run.id = Reading.runId AND Reading.active = 1 LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null title is bound as SQL NULL. LOWER(NULL) = ... is never true, so no row matches
        // and the method returns null.
        if (titleString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, titleString);
        }
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  String getProjectByProjectReportTitle(final String titleString) {
    // The same title is bound to both placeholders. It can take two forms: the device host
    // followed by " Project <project> Report", or "Project <project> Report" with no host.
    final String _sql = "SELECT project FROM Run, Device WHERE (? = Device.bluetoothHost || ' Project ' || project || ' Report') OR (? = 'Project ' || project || ' Report') AND Run.deviceId = Device.id LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Both placeholders get the same value, so a null title is bound as NULL to each of them.
        // Comparing against NULL never matches, so the result is null.
        if (titleString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, titleString);
        }
        _argIndex = 2;
        if (titleString == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, titleString);
        }
        final String _result;
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  Step[] findSteps(final long runId) {
    // Steps are sorted by timestamp, and the id breaks ties between equal timestamps, so the order
    // is stable. SQLite sorts NULL timestamps before all others in ascending order.
    final String _sql = "SELECT * FROM Reading WHERE runId = ? AND active = 1 ORDER BY timeStamp ASC, id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, runId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "runId");
        final int _columnIndexOfTimeStamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeStamp");
        final int _columnIndexOfActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "active");
        // stepDistance reads the "step" column, and stepStash reads the "annotation" column.
        final int _columnIndexOfStepDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step");
        final int _columnIndexOfStepStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "annotation");
        final int _columnIndexOfLongitudinalDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalDegrees");
        final int _columnIndexOfTransverseDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseDegrees");
        final List<Step> _result = new ArrayList<Step>();
        while (_stmt.step()) {
          final Step _item;
          _item = new Step();
          _item.id = (_stmt.getLong(_columnIndexOfId));
          _item.runId = (_stmt.getLong(_columnIndexOfRunId));
          final Long _tmp;
          if (_stmt.isNull(_columnIndexOfTimeStamp)) {
            _tmp = null;
          } else {
            _tmp = (_stmt.getLong(_columnIndexOfTimeStamp));
          }
          // A NULL timestamp is handed to the converter as a null Long.
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
          _item.active = _tmp_1 != 0;
          _item.stepDistance = (_stmt.getDouble(_columnIndexOfStepDistance));
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfStepStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStepStash);
          }
          _item.stepStash = Engineering.JSONStepStashConverter.ConvertSource(_tmp_2);
          if (_stmt.isNull(_columnIndexOfLongitudinalDegrees)) {
            _item.longitudinalDegrees = null;
          } else {
            _item.longitudinalDegrees = _stmt.getDouble(_columnIndexOfLongitudinalDegrees);
          }
          if (_stmt.isNull(_columnIndexOfTransverseDegrees)) {
            _item.transverseDegrees = null;
          } else {
            _item.transverseDegrees = _stmt.getDouble(_columnIndexOfTransverseDegrees);
          }
          _result.add(_item);
        }
        // An empty result gives a zero-length array, not null.
        return _result.toArray(new Step[ _result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  Step[] findStepsOld(final long runId) {
    // This query orders by id only and ignores the timestamp. Steps therefore come back in
    // insertion-id order, which can differ from findSteps when timestamps are out of id order.
    final String _sql = "SELECT * FROM Reading WHERE runId = ? AND active = 1 ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, runId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "runId");
        final int _columnIndexOfTimeStamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeStamp");
        final int _columnIndexOfActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "active");
        final int _columnIndexOfStepDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step");
        final int _columnIndexOfStepStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "annotation");
        final int _columnIndexOfLongitudinalDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalDegrees");
        final int _columnIndexOfTransverseDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseDegrees");
        final List<Step> _result = new ArrayList<Step>();
        while (_stmt.step()) {
          final Step _item;
          _item = new Step();
          _item.id = (_stmt.getLong(_columnIndexOfId));
          _item.runId = (_stmt.getLong(_columnIndexOfRunId));
          final Long _tmp;
          if (_stmt.isNull(_columnIndexOfTimeStamp)) {
            _tmp = null;
          } else {
            _tmp = (_stmt.getLong(_columnIndexOfTimeStamp));
          }
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
          _item.active = _tmp_1 != 0;
          _item.stepDistance = (_stmt.getDouble(_columnIndexOfStepDistance));
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfStepStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStepStash);
          }
          _item.stepStash = Engineering.JSONStepStashConverter.ConvertSource(_tmp_2);
          if (_stmt.isNull(_columnIndexOfLongitudinalDegrees)) {
            _item.longitudinalDegrees = null;
          } else {
            _item.longitudinalDegrees = _stmt.getDouble(_columnIndexOfLongitudinalDegrees);
          }
          if (_stmt.isNull(_columnIndexOfTransverseDegrees)) {
            _item.transverseDegrees = null;
          } else {
            _item.transverseDegrees = _stmt.getDouble(_columnIndexOfTransverseDegrees);
          }
          _result.add(_item);
        }
        return _result.toArray(new Step[ _result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  Step[] findAllStepsForRun(final long runId) {
    // Unlike findSteps and findStepsOld, this query has no active filter. Inactive readings are
    // included as well.
    final String _sql = "SELECT * FROM Reading WHERE runId = ? ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, runId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRunId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "runId");
        final int _columnIndexOfTimeStamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeStamp");
        final int _columnIndexOfActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "active");
        final int _columnIndexOfStepDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step");
        final int _columnIndexOfStepStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "annotation");
        final int _columnIndexOfLongitudinalDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalDegrees");
        final int _columnIndexOfTransverseDegrees = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseDegrees");
        final List<Step> _result = new ArrayList<Step>();
        while (_stmt.step()) {
          final Step _item;
          _item = new Step();
          _item.id = (_stmt.getLong(_columnIndexOfId));
          _item.runId = (_stmt.getLong(_columnIndexOfRunId));
          final Long _tmp;
          if (_stmt.isNull(_columnIndexOfTimeStamp)) {
            _tmp = null;
          } else {
            _tmp = (_stmt.getLong(_columnIndexOfTimeStamp));
          }
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
          _item.active = _tmp_1 != 0;
          _item.stepDistance = (_stmt.getDouble(_columnIndexOfStepDistance));
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfStepStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStepStash);
          }
          _item.stepStash = Engineering.JSONStepStashConverter.ConvertSource(_tmp_2);
          if (_stmt.isNull(_columnIndexOfLongitudinalDegrees)) {
            _item.longitudinalDegrees = null;
          } else {
            _item.longitudinalDegrees = _stmt.getDouble(_columnIndexOfLongitudinalDegrees);
          }
          if (_stmt.isNull(_columnIndexOfTransverseDegrees)) {
            _item.transverseDegrees = null;
          } else {
            _item.transverseDegrees = _stmt.getDouble(_columnIndexOfTransverseDegrees);
          }
          _result.add(_item);
        }
        return _result.toArray(new Step[ _result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  String getSettingsStash() {
    // Only the device row with id 1 is read. The settings stash is the text in its
    // longitudinalSensor column. The method returns null if that row is missing or the column is
    // NULL.
    final String _sql = "SELECT longitudinalSensor FROM Device WHERE id = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final String _result;
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  void updateDeviceLongitudinalBase(final long id, final double longitudinalBase,
      final double longitudinalOffset) {
    // If no device has this id, the update changes nothing and raises no error.
    final String _sql = "UPDATE Device SET longitudinalBase = ?, longitudinalOffset = ? WHERE id = ?";
    // The second argument (false) marks this as a write, and the third (true) runs it inside a
    // transaction. The read methods pass true and false instead.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, longitudinalBase);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, longitudinalOffset);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // One step runs the update. An UPDATE returns no rows, so the result of step is not
        // needed.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  void updateDeviceTransverseBase(final long id, final double transverseBase,
      final double transverseOffset) {
    final String _sql = "UPDATE Device SET transverseBase = ?, transverseOffset = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, transverseBase);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, transverseOffset);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  void updateDeviceZeroOffset(final long id, final double longitudinalOffset,
      final double transverseOffset) {
    // Only the two offsets are changed here. The base values set by the longitudinal and
    // transverse base updates are left as they are.
    final String _sql = "UPDATE Device SET longitudinalOffset = ?, transverseOffset = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, longitudinalOffset);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, transverseOffset);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  void updateRunStandard(final long runId, final int standard) {
    // The standard is stored in the "statistics" column, which getProjectById reads back into
    // standards.
    final String _sql = "UPDATE Run SET statistics = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, standard);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, runId);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

}
