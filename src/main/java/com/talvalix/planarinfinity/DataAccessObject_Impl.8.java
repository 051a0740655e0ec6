package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

/**
 * Room data access for the Run table. Every query runs on the calling thread and blocks until
 * done, so none of these methods should be called from the main thread.
 */
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  int countSurfacesSections(final String project, final String surface, final String section) {
    // The flags open a read-only connection and run without a transaction. Each method issues only
    // one SELECT, so no multi-statement consistency is needed.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ? AND section = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument is bound as SQL NULL. "project = NULL" is never true, so any null
        // argument makes the count 0 rather than matching rows whose column is NULL.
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
        final int _result;
        // COUNT(*) always yields exactly one row, so the else branch only guards an empty step.
        if (_stmt.step()) {
          final int _tmp;
          // SQLite returns the count as a 64-bit value. Narrowing to int would wrap if there were
          // more than 2147483647 rows.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        // The statement is closed even when binding, stepping or reading throws, so the prepared
        // statement is never leaked.
        _stmt.close();
      }
    });
  }

  @Override
  Run getActiveRun(final String runId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The Reading join acts only as a filter: a Run is returned only when at least one Reading
      // row has runId equal to its id and also satisfies "active = 1" and "name IS NOT NULL". Only
      // Run.* is selected, so only Run's columns come back. Several matching readings would repeat
      // the same Run row; LIMIT 1 keeps just one.
      final String _sql = "SELECT Run.* FROM Run, Reading WHERE runId = Run.id AND Run.id = ? AND active = 1 AND name IS NOT NULL LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null runId matches nothing, so the method returns null.
        if (runId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, runId);
        }
        // Indices are resolved by column name, not position. A column renamed or dropped in the
        // table makes this lookup throw instead of reading the wrong value.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        // The runStash field is stored in the column named "address". The name here must match the
        // schema, not the field.
        final int _columnIndexOfRunStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "telephone");
        // The testLab field is read from the "inspectionAgency" column.
        final int _columnIndexOfTestLab = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stepSize");
        // The standards field is read from the "statistics" column.
        final int _columnIndexOfStandards = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "statistics");
        // The two Fmin fields are read from the "...TargetFmin" columns despite the "Minimum" in
        // the field names.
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
        // definedSlope and transverseDefinedSlope are read from the "longitudinalGrade" and
        // "transverseGrade" columns.
        final int _columnIndexOfDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseDefinedSlope = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGrade");
        // sensorSettleSeconds is read from the "autocaptureSettleSeconds" column.
        final int _columnIndexOfSensorSettleSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final Run _result;
        if (_stmt.step()) {
          _result = new Run();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          // version is read as a 64-bit value and narrowed to int. Values outside the int range
          // would wrap.
          _result._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
          // Booleans are stored as integers: any nonzero value reads as true, and 0 or NULL reads
          // as false.
          _result.include = _tmp != 0;
          // Nullable columns are checked with isNull first so a NULL stays null in the field.
          // Without the check, SQLite would hand back 0, 0.0 or an empty value.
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
          final String _tmpJSON;
          if (_stmt.isNull(_columnIndexOfRunStash)) {
            _tmpJSON = null;
          } else {
            _tmpJSON = _stmt.getText(_columnIndexOfRunStash);
          }
          // The converter receives null when the column is NULL, so it must accept a null source.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmpJSON);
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
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // standards has no NULL check. A NULL in this column reads as 0.
          _result.standards = (int) (_stmt.getLong(_columnIndexOfStandards));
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
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _result.detectSlopeDefects = _tmp_1 != 0;
          // rackingTopBeamHeight has no NULL check, so a NULL reads as 0.0.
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
          // These three doubles have no NULL check. A NULL in any of them becomes 0.0,
          // indistinguishable from a stored zero.
          _result.definedSlope = _stmt.getDouble(_columnIndexOfDefinedSlope);
          _result.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseDefinedSlope);
          _result.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfSensorSettleSeconds);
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
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
        } else {
          // No qualifying row yields null, so callers must handle a missing Run.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  Run getProjectByName(final String project) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Many runs can share a project. Ordering by id ascending and taking one row returns the run
      // with the lowest id, which keeps the result stable across calls.
      final String _sql = "SELECT * FROM Run WHERE project = ? ORDER BY id ASC LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null project matches no row, so the method returns null.
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        // Same name-based column mapping as getActiveRun: runStash reads "address", testLab reads
        // "inspectionAgency", standards reads "statistics", the Fmin fields read "...TargetFmin",
        // the slopes read the "...Grade" columns and sensorSettleSeconds reads
        // "autocaptureSettleSeconds". Both mappings must be kept in step when the schema changes.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "project");
        final int _columnIndexOfRunStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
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
        final Run _result;
        if (_stmt.step()) {
          _result = new Run();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          // version is narrowed from a 64-bit value to int, as in getActiveRun.
          _result._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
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
          final String _tmpJSON;
          if (_stmt.isNull(_columnIndexOfRunStash)) {
            _tmpJSON = null;
          } else {
            _tmpJSON = _stmt.getText(_columnIndexOfRunStash);
          }
          // The converter gets null for a NULL "address" column.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmpJSON);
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
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // standards reads 0 when its column is NULL.
          _result.standards = (int) (_stmt.getLong(_columnIndexOfStandards));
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
          final int _tmp_1;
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
          // definedSlope, transverseDefinedSlope and sensorSettleSeconds read 0.0 when NULL.
          _result.definedSlope = _stmt.getDouble(_columnIndexOfDefinedSlope);
          _result.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseDefinedSlope);
          _result.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfSensorSettleSeconds);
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
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
        } else {
          // null means no run has this project value.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  boolean doesRunExist(final long runId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The comparison makes SQLite return 1 when at least one row has this id and 0 otherwise, so
      // the result is always 0 or 1.
      final String _sql = "SELECT COUNT(*) > 0 FROM Run WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // runId is a primitive long, so there is no null case to bind.
        _stmt.bindLong(_argIndex, runId);
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          // Any nonzero value means the run exists.
          _result = _tmp != 0;
        } else {
          // Not reached in practice, because the aggregate always produces one row. It falls back
          // to "does not exist".
          _result = false;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

}
