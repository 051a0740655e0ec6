package com.talvalix.planarinfinity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @NonNull
  @Override
  Run[] findProjectRuns(@Nullable final String project,
      @Nullable final String preferBluetoothHost) {
    // With SQL equality, a null preferBluetoothHost makes both host tests unknown, so no row
    // matches. An empty string matches every device through the '' = ? test.
    final String _sql = "SELECT R.* FROM Run AS R WHERE project = ? AND R.name IS NOT NULL AND R.include = 1 AND ((SELECT bluetoothHost FROM Device WHERE Device.id = deviceId) = ? OR '' = ?) AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1)";
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 2;
        if (preferBluetoothHost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, preferBluetoothHost);
        }
        _argIndex = 3;
        // Placeholder 3 is bound to the same value as placeholder 2. The SQL needs the host twice,
        // once for the device comparison and once for the '' wildcard test, so the two bindings
        // must stay the same.
        if (preferBluetoothHost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, preferBluetoothHost);
        }
        // Columns are looked up by name, so the order of columns in R.* does not matter. A renamed
        // or missing column throws here, before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        final int _columnIndexOfInspectionAgency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
        final int _columnIndexOfStatistics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statistics");
        final int _columnIndexOfLongitudinalTargetFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalTargetFmin");
        final int _columnIndexOfTransverseTargetFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseTargetFmin");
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
        // The Run fields here (definedSlope, transverseDefinedSlope, sensorSettleSeconds) have
        // names that differ from their columns (longitudinalGrade, transverseGrade,
        // autocaptureSettleSeconds). A rename on either side must keep these string literals in
        // step.
        final int _columnIndexOfDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        final int _columnIndexOfSensorSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final List<Run> _result = new ArrayList<Run>();
        while (_stmt.step()) {
          final Run _item;
          _item = new Run();
          _item.id = _stmt.getLong(_columnIndexOfId);
          _item.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          final int _tmp;
          // The version column is read as a long and narrowed to int. Values outside the int range
          // wrap rather than fail.
          _tmp = (int) (_stmt.getLong(_columnIndexOfVersion));
          _item._version = _tmp;
          final boolean _tmp_1;
          final int _tmp_2;
          // Booleans are stored as integers, and any nonzero value reads as true. The int cast
          // comes first, so a long with its low 32 bits all zero, such as 4294967296, reads as
          // false.
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfInclude));
          _tmp_1 = _tmp_2 != 0;
          _item.include = _tmp_1;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _item.timeZone = null;
          } else {
            _item.timeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          if (_stmt.isNull(_columnIndexOfProject)) {
            _item.project = null;
          } else {
            _item.project = _stmt.getText(_columnIndexOfProject);
          }
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAddress);
          }
          // The raw address text is handed to the stash converter, including null when the column
          // is null. How null or malformed JSON is handled depends on that converter.
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_3);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _item.telephone = null;
          } else {
            _item.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _item.testLab = null;
          } else {
            _item.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          // Nullable numeric columns are tested with isNull first. Without that test, getDouble or
          // getLong would turn a SQL null into 0 and a missing value could not be told apart from
          // zero.
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _item.stepSize = null;
          } else {
            _item.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // statistics has no null test, so a null in that column becomes 0 in standards.
          _item.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
            _item.longitudinalMinimumFmin = null;
          } else {
            _item.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
            _item.transverseMinimumFmin = null;
          } else {
            _item.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
          }
          final boolean _tmp_4;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _tmp_4 = _tmp_5 != 0;
          _item.detectSlopeDefects = _tmp_4;
          // rackingTopBeamHeight, the two grade columns and autocaptureSettleSeconds have no null
          // test either. A null in any of them reads as 0.0.
          _item.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final boolean _tmp_6;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _tmp_6 = _tmp_7 != 0;
          _item.sideShift = _tmp_6;
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _item.surface = null;
          } else {
            _item.surface = _stmt.getText(_columnIndexOfSurface);
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorFlatness)) {
            _item.specifiedOverallValueFloorFlatness = null;
          } else {
            _item.specifiedOverallValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorLevelness)) {
            _item.specifiedOverallValueFloorLevelness = null;
          } else {
            _item.specifiedOverallValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorFlatness)) {
            _item.minimumLocalValueFloorFlatness = null;
          } else {
            _item.minimumLocalValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorLevelness)) {
            _item.minimumLocalValueFloorLevelness = null;
          } else {
            _item.minimumLocalValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfSection)) {
            _item.section = null;
          } else {
            _item.section = _stmt.getText(_columnIndexOfSection);
          }
          if (_stmt.isNull(_columnIndexOfSectionLength)) {
            _item.sectionLength = null;
          } else {
            _item.sectionLength = _stmt.getDouble(_columnIndexOfSectionLength);
          }
          if (_stmt.isNull(_columnIndexOfSectionWidth)) {
            _item.sectionWidth = null;
          } else {
            _item.sectionWidth = _stmt.getDouble(_columnIndexOfSectionWidth);
          }
          _item.definedSlope = _stmt.getDouble(_columnIndexOfDefinedSlope);
          _item.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseDefinedSlope);
          _item.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfSensorSettleSeconds);
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _item.surveyor = null;
          } else {
            _item.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final boolean _tmp_8;
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _tmp_8 = _tmp_9 != 0;
          _item.engageMotor_ = _tmp_8;
          final boolean _tmp_10;
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _tmp_10 = _tmp_11 != 0;
          _item.populateRunName = _tmp_10;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          _result.add(_item);
        }
        // When no rows match, an empty array is returned, never null, which keeps the @NonNull
        // contract.
        return _result.toArray(new Run[_result.size()]);
      } finally {
        // The statement is closed on every path, including when a column lookup throws.
        _stmt.close();
      }
    });
  }

  @Nullable
  @Override
  SectionStash getSectionStash(@Nullable final String project, @Nullable final String surface,
      @Nullable final String section) {
    // Only the first run by id for the given project, surface and section is taken, so among
    // duplicates the lowest id wins.
    final String _sql = "SELECT Run.id AS sectionId, Run.address AS json, (SELECT metrics FROM Device WHERE Device.id = deviceId) AS metrics FROM Run WHERE project = ? AND surface = ? AND section = ? ORDER BY id LIMIT 1";
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 2;
        if (surface == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surface);
        }
        _argIndex = 3;
        if (section == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, section);
        }
        // Columns are read by fixed position here, not by name. Position 0 must stay sectionId and
        // position 1 must stay json in the SELECT list.
        final int _columnIndexOfSectionId = 0;
        final int _columnIndexOfJson = 1;
        final SectionStash __result;
        // At most one row is read, and when no row matches the method returns null.
        if (_stmt.step()) {
          __result = new SectionStash();
          __result.sectionId = _stmt.getLong(_columnIndexOfSectionId);
          if (_stmt.isNull(_columnIndexOfJson)) {
            __result.json = null;
          } else {
            __result.json = _stmt.getText(_columnIndexOfJson);
          }
        } else {
          __result = null;
        }
        return __result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  @Override
  Run[] findRunsInProject(@Nullable final String project, final boolean all) {
    // The second placeholder works as a switch. Binding 1 ignores the include flag, and binding 0
    // keeps only runs with include = 1.
    final String _sql = "SELECT R.* FROM Run AS R WHERE project = ?  AND name IS NOT NULL AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1) AND (? = 1 OR R.include = 1) ";
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 2;
        // The boolean is bound as 1 or 0 to match the "? = 1" test.
        final int _tmp = all ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        final int _columnIndexOfInspectionAgency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
        final int _columnIndexOfStatistics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statistics");
        final int _columnIndexOfLongitudinalTargetFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalTargetFmin");
        final int _columnIndexOfTransverseTargetFmin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseTargetFmin");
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
        final int _columnIndexOfDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        final int _columnIndexOfSensorSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final List<Run> _result = new ArrayList<Run>();
        while (_stmt.step()) {
          final Run _item;
          _item = new Run();
          _item.id = _stmt.getLong(_columnIndexOfId);
          _item.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfVersion));
          _item._version = _tmp_1;
          final boolean _tmp_2;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfInclude));
          _tmp_2 = _tmp_3 != 0;
          _item.include = _tmp_2;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _item.timeZone = null;
          } else {
            _item.timeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          if (_stmt.isNull(_columnIndexOfProject)) {
            _item.project = null;
          } else {
            _item.project = _stmt.getText(_columnIndexOfProject);
          }
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfAddress);
          }
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_4);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _item.telephone = null;
          } else {
            _item.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _item.testLab = null;
          } else {
            _item.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _item.stepSize = null;
          } else {
            _item.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          _item.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
            _item.longitudinalMinimumFmin = null;
          } else {
            _item.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
            _item.transverseMinimumFmin = null;
          } else {
            _item.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
          }
          final boolean _tmp_5;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _tmp_5 = _tmp_6 != 0;
          _item.detectSlopeDefects = _tmp_5;
          _item.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final boolean _tmp_7;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _tmp_7 = _tmp_8 != 0;
          _item.sideShift = _tmp_7;
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _item.surface = null;
          } else {
            _item.surface = _stmt.getText(_columnIndexOfSurface);
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorFlatness)) {
            _item.specifiedOverallValueFloorFlatness = null;
          } else {
            _item.specifiedOverallValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorLevelness)) {
            _item.specifiedOverallValueFloorLevelness = null;
          } else {
            _item.specifiedOverallValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorFlatness)) {
            _item.minimumLocalValueFloorFlatness = null;
          } else {
            _item.minimumLocalValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorLevelness)) {
            _item.minimumLocalValueFloorLevelness = null;
          } else {
            _item.minimumLocalValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfSection)) {
            _item.section = null;
          } else {
            _item.section = _stmt.getText(_columnIndexOfSection);
          }
          if (_stmt.isNull(_columnIndexOfSectionLength)) {
            _item.sectionLength = null;
          } else {
            _item.sectionLength = _stmt.getDouble(_columnIndexOfSectionLength);
          }
          if (_stmt.isNull(_columnIndexOfSectionWidth)) {
            _item.sectionWidth = null;
          } else {
            _item.sectionWidth = _stmt.getDouble(_columnIndexOfSectionWidth);
          }
          _item.definedSlope = _stmt.getDouble(_columnIndexOfDefinedSlope);
          _item.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseDefinedSlope);
          _item.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfSensorSettleSeconds);
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _item.surveyor = null;
          } else {
            _item.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final boolean _tmp_9;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _tmp_9 = _tmp_10 != 0;
          _item.engageMotor_ = _tmp_9;
          final boolean _tmp_11;
          final int _tmp_12;
          _tmp_12 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _tmp_11 = _tmp_12 != 0;
          _item.populateRunName = _tmp_11;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          _result.add(_item);
        }
        // An empty result gives a zero-length array, never null.
        return _result.toArray(new Run[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }
}
