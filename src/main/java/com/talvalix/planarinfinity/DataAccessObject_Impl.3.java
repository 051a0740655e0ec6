package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  Run getRunById(final long id) {
    final String _sql = "SELECT * FROM Run WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Indexes are looked up by column name, so the table's column order does not matter. A
        // renamed or dropped column throws here rather than reading the wrong value.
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
        // Only the first row is read. Any further rows matching the same id are ignored.
        if (_stmt.step()) {
          _result = new Run();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          // The int cast keeps only the low 32 bits of the stored integer. A value of 4294967296
          // would read back as 0.
          _result._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          // A boolean is stored as an integer, and any nonzero value reads as true. The cast to
          // int happens first, so 4294967296 reads as false because its low 32 bits are zero.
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
          // the address column holds the serialized run stash
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfAddress);
          }
          // The converter always gets called, even when the address column is NULL, so it receives
          // null in that case. Whatever it returns for null becomes runStash.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_1);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _result.telephone = null;
          } else {
            _result.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _result.testLab = null;
          } else {
            // The inspectionAgency column fills testLab.
            _result.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          // Nullable numeric columns are checked before reading, so NULL stays null in the field.
          // Without the check, getDouble would give 0.0 and the missing value would look like a
          // real one.
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // The statistics column fills the standards field. Several columns land in fields with
          // other names, so a rename must change both sides.
          _result.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
            _result.longitudinalMinimumFmin = null;
          } else {
            // The longitudinalTargetFmin column fills longitudinalMinimumFmin. The int cast keeps
            // only the low 32 bits of the stored long, so 4294967297 would read as 1.
            _result.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
          }
          if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
            _result.transverseMinimumFmin = null;
          } else {
            _result.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
          }
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _result.detectSlopeDefects = _tmp_2 != 0;
          // There is no NULL check here. SQLite reads NULL as 0.0 through getDouble, so a missing
          // height becomes 0.0 rather than null.
          _result.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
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
          // The longitudinalGrade and transverseGrade columns fill definedSlope and
          // transverseDefinedSlope. Both are read without NULL checks, so NULL becomes 0.0.
          _result.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          _result.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          // The autocaptureSettleSeconds column fills sensorSettleSeconds. A NULL reads as 0.0
          // seconds.
          _result.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfAutocaptureSettleSeconds);
          if (_stmt.isNull(_columnIndexOfSurveyor)) {
            _result.surveyor = null;
          } else {
            _result.surveyor = _stmt.getText(_columnIndexOfSurveyor);
          }
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
          // The field name carries a trailing underscore. The column is engageMotor.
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
  String getRunName(final Long runId) {
    final String _sql = "SELECT name FROM Run WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null runId binds SQL NULL. In SQL, "id = NULL" is never true, so that call always ends
        // with a null result, not an error.
        if (runId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, runId);
        }
        final String _result;
        if (_stmt.step()) {
          // Column 0 is the only column selected. Result columns count from 0, while bind
          // parameters count from 1.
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
  Project getLatestProject() {
    // Reads from the Run table, not a Project table: it takes the row with the highest id whose
    // name is NULL and maps it into a Project. Rows that have a name are never returned here. If
    // no row has a NULL name, the result is null.
    final String _sql = "SELECT * FROM Run WHERE name IS NULL ORDER BY id DESC LIMIT 1";
    // Passes read-only true and transaction false, so the query runs on a reading connection
    // without an explicit transaction. A write added inside this block would need those flags
    // changed.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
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
        // These assignments mirror the Run mapping in getRunById field for field. A column added
        // to one query has to be added to the other as well, or Project and Run drift apart.
        final Project _result;
        if (_stmt.step()) {
          _result = new Project();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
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
          // the address column holds the serialized run stash
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfAddress);
          }
          // The converter always gets called, even when the address column is NULL, so it receives
          // null in that case. Whatever it returns for null becomes runStash.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_1);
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
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // The statistics column fills standards here too. The int cast keeps only the low 32
          // bits.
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
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _result.detectSlopeDefects = _tmp_2 != 0;
          // A NULL height reads as 0.0 because SQLite's getDouble maps NULL to zero.
          _result.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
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
          // The grade and settle columns are read without NULL checks, so NULL becomes 0.0 here as
          // well.
          _result.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          _result.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          _result.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfAutocaptureSettleSeconds);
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

}
