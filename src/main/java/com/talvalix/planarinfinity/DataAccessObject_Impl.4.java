package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-backed implementation of the DataAccessObject queries for runs. Each method prepares its
 * statement on a connection from performBlocking, maps rows by hand, and closes the statement in a
 * finally block.
 */
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  Run getLatestIncludedActiveRun() {
    // Returns the newest run, by highest id, that is included and named and has at least one
    // active Reading. It returns null when no run meets all three conditions.
    final String _sql = "SELECT * FROM Run WHERE include = 1 AND 0 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND runId = Run.id) AND name IS NOT NULL ORDER BY Run.id DESC LIMIT 1";
    // The two flags open a read-only connection with no transaction around this single SELECT.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Each lookup throws if the column is missing from the result. A renamed or dropped Run
        // column therefore fails here, before any row is read.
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
        final int _columnIndexOfLongitudinalGrade = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseGrade = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        final int _columnIndexOfAutocaptureSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final Run _result;
        if (_stmt.step()) {
          _result = new Run();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          // The stored integer is narrowed to int, so a value outside the int range is truncated
          // rather than rejected.
          _result._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          // Any nonzero stored value reads as true, not just 1.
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
          final String _tmpJSONRunStashConverter;
          // The text of the address column, or null, goes through the run-stash converter. The
          // decoded value is stored in runStash, not in a field named address.
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpJSONRunStashConverter = null;
          } else {
            _tmpJSONRunStashConverter = _stmt.getText(_columnIndexOfAddress);
          }
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmpJSONRunStashConverter);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _result.telephone = null;
          } else {
            _result.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _result.testLab = null;
          } else {
            _result.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          // Nullable columns are read into boxed fields so that SQL NULL stays null. Columns read
          // straight into primitives, like rackingTopBeamHeight, turn NULL into 0.0.
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // The statistics column fills the standards field.
          _result.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
            _result.longitudinalMinimumFmin = null;
          } else {
            _result.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
            _result.transverseMinimumFmin = null;
          } else {
            _result.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
          }
          final int _tmp_1;
          // Same nonzero-means-true rule as include. NULL reads as 0 and therefore as false.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _result.detectSlopeDefects = _tmp_1 != 0;
          _result.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _result.sideShift = _tmp_2 != 0;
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
          // The grade and settle-time columns have no NULL check, so a NULL here becomes 0.0.
          _result.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          _result.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          _result.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfAutocaptureSettleSeconds);
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _result.surveyor = null;
          } else {
            _result.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _result.engageMotor_ = _tmp_3 != 0;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _result.populateRunName = _tmp_4 != 0;
          // The WHERE clause already excludes NULL names. The check still keeps the mapping the
          // same as for the other text columns.
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
        } else {
          // Returns null when no row qualifies, so callers must handle the absent case.
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed even when a column lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  String getLatestRunName() {
    // Returns the name of the newest run, by highest id, that has one. It returns null when the
    // table is empty or every name is NULL. Unlike getLatestIncludedActiveRun, it ignores include
    // and readings.
    final String _sql = "SELECT name FROM Run WHERE name IS NOT NULL ORDER BY id DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final String _result;
        if (_stmt.step()) {
          // Index 0 is the only selected column, name.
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
  RunLink getRunLink(final long runId) {
    // This is an inner join with Device. A run whose deviceId has no matching Device row yields no
    // row, the same as an unknown runId. Both cases return null.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include FROM Run, Device WHERE Run.id = ? AND Run.deviceId = Device.id";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // runId binds to placeholder 1, the only "?" in the query.
        _stmt.bindLong(_argIndex, runId);
        final RunLink _result;
        if (_stmt.step()) {
          _result = new RunLink();
          // Columns are read by position, 0 to 6, in the order of the SELECT list. Reordering that
          // list requires changing these indexes too.
          _result.runId = _stmt.getLong(0);
          if (_stmt.isNull(1)) {
            _result.runName = null;
          } else {
            _result.runName = _stmt.getText(1);
          }
          if (_stmt.isNull(2)) {
            _result.project = null;
          } else {
            _result.project = _stmt.getText(2);
          }
          if (_stmt.isNull(3)) {
            _result.surface = null;
          } else {
            _result.surface = _stmt.getText(3);
          }
          if (_stmt.isNull(4)) {
            _result.section = null;
          } else {
            _result.section = _stmt.getText(4);
          }
          if (_stmt.isNull(5)) {
            _result.deviceName = null;
          } else {
            _result.deviceName = _stmt.getText(5);
          }
          final int _tmp;
          // NULL or 0 in include reads as false, and any other value reads as true.
          _tmp = (int) (_stmt.getLong(6));
          _result.include = _tmp != 0;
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
  Run[] findJoinedRuns(final long currentRunId, final List<Long> runIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // A run is joined to run currentRunId only if it is named and excluded (include = 0). It must
    // come from a device with the same hardware type and share project, surface and section. Its
    // step size must also differ by less than 0.001. For example, 0.3048 and 0.3050 match, but
    // 0.30 and 0.31 do not. If either step size is NULL, ABS returns NULL and the row is dropped.
    // The same is true for any NULL project, surface or section.
    _stringBuilder.append("SELECT Run.* FROM Run, Run AS Project, Device, Device AS ProjectDevice WHERE Run.name IS NOT NULL AND Run.deviceId = Device.id AND Project.id = ? AND Project.deviceId = ProjectDevice.id AND Device.hardwareType = ProjectDevice.hardwareType AND Run.project = Project.project AND Run.surface = Project.surface AND Run.section = Project.section AND ABS(Run.stepSize - Project.stepSize) < 0.001 AND Run.include = 0 AND Run.id IN (");
    // A null list still gets one placeholder, which is later bound to NULL. IN (NULL) matches no
    // row, so the result is an empty array rather than a syntax error. An empty list gives "IN
    // ()", which SQLite accepts and which also matches nothing.
    final int _inputSize = runIds == null ? 1 : runIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append(" ORDER BY Run.id ASC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, currentRunId);
        // Placeholder 1 holds currentRunId, so the list ids start at 2. This order must follow the
        // order of the "?" marks in the SQL above.
        _argIndex = 2;
        if (runIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : runIds) {
            // A null element is bound as NULL and can never equal Run.id, so it matches nothing.
            // Its slot is still used, so the later ids stay aligned with their placeholders.
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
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
        final int _columnIndexOfLongitudinalGrade = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseGrade = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        final int _columnIndexOfAutocaptureSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final List<Run> _result = new ArrayList<Run>();
        // Rows arrive in ascending id order. Duplicate ids in runIds do not repeat a row, because
        // IN tests membership only.
        while (_stmt.step()) {
          final Run _item_1;
          _item_1 = new Run();
          _item_1.id = _stmt.getLong(_columnIndexOfId);
          _item_1.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          // The row mapping here must stay in step with getLatestIncludedActiveRun. Both read the
          // same Run columns into the same fields.
          _item_1._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
          _item_1.include = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfTimeZone)) {
            _item_1.timeZone = null;
          } else {
            _item_1.timeZone = _stmt.getText(_columnIndexOfTimeZone);
          }
          if (_stmt.isNull(_columnIndexOfProject)) {
            _item_1.project = null;
          } else {
            _item_1.project = _stmt.getText(_columnIndexOfProject);
          }
          final String _tmpJSONRunStashConverter;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpJSONRunStashConverter = null;
          } else {
            _tmpJSONRunStashConverter = _stmt.getText(_columnIndexOfAddress);
          }
          // The address text, or null, is decoded into runStash, as in the single-run query.
          _item_1.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmpJSONRunStashConverter);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _item_1.telephone = null;
          } else {
            _item_1.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _item_1.testLab = null;
          } else {
            _item_1.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _item_1.stepSize = null;
          } else {
            _item_1.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          _item_1.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
            _item_1.longitudinalMinimumFmin = null;
          } else {
            _item_1.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
            _item_1.transverseMinimumFmin = null;
          } else {
            _item_1.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _item_1.detectSlopeDefects = _tmp_1 != 0;
          _item_1.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _item_1.sideShift = _tmp_2 != 0;
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _item_1.surface = null;
          } else {
            _item_1.surface = _stmt.getText(_columnIndexOfSurface);
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorFlatness)) {
            _item_1.specifiedOverallValueFloorFlatness = null;
          } else {
            _item_1.specifiedOverallValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorLevelness)) {
            _item_1.specifiedOverallValueFloorLevelness = null;
          } else {
            _item_1.specifiedOverallValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorFlatness)) {
            _item_1.minimumLocalValueFloorFlatness = null;
          } else {
            _item_1.minimumLocalValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorFlatness));
          }
          if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorLevelness)) {
            _item_1.minimumLocalValueFloorLevelness = null;
          } else {
            _item_1.minimumLocalValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorLevelness));
          }
          if (_stmt.isNull(_columnIndexOfSection)) {
            _item_1.section = null;
          } else {
            _item_1.section = _stmt.getText(_columnIndexOfSection);
          }
          if (_stmt.isNull(_columnIndexOfSectionLength)) {
            _item_1.sectionLength = null;
          } else {
            _item_1.sectionLength = _stmt.getDouble(_columnIndexOfSectionLength);
          }
          if (_stmt.isNull(_columnIndexOfSectionWidth)) {
            _item_1.sectionWidth = null;
          } else {
            _item_1.sectionWidth = _stmt.getDouble(_columnIndexOfSectionWidth);
          }
          _item_1.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          _item_1.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          _item_1.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfAutocaptureSettleSeconds);
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _item_1.surveyor = null;
          } else {
            _item_1.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _item_1.engageMotor_ = _tmp_3 != 0;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _item_1.populateRunName = _tmp_4 != 0;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item_1.name = null;
          } else {
            _item_1.name = _stmt.getText(_columnIndexOfName);
          }
          _result.add(_item_1);
        }
        // Returns an empty array, never null, when no row matches.
        return _result.toArray(new Run[0]);
      } finally {
        _stmt.close();
      }
    });
  }
}
