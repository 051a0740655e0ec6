package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-generated DAO implementation that maps rows from caller-supplied raw queries onto Run and
 * Step objects; every column is optional, so a query may select any subset of fields.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  Run[] _queryRuns(final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    // Runs on a blocking connection; the flags ask for a read-only connection outside a
    // transaction, so these methods must not be called where blocking the thread is unacceptable.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Arguments must be bound before any step or column lookup; the binding function carries
        // the caller's bind values across from the copied query.
        _internalQuery.getBindingFunction().invoke(_stmt);
        // Each column index is looked up once per query rather than per row; -1 means the query
        // did not select that column and the field is left at its Run default.
        final int _columnIndexOfViewCompareOffset = SQLiteStatementUtil.getColumnIndex(_stmt, "viewCompareOffset");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(_stmt, "id");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndex(_stmt, "deviceId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "version");
        final int _columnIndexOfInclude = SQLiteStatementUtil.getColumnIndex(_stmt, "include");
        final int _columnIndexOfTimeZone = SQLiteStatementUtil.getColumnIndex(_stmt, "timeZone");
        final int _columnIndexOfProject = SQLiteStatementUtil.getColumnIndex(_stmt, "project");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndex(_stmt, "address");
        final int _columnIndexOfTelephone = SQLiteStatementUtil.getColumnIndex(_stmt, "telephone");
        final int _columnIndexOfInspectionAgency = SQLiteStatementUtil.getColumnIndex(_stmt, "inspectionAgency");
        final int _columnIndexOfStepSize = SQLiteStatementUtil.getColumnIndex(_stmt, "stepSize");
        final int _columnIndexOfStatistics = SQLiteStatementUtil.getColumnIndex(_stmt, "statistics");
        final int _columnIndexOfLongitudinalTargetFmin = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalTargetFmin");
        final int _columnIndexOfTransverseTargetFmin = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseTargetFmin");
        final int _columnIndexOfDetectSlopeDefects = SQLiteStatementUtil.getColumnIndex(_stmt, "detectSlopeDefects");
        final int _columnIndexOfRackingTopBeamHeight = SQLiteStatementUtil.getColumnIndex(_stmt, "rackingTopBeamHeight");
        final int _columnIndexOfSideShift = SQLiteStatementUtil.getColumnIndex(_stmt, "sideShift");
        final int _columnIndexOfSurface = SQLiteStatementUtil.getColumnIndex(_stmt, "surface");
        final int _columnIndexOfSpecifiedOverallValueFloorFlatness = SQLiteStatementUtil.getColumnIndex(_stmt, "specifiedOverallValueFloorFlatness");
        final int _columnIndexOfSpecifiedOverallValueFloorLevelness = SQLiteStatementUtil.getColumnIndex(_stmt, "specifiedOverallValueFloorLevelness");
        final int _columnIndexOfMinimumLocalValueFloorFlatness = SQLiteStatementUtil.getColumnIndex(_stmt, "minimumLocalValueFloorFlatness");
        final int _columnIndexOfMinimumLocalValueFloorLevelness = SQLiteStatementUtil.getColumnIndex(_stmt, "minimumLocalValueFloorLevelness");
        final int _columnIndexOfSection = SQLiteStatementUtil.getColumnIndex(_stmt, "section");
        final int _columnIndexOfSectionLength = SQLiteStatementUtil.getColumnIndex(_stmt, "sectionLength");
        final int _columnIndexOfSectionWidth = SQLiteStatementUtil.getColumnIndex(_stmt, "sectionWidth");
        final int _columnIndexOfLongitudinalGrade = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalGrade");
        final int _columnIndexOfTransverseGrade = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseGrade");
        final int _columnIndexOfAutocaptureSettleSeconds = SQLiteStatementUtil.getColumnIndex(_stmt, "autocaptureSettleSeconds");
        final int _columnIndexOfSurveyor = SQLiteStatementUtil.getColumnIndex(_stmt, "surveyor");
        final int _columnIndexOfEngageMotor = SQLiteStatementUtil.getColumnIndex(_stmt, "engageMotor");
        final int _columnIndexOfPopulateRunName = SQLiteStatementUtil.getColumnIndex(_stmt, "populateRunName");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(_stmt, "name");
        final List<Run> _result = new ArrayList<Run>();
        while (_stmt.step()) {
          final Run _item;
          _item = new Run();
          if (_columnIndexOfViewCompareOffset != -1) {
            if (_stmt.isNull(_columnIndexOfViewCompareOffset)) {
              _item.viewCompareOffset = null;
            } else {
              _item.viewCompareOffset = _stmt.getDouble(_columnIndexOfViewCompareOffset);
            }
          }
          if (_columnIndexOfId != -1) {
            _item.id = _stmt.getLong(_columnIndexOfId);
          }
          if (_columnIndexOfDeviceId != -1) {
            _item.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
          }
          if (_columnIndexOfVersion != -1) {
            // Version is read without a null check, so a NULL in this column yields 0 rather than
            // null.
            _item._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          }
          if (_columnIndexOfInclude != -1) {
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
            // Booleans are stored as integers; any nonzero value reads as true, and NULL reads as
            // 0 and therefore false.
            _item.include = _tmp != 0;
          }
          if (_columnIndexOfTimeZone != -1) {
            if (_stmt.isNull(_columnIndexOfTimeZone)) {
              _item.timeZone = null;
            } else {
              _item.timeZone = _stmt.getText(_columnIndexOfTimeZone);
            }
          }
          if (_columnIndexOfProject != -1) {
            if (_stmt.isNull(_columnIndexOfProject)) {
              _item.project = null;
            } else {
              _item.project = _stmt.getText(_columnIndexOfProject);
            }
          }
          if (_columnIndexOfAddress != -1) {
            final String _tmpAddress;
            if (_stmt.isNull(_columnIndexOfAddress)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _stmt.getText(_columnIndexOfAddress);
            }
            // The address column does not feed an address field; its text, possibly null, is
            // passed through the run stash converter and the result stored as runStash.
            _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmpAddress);
          }
          if (_columnIndexOfTelephone != -1) {
            if (_stmt.isNull(_columnIndexOfTelephone)) {
              _item.telephone = null;
            } else {
              _item.telephone = _stmt.getText(_columnIndexOfTelephone);
            }
          }
          if (_columnIndexOfInspectionAgency != -1) {
            if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
              // The inspectionAgency column is stored in testLab; the column name and the field
              // name differ, so renaming either side breaks the mapping.
              _item.testLab = null;
            } else {
              _item.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
            }
          }
          if (_columnIndexOfStepSize != -1) {
            if (_stmt.isNull(_columnIndexOfStepSize)) {
              _item.stepSize = null;
            } else {
              _item.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
            }
          }
          if (_columnIndexOfStatistics != -1) {
            // The statistics column fills the standards field as an int; a stored value outside
            // the int range is truncated by the cast.
            _item.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          }
          if (_columnIndexOfLongitudinalTargetFmin != -1) {
            if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
              // Columns read through isNull map SQL NULL to a null boxed field; without the check
              // getLong or getDouble would return 0 and a missing target would read as zero.
              _item.longitudinalMinimumFmin = null;
            } else {
              _item.longitudinalMinimumFmin = (int) (_stmt.getLong(_columnIndexOfLongitudinalTargetFmin));
            }
          }
          if (_columnIndexOfTransverseTargetFmin != -1) {
            if (_stmt.isNull(_columnIndexOfTransverseTargetFmin)) {
              _item.transverseMinimumFmin = null;
            } else {
              _item.transverseMinimumFmin = (int) (_stmt.getLong(_columnIndexOfTransverseTargetFmin));
            }
          }
          if (_columnIndexOfDetectSlopeDefects != -1) {
            final int _tmp_1;
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
            _item.detectSlopeDefects = _tmp_1 != 0;
          }
          if (_columnIndexOfRackingTopBeamHeight != -1) {
            _item.rackingTopBeamHeight = _stmt.getDouble(_columnIndexOfRackingTopBeamHeight);
          }
          if (_columnIndexOfSideShift != -1) {
            final int _tmp_2;
            _tmp_2 = (int) (_stmt.getLong(_columnIndexOfSideShift));
            _item.sideShift = _tmp_2 != 0;
          }
          if (_columnIndexOfSurface != -1) {
            if (_stmt.isNull(_columnIndexOfSurface)) {
              _item.surface = null;
            } else {
              _item.surface = _stmt.getText(_columnIndexOfSurface);
            }
          }
          if (_columnIndexOfSpecifiedOverallValueFloorFlatness != -1) {
            if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorFlatness)) {
              _item.specifiedOverallValueFloorFlatness = null;
            } else {
              _item.specifiedOverallValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorFlatness));
            }
          }
          if (_columnIndexOfSpecifiedOverallValueFloorLevelness != -1) {
            if (_stmt.isNull(_columnIndexOfSpecifiedOverallValueFloorLevelness)) {
              _item.specifiedOverallValueFloorLevelness = null;
            } else {
              _item.specifiedOverallValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfSpecifiedOverallValueFloorLevelness));
            }
          }
          if (_columnIndexOfMinimumLocalValueFloorFlatness != -1) {
            if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorFlatness)) {
              _item.minimumLocalValueFloorFlatness = null;
            } else {
              _item.minimumLocalValueFloorFlatness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorFlatness));
            }
          }
          if (_columnIndexOfMinimumLocalValueFloorLevelness != -1) {
            if (_stmt.isNull(_columnIndexOfMinimumLocalValueFloorLevelness)) {
              _item.minimumLocalValueFloorLevelness = null;
            } else {
              _item.minimumLocalValueFloorLevelness = (int) (_stmt.getLong(_columnIndexOfMinimumLocalValueFloorLevelness));
            }
          }
          if (_columnIndexOfSection != -1) {
            if (_stmt.isNull(_columnIndexOfSection)) {
              _item.section = null;
            } else {
              _item.section = _stmt.getText(_columnIndexOfSection);
            }
          }
          if (_columnIndexOfSectionLength != -1) {
            if (_stmt.isNull(_columnIndexOfSectionLength)) {
              _item.sectionLength = null;
            } else {
              _item.sectionLength = _stmt.getDouble(_columnIndexOfSectionLength);
            }
          }
          if (_columnIndexOfSectionWidth != -1) {
            if (_stmt.isNull(_columnIndexOfSectionWidth)) {
              _item.sectionWidth = null;
            } else {
              _item.sectionWidth = _stmt.getDouble(_columnIndexOfSectionWidth);
            }
          }
          if (_columnIndexOfLongitudinalGrade != -1) {
            // The longitudinalGrade and transverseGrade columns fill definedSlope and
            // transverseDefinedSlope; a NULL here reads as 0.0 because these fields are not
            // null-checked.
            _item.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          }
          if (_columnIndexOfTransverseGrade != -1) {
            _item.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          }
          if (_columnIndexOfAutocaptureSettleSeconds != -1) {
            // The autocaptureSettleSeconds column fills sensorSettleSeconds; NULL reads as 0.0.
            _item.sensorSettleSeconds = _stmt.getDouble(_columnIndexOfAutocaptureSettleSeconds);
          }
          if (_columnIndexOfSurveyor != -1) {
            if (_stmt.isNull(_columnIndexOfSurveyor)) {
              _item.surveyor = null;
            } else {
              _item.surveyor = _stmt.getText(_columnIndexOfSurveyor);
            }
          }
          if (_columnIndexOfEngageMotor != -1) {
            final int _tmp_3;
            _tmp_3 = (int) (_stmt.getLong(_columnIndexOfEngageMotor));
            // The engageMotor column is stored in engageMotor_, with a trailing underscore on the
            // field.
            _item.engageMotor_ = _tmp_3 != 0;
          }
          if (_columnIndexOfPopulateRunName != -1) {
            final int _tmp_4;
            _tmp_4 = (int) (_stmt.getLong(_columnIndexOfPopulateRunName));
            _item.populateRunName = _tmp_4 != 0;
          }
          if (_columnIndexOfName != -1) {
            if (_stmt.isNull(_columnIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _stmt.getText(_columnIndexOfName);
            }
          }
          _result.add(_item);
        }
        // Rows are collected in a list first because the row count is not known until stepping
        // ends; an empty result gives a zero-length array, never null.
        final Run[] _tmpResult = new Run[_result.size()];
        _result.toArray(_tmpResult);
        return _tmpResult;
      } finally {
        // The statement is closed in finally so it is released even when binding, a converter or a
        // column read throws.
        _stmt.close();
      }
    });
  }

  @Override
  Step[] _querySteps(final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    // Same connection rules as _queryRuns; the per-row mapping is delegated to the Step converter.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<Step> _result = new ArrayList<Step>();
        while (_stmt.step()) {
          final Step _item;
          // The converter looks up column indexes again on every row; the result is the same each
          // time since the statement's columns do not change between rows.
          _item = __entityStatementConverter_comTalvalixPlanarinfinityStep(_stmt);
          _result.add(_item);
        }
        final Step[] _tmpResult = new Step[_result.size()];
        _result.toArray(_tmpResult);
        return _tmpResult;
      } finally {
        _stmt.close();
      }
    });
  }

  // No type converter classes need to be supplied to this DAO; the converters it uses are called
  // statically.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds a Device from the current row of the statement; columns missing from the query leave
  // the matching field at its Device default.
  private Device __entityStatementConverter_comTalvalixPlanarinfinityDevice(
      final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(_stmt, "id");
    final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndex(_stmt, "bluetoothAddress");
    final int _columnIndexOfBluetoothHost = SQLiteStatementUtil.getColumnIndex(_stmt, "bluetoothHost");
    final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndex(_stmt, "hardwareType");
    final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndex(_stmt, "metrics");
    final int _columnIndexOfLongitudinalSensor = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalSensor");
    final int _columnIndexOfLongitudinalBase = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalBase");
    final int _columnIndexOfLongitudinalOffset = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalOffset");
    final int _columnIndexOfLongitudinalGain = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalGain");
    final int _columnIndexOfLongitudinalBias = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalBias");
    final int _columnIndexOfRearWheelBase = SQLiteStatementUtil.getColumnIndex(_stmt, "rearWheelBase");
    final int _columnIndexOfTransverseSensor = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseSensor");
    final int _columnIndexOfTransverseBase = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseBase");
    final int _columnIndexOfTransverseOffset = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseOffset");
    final int _columnIndexOfTransverseGain = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseGain");
    final int _columnIndexOfCountsPerRevolution = SQLiteStatementUtil.getColumnIndex(_stmt, "countsPerRevolution");
    final int _columnIndexOfDriveWheelDiameter = SQLiteStatementUtil.getColumnIndex(_stmt, "driveWheelDiameter");
    final Device _entity;
    _entity = new Device();
    if (_columnIndexOfId != -1) {
      _entity.id = _stmt.getLong(_columnIndexOfId);
    }
    if (_columnIndexOfBluetoothAddress != -1) {
      if (_stmt.isNull(_columnIndexOfBluetoothAddress)) {
        _entity.bluetoothAddress = null;
      } else {
        _entity.bluetoothAddress = _stmt.getText(_columnIndexOfBluetoothAddress);
      }
    }
    if (_columnIndexOfBluetoothHost != -1) {
      if (_stmt.isNull(_columnIndexOfBluetoothHost)) {
        // The bluetoothHost column fills the name field, not a host field.
        _entity.name = null;
      } else {
        _entity.name = _stmt.getText(_columnIndexOfBluetoothHost);
      }
    }
    if (_columnIndexOfHardwareType != -1) {
      final Integer _tmp;
      if (_stmt.isNull(_columnIndexOfHardwareType)) {
        _tmp = null;
      } else {
        _tmp = (int) (_stmt.getLong(_columnIndexOfHardwareType));
      }
      // A NULL hardwareType is passed on as null, and the converter decides how to map it.
      _entity.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
    }
    if (_columnIndexOfMetrics != -1) {
      final int _tmp_1;
      _tmp_1 = (int) (_stmt.getLong(_columnIndexOfMetrics));
      _entity.metrics = _tmp_1 != 0;
    }
    if (_columnIndexOfLongitudinalSensor != -1) {
      final String _tmpLongitudinalSensor;
      if (_stmt.isNull(_columnIndexOfLongitudinalSensor)) {
        _tmpLongitudinalSensor = null;
      } else {
        _tmpLongitudinalSensor = _stmt.getText(_columnIndexOfLongitudinalSensor);
      }
      // The longitudinalSensor column does not fill a sensor field; its text goes through the
      // device stash converter into deviceStash.
      _entity.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmpLongitudinalSensor);
    }
    if (_columnIndexOfLongitudinalBase != -1) {
      _entity.longitudinalBase = _stmt.getDouble(_columnIndexOfLongitudinalBase);
    }
    if (_columnIndexOfLongitudinalOffset != -1) {
      _entity.longitudinalOffset = _stmt.getDouble(_columnIndexOfLongitudinalOffset);
    }
    if (_columnIndexOfLongitudinalGain != -1) {
      _entity.longitudinalGain = _stmt.getDouble(_columnIndexOfLongitudinalGain);
    }
    if (_columnIndexOfLongitudinalBias != -1) {
      _entity.longitudinalBias = _stmt.getDouble(_columnIndexOfLongitudinalBias);
    }
    if (_columnIndexOfRearWheelBase != -1) {
      // rearWheelBase is the only nullable double here; the other calibration doubles read NULL as
      // 0.0.
      if (_stmt.isNull(_columnIndexOfRearWheelBase)) {
        _entity.rearWheelBase = null;
      } else {
        _entity.rearWheelBase = _stmt.getDouble(_columnIndexOfRearWheelBase);
      }
    }
    if (_columnIndexOfTransverseSensor != -1) {
      if (_stmt.isNull(_columnIndexOfTransverseSensor)) {
        _entity.transverseSensor = null;
      } else {
        _entity.transverseSensor = _stmt.getText(_columnIndexOfTransverseSensor);
      }
    }
    if (_columnIndexOfTransverseBase != -1) {
      _entity.transverseBase = _stmt.getDouble(_columnIndexOfTransverseBase);
    }
    if (_columnIndexOfTransverseOffset != -1) {
      _entity.transverseOffset = _stmt.getDouble(_columnIndexOfTransverseOffset);
    }
    if (_columnIndexOfTransverseGain != -1) {
      _entity.transverseGain = _stmt.getDouble(_columnIndexOfTransverseGain);
    }
    if (_columnIndexOfCountsPerRevolution != -1) {
      // countsPerRevolution is cast from long to int, so values outside the int range are
      // truncated.
      _entity.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
    }
    if (_columnIndexOfDriveWheelDiameter != -1) {
      _entity.driveWheelDiameter = _stmt.getDouble(_columnIndexOfDriveWheelDiameter);
    }
    return _entity;
  }

  // Builds a Step from the current row; the caller must already have advanced the statement with
  // step().
  private Step __entityStatementConverter_comTalvalixPlanarinfinityStep(
      final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(_stmt, "id");
    final int _columnIndexOfRunId = SQLiteStatementUtil.getColumnIndex(_stmt, "runId");
    final int _columnIndexOfTimeStamp = SQLiteStatementUtil.getColumnIndex(_stmt, "timeStamp");
    final int _columnIndexOfActive = SQLiteStatementUtil.getColumnIndex(_stmt, "active");
    // The SQL column "step" maps to stepDistance and "annotation" maps to stepStash; the index
    // variable names follow the fields, not the columns.
    final int _columnIndexOfStepDistance = SQLiteStatementUtil.getColumnIndex(_stmt, "step");
    final int _columnIndexOfStepStash = SQLiteStatementUtil.getColumnIndex(_stmt, "annotation");
    final int _columnIndexOfLongitudinalDegrees = SQLiteStatementUtil.getColumnIndex(_stmt, "longitudinalDegrees");
    final int _columnIndexOfTransverseDegrees = SQLiteStatementUtil.getColumnIndex(_stmt, "transverseDegrees");
    final Step _entity;
    _entity = new Step();
    if (_columnIndexOfId != -1) {
      _entity.id = _stmt.getLong(_columnIndexOfId);
    }
    if (_columnIndexOfRunId != -1) {
      _entity.runId = _stmt.getLong(_columnIndexOfRunId);
    }
    if (_columnIndexOfTimeStamp != -1) {
      final Long _tmp;
      if (_stmt.isNull(_columnIndexOfTimeStamp)) {
        _tmp = null;
      } else {
        _tmp = _stmt.getLong(_columnIndexOfTimeStamp);
      }
      // The timestamp is kept as a nullable Long so that a NULL reaches the converter as null
      // instead of being read as epoch zero.
      _entity.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
    }
    if (_columnIndexOfActive != -1) {
      final int _tmp_1;
      _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
      _entity.active = _tmp_1 != 0;
    }
    if (_columnIndexOfStepDistance != -1) {
      _entity.stepDistance = _stmt.getDouble(_columnIndexOfStepDistance);
    }
    if (_columnIndexOfStepStash != -1) {
      final String _tmpStepStash;
      if (_stmt.isNull(_columnIndexOfStepStash)) {
        _tmpStepStash = null;
      } else {
        _tmpStepStash = _stmt.getText(_columnIndexOfStepStash);
      }
      // The annotation text, null included, is handed to the step stash converter, which produces
      // the stored stepStash value.
      _entity.stepStash = Engineering.JSONStepStashConverter.ConvertSource(_tmpStepStash);
    }
    if (_columnIndexOfLongitudinalDegrees != -1) {
      if (_stmt.isNull(_columnIndexOfLongitudinalDegrees)) {
        _entity.longitudinalDegrees = null;
      } else {
        _entity.longitudinalDegrees = _stmt.getDouble(_columnIndexOfLongitudinalDegrees);
      }
    }
    if (_columnIndexOfTransverseDegrees != -1) {
      if (_stmt.isNull(_columnIndexOfTransverseDegrees)) {
        _entity.transverseDegrees = null;
      } else {
        _entity.transverseDegrees = _stmt.getDouble(_columnIndexOfTransverseDegrees);
      }
    }
    return _entity;
  }
}
