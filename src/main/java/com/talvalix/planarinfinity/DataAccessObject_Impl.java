/*
 * Stores and loads runs, devices and steps in three SQLite tables, Run, Device and Reading, for
 * the rest of the app. Each method prepares one SQL statement and runs it through
 * DBUtil.performBlocking on the shared RoomDatabase. Writes get a writable connection inside a
 * transaction, and reads get a read-only connection without one. Every statement is closed in a
 * finally block, whether it returns or throws. Field names and column names differ in many places,
 * so the insert and update adapters, the per-query row mappers and the two raw-row converters at
 * the end must all keep one fixed field-to-column mapping. Many queries share the same filters:
 * Run.name set or NULL, Run.include, and the count of Reading rows with active = 1.
 */
package com.talvalix.planarinfinity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Has no mutable state of its own. Its only fields are the final database handle and five
 * statement adapters built once in the constructor, so every method result depends only on the
 * arguments and on what is in the database at that moment.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  // The database handed to every DBUtil.performBlocking call. It supplies the connection each
  // lambda receives, so no statement created here outlives the call that prepared it.
  private final RoomDatabase __db;

  // Writes whole RunRecord objects into Run for insertRunRecord. Its bind method fills 31
  // positions that must line up one to one with the 31-column list in its createQuery, because
  // binding goes by position and not by name.
  private final EntityInsertAdapter<RunRecord> __insertAdapterOfRunRecord;

  // Writes whole Device objects for insertDevice. It fills 17 positions in the same order as its
  // column list, which includes two columns whose names do not match the fields stored in them.
  private final EntityInsertAdapter<Device> __insertAdapterOfDevice;

  // Writes Step objects into the Reading table for insertStep. It binds 8 positions in the order
  // of the column list in its createQuery.
  private final EntityInsertAdapter<Step> __insertAdapterOfStep;

  // Rewrites every column of an existing Run row from a RunRecord for updateRunRecord. It binds
  // the same 31 values as the insert adapter plus a 32nd, the id used in the WHERE clause.
  private final EntityDeleteOrUpdateAdapter<RunRecord> __updateAdapterOfRunRecord;

  // Rewrites every column of an existing Device row for updateDevice. It binds 17 column values
  // and an 18th position holding the id for the WHERE clause.
  private final EntityDeleteOrUpdateAdapter<Device> __updateAdapterOfDevice;

  // Builds the five adapters as anonymous subclasses. Each one pairs a createQuery SQL string with
  // a bind method that fills the ? markers by 1-based position. Reordering the columns on one side
  // without the other would silently store values in the wrong columns, so change both together.
  public DataAccessObject_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfRunRecord = new EntityInsertAdapter<RunRecord>() {
      @Override
      protected void bind(SQLiteStatement statement, RunRecord entity) {
        // Position 1 feeds nullif(?, 0) in the SQL. An id of 0 is sent as NULL, so SQLite assigns
        // the new row id that insertAndReturnId returns. Any other id is inserted exactly as
        // given.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.deviceId);
        statement.bindLong(3, entity._version);
        // Booleans are stored as 1 or 0. The readers further down turn any nonzero value back into
        // true, so a stored 2 would also read as true.
        final int _tmp = entity.include ? 1 : 0;
        statement.bindLong(4, _tmp);
        // Each nullable text field binds an explicit SQL NULL instead of passing a null string to
        // bindText. The row mappers then test isNull before reading the text back.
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
        // The run stash object is turned into text by the converter before binding. Position 7 is
        // the address column, and a null result from the converter stores NULL there.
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
        // stepSize is a boxed Double, so a missing value stays NULL in the column. findJoinedRuns
        // compares step sizes with ABS(a - b) < 0.001, and a NULL on either side makes that test
        // fail, so such a row never matches there.
        if (entity.stepSize == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.stepSize);
        }
        // standards is a primitive int stored in the statistics column. Queries treat it as a bit
        // set, for example statistics & 64 in projectHas1155Runs and statistics & ? in
        // findSectionRuns.
        statement.bindLong(11, entity.standards);
        // The two Fmin fields are boxed Integers bound as longs. A null field is stored as NULL,
        // and the mappers read it back as null rather than 0.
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
        // rackingTopBeamHeight is a primitive double, so it is always bound as a number. A freshly
        // built object writes its default value here.
        statement.bindDouble(15, entity.rackingTopBeamHeight);
        final int _tmp_3 = entity.sideShift ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        if (entity.surface == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.surface);
        }
        // These two values come through getter methods instead of fields. Each getter is called
        // twice, once for the null test and once for the value, so both calls must return the same
        // thing for the write to be consistent.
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
        // section, together with project and surface, identifies a group of runs. Many finders and
        // the rename and section-size updates match on all three text values with =, so case and
        // spacing must agree exactly.
        if (entity.section == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.section);
        }
        // sectionLength and sectionWidth are boxed Doubles and stay NULL when unset.
        // updateSectionLength and updateSectionWidth later overwrite them for a whole project,
        // surface and section group at once.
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
        // definedSlope, transverseDefinedSlope and sensorSettleSeconds are primitive doubles. They
        // are stored in the columns longitudinalGrade, transverseGrade and
        // autocaptureSettleSeconds, the 25th to 27th in the column list.
        statement.bindDouble(25, entity.definedSlope);
        statement.bindDouble(26, entity.transverseDefinedSlope);
        statement.bindDouble(27, entity.sensorSettleSeconds);
        if (entity.surveyor == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.surveyor);
        }
        // The engageMotor_ field, with its trailing underscore, maps to the engageMotor column.
        // populateRunName follows it at position 30.
        final int _tmp_4 = entity.engageMotor_ ? 1 : 0;
        statement.bindLong(29, _tmp_4);
        final int _tmp_5 = entity.populateRunName ? 1 : 0;
        statement.bindLong(30, _tmp_5);
        // name comes last. A NULL name marks the rows read by getLatestProject and
        // hasProjectRecords. Most run listings require name IS NOT NULL, so an unnamed row stays
        // out of them.
        if (entity.name == null) {
          statement.bindNull(31);
        } else {
          statement.bindText(31, entity.name);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR ABORT makes a constraint conflict, such as a duplicate nonzero id, fail the
        // statement with an exception instead of replacing the row. Several columns carry other
        // names than their fields, for example testLab in inspectionAgency, standards in
        // statistics and the Fmin fields in the TargetFmin columns.
        return "INSERT OR ABORT INTO `Run` (`id`,`deviceId`,`version`,`include`,`timeZone`,`project`,`address`,`telephone`,`inspectionAgency`,`stepSize`,`statistics`,`longitudinalTargetFmin`,`transverseTargetFmin`,`detectSlopeDefects`,`rackingTopBeamHeight`,`sideShift`,`surface`,`specifiedOverallValueFloorFlatness`,`specifiedOverallValueFloorLevelness`,`minimumLocalValueFloorFlatness`,`minimumLocalValueFloorLevelness`,`section`,`sectionLength`,`sectionWidth`,`longitudinalGrade`,`transverseGrade`,`autocaptureSettleSeconds`,`surveyor`,`engageMotor`,`populateRunName`,`name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Binds a Device in the column order of its createQuery: id, bluetoothAddress, bluetoothHost,
    // hardwareType, metrics, longitudinalSensor, then eleven numeric columns from longitudinalBase
    // to driveWheelDiameter.
    this.__insertAdapterOfDevice = new EntityInsertAdapter<Device>() {
      @Override
      protected void bind(SQLiteStatement statement, Device entity) {
        // An id of 0 again becomes NULL through nullif, so SQLite assigns the new device row id.
        statement.bindLong(1, entity.id);
        if (entity.bluetoothAddress == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.bluetoothAddress);
        }
        // The name field is stored in the bluetoothHost column. Later queries expose that column
        // as deviceName, build run titles from it in getIdByRunTitle, and filter on it in
        // findProjectRuns.
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.name);
        }
        // HardwareTypeConverter turns the hardware type into an integer code. A null code stores
        // NULL, and findJoinedRuns and findTracks compare devices on this stored code.
        final Integer _tmp = HardwareTypeConverter.toInteger(entity.hardwareType);
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        final int _tmp_1 = entity.metrics ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        // The device stash is serialized into the longitudinalSensor column. For device row 1 the
        // same cell also holds the settings stash used by getSettingsStash and putSettingsStash.
        final String _tmp_2 = Engineering.JSONDeviceStashConverter.ConvertSource(entity.deviceStash);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_2);
        }
        // The calibration values from longitudinalBase to longitudinalBias are primitive doubles
        // and are always bound. updateDeviceLongitudinalBase and updateDeviceZeroOffset later
        // change some of them without touching the rest of the row.
        statement.bindDouble(7, entity.longitudinalBase);
        statement.bindDouble(8, entity.longitudinalOffset);
        statement.bindDouble(9, entity.longitudinalGain);
        statement.bindDouble(10, entity.longitudinalBias);
        // rearWheelBase is the only nullable number in Device, so it is the only one with a NULL
        // branch.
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
        // countsPerRevolution is an int widened to long for binding. The readers narrow it back
        // with an int cast.
        statement.bindLong(16, entity.countsPerRevolution);
        statement.bindDouble(17, entity.driveWheelDiameter);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // The column list has 17 names and the VALUES list has 17 markers, the first wrapped in
        // nullif. Adding a Device column means changing this string, the bind method, the update
        // adapter, every Device mapper in this class and the raw converter at the end.
        return "INSERT OR ABORT INTO `Device` (`id`,`bluetoothAddress`,`bluetoothHost`,`hardwareType`,`metrics`,`longitudinalSensor`,`longitudinalBase`,`longitudinalOffset`,`longitudinalGain`,`longitudinalBias`,`rearWheelBase`,`transverseSensor`,`transverseBase`,`transverseOffset`,`transverseGain`,`countsPerRevolution`,`driveWheelDiameter`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Binds a Step in Reading column order: id, runId, timeStamp, active, step, annotation,
    // longitudinalDegrees, longitudinalDegrees' transverse counterpart transverseDegrees.
    this.__insertAdapterOfStep = new EntityInsertAdapter<Step>() {
      @Override
      protected void bind(SQLiteStatement statement, Step entity) {
        statement.bindLong(1, entity.id);
        // runId links the reading to Run.id. Every active-reading subquery in this class matches
        // on it, so a step written with the wrong runId makes its run look empty to those queries.
        statement.bindLong(2, entity.runId);
        // DateTypeConverter turns the time stamp into a long. A null result stores NULL, and
        // findSteps sorts on this column first and on id second.
        final Long _tmp = DateTypeConverter.dateToTimestamp(entity.timeStamp);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        // active is written exactly as the object holds it. removeStep later sets it to 0 instead
        // of deleting the row, and most queries here only look at rows with active = 1.
        final int _tmp_1 = entity.active ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        // stepDistance is stored in the step column. findRunIndex and findRunIndicesInProject
        // report MAX(step) over the active readings as maximumStep.
        statement.bindDouble(5, entity.stepDistance);
        // The step stash is serialized into the annotation column. updateStash later overwrites
        // that column with text the caller supplies, without going through this converter.
        final String _tmp_2 = Engineering.JSONStepStashConverter.ConvertSource(entity.stepStash);
        if (_tmp_2 == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp_2);
        }
        // Both angle readings are boxed Doubles, so a reading can carry only one of them and store
        // NULL for the other.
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
        // Step objects live in the Reading table. stepDistance goes to step and stepStash goes to
        // annotation, while the other six fields keep their names.
        return "INSERT OR ABORT INTO `Reading` (`id`,`runId`,`timeStamp`,`active`,`step`,`annotation`,`longitudinalDegrees`,`transverseDegrees`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }
    };
    // Binds exactly what the insert adapter binds for positions 1 to 31 and adds the id again at
    // 32. The SET list also writes id = ?, which keeps the key unchanged because both positions
    // hold the same id.
    this.__updateAdapterOfRunRecord = new EntityDeleteOrUpdateAdapter<RunRecord>() {
      @Override
      protected void bind(SQLiteStatement statement, RunRecord entity) {
        // Keep positions 1 to 31 identical to the insert adapter above. The two lists are separate
        // copies, so a change made in one and not the other would store different columns on
        // insert and on update.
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
        // The run stash is converted to text here too, so updateRunRecord overwrites whatever
        // putRunStash last stored in address with this object's stash.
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
        // The 32nd position feeds WHERE id = ?. An object whose id is not in Run updates no row,
        // and updateRunRecord reports nothing in that case.
        statement.bindLong(32, entity.id);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT fails the statement on a constraint conflict. The exception leaves
        // performBlocking, so the surrounding transaction does not commit.
        return "UPDATE OR ABORT `Run` SET `id` = ?,`deviceId` = ?,`version` = ?,`include` = ?,`timeZone` = ?,`project` = ?,`address` = ?,`telephone` = ?,`inspectionAgency` = ?,`stepSize` = ?,`statistics` = ?,`longitudinalTargetFmin` = ?,`transverseTargetFmin` = ?,`detectSlopeDefects` = ?,`rackingTopBeamHeight` = ?,`sideShift` = ?,`surface` = ?,`specifiedOverallValueFloorFlatness` = ?,`specifiedOverallValueFloorLevelness` = ?,`minimumLocalValueFloorFlatness` = ?,`minimumLocalValueFloorLevelness` = ?,`section` = ?,`sectionLength` = ?,`sectionWidth` = ?,`longitudinalGrade` = ?,`transverseGrade` = ?,`autocaptureSettleSeconds` = ?,`surveyor` = ?,`engageMotor` = ?,`populateRunName` = ?,`name` = ? WHERE `id` = ?";
      }
    };
    // Binds the same 17 values as the Device insert adapter, then repeats the id at position 18
    // for the WHERE clause.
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
        // The hardware type goes through the same integer conversion as on insert, so the stored
        // code stays comparable across inserts and updates.
        final Integer _tmp = HardwareTypeConverter.toInteger(entity.hardwareType);
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        final int _tmp_1 = entity.metrics ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        // This writes deviceStash over longitudinalSensor. For device row 1 that replaces the
        // settings stash, since both live in the same cell.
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
        // Position 18 repeats entity.id for WHERE id = ?. Position 1 sets the id to the same
        // value.
        statement.bindLong(18, entity.id);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Matches the insert column list name for name, followed by WHERE id = ?. Keep the two
        // strings in step when columns change.
        return "UPDATE OR ABORT `Device` SET `id` = ?,`bluetoothAddress` = ?,`bluetoothHost` = ?,`hardwareType` = ?,`metrics` = ?,`longitudinalSensor` = ?,`longitudinalBase` = ?,`longitudinalOffset` = ?,`longitudinalGain` = ?,`longitudinalBias` = ?,`rearWheelBase` = ?,`transverseSensor` = ?,`transverseBase` = ?,`transverseOffset` = ?,`transverseGain` = ?,`countsPerRevolution` = ?,`driveWheelDiameter` = ? WHERE `id` = ?";
      }
    };
  }

  // Inserts one device in a writable transaction and returns the row id from insertAndReturnId.
  // With an id of 0 that is the id SQLite just assigned. A conflicting nonzero id throws instead
  // of returning.
  @Override
  long insertDevice(final Device device) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfDevice.insertAndReturnId(_connection, device);
    });
  }

  // Inserts one run or project row and returns its row id. Callers need this id to write Reading
  // rows whose runId matches, because every active-reading filter joins on it.
  @Override
  long insertRunRecord(final RunRecord run) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfRunRecord.insertAndReturnId(_connection, run);
    });
  }

  // Inserts one reading and returns its id. moveStepsToRun later uses such ids as a threshold, id
  // >= starting, to choose which readings to move.
  @Override
  long insertStep(final Step step) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfStep.insertAndReturnId(_connection, step);
    });
  }

  // Rewrites every Device column from the object in a transaction. The deviceStash field is
  // written into longitudinalSensor, so updating device row 1 also replaces the settings stash
  // stored in that cell.
  @Override
  void updateDevice(final Device device) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handle binds the entity and executes the UPDATE. It affects zero rows when the id is
      // absent, and no exception is raised for that.
      __updateAdapterOfDevice.handle(_connection, device);
      return null;
    });
  }

  // Rewrites all 31 Run columns from the object. Any field the caller never loaded, such as a
  // default runStash, overwrites values stored earlier by putRunStash or by the single-column
  // updates below.
  @Override
  void updateRunRecord(final RunRecord run) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfRunRecord.handle(_connection, run);
      return null;
    });
  }

  // Lists the distinct device signatures, each formed from host and address, sorted without regard
  // to case. Reads from a read-only connection.
  @Override
  String[] findBluetoothSignatures() {
    // || yields NULL when either part is NULL, so a device missing its host or its address adds a
    // null element to the array. DISTINCT keeps one copy of each signature, and LOWER makes the
    // sort ignore case: host A with address B gives 'A B'.
    final String _sql = "SELECT DISTINCT bluetoothHost || ' ' || bluetoothAddress AS signature FROM Device ORDER BY LOWER(signature)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<String> _result = new ArrayList<>();
        while (_stmt.step()) {
          String _item;
          // A NULL signature is kept as a null element rather than skipped, so the array can
          // contain null.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        // toArray with a zero-length array lets the list allocate a String array of the right
        // size.
        return _result.toArray(new String[0]);
      } finally {
        _stmt.close();
      }
    });
  }



  // Loads one device by primary key and maps all 17 columns into a Device. Returns null when no
  // row has that id.
  @Override
  Device getDevice_(final long id) {
    final String _sql = "SELECT * FROM Device WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Each column index is resolved by name once, before stepping. getColumnIndexOrThrow
        // throws if the result lacks a column, so a renamed column fails loudly here instead of
        // reading a wrong position.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothAddress");
        // The bluetoothHost column fills the name field. The local variable is named after the
        // field, not the column.
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothHost");
        final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hardwareType");
        final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metrics");
        // longitudinalSensor does not hold a sensor reading here; its text is turned into
        // deviceStash by the JSON converter at the mapping step.
        final int _columnIndexOfDeviceStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalSensor");
        final int _columnIndexOfLongitudinalBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBase");
        final int _columnIndexOfLongitudinalOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalOffset");
        final int _columnIndexOfLongitudinalGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGain");
        final int _columnIndexOfLongitudinalBias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBias");
        final int _columnIndexOfRearWheelBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rearWheelBase");
        final int _columnIndexOfTransverseSensor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseSensor");
        final int _columnIndexOfTransverseBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseBase");
        final int _columnIndexOfTransverseOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseOffset");
        final int _columnIndexOfTransverseGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGain");
        final int _columnIndexOfCountsPerRevolution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "countsPerRevolution");
        final int _columnIndexOfDriveWheelDiameter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "driveWheelDiameter");
        final Device _result;
        // step() returns false for an empty result, which is how an unknown id becomes a null
        // return instead of an exception.
        if (_stmt.step()) {
          _result = new Device();
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfBluetoothAddress)) {
            _result.bluetoothAddress = null;
          } else {
            _result.bluetoothAddress = _stmt.getText(_columnIndexOfBluetoothAddress);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
          final Integer _tmp;
          // A NULL hardware type becomes a null Integer, which is passed on to
          // HardwareTypeConverter.toHardwareType.
          if (_stmt.isNull(_columnIndexOfHardwareType)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfHardwareType));
          }
          _result.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
          final int _tmp_1;
          // metrics is read without a null check. A NULL column reads as 0 through getLong and so
          // becomes false.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfMetrics));
          _result.metrics = _tmp_1 != 0;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfDeviceStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeviceStash);
          }
          // The stash text, or null for a NULL column, is handed to the converter, which builds
          // the deviceStash object.
          _result.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_2);
          // The primitive doubles are read without null checks, so a NULL in any of these columns
          // becomes 0.0.
          _result.longitudinalBase = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBase));
          _result.longitudinalOffset = (double) (_stmt.getDouble(_columnIndexOfLongitudinalOffset));
          _result.longitudinalGain = (double) (_stmt.getDouble(_columnIndexOfLongitudinalGain));
          _result.longitudinalBias = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBias));
          // rearWheelBase keeps NULL as null, matching its boxed type and the NULL branch in the
          // adapters.
          if (_stmt.isNull(_columnIndexOfRearWheelBase)) {
            _result.rearWheelBase = null;
          } else {
            _result.rearWheelBase = (double) (_stmt.getDouble(_columnIndexOfRearWheelBase));
          }
          if (_stmt.isNull(_columnIndexOfTransverseSensor)) {
            _result.transverseSensor = null;
          } else {
            _result.transverseSensor = _stmt.getText(_columnIndexOfTransverseSensor);
          }
          _result.transverseBase = (double) (_stmt.getDouble(_columnIndexOfTransverseBase));
          _result.transverseOffset = (double) (_stmt.getDouble(_columnIndexOfTransverseOffset));
          _result.transverseGain = (double) (_stmt.getDouble(_columnIndexOfTransverseGain));
          // countsPerRevolution is read as a long and narrowed with an int cast.
          _result.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
          _result.driveWheelDiameter = (double) (_stmt.getDouble(_columnIndexOfDriveWheelDiameter));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even when a getter or a converter
        // throws.
        _stmt.close();
      }
    });
  }

  // Returns the Device row with the highest id, mapped the same way as in getDevice_. Returns null
  // when the table is empty.
  @Override
  Device getLatestDevice() {
    // ORDER BY id DESC LIMIT 1 treats the largest id as the latest device; SQLite sorts on id and
    // stops after one row.
    final String _sql = "SELECT * FROM Device ORDER BY id DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // This mapping repeats getDevice_ line for line. A new Device column must be added to
        // every such copy, to the adapters and to the raw converter at the end of the class.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothAddress");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothHost");
        final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hardwareType");
        final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metrics");
        final int _columnIndexOfDeviceStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalSensor");
        final int _columnIndexOfLongitudinalBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBase");
        final int _columnIndexOfLongitudinalOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalOffset");
        final int _columnIndexOfLongitudinalGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGain");
        final int _columnIndexOfLongitudinalBias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBias");
        final int _columnIndexOfRearWheelBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rearWheelBase");
        final int _columnIndexOfTransverseSensor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseSensor");
        final int _columnIndexOfTransverseBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseBase");
        final int _columnIndexOfTransverseOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseOffset");
        final int _columnIndexOfTransverseGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGain");
        final int _columnIndexOfCountsPerRevolution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "countsPerRevolution");
        final int _columnIndexOfDriveWheelDiameter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "driveWheelDiameter");
        final Device _result;
        // Only the first row is read; LIMIT 1 means there is at most one.
        if (_stmt.step()) {
          _result = new Device();
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfBluetoothAddress)) {
            _result.bluetoothAddress = null;
          } else {
            _result.bluetoothAddress = _stmt.getText(_columnIndexOfBluetoothAddress);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfHardwareType)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfHardwareType));
          }
          _result.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfMetrics));
          _result.metrics = _tmp_1 != 0;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfDeviceStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeviceStash);
          }
          _result.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_2);
          _result.longitudinalBase = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBase));
          _result.longitudinalOffset = (double) (_stmt.getDouble(_columnIndexOfLongitudinalOffset));
          _result.longitudinalGain = (double) (_stmt.getDouble(_columnIndexOfLongitudinalGain));
          _result.longitudinalBias = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBias));
          if (_stmt.isNull(_columnIndexOfRearWheelBase)) {
            _result.rearWheelBase = null;
          } else {
            _result.rearWheelBase = (double) (_stmt.getDouble(_columnIndexOfRearWheelBase));
          }
          if (_stmt.isNull(_columnIndexOfTransverseSensor)) {
            _result.transverseSensor = null;
          } else {
            _result.transverseSensor = _stmt.getText(_columnIndexOfTransverseSensor);
          }
          _result.transverseBase = (double) (_stmt.getDouble(_columnIndexOfTransverseBase));
          _result.transverseOffset = (double) (_stmt.getDouble(_columnIndexOfTransverseOffset));
          _result.transverseGain = (double) (_stmt.getDouble(_columnIndexOfTransverseGain));
          _result.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
          _result.driveWheelDiameter = (double) (_stmt.getDouble(_columnIndexOfDriveWheelDiameter));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every device used by at least one Run row of the given project, named runs and project
  // rows alike. Each device appears once because the IN subquery tests membership instead of
  // joining rows.
  @Override
  Device[] findDevicesInProject(final String project) {
    // The subquery gathers the deviceId of each Run row in the project. Devices that no such row
    // references are left out.
    final String _sql = "SELECT * FROM Device WHERE Device.id IN (SELECT deviceId FROM Run WHERE project = ?)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null project binds NULL, and project = NULL is never true, so the result is an empty
        // array.
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothAddress");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothHost");
        final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hardwareType");
        final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metrics");
        final int _columnIndexOfDeviceStash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalSensor");
        final int _columnIndexOfLongitudinalBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBase");
        final int _columnIndexOfLongitudinalOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalOffset");
        final int _columnIndexOfLongitudinalGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalGain");
        final int _columnIndexOfLongitudinalBias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitudinalBias");
        final int _columnIndexOfRearWheelBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rearWheelBase");
        final int _columnIndexOfTransverseSensor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseSensor");
        final int _columnIndexOfTransverseBase = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseBase");
        final int _columnIndexOfTransverseOffset = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseOffset");
        final int _columnIndexOfTransverseGain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transverseGain");
        final int _columnIndexOfCountsPerRevolution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "countsPerRevolution");
        final int _columnIndexOfDriveWheelDiameter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "driveWheelDiameter");
        final List<Device> _result = new ArrayList<Device>();
        // One Device is built per result row, with the same column handling as getDevice_. No
        // ORDER BY is given, so the order is whatever SQLite returns.
        while (_stmt.step()) {
          final Device _item;
          _item = new Device();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfBluetoothAddress)) {
            _item.bluetoothAddress = null;
          } else {
            _item.bluetoothAddress = _stmt.getText(_columnIndexOfBluetoothAddress);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfHardwareType)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfHardwareType));
          }
          _item.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfMetrics));
          _item.metrics = _tmp_1 != 0;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfDeviceStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeviceStash);
          }
          _item.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_2);
          _item.longitudinalBase = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBase));
          _item.longitudinalOffset = (double) (_stmt.getDouble(_columnIndexOfLongitudinalOffset));
          _item.longitudinalGain = (double) (_stmt.getDouble(_columnIndexOfLongitudinalGain));
          _item.longitudinalBias = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBias));
          if (_stmt.isNull(_columnIndexOfRearWheelBase)) {
            _item.rearWheelBase = null;
          } else {
            _item.rearWheelBase = (double) (_stmt.getDouble(_columnIndexOfRearWheelBase));
          }
          if (_stmt.isNull(_columnIndexOfTransverseSensor)) {
            _item.transverseSensor = null;
          } else {
            _item.transverseSensor = _stmt.getText(_columnIndexOfTransverseSensor);
          }
          _item.transverseBase = (double) (_stmt.getDouble(_columnIndexOfTransverseBase));
          _item.transverseOffset = (double) (_stmt.getDouble(_columnIndexOfTransverseOffset));
          _item.transverseGain = (double) (_stmt.getDouble(_columnIndexOfTransverseGain));
          _item.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
          _item.driveWheelDiameter = (double) (_stmt.getDouble(_columnIndexOfDriveWheelDiameter));
          _result.add(_item);
        }
        // An empty result gives a zero-length array, not null.
        return _result.toArray(new Device[0]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports whether a Device row with this id exists. Uses a read-only connection.
  @Override
  boolean doesDeviceExist(final long id) {
    // COUNT(*) > 0 always returns exactly one row holding 1 or 0, so the else branch below is only
    // a fallback.
    final String _sql = "SELECT COUNT(*) > 0 FROM Device WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          // The 0 or 1 result is read as a long and turned into a boolean.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp != 0;
        } else {
          _result = false;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports whether any Run row has a NULL name. Those unnamed rows are the ones getLatestProject
  // reads back as Project objects.
  @Override
  boolean hasProjectRecords() {
    // Only the name column is tested; include and the readings play no part here.
    final String _sql = "SELECT COUNT(*) > 0 FROM Run WHERE name IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp != 0;
        } else {
          _result = false;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }



  // Loads any Run row by id into a Run, named run or unnamed project row alike. Returns null for
  // an unknown id.
  @Override
  Run getRunById(final long id) {
    // No name, include or reading filter is applied, unlike most run finders below.
    final String _sql = "SELECT * FROM Run WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // All 31 column indexes are resolved once, by name, before the row is read. Missing
        // columns throw at this point.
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
          // version is stored as an integer and narrowed to int here. A value outside the int
          // range would wrap.
          _result._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
          // Any nonzero include value reads as true, matching how updateAggregate and
          // updateRunAggregateBit write 1 or 0.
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
          // The stored text, or null for a NULL column, is passed to the converter that builds
          // runStash.
          _result.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_1);
          if (_stmt.isNull(_columnIndexOfTelephone)) {
            _result.telephone = null;
          } else {
            _result.telephone = _stmt.getText(_columnIndexOfTelephone);
          }
          // The inspectionAgency column fills the testLab field.
          if (_stmt.isNull(_columnIndexOfInspectionAgency)) {
            _result.testLab = null;
          } else {
            _result.testLab = _stmt.getText(_columnIndexOfInspectionAgency);
          }
          // stepSize keeps NULL as null here. findRunIndex instead reads the same column without a
          // null check, which turns NULL into 0.0.
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
          // statistics fills standards without a null check, so NULL becomes 0, a value with no
          // bits set.
          _result.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          // The TargetFmin columns fill the MinimumFmin fields. updateMinimumFmin writes doubles
          // into these columns, and getLong with an int cast truncates a stored 35.6 to 35.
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
          // longitudinalGrade fills definedSlope, transverseGrade fills transverseDefinedSlope and
          // autocaptureSettleSeconds fills sensorSettleSeconds.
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
          // The engageMotor column fills the engageMotor_ field.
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
          // No row for this id gives null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns a run's name. It gives null both for an unknown id and for a row whose name is NULL,
  // so the result alone cannot tell those two cases apart.
  @Override
  String getRunName(final Long runId) {
    // Only the name column is selected, so the value is read at index 0.
    final String _sql = "SELECT name FROM Run WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // runId is a boxed Long. A null binds NULL, matches no row, and the method returns null.
        if (runId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, runId);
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

  // Picks the unnamed Run row with the highest id and maps it into a Project. Named runs never
  // qualify. Returns null when every row has a name.
  @Override
  Project getLatestProject() {
    // name IS NULL is what separates the rows read as projects from named runs; ORDER BY id DESC
    // takes the newest.
    final String _sql = "SELECT * FROM Run WHERE name IS NULL ORDER BY id DESC LIMIT 1";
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
        final Project _result;
        // The mapping into Project repeats the Run mapping field for field, so the two types must
        // keep fields with these names.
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
          // runStash is filled from the stored stash text through the same converter used for Run
          // objects.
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




  // Finds the newest named run that has include = 1 and at least one active reading. Returns null
  // when none qualifies.
  @Override
  Run getLatestIncludedActiveRun() {
    // The correlated subquery counts active readings for each candidate run. A run with three
    // readings, two of them removed by removeStep, still counts 1 and qualifies; removing the
    // third drops it.
    final String _sql = "SELECT * FROM Run WHERE include = 1 AND 0 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND runId = Run.id) AND name IS NOT NULL ORDER BY Run.id DESC LIMIT 1";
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
        final Run _result;
        // Mapping matches getRunById, with temporaries numbered differently; the first row is the
        // highest qualifying id.
        if (_stmt.step()) {
          _result = new Run();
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
          final String _tmpJSONRunStashConverter;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpJSONRunStashConverter = null;
          } else {
            _tmpJSONRunStashConverter = _stmt.getText(_columnIndexOfAddress);
          }
          // The address text becomes runStash through the run stash converter, as in the other Run
          // mappers.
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
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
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

  // Returns the name of the newest named run, or null when no Run row has a name.
  @Override
  String getLatestRunName() {
    // name IS NOT NULL skips project rows, so the newest named run is returned even if a newer
    // project row exists. Readings and include are not checked.
    final String _sql = "SELECT name FROM Run WHERE name IS NOT NULL ORDER BY id DESC LIMIT 1";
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

  // Builds a short summary of one run joined to its device, including the device's bluetoothHost
  // as deviceName. Returns null when the run is missing or its deviceId has no Device row, since
  // the join then yields nothing.
  @Override
  RunLink getRunLink(final long runId) {
    // The comma join with Run.deviceId = Device.id is an inner join, so a run whose device row is
    // missing is dropped.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include FROM Run, Device WHERE Run.id = ? AND Run.deviceId = Device.id";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, runId);
        final RunLink _result;
        if (_stmt.step()) {
          _result = new RunLink();
          // Columns are read by position, 0 to 6 in SELECT order. The select list and these
          // indexes must change together.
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
          // include is read without a null check; NULL becomes false.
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

  // Returns named runs from the given id list that can be joined with the project row
  // currentRunId: same project, surface and section, same device hardware type, step sizes within
  // 0.001, and include = 0. Results are ordered by id ascending.
  @Override
  Run[] findJoinedRuns(final long currentRunId, final List<Long> runIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Run is the candidate and Project is the reference row picked by ? at position 1; each has
    // its own Device alias for the hardware comparison. For the step sizes, 0.5 against 0.5004
    // differs by 0.0004 and matches, while 0.5 against 0.502 differs by 0.002 and does not; a NULL
    // on either side never matches.
    _stringBuilder.append("SELECT Run.* FROM Run, Run AS Project, Device, Device AS ProjectDevice WHERE Run.name IS NOT NULL AND Run.deviceId = Device.id AND Project.id = ? AND Project.deviceId = ProjectDevice.id AND Device.hardwareType = ProjectDevice.hardwareType AND Run.project = Project.project AND Run.surface = Project.surface AND Run.section = Project.section AND ABS(Run.stepSize - Project.stepSize) < 0.001 AND Run.include = 0 AND Run.id IN (");
    // A null list still gets one placeholder, bound to NULL below. IN (NULL) matches nothing, so
    // the result is empty. An empty list adds no placeholders and matches no run.
    final int _inputSize = runIds == null ? 1 : runIds.size();
    // appendPlaceholders writes comma-separated ? marks, one per id, into the IN list, so the SQL
    // text is built for each call.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // Results come back in ascending id order.
    _stringBuilder.append(" ORDER BY Run.id ASC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Position 1 binds the reference row id. List ids start at position 2, so for the list [7,
        // 9] they are bound at positions 2 and 3.
        _stmt.bindLong(_argIndex, currentRunId);
        _argIndex = 2;
        if (runIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : runIds) {
            // A null element binds NULL at its position and matches no run, but it still takes up
            // one placeholder.
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            // The index advances once per element, so it ends one past the last placeholder.
            _argIndex++;
          }
        }
        // The select list is Run.*, so the Run column names resolve here even though Device
        // columns also appear in the FROM clause.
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
        // Each result row becomes a new Run with the same field handling as getRunById.
        while (_stmt.step()) {
          final Run _item_1;
          _item_1 = new Run();
          _item_1.id = _stmt.getLong(_columnIndexOfId);
          _item_1.deviceId = _stmt.getLong(_columnIndexOfDeviceId);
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
        // An empty match gives a zero-length array.
        return _result.toArray(new Run[0]);
      } finally {
        _stmt.close();
      }
    });
  }




  // Counts runs with the given project, surface, section and name that still have at least one
  // active reading. Any null argument binds NULL and makes the count 0.
  @Override
  long countMatchingActiveRunsSurfacesAndSections(final String project, final String surface,
      final String section, final String name) {
    // The correlated subquery checks active readings per run. include is not considered, so
    // excluded runs are counted too.
    final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ? AND section = ? AND name = ? AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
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
        _argIndex = 4;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, name);
        }
        final long _result;
        if (_stmt.step()) {
          // COUNT(*) always yields a row; the 0L branch is only a fallback.
          _result = _stmt.getLong(0);
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports whether any Run row of the project has bit 64 set in statistics.
  @Override
  boolean projectHas1155Runs(final String project) {
    // In SQLite & binds tighter than <, so the test is 0 < (statistics & 64). A value of 65 gives
    // 64 and qualifies; a value of 1 gives 0 and does not.
    final String _sql = "SELECT COUNT(*) > 0 FROM Run WHERE project = ? AND 0 < statistics & 64";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp != 0;
        } else {
          _result = false;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists runs for comparison with run runId: named runs on a device of the given hardware type,
  // with the same surface and section, with at least two active readings. Runs whose ids are in
  // savedRuns are added regardless of those filters. The list is sorted by name.
  @Override
  CompareIndex[] findTracks(final int hardwareType, final String surface, final String section,
      final long runId, final List<Long> savedRuns) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Inside the OR, the first branch is the normal filter. The second branch, runId IN (...),
    // uses the Run.id alias from the select list and bypasses every filter except the device join,
    // so a saved run appears even with one reading, another hardware type, or the excluded id. 1 <
    // COUNT means at least two active readings.
    _stringBuilder.append("SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash FROM Run, Device WHERE Device.id = Run.deviceId AND (((Device.hardwareType = ? AND surface = ? AND section = ? AND name IS NOT NULL AND Run.id != ? AND 1 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND Reading.runId = Run.id))) OR runId IN (");
    // A null savedRuns list still gets one placeholder, bound to NULL, so only the filtered branch
    // can return rows.
    final int _inputSize = savedRuns == null ? 1 : savedRuns.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    // Sorting by run name ascending; ties keep whatever order SQLite returns.
    _stringBuilder.append("ORDER BY name ASC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // hardwareType is the integer code as stored through HardwareTypeConverter.toInteger, not
        // an enum value.
        _stmt.bindLong(_argIndex, hardwareType);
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
        _argIndex = 4;
        // Position 4 is the run being compared; the first branch leaves it out.
        _stmt.bindLong(_argIndex, runId);
        _argIndex = 5;
        // Saved ids start at position 5, one placeholder per element; a null element binds NULL
        // and matches nothing.
        if (savedRuns == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : savedRuns) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        final List<CompareIndex> _result = new ArrayList<CompareIndex>();
        while (_stmt.step()) {
          final CompareIndex _item_1;
          _item_1 = new CompareIndex();
          // Columns are read by position, 0 to 10, in the order of the select list.
          _item_1.runId = _stmt.getLong(0);
          if (_stmt.isNull(1)) {
            _item_1.runName = null;
          } else {
            _item_1.runName = _stmt.getText(1);
          }
          if (_stmt.isNull(2)) {
            _item_1.project = null;
          } else {
            _item_1.project = _stmt.getText(2);
          }
          if (_stmt.isNull(3)) {
            _item_1.surface = null;
          } else {
            _item_1.surface = _stmt.getText(3);
          }
          if (_stmt.isNull(4)) {
            _item_1.section = null;
          } else {
            _item_1.section = _stmt.getText(4);
          }
          if (_stmt.isNull(5)) {
            _item_1.deviceName = null;
          } else {
            _item_1.deviceName = _stmt.getText(5);
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(6));
          _item_1.include = _tmp_1 != 0;
          final Integer _tmp_2;
          if (_stmt.isNull(7)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = (int) (_stmt.getLong(7));
          }
          // A NULL hardware type reaches the converter as null.
          _item_1.hardwareType = HardwareTypeConverter.toHardwareType(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(8)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(8);
          }
          // Column 8 is longitudinalSensor under the alias deviceStash, turned into the device
          // stash object.
          _item_1.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_3);
          if (_stmt.isNull(9)) {
            _item_1.transverseSensor = null;
          } else {
            _item_1.transverseSensor = _stmt.getText(9);
          }
          final String _tmp_4;
          if (_stmt.isNull(10)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(10);
          }
          // Column 10 is Run.address under the alias runStash, turned into the run stash object.
          _item_1.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_4);
          _result.add(_item_1);
        }
        // The array is sized to the list, so toArray fills it in place and returns it.
        return _result.toArray(new CompareIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists summary rows for every named run that has at least one active reading. With allRuns
  // false only runs with include = 1 are listed. Each row also carries the device data, the first
  // active time stamp, the largest active step and the count of active readings.
  @Override
  RunIndex[] findRunIndex(final boolean allRuns) {
    // (? OR include = 1) with ? bound to 1 lets every run through, and with 0 keeps only included
    // runs. timeStamp is MIN over active readings, maximumStep is MAX(step) over them, and
    // stepCount is their COUNT; the outer filter guarantees at least one active reading, so the
    // count is at least 1.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, sectionLength, sectionWidth, surveyor, timeZone, (SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount FROM Run, Device WHERE Device.id = Run.deviceId AND Run.name IS NOT NULL AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AND (? OR include = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp;
        // The boolean is bound as 1 or 0 so it works directly as a truth value inside the OR.
        _tmp = allRuns ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        final List<RunIndex> _result = new ArrayList<RunIndex>();
        while (_stmt.step()) {
          final RunIndex _item;
          _item = new RunIndex();
          // Values are read by position, in select-list order, from 0 to 24.
          _item.runId = _stmt.getLong(0);
          if (_stmt.isNull(1)) {
            _item.runName = null;
          } else {
            _item.runName = _stmt.getText(1);
          }
          if (_stmt.isNull(2)) {
            _item.project = null;
          } else {
            _item.project = _stmt.getText(2);
          }
          if (_stmt.isNull(3)) {
            _item.surface = null;
          } else {
            _item.surface = _stmt.getText(3);
          }
          if (_stmt.isNull(4)) {
            _item.section = null;
          } else {
            _item.section = _stmt.getText(4);
          }
          if (_stmt.isNull(5)) {
            _item.deviceName = null;
          } else {
            _item.deviceName = _stmt.getText(5);
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(6));
          _item.include = _tmp_1 != 0;
          final Integer _tmp_2;
          if (_stmt.isNull(7)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = (int) (_stmt.getLong(7));
          }
          _item.hardwareType = HardwareTypeConverter.toHardwareType(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(8)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(8);
          }
          _item.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_3);
          if (_stmt.isNull(9)) {
            _item.transverseSensor = null;
          } else {
            _item.transverseSensor = _stmt.getText(9);
          }
          final String _tmp_4;
          if (_stmt.isNull(10)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(10);
          }
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_4);
          if (_stmt.isNull(11)) {
            _item.sectionLength = null;
          } else {
            _item.sectionLength = _stmt.getDouble(11);
          }
          if (_stmt.isNull(12)) {
            _item.sectionWidth = null;
          } else {
            _item.sectionWidth = _stmt.getDouble(12);
          }
          if (_stmt.isNull(13)) {
            _item.surveyor = null;
          } else {
            _item.surveyor = _stmt.getText(13);
          }
          if (_stmt.isNull(14)) {
            _item.timeZone = null;
          } else {
            _item.timeZone = _stmt.getText(14);
          }
          final Long _tmp_5;
          if (_stmt.isNull(15)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getLong(15);
          }
          // Column 15 is the earliest active time stamp, converted back by DateTypeConverter; it
          // is null only if those readings have no time stamp.
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp_5);
          // stepSize is read without a null check, so a NULL step size becomes 0.0 in the index
          // row.
          _item.stepSize = _stmt.getDouble(16);
          // MAX(step) always has a value here because the WHERE clause requires at least one
          // active reading.
          _item.maximumStep = _stmt.getDouble(17);
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(18));
          // metrics comes from the Device row; NULL reads as false.
          _item.metrics = _tmp_6 != 0;
          _item.standards = (int) (_stmt.getLong(19));
          _item.rackingTopBeamHeight = _stmt.getDouble(20);
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(21));
          _item.sideShift = _tmp_7 != 0;
          _item.definedSlope = _stmt.getDouble(22);
          // Index 24 is stepCount. Index 23 holds a second copy of bluetoothHost that this loop
          // does not read, so the positions after it are shifted by one.
          _item.stepCount = (int) (_stmt.getLong(24));
          _result.add(_item);
        }
        return _result.toArray(new RunIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists summary rows for every run in the same project as run projectId, as long as the run has
  // at least one active reading. Unlike findRunIndex it applies no name or include filter.
  @Override
  RunIndex[] findRunIndicesInProject(final Long projectId) {
    // The scalar subquery finds the project of the given run. If that run does not exist or its
    // project is NULL, the comparison is never true and the result is empty.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, sectionLength, sectionWidth, surveyor, timeZone, (SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount FROM Run, Device WHERE Device.id = Run.deviceId AND project = (SELECT project from Run AS Z WHERE Z.id = ?) AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null projectId binds NULL, and the subquery then yields no project, so nothing
        // matches.
        if (projectId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, projectId);
        }
        final List<RunIndex> _result = new ArrayList<RunIndex>();
        while (_stmt.step()) {
          final RunIndex _item;
          _item = new RunIndex();
          _item.runId = _stmt.getLong(0);
          if (_stmt.isNull(1)) {
            _item.runName = null;
          } else {
            _item.runName = _stmt.getText(1);
          }
          if (_stmt.isNull(2)) {
            _item.project = null;
          } else {
            _item.project = _stmt.getText(2);
          }
          if (_stmt.isNull(3)) {
            _item.surface = null;
          } else {
            _item.surface = _stmt.getText(3);
          }
          if (_stmt.isNull(4)) {
            _item.section = null;
          } else {
            _item.section = _stmt.getText(4);
          }
          if (_stmt.isNull(5)) {
            _item.deviceName = null;
          } else {
            _item.deviceName = _stmt.getText(5);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(6));
          _item.include = _tmp != 0;
          final Integer _tmp_1;
          if (_stmt.isNull(7)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = (int) (_stmt.getLong(7));
          }
          _item.hardwareType = HardwareTypeConverter.toHardwareType(_tmp_1);
          final String _tmp_2;
          if (_stmt.isNull(8)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(8);
          }
          // Column 8 again carries the device stash, through the same converter as in
          // findRunIndex.
          _item.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_2);
          if (_stmt.isNull(9)) {
            _item.transverseSensor = null;
          } else {
            _item.transverseSensor = _stmt.getText(9);
          }
          final String _tmp_3;
          if (_stmt.isNull(10)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(10);
          }
          _item.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_3);
          if (_stmt.isNull(11)) {
            _item.sectionLength = null;
          } else {
            _item.sectionLength = _stmt.getDouble(11);
          }
          if (_stmt.isNull(12)) {
            _item.sectionWidth = null;
          } else {
            _item.sectionWidth = _stmt.getDouble(12);
          }
          if (_stmt.isNull(13)) {
            _item.surveyor = null;
          } else {
            _item.surveyor = _stmt.getText(13);
          }
          if (_stmt.isNull(14)) {
            _item.timeZone = null;
          } else {
            _item.timeZone = _stmt.getText(14);
          }
          final Long _tmp_4;
          if (_stmt.isNull(15)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getLong(15);
          }
          // Same column positions and conversions as findRunIndex, including the null-free reads
          // of stepSize and maximumStep below.
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp_4);
          _item.stepSize = _stmt.getDouble(16);
          _item.maximumStep = _stmt.getDouble(17);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(18));
          _item.metrics = _tmp_5 != 0;
          _item.standards = (int) (_stmt.getLong(19));
          _item.rackingTopBeamHeight = _stmt.getDouble(20);
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(21));
          _item.sideShift = _tmp_6 != 0;
          _item.definedSlope = _stmt.getDouble(22);
          // Index 24 is stepCount; index 23 is the unread duplicate of bluetoothHost.
          _item.stepCount = (int) (_stmt.getLong(24));
          _result.add(_item);
        }
        return _result.toArray(new RunIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }




  // Returns the included, named runs of a project that still have an active reading, limited to
  // one device host unless the host argument is an empty string.
  @NonNull
  @Override
  Run[] findProjectRuns(@Nullable final String project,
      @Nullable final String preferBluetoothHost) {
    // The host test is (device host = ?) OR '' = ?. Passing "" makes the second part true and
    // admits every device; passing a host keeps only runs whose device has that bluetoothHost;
    // passing null makes both parts NULL and returns nothing.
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
        // The same host value is bound twice, at positions 2 and 3, once for each side of the OR.
        if (preferBluetoothHost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, preferBluetoothHost);
        }
        _argIndex = 3;
        if (preferBluetoothHost == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, preferBluetoothHost);
        }
        // Indexes come from the R.* select list; the DefinedSlope and SensorSettleSeconds variable
        // names follow the fields, not the columns.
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
          // The extra temporaries only change the form of the code; the values equal those of the
          // Run mappers above.
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfVersion));
          _item._version = _tmp;
          final boolean _tmp_1;
          final int _tmp_2;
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
          final boolean _tmp_4;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfDetectSlopeDefects));
          _tmp_4 = _tmp_5 != 0;
          _item.detectSlopeDefects = _tmp_4;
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
        // No ORDER BY is given, so callers get the rows in whatever order SQLite returns them.
        return _result.toArray(new Run[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the id and raw stash text of the first Run row, by id, in a project, surface and
  // section. Returns null when no row matches or when any argument is null.
  @Nullable
  @Override
  SectionStash getSectionStash(@Nullable final String project, @Nullable final String surface,
      @Nullable final String section) {
    // The row with the lowest id in the group supplies the stash, so the stash shared by a section
    // is the one on its first row. The metrics column is selected as well, but only sectionId and
    // json are read.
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
        // Indexes are fixed by select-list position instead of looked up by name, so the select
        // order must stay sectionId, json.
        final int _columnIndexOfSectionId = 0;
        final int _columnIndexOfJson = 1;
        final SectionStash __result;
        if (_stmt.step()) {
          __result = new SectionStash();
          __result.sectionId = _stmt.getLong(_columnIndexOfSectionId);
          if (_stmt.isNull(_columnIndexOfJson)) {
            __result.json = null;
          } else {
            // json is the stored text itself, not converted into a stash object.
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

  // Returns the named runs of a project that still have an active reading. With all false only
  // runs with include = 1 are returned.
  @NonNull
  @Override
  Run[] findRunsInProject(@Nullable final String project, final boolean all) {
    // (? = 1 OR R.include = 1) turns the include filter off when all is bound as 1. There is no
    // ORDER BY.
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
        // The boolean is bound as 1 or 0 to match the ? = 1 test.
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
        // An empty match gives a zero-length array.
        return _result.toArray(new Run[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }



  // Returns the named runs in a project, surface and section, other than exceptId, that have an
  // active reading and share at least one standard bit with standard. A standard of 0 disables the
  // bit test, and allRuns disables the include filter. Results are ordered by id.
  @Override
  Run[] findSectionRuns(final int standard, final String project, final String surface,
      final String section, final long exceptId, final boolean allRuns) {
    // (? = 0 OR 0 != (statistics & ?)) asks for any shared bit, not all of them. With standard 3,
    // a run with statistics 2 qualifies since 2 & 3 = 2, while a run with statistics 4 does not
    // since 4 & 3 = 0.
    final String _sql = "SELECT * FROM Run WHERE (? = 0 OR 0 != (statistics & ?)) AND id != ? AND project = ? AND surface = ? AND section = ? AND name IS NOT NULL AND (? = 1 OR include = 1) AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) ORDER BY id";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // standard is bound twice, at positions 1 and 2, once for the zero test and once for the
        // mask.
        _stmt.bindLong(_argIndex, standard);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, standard);
        _argIndex = 3;
        // exceptId removes one run from the result, for example the run the caller is viewing.
        _stmt.bindLong(_argIndex, exceptId);
        _argIndex = 4;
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
        // allRuns bound as 1 lets runs with include = 0 through.
        final int _tmp = allRuns ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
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
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfInclude));
          _item.include = _tmp_1 != 0;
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
          // The null test and the text read are folded into one expression; a NULL address hands
          // null to the converter.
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
        // Results are in ascending id order, as the SQL requests.
        return _result.toArray(new Run[0]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the included, named runs of one surface in a project that still have an active
  // reading, in ascending id order, across all its sections.
  @Override
  Run[] findSurfaceRuns(final String project, final String surface) {
    // Unlike findSectionRuns there is no section, standard or excluded-id filter, and include = 1
    // is always required.
    final String _sql = "SELECT * FROM Run WHERE project = ? AND surface = ? AND name IS NOT NULL AND include = 1 AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) ORDER BY id";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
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
          // The stash is converted the same way as in findSectionRuns.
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

  // Counts runs with this exact name in a project, surface and section that have an active
  // reading. include is not checked. A null argument makes the count 0.
  @Override
  int countSectionRuns(final String runName, final String project, final String surface,
      final String section) {
    // A result above 0 means the name is already taken in that section by a run with active
    // readings.
    final String _sql = "SELECT COUNT(*) FROM Run WHERE name = ? AND project = ? AND surface = ? AND section = ? AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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
        if (_stmt.step()) {
          final int _tmp;
          // The count is narrowed from long to int.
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

  // Counts every Run row with this project and surface, named or not and with or without readings.
  // It counts rows, not distinct surfaces.
  @Override
  int countProjectSurfaces(final String project, final String surface) {
    // No reading or name filter, so project rows and emptied runs are counted too.
    final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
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



  // Counts every Run row in one project, surface and section, with no name, include or reading
  // filter.
  @Override
  int countSurfacesSections(final String project, final String surface, final String section) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The SQL string is built inside the lambda here; it is the same string on every call either
      // way.
      final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ? AND section = ?";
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

  // Returns the named run with this id if it has at least one active reading, otherwise null.
  @Override
  Run getActiveRun(final String runId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Joining Reading repeats the run once per active reading; LIMIT 1 keeps one copy, and all
      // Run columns are the same in each copy.
      final String _sql = "SELECT Run.* FROM Run, Reading WHERE runId = Run.id AND Run.id = ? AND active = 1 AND name IS NOT NULL LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (runId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // The id arrives as text and is bound with bindText. SQLite applies the id column's
          // numeric affinity to the bound text, so a string such as "12" finds run 12.
          _stmt.bindText(_argIndex, runId);
        }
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
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the first Run row, by lowest id, carrying this project name. It may be an unnamed
  // project row or a named run, whichever was stored first.
  @Override
  Run getProjectByName(final String project) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // No name filter is applied, so the oldest row of the project wins.
      final String _sql = "SELECT * FROM Run WHERE project = ? ORDER BY id ASC LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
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
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports whether a Run row with this id exists, named or not.
  @Override
  boolean doesRunExist(final long runId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // COUNT(*) > 0 returns a single 0 or 1 row, so the else branch is only a fallback.
      final String _sql = "SELECT COUNT(*) > 0 FROM Run WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, runId);
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp != 0;
        } else {
          _result = false;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }



  /**
   * Database access methods for runs, steps and devices.
   * Each method runs one prepared statement and either reads rows into objects or writes values back.
   */

  @Override
  Project getProjectById(final long id) {
    // Reads a Run row by id into a Project whether or not its name is set; ORDER BY id with LIMIT
    // 1 returns the first row by id among the matches.
    final String _sql = "SELECT * FROM Run WHERE id = ? ORDER BY id ASC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
        final Project _result;
        if (_stmt.step()) {
          _result = new Project();
          // The mapping mirrors getLatestProject, so Project must expose the same field names as
          // Run.
          _result.id = (_stmt.getLong(_columnIndexOfId));
          _result.deviceId = (_stmt.getLong(_columnIndexOfDeviceId));
          _result._version = ((int) (_stmt.getLong(_columnIndexOfVersion)));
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
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfRunStash)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfRunStash);
          }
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
          if (_stmt.isNull(_columnIndexOfStepSize)) {
            _result.stepSize = null;
          } else {
            _result.stepSize = _stmt.getDouble(_columnIndexOfStepSize);
          }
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

  // Finds the id of a run whose display title equals the given string, ignoring case. The run must
  // have an active reading. Returns null when nothing matches.
  @Override
  Long getIdByRunTitle(final String titleString) {
    // The title has the form Run <name> - <section> - <surface> - <project> - <device host>. A run
    // named 3 in section A, surface Slab, project P on host G matches "run 3 - a - slab - p - g",
    // since both sides pass through LOWER.
    final String _sql = "SELECT Run.id FROM Run, Device, Reading WHERE LOWER(?) = LOWER(PRINTF('Run %s - %s - %s - %s - %s', Run.name, section, surface, project, Device.bluetoothHost)) AND Run.deviceId = Device.id AND Run.id = Reading.runId AND Reading.active = 1 LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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
            // Run.id is read as a Long; the isNull check keeps a NULL in column 0 as a null
            // result.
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

  // Finds a project from a report title of the form <host> Project <project> Report or Project
  // <project> Report. Project North matches "Project North Report". The comparison is exact and
  // case-sensitive, and null comes back when nothing matches.
  @Override
  String getProjectByProjectReportTitle(final String titleString) {
    // Both forms compare against the same argument, so it is bound at positions 1 and 2.
    final String _sql = "SELECT project FROM Run, Device WHERE (? = Device.bluetoothHost || ' Project ' || project || ' Report') OR (? = 'Project ' || project || ' Report') AND Run.deviceId = Device.id LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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

  // Returns the active readings of a run ordered by time stamp, with id breaking ties. Removed
  // readings are left out.
  @Override
  Step[] findSteps(final long runId) {
    // Ordering by timeStamp first means a reading inserted later with an earlier time stamp sorts
    // before older ids.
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
          // The stored long is turned back into a time stamp by DateTypeConverter; a NULL column
          // passes null.
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
          _item.active = _tmp_1 != 0;
          // The step column fills stepDistance.
          _item.stepDistance = (_stmt.getDouble(_columnIndexOfStepDistance));
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfStepStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStepStash);
          }
          // The annotation column is turned into the step stash object.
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
        // An empty run gives a zero-length array.
        return _result.toArray(new Step[ _result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the active readings of a run in insertion order, sorted by id only, unlike findSteps
  // which sorts on time stamp first.
  @Override
  Step[] findStepsOld(final long runId) {
    // Same filter as findSteps; only the ORDER BY differs.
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

  // Returns every reading of a run, including those removed by removeStep, sorted by id. Callers
  // can inspect each Step's active flag.
  @Override
  Step[] findAllStepsForRun(final long runId) {
    // No active filter is applied, unlike findSteps and findStepsOld.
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

  // Reads the settings stash text from the longitudinalSensor column of device row 1. Returns null
  // when row 1 does not exist or the column is NULL.
  @Override
  String getSettingsStash() {
    // The same cell is the device stash of device 1, so putDeviceStash(1, ...) and updateDevice on
    // that row also change what this method returns.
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

  // Sets the longitudinal base and offset of one device in a transaction, leaving the other
  // calibration columns as they were.
  @Override
  void updateDeviceLongitudinalBase(final long id, final double longitudinalBase,
      final double longitudinalOffset) {
    final String _sql = "UPDATE Device SET longitudinalBase = ?, longitudinalOffset = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, longitudinalBase);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, longitudinalOffset);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // step() runs the UPDATE to completion. An id with no row updates nothing, and no error is
        // raised.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets the transverse base and offset of one device; an unknown id changes nothing.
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

  // Sets both offsets of one device at once, leaving both base values as they were.
  @Override
  void updateDeviceZeroOffset(final long id, final double longitudinalOffset,
      final double transverseOffset) {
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

  // Replaces the statistics bit set of one run with standard. Bits are not merged with the old
  // value; a run holding 65 that is given 64 ends up with 64.
  @Override
  void updateRunStandard(final long runId, final int standard) {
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




  // Replaces the statistics bit set on every Run row of a project, named runs and project rows
  // alike. A null target matches no row.
  @Override
  void setProjectStandards(final String target, final int standards) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET statistics = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, standards);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Moves the listed Run rows to project to. A null list matches no row, and null elements are
  // skipped by the IN test.
  @Override
  void updateProjectName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // The IN list is built with one placeholder per id, after the placeholder for the new name.
    _stringBuilder.append("UPDATE Run SET project = ? WHERE id IN (");
    final int _inputSize = ids == null ? 1 : ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (to == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, to);
        }
        // Ids start at position 2 because position 1 holds the new project name.
        _argIndex = 2;
        if (ids == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : ids) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Renames a project on every Run row that carries the old name. A null from matches nothing,
  // while a null to sets project to NULL on the matched rows.
  @Override
  void updateAllProjectNames(final String from, final String to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET project = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (to == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, to);
        }
        _argIndex = 2;
        if (from == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, from);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the surface of the listed Run rows; a null list updates nothing.
  @Override
  void updateSurfaceName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE Run SET surface = ? WHERE id IN (");
    final int _inputSize = ids == null ? 1 : ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (to == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, to);
        }
        // Ids are bound from position 2, after the new surface name at position 1.
        _argIndex = 2;
        if (ids == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : ids) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Renames the surface on every Run row that shares both project and surface with run idInScope,
  // that run included. If that run is missing, or its project or surface is NULL, the subqueries
  // give NULL and nothing changes.
  @Override
  void updateAllSurfaceNames(final long idInScope, final String toName) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET surface = ? WHERE project = (SELECT project FROM Run WHERE id = ?) AND surface = (SELECT surface FROM Run WHERE id = ?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (toName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, toName);
        }
        _argIndex = 2;
        // The same run id is bound at positions 2 and 3, one for each scalar subquery.
        _stmt.bindLong(_argIndex, idInScope);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, idInScope);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the section of the listed Run rows; null elements and a null list match no row.
  @Override
  void updateSectionName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("UPDATE Run SET section = ? WHERE id IN (");
    final int _inputSize = ids == null ? 1 : ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (to == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, to);
        }
        _argIndex = 2;
        if (ids == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Long _item : ids) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Renames one section within a project and surface on every Run row that has it. Any null among
  // the three match arguments makes the update affect no row.
  @Override
  void updateAllSectionNames(final String project, final String surfaceName,
      final String oldSectionName, final String newSectionName) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET section = ? WHERE project = ? AND surface = ? AND section = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (newSectionName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newSectionName);
        }
        _argIndex = 2;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 3;
        if (surfaceName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surfaceName);
        }
        _argIndex = 4;
        if (oldSectionName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, oldSectionName);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets or clears the name of one run. Setting it to null moves the row out of every query that
  // requires name IS NOT NULL and into those that look for name IS NULL.
  @Override
  void updateRunName(final long id, final String to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET name = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (to == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, to);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the include flag of one run to 1 or 0. The SQL and the effect are the same as
  // updateAggregate.
  @Override
  void updateRunAggregateBit(final long id, final boolean to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET include = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = to ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Writes all four floor values on every Run row of a project in one statement and one
  // transaction, so no row is left with only some of them changed.
  @Override
  void propagate1155Specs(final String project,
      final int specifiedOverallValueFloorFlatness, final int specifiedOverallValueFloorLevelness,
      final int minimumLocalValueFloorFlatness, final int minimumLocalValueFloorLevelness) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET specifiedOverallValueFloorFlatness = ?, specifiedOverallValueFloorLevelness = ?, minimumLocalValueFloorFlatness = ?, minimumLocalValueFloorLevelness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The four ints are bound in SET order at positions 1 to 4; the project name goes last at
        // position 5.
        _stmt.bindLong(_argIndex, specifiedOverallValueFloorFlatness);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, specifiedOverallValueFloorLevelness);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, minimumLocalValueFloorFlatness);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, minimumLocalValueFloorLevelness);
        _argIndex = 5;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the overall flatness value on every Run row of the project; a null target changes
  // nothing.
  @Override
  void updateSpecifiedOverallValueFloorFlatness(final String target, final int to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET specifiedOverallValueFloorFlatness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the overall levelness value on every Run row of the project.
  @Override
  void updateSpecifiedOverallValueFloorLevelness(final String target, final int to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET specifiedOverallValueFloorLevelness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the minimum local flatness value on every Run row of the project.
  @Override
  void updateMinimumLocalValueFloorFlatness(final String target, final int to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET minimumLocalValueFloorFlatness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the minimum local levelness value on every Run row of the project.
  @Override
  void updateMinimumLocalValueFloorLevelness(final String target, final int to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET minimumLocalValueFloorLevelness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the step size of one run. findJoinedRuns compares this value with a tolerance of 0.001.
  @Override
  void updateStepSize(final long runId, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET stepSize = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, runId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets sectionLength on every Run row of one project, surface and section, so every run in a
  // section shares one length.
  @Override
  void updateSectionLength(final String project, final String surfaceName,
      final String toSection, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET sectionLength = ? WHERE project = ? AND surface = ? AND section = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The new length is bound first and the three match values follow at positions 2 to 4, in
        // WHERE order.
        _stmt.bindDouble(_argIndex, to);
        _argIndex = 2;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 3;
        if (surfaceName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surfaceName);
        }
        _argIndex = 4;
        if (toSection == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, toSection);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets sectionWidth on every Run row of one project, surface and section.
  @Override
  void updateSectionWidth(final String project, final String surfaceName,
      final String toSection, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET sectionWidth = ? WHERE project = ? AND surface = ? AND section = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, to);
        _argIndex = 2;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _argIndex = 3;
        if (surfaceName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, surfaceName);
        }
        _argIndex = 4;
        if (toSection == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, toSection);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets both Fmin target columns on every Run row of a project. The values are bound as doubles,
  // while the Run mappers read them back with getLong and an int cast, so a fractional value such
  // as 35.6 comes back as 35.
  @Override
  void updateMinimumFmin(final String target, final double longTarget,
      final double traTarget) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET longitudinalTargetFmin = ?, transverseTargetFmin = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, longTarget);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, traTarget);
        _argIndex = 3;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Turns slope defect detection on or off for one run, stored as 1 or 0.
  @Override
  void updateDetectSlopeDefects(final long rid, final boolean on) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET detectSlopeDefects = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = on ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rid);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Stores definedSlope for one run in the longitudinalGrade column, the column the Run mappers
  // read into definedSlope.
  @Override
  void updateRunDefinedSlope(final long id, final double definedSlope) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET longitudinalGrade = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, definedSlope);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets include to 1 or 0 for one run; it runs the same statement as updateRunAggregateBit.
  @Override
  void updateAggregate(final long rid, final boolean to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET include = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = to ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rid);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Stores the racking top beam height of one run.
  @Override
  void updateRackingTopBeamHeight(final long runId, final double topBeamHeight) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET rackingTopBeamHeight = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, topBeamHeight);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, runId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Stores the side shift flag of one run as 1 or 0.
  @Override
  void updateSideShift(final long rid, final boolean according) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET sideShift = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = according ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rid);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Steps are only deactivated, not deleted.
  @Override
  void removeStep(final long id) {
    // Because the row stays, findAllStepsForRun still returns it, while findSteps, findStepsOld
    // and every active-reading count stop seeing it. A run whose last active reading is removed
    // drops out of the run listings that require one.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Reading SET active = 0 WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the annotation column of one reading with the given text as is, without the step
  // stash converter. A null clears it to NULL.
  @Override
  void updateStash(final long id, final String annotations) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Reading SET annotation = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (annotations == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, annotations);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the step distance of one reading; on is the reading id, and to is the new value stored in
  // the step column.
  @Override
  void updateStepDistance(final long on, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Reading SET step = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, on);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reassigns to run to the readings of run from whose id is at least starting, active or not. If
  // run 4 has readings 10 to 15 and starting is 13, readings 13, 14 and 15 move and 10 to 12 stay.
  @Override
  void moveStepsToRun(final long from, final long starting, final long to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Reading SET runId = ? WHERE runId = ? AND id >= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Position 1 is the target run; from and starting follow at 2 and 3, in WHERE order.
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, from);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, starting);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes every reading, active or removed, of every Run row in the project. The Run rows
  // themselves stay, and with no active readings left they drop out of the run listings that
  // require one.
  @Override
  void deleteProjectSteps(final String project) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The subquery collects the Run ids of the project; a null project matches none, so nothing
      // is deleted.
      final String _sql = "DELETE FROM Reading WHERE runId IN (SELECT id FROM Run WHERE project = ?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (project == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, project);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Settings are kept in the longitudinalSensor column of device row 1.
  @Override
  void putSettingsStash(final String stash) {
    // Row 1 must already exist for the write to land; with no row 1 the UPDATE changes nothing and
    // getSettingsStash keeps returning null.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Device SET longitudinalSensor = ? WHERE id = 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (stash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, stash);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Stores raw stash text in the longitudinalSensor column of one device. For device 1 this is
  // also the settings stash.
  @Override
  void putDeviceStash(final long deviceId, final String stash) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Device SET longitudinalSensor = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (stash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, stash);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, deviceId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // The run stash is kept in the address column.
  @Override
  void putRunStash(final long id, final String stash) {
    // The text is stored as given, without the run stash converter; the Run mappers later read it
    // through that converter.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE Run SET address = ? WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (stash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, stash);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs a caller-built query and maps each row into a Device through the tolerant converter at
  // the end of the class. Columns the query does not select leave their fields at the Device
  // defaults.
  @Override
  Device[] _queryDevices(final SupportSQLiteQuery sQLiteQuery) {
    // copyFrom takes the caller's SQL and arguments into a RoomRawQuery, whose SQL text is
    // prepared on the connection passed to the lambda.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(sQLiteQuery).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The binding function replays the caller's arguments onto the new statement before the
        // first step.
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<Device> _result = new ArrayList<Device>();
        while (_stmt.step()) {
          final Device _item;
          _item = __entityStatementConverter_comTalvalixPlanarinfinityDevice(_stmt);
          _result.add(_item);
        }
        return _result.toArray(new Device[0]);
      } finally {
        _stmt.close();
      }
    });
  }



  // Runs a caller-built query and maps rows into Run objects, filling only the columns the query
  // actually selects. This is the only mapper that reads viewCompareOffset, which a caller can
  // supply as a computed column alias.
  @Override
  Run[] _queryRuns(final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        // getColumnIndex returns -1 for a missing column instead of throwing, and each -1 below
        // skips that field.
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
          // viewCompareOffset keeps NULL as null; when the column is absent the field keeps
          // whatever value a new Run starts with.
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
            _item._version = (int) (_stmt.getLong(_columnIndexOfVersion));
          }
          if (_columnIndexOfInclude != -1) {
            final int _tmp;
            _tmp = (int) (_stmt.getLong(_columnIndexOfInclude));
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
            // The address text becomes runStash through the same converter as in the fixed Run
            // queries.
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
            _item.standards = (int) (_stmt.getLong(_columnIndexOfStatistics));
          }
          if (_columnIndexOfLongitudinalTargetFmin != -1) {
            if (_stmt.isNull(_columnIndexOfLongitudinalTargetFmin)) {
              _item.longitudinalMinimumFmin = null;
            } else {
              // The TargetFmin columns fill the MinimumFmin fields, as in the fixed Run mappers.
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
            _item.definedSlope = _stmt.getDouble(_columnIndexOfLongitudinalGrade);
          }
          if (_columnIndexOfTransverseGrade != -1) {
            _item.transverseDefinedSlope = _stmt.getDouble(_columnIndexOfTransverseGrade);
          }
          if (_columnIndexOfAutocaptureSettleSeconds != -1) {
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
        // The presized array is filled by toArray and returned.
        final Run[] _tmpResult = new Run[_result.size()];
        _result.toArray(_tmpResult);
        return _tmpResult;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs a caller-built query against Reading rows and maps each row through the tolerant Step
  // converter at the end of the class.
  @Override
  Step[] _querySteps(final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The caller's arguments are bound before stepping, as in _queryDevices.
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<Step> _result = new ArrayList<Step>();
        while (_stmt.step()) {
          final Step _item;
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

  // Returns an empty list: the converters used here are called as static methods, so none has to
  // be supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps the current row of a statement into a Device, filling only the columns present in that
  // row. It runs once per row and looks the column indexes up again each time.
  private Device __entityStatementConverter_comTalvalixPlanarinfinityDevice(
      final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(_stmt, "id");
    final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndex(_stmt, "bluetoothAddress");
    // The bluetoothHost column, when present, fills the name field, as in the fixed Device
    // queries.
    final int _columnIndexOfBluetoothHost = SQLiteStatementUtil.getColumnIndex(_stmt, "bluetoothHost");
    final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndex(_stmt, "hardwareType");
    final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndex(_stmt, "metrics");
    // The longitudinalSensor column, when present, becomes deviceStash through the JSON converter.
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
    // Each guard skips a field whose column is absent, so that field keeps its value from the
    // Device constructor.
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
      _entity.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
    }
    // metrics has no null check; a NULL column becomes false.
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
    // rearWheelBase keeps NULL as null, as in the typed queries.
    if (_columnIndexOfRearWheelBase != -1) {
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
      _entity.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
    }
    if (_columnIndexOfDriveWheelDiameter != -1) {
      _entity.driveWheelDiameter = _stmt.getDouble(_columnIndexOfDriveWheelDiameter);
    }
    return _entity;
  }

  // Maps the current row into a Step, filling only the columns the query selected; the index
  // lookups repeat for every row.
  private Step __entityStatementConverter_comTalvalixPlanarinfinityStep(
      final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndex(_stmt, "id");
    final int _columnIndexOfRunId = SQLiteStatementUtil.getColumnIndex(_stmt, "runId");
    final int _columnIndexOfTimeStamp = SQLiteStatementUtil.getColumnIndex(_stmt, "timeStamp");
    final int _columnIndexOfActive = SQLiteStatementUtil.getColumnIndex(_stmt, "active");
    // The step column fills stepDistance and the annotation column fills stepStash, as in
    // findSteps.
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
      // The stored long becomes a time stamp through DateTypeConverter; a NULL column passes null.
      _entity.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp);
    }
    if (_columnIndexOfActive != -1) {
      final int _tmp_1;
      _tmp_1 = (int) (_stmt.getLong(_columnIndexOfActive));
      // active is read without a null check, so NULL becomes false.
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
