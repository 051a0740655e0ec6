package com.talvalix.planarinfinity;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room's adapters are raw-typed, so unchecked and deprecation warnings are suppressed for the
 * whole class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<RunRecord> __insertAdapterOfRunRecord;

  private final EntityInsertAdapter<Device> __insertAdapterOfDevice;

  private final EntityInsertAdapter<Step> __insertAdapterOfStep;

  private final EntityDeleteOrUpdateAdapter<RunRecord> __updateAdapterOfRunRecord;

  private final EntityDeleteOrUpdateAdapter<Device> __updateAdapterOfDevice;

  public DataAccessObject_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds a RunRecord by position into the Run columns. Several field names differ from their
    // columns: runStash goes to address, testLab to inspectionAgency, standards to statistics,
    // longitudinalMinimumFmin to longitudinalTargetFmin, definedSlope to longitudinalGrade and
    // sensorSettleSeconds to autocaptureSettleSeconds. Renaming a field does not move its column,
    // but reordering these binds does.
    this.__insertAdapterOfRunRecord = new EntityInsertAdapter<RunRecord>() {
      @Override
      protected void bind(SQLiteStatement statement, RunRecord entity) {
        // The first placeholder is wrapped in nullif(?, 0). An id of 0 is therefore stored as
        // NULL, so a new record gets a generated key when id is the rowid key. Any other id is
        // inserted as given.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.deviceId);
        statement.bindLong(3, entity._version);
        // Booleans are stored as integers: true is 1 and false is 0.
        final int _tmp = entity.include ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.timeZone == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.timeZone);
        }
        if (entity.project == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.project);
        }
        // The stash is serialised to text before binding. A null result is stored as SQL NULL.
        final String _tmp_1 = Engineering.JSONRunStashConverter.ConvertSource(entity.runStash);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.telephone == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.telephone);
        }
        if (entity.testLab == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.testLab);
        }
        // Boxed numeric fields keep null as SQL NULL rather than 0, so "not set" stays distinct
        // from zero.
        if (entity.stepSize == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.stepSize);
        }
        statement.bindLong(11, entity.standards);
        if (entity.longitudinalMinimumFmin == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.longitudinalMinimumFmin);
        }
        if (entity.transverseMinimumFmin == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.transverseMinimumFmin);
        }
        final int _tmp_2 = entity.detectSlopeDefects ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        statement.bindDouble(15, entity.rackingTopBeamHeight);
        final int _tmp_3 = entity.sideShift ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        if (entity.surface == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.surface);
        }
        if (entity.getSpecifiedOverallValueFloorFlatness() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getSpecifiedOverallValueFloorFlatness());
        }
        if (entity.getSpecifiedOverallValueFloorLevelness() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getSpecifiedOverallValueFloorLevelness());
        }
        if (entity.minimumLocalValueFloorFlatness == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.minimumLocalValueFloorFlatness);
        }
        if (entity.minimumLocalValueFloorLevelness == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.minimumLocalValueFloorLevelness);
        }
        if (entity.section == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.section);
        }
        if (entity.sectionLength == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.sectionLength);
        }
        if (entity.sectionWidth == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.sectionWidth);
        }
        statement.bindDouble(25, entity.definedSlope);
        statement.bindDouble(26, entity.transverseDefinedSlope);
        statement.bindDouble(27, entity.sensorSettleSeconds);
        if (entity.surveyor == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.surveyor);
        }
        final int _tmp_4 = entity.engageMotor_ ? 1 : 0;
        statement.bindLong(29, _tmp_4);
        final int _tmp_5 = entity.populateRunName ? 1 : 0;
        statement.bindLong(30, _tmp_5);
        if (entity.name == null) {
          statement.bindNull(31);
        } else {
          statement.bindText(31, entity.name);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a constraint violation such as a duplicate id aborts this statement and
        // surfaces as an exception. Nothing is replaced or skipped silently.
        return "INSERT OR ABORT INTO `Run` (`id`,`deviceId`,`version`,`include`,`timeZone`,`project`,`address`,`telephone`,`inspectionAgency`,`stepSize`,`statistics`,`longitudinalTargetFmin`,`transverseTargetFmin`,`detectSlopeDefects`,`rackingTopBeamHeight`,`sideShift`,`surface`,`specifiedOverallValueFloorFlatness`,`specifiedOverallValueFloorLevelness`,`minimumLocalValueFloorFlatness`,`minimumLocalValueFloorLevelness`,`section`,`sectionLength`,`sectionWidth`,`longitudinalGrade`,`transverseGrade`,`autocaptureSettleSeconds`,`surveyor`,`engageMotor`,`populateRunName`,`name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Binds a Device by position. Position 3 takes name and is stored in bluetoothHost. Position 6
    // takes the serialised deviceStash and is stored in longitudinalSensor.
    // findBluetoothSignatures reads bluetoothHost, so it returns the name set here.
    this.__insertAdapterOfDevice = new EntityInsertAdapter<Device>() {
      @Override
      protected void bind(SQLiteStatement statement, Device entity) {
        statement.bindLong(1, entity.id);
        if (entity.bluetoothAddress == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.bluetoothAddress);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.name);
        }
        // The hardware type is reduced to an Integer by the converter. A null result is stored as
        // NULL.
        final Integer _tmp = HardwareTypeConverter.toInteger(entity.hardwareType);
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        final int _tmp_1 = entity.metrics ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final String _tmp_2 = Engineering.JSONDeviceStashConverter.ConvertSource(entity.deviceStash);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_2);
        }
        statement.bindDouble(7, entity.longitudinalBase);
        statement.bindDouble(8, entity.longitudinalOffset);
        statement.bindDouble(9, entity.longitudinalGain);
        statement.bindDouble(10, entity.longitudinalBias);
        if (entity.rearWheelBase == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.rearWheelBase);
        }
        if (entity.transverseSensor == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.transverseSensor);
        }
        statement.bindDouble(13, entity.transverseBase);
        statement.bindDouble(14, entity.transverseOffset);
        statement.bindDouble(15, entity.transverseGain);
        statement.bindLong(16, entity.countsPerRevolution);
        statement.bindDouble(17, entity.driveWheelDiameter);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // The 17 placeholders match the 17 binds above. Adding a column needs a bind at the same
        // position.
        return "INSERT OR ABORT INTO `Device` (`id`,`bluetoothAddress`,`bluetoothHost`,`hardwareType`,`metrics`,`longitudinalSensor`,`longitudinalBase`,`longitudinalOffset`,`longitudinalGain`,`longitudinalBias`,`rearWheelBase`,`transverseSensor`,`transverseBase`,`transverseOffset`,`transverseGain`,`countsPerRevolution`,`driveWheelDiameter`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Binds a Step into the Reading table. stepDistance is stored in step and the serialised
    // stepStash in annotation.
    this.__insertAdapterOfStep = new EntityInsertAdapter<Step>() {
      @Override
      protected void bind(SQLiteStatement statement, Step entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.runId);
        // Timestamps are stored as a Long from the converter, and a null date is stored as NULL.
        final Long _tmp = DateTypeConverter.dateToTimestamp(entity.timeStamp);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final int _tmp_1 = entity.active ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        statement.bindDouble(5, entity.stepDistance);
        final String _tmp_2 = Engineering.JSONStepStashConverter.ConvertSource(entity.stepStash);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_2);
        }
        // Angles stay NULL when no reading was taken, instead of being stored as 0.
        if (entity.longitudinalDegrees == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.longitudinalDegrees);
        }
        if (entity.transverseDegrees == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.transverseDegrees);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `Reading` (`id`,`runId`,`timeStamp`,`active`,`step`,`annotation`,`longitudinalDegrees`,`transverseDegrees`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }
    };
    // Binds positions 1 to 31 exactly as the RunRecord insert does, then binds the id again at 32
    // for the WHERE clause. The two bind methods must be changed together.
    this.__updateAdapterOfRunRecord = new EntityDeleteOrUpdateAdapter<RunRecord>() {
      @Override
      protected void bind(SQLiteStatement statement, RunRecord entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.deviceId);
        statement.bindLong(3, entity._version);
        final int _tmp = entity.include ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.timeZone == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.timeZone);
        }
        if (entity.project == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.project);
        }
        final String _tmp_1 = Engineering.JSONRunStashConverter.ConvertSource(entity.runStash);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        if (entity.telephone == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.telephone);
        }
        if (entity.testLab == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.testLab);
        }
        if (entity.stepSize == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.stepSize);
        }
        statement.bindLong(11, entity.standards);
        if (entity.longitudinalMinimumFmin == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.longitudinalMinimumFmin);
        }
        if (entity.transverseMinimumFmin == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.transverseMinimumFmin);
        }
        final int _tmp_2 = entity.detectSlopeDefects ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        statement.bindDouble(15, entity.rackingTopBeamHeight);
        final int _tmp_3 = entity.sideShift ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        if (entity.surface == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.surface);
        }
        if (entity.getSpecifiedOverallValueFloorFlatness() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getSpecifiedOverallValueFloorFlatness());
        }
        if (entity.getSpecifiedOverallValueFloorLevelness() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getSpecifiedOverallValueFloorLevelness());
        }
        if (entity.minimumLocalValueFloorFlatness == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.minimumLocalValueFloorFlatness);
        }
        if (entity.minimumLocalValueFloorLevelness == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.minimumLocalValueFloorLevelness);
        }
        if (entity.section == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.section);
        }
        if (entity.sectionLength == null) {
          statement.bindNull(23);
        } else {
          statement.bindDouble(23, entity.sectionLength);
        }
        if (entity.sectionWidth == null) {
          statement.bindNull(24);
        } else {
          statement.bindDouble(24, entity.sectionWidth);
        }
        statement.bindDouble(25, entity.definedSlope);
        statement.bindDouble(26, entity.transverseDefinedSlope);
        statement.bindDouble(27, entity.sensorSettleSeconds);
        if (entity.surveyor == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.surveyor);
        }
        final int _tmp_4 = entity.engageMotor_ ? 1 : 0;
        statement.bindLong(29, _tmp_4);
        final int _tmp_5 = entity.populateRunName ? 1 : 0;
        statement.bindLong(30, _tmp_5);
        if (entity.name == null) {
          statement.bindNull(31);
        } else {
          statement.bindText(31, entity.name);
        }
        // The row is matched by the entity's own id. When no row has that id, nothing is changed
        // and no error is raised.
        statement.bindLong(32, entity.id);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // SET also writes id from position 1. Because both positions come from the same field, the
        // key is rewritten to its current value.
        return "UPDATE OR ABORT `Run` SET `id` = ?,`deviceId` = ?,`version` = ?,`include` = ?,`timeZone` = ?,`project` = ?,`address` = ?,`telephone` = ?,`inspectionAgency` = ?,`stepSize` = ?,`statistics` = ?,`longitudinalTargetFmin` = ?,`transverseTargetFmin` = ?,`detectSlopeDefects` = ?,`rackingTopBeamHeight` = ?,`sideShift` = ?,`surface` = ?,`specifiedOverallValueFloorFlatness` = ?,`specifiedOverallValueFloorLevelness` = ?,`minimumLocalValueFloorFlatness` = ?,`minimumLocalValueFloorLevelness` = ?,`section` = ?,`sectionLength` = ?,`sectionWidth` = ?,`longitudinalGrade` = ?,`transverseGrade` = ?,`autocaptureSettleSeconds` = ?,`surveyor` = ?,`engageMotor` = ?,`populateRunName` = ?,`name` = ? WHERE `id` = ?";
      }
    };
    // Same positional mapping as the Device insert, with the id bound once more at 18 for the
    // WHERE clause.
    this.__updateAdapterOfDevice = new EntityDeleteOrUpdateAdapter<Device>() {
      @Override
      protected void bind(SQLiteStatement statement, Device entity) {
        statement.bindLong(1, entity.id);
        if (entity.bluetoothAddress == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.bluetoothAddress);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.name);
        }
        final Integer _tmp = HardwareTypeConverter.toInteger(entity.hardwareType);
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        final int _tmp_1 = entity.metrics ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final String _tmp_2 = Engineering.JSONDeviceStashConverter.ConvertSource(entity.deviceStash);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_2);
        }
        statement.bindDouble(7, entity.longitudinalBase);
        statement.bindDouble(8, entity.longitudinalOffset);
        statement.bindDouble(9, entity.longitudinalGain);
        statement.bindDouble(10, entity.longitudinalBias);
        if (entity.rearWheelBase == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.rearWheelBase);
        }
        if (entity.transverseSensor == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.transverseSensor);
        }
        statement.bindDouble(13, entity.transverseBase);
        statement.bindDouble(14, entity.transverseOffset);
        statement.bindDouble(15, entity.transverseGain);
        statement.bindLong(16, entity.countsPerRevolution);
        statement.bindDouble(17, entity.driveWheelDiameter);
        // The WHERE clause uses the entity's id. A device with no matching row is left unwritten.
        statement.bindLong(18, entity.id);
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `Device` SET `id` = ?,`bluetoothAddress` = ?,`bluetoothHost` = ?,`hardwareType` = ?,`metrics` = ?,`longitudinalSensor` = ?,`longitudinalBase` = ?,`longitudinalOffset` = ?,`longitudinalGain` = ?,`longitudinalBias` = ?,`rearWheelBase` = ?,`transverseSensor` = ?,`transverseBase` = ?,`transverseOffset` = ?,`transverseGain` = ?,`countsPerRevolution` = ?,`driveWheelDiameter` = ? WHERE `id` = ?";
      }
    };
  }

  // Runs the insert on a writable connection inside a transaction and blocks the caller until it
  // finishes. Returns the rowid of the new Device.
  @Override
  long insertDevice(final Device device) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfDevice.insertAndReturnId(_connection, device);
    });
  }

  // Returns the rowid of the new Run row. A record passed with id 0 gets a generated key, as set
  // up by nullif in the insert.
  @Override
  long insertRunRecord(final RunRecord run) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfRunRecord.insertAndReturnId(_connection, run);
    });
  }

  // Inserts one Reading row for a Step. The runId is stored as given, with no check here that the
  // Run exists.
  @Override
  long insertStep(final Step step) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfStep.insertAndReturnId(_connection, step);
    });
  }

  // Writes every column of the device. Fields left at defaults overwrite whatever was stored
  // before.
  @Override
  void updateDevice(final Device device) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The count of changed rows returned by handle is discarded, so callers cannot tell whether
      // a row matched.
      __updateAdapterOfDevice.handle(_connection, device);
      return null;
    });
  }

  // Full-row update of a Run, run in a blocking write transaction.
  @Override
  void updateRunRecord(final RunRecord run) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfRunRecord.handle(_connection, run);
      return null;
    });
  }

  // Returns one "host address" string per distinct pair, sorted without regard to letter case.
  // With no devices, it returns an empty array.
  @Override
  String[] findBluetoothSignatures() {
    // In SQLite, || with a NULL operand yields NULL. A device missing either value therefore gives
    // a NULL signature, and all such devices collapse into one NULL entry because of DISTINCT.
    final String _sql = "SELECT DISTINCT bluetoothHost || ' ' || bluetoothAddress AS signature FROM Device ORDER BY LOWER(signature)";
    // The query is read-only and runs outside a transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<>();
        while (_stmt.step()) {
          String _item;
          // NULL signatures are kept as null elements, so callers must handle null entries in the
          // array.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result.toArray(new String[0]);
      } finally {
        _stmt.close();
      }
    });
  }

}
