package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  /**
   * Returns every run in one project, surface and section that passes the standard and include
   * filters, as a fresh array; the array is empty, never null, when nothing matches.
   */
  @Override
  Run[] findSectionRuns(final int standard, final String project, final String surface,
      final String section, final long exceptId, final boolean allRuns) {
    // Filter rules: standard 0 matches every run, otherwise the run's statistics bitmask must
    // share a bit with it (standard 4 keeps a run whose statistics is 6, drops one whose
    // statistics is 3). exceptId drops one run, usually the caller's own. allRuns true also keeps
    // runs with include = 0. Only named runs with at least one active Reading come back, ordered
    // by id.
    final String _sql = "SELECT * FROM Run WHERE (? = 0 OR 0 != (statistics & ?)) AND id != ? AND project = ? AND surface = ? AND section = ? AND name IS NOT NULL AND (? = 1 OR include = 1) AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) ORDER BY id";
    // Runs on the calling thread and blocks until the query ends, so it must not be called where
    // blocking is not allowed. The true flag opens a read-only connection; none of these queries
    // writes.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The standard goes in twice because the SQL has two placeholders for it, the zero test
        // and the bitmask test; the bind order has to track the placeholder order in _sql.
        _stmt.bindLong(_argIndex, standard);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, standard);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, exceptId);
        _argIndex = 4;
        // A null project binds SQL NULL, and "project = NULL" is never true in SQL, so a null
        // project, surface or section returns no runs instead of matching rows where that column
        // is NULL.
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 5;
        if (surface == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surface);
        }
        _argIndex = 6;
        if (section == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, section);
        }
        _argIndex = 7;
        // SQLite has no boolean type, so the flag is bound as 1 or 0 to match the "? = 1" test.
        final int _tmp = allRuns ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // Column positions are looked up by name once, before the row loop, and a missing column
        // throws straight away. Some names differ from the Run field they fill: inspectionAgency
        // goes to testLab, statistics to standards, the TargetFmin columns to the MinimumFmin
        // fields, longitudinalGrade and transverseGrade to the slope fields, and
        // autocaptureSettleSeconds to sensorSettleSeconds.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        final int _columnIndexOfTestLab = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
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
          // Integer columns are read as long and cut to int, so a stored value outside the int
          // range would wrap without any error.
          _item._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfInclude));
          // Booleans are stored as integers; any nonzero value reads as true.
          _item.include = _tmp_1 != 0;
          // Nullable columns are checked first so a NULL stays null in the object rather than
          // turning into 0 or an empty string.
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
          // The address column is not copied as text; it goes through the JSON run-stash converter
          // into runStash, with null passed on when the column is NULL.
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_stmt.isNull(_columnIndexOfAddress) ? null : _stmt.getText(_columnIndexOfAddress));
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _item.telephone = null;
          } else {
            _item.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfTestLab)) {
            _item.testLab = null;
          } else {
            _item.testLab = _stmt.getText(_columnIndexOfTestLab);
          }
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _item.stepSize = null;
          } else {
            _item.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          _item.standards = (int) (_stmt.getLong(_columnIndexOfStandards));
          if (_stmt.isNull(_columnIndexOfLongitudinalMinimumFmin)) {
            _item.longitudinalMinimumFmin = null;
          } else {
            _item.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalMinimumFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseMinimumFmin)) {
            _item.transverseMinimumFmin = null;
          } else {
            _item.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseMinimumFmin));
          }
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _item.detectSlopeDefects = _tmp_2 != 0;
          // These double columns get no NULL check, so getDouble decides what a NULL turns into;
          // the field types must stay primitive for that to compile.
          _item.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _item.sideShift = _tmp_3 != 0;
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
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _item.engageMotor_ = _tmp_4 != 0;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _item.populateRunName = _tmp_5 != 0;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          _result.add(_item);
        }
        // Converts to an array only after every row is read; the statement is closed in finally
        // whether mapping succeeds or throws.
        return _result.toArray(new Run[0]);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns the included, named runs on one surface of a project that have at least one active
   * Reading, across all sections and standards, ordered by id. Unlike findSectionRuns there is no
   * standard filter, no excluded id and no way to bring in include = 0 runs.
   */
  @Override
  Run[] findSurfaceRuns(final String project, final String surface) {
    final String _sql = "SELECT * FROM Run WHERE project = ? AND surface = ? AND name IS NOT NULL AND include = 1 AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) ORDER BY id";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null project or surface matches no rows, because "= NULL" is never true in SQL.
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
        // Mapping is column for column the same as in findSectionRuns; a change to Run's columns
        // has to be made in both.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        final int _columnIndexOfTestLab = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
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
          _item._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
          _item.include = _tmp != 0;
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
          // The address column is turned into runStash by the JSON converter, not stored on Run as
          // text.
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_stmt.isNull(_columnIndexOfAddress) ? null : _stmt.getText(_columnIndexOfAddress));
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _item.telephone = null;
          } else {
            _item.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfTestLab)) {
            _item.testLab = null;
          } else {
            _item.testLab = _stmt.getText(_columnIndexOfTestLab);
          }
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _item.stepSize = null;
          } else {
            _item.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          _item.standards = (int) (_stmt.getLong(_columnIndexOfStandards));
          if (_stmt.isNull(_columnIndexOfLongitudinalMinimumFmin)) {
            _item.longitudinalMinimumFmin = null;
          } else {
            _item.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalMinimumFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseMinimumFmin)) {
            _item.transverseMinimumFmin = null;
          } else {
            _item.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseMinimumFmin));
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _item.detectSlopeDefects = _tmp_1 != 0;
          _item.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfSideShift));
          _item.sideShift = _tmp_2 != 0;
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
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          _item.engageMotor_ = _tmp_3 != 0;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
          _item.populateRunName = _tmp_4 != 0;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          _result.add(_item);
        }
        return _result.toArray(new Run[0]);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Counts runs with this exact name in the project, surface and section, counting only runs with
   * at least one active Reading. Unlike the find queries it ignores include, so excluded runs are
   * counted as well.
   */
  @Override
  int countSectionRuns(final String runName, final String project, final String surface,
      final String section) {
    // Rows without active readings are left out, so a name held only by an empty run gives 0.
    final String _sql = "SELECT COUNT(*) FROM Run WHERE name = ? AND project = ? AND surface = ? AND section = ? AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null runName, project, surface or section gives a count of 0, because "= NULL" never
        // matches in SQL.
        if (runName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, runName);
        }
        _argIndex = 2;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 3;
        if (surface == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surface);
        }
        _argIndex = 4;
        if (section == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, section);
        }
        final int _result;
        // COUNT(*) always returns exactly one row; the else branch, which gives 0, only covers the
        // step call returning no row at all.
        if (_stmt.step()) {
          final int _tmp;
          // The count is read as long and cut to int.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Counts every run in the project and surface with no other filter: unnamed runs, excluded runs
   * and runs with no readings are all counted, so this can be higher than the number of rows
   * findSurfaceRuns returns.
   */
  @Override
  int countProjectSurfaces(final String project, final String surface) {
    final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null project or surface gives 0 rather than counting rows where that column is NULL.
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
        final int _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
