/*
 * Defines the Room database for three related tables: Device, Run, whose deviceId points at
 * Device, and Reading, whose runId points at Run. createOpenDelegate supplies the SQL that builds
 * the schema and the hooks Room calls when opening and migrating. It also supplies a check that
 * compares each table found on disk with the expected columns, defaults, foreign keys and indices.
 * createInvalidationTracker watches the same three tables, and clearAllTables empties them
 * child-first. getData builds one data access object per database instance on first use and hands
 * that same object to every caller.
 */
package com.talvalix.planarinfinity;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseBuilder_Impl extends DatabaseBuilder {
  // Stays null until the first getData call. It is volatile so that the unlocked read in getData
  // sees a fully constructed object once another thread has assigned it.
  private volatile DataAccessObject _dataAccessObject;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The delegate declares schema version 1. The first hash string is the same value
    // createAllTables writes into room_master_table, and Room compares the two when opening to
    // decide whether the schema changed.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "5135545934be3385b5971a25b8c49754", "1af2d336ad4ec5091d2c8118ee3870c5") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bluetoothAddress` TEXT NOT NULL, `bluetoothHost` TEXT NOT NULL, `hardwareType` INTEGER NOT NULL, `metrics` INTEGER NOT NULL DEFAULT 0, `longitudinalSensor` TEXT NOT NULL DEFAULT '<none>', `longitudinalBase` REAL NOT NULL, `longitudinalOffset` REAL NOT NULL, `longitudinalGain` REAL NOT NULL, `longitudinalBias` REAL NOT NULL DEFAULT 0, `rearWheelBase` REAL, `transverseSensor` TEXT NOT NULL DEFAULT '<none>', `transverseBase` REAL NOT NULL, `transverseOffset` REAL NOT NULL, `transverseGain` REAL NOT NULL, `countsPerRevolution` INTEGER NOT NULL DEFAULT 0, `driveWheelDiameter` REAL NOT NULL DEFAULT 0)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Run` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 16, `include` INTEGER NOT NULL DEFAULT 1, `timeZone` TEXT NOT NULL, `project` TEXT NOT NULL COLLATE NOCASE, `address` TEXT NOT NULL, `telephone` TEXT NOT NULL, `inspectionAgency` TEXT NOT NULL, `stepSize` REAL, `statistics` INTEGER NOT NULL, `longitudinalTargetFmin` INTEGER, `transverseTargetFmin` INTEGER, `detectSlopeDefects` INTEGER NOT NULL DEFAULT 1, `rackingTopBeamHeight` REAL NOT NULL DEFAULT 0, `sideShift` INTEGER NOT NULL DEFAULT 0, `surface` TEXT COLLATE NOCASE, `specifiedOverallValueFloorFlatness` INTEGER, `specifiedOverallValueFloorLevelness` INTEGER, `minimumLocalValueFloorFlatness` INTEGER, `minimumLocalValueFloorLevelness` INTEGER, `section` TEXT COLLATE NOCASE, `sectionLength` REAL, `sectionWidth` REAL, `longitudinalGrade` REAL NOT NULL DEFAULT 0, `transverseGrade` REAL NOT NULL DEFAULT 0, `autocaptureSettleSeconds` REAL NOT NULL DEFAULT 0, `surveyor` TEXT NOT NULL, `engageMotor` INTEGER NOT NULL DEFAULT 1, `populateRunName` INTEGER NOT NULL DEFAULT 0, `name` TEXT COLLATE NOCASE, FOREIGN KEY(`deviceId`) REFERENCES `Device`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `deviceId_index` ON `Run` (`deviceId`)");
        // The index is named statistics_project, but its columns are ordered project then
        // statistics. It can therefore serve lookups on project alone or on project plus
        // statistics, but not on statistics alone.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `Run_statistics_project` ON `Run` (`project`, `statistics`)");
        // Reading rows hang off Run through runId, with the same NO ACTION rule, so a Run cannot
        // be deleted while it still has Readings and foreign keys are on.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Reading` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `runId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `active` INTEGER NOT NULL DEFAULT 1, `step` REAL NOT NULL, `annotation` TEXT, `longitudinalDegrees` REAL, `transverseDegrees` REAL, FOREIGN KEY(`runId`) REFERENCES `Run`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `runId_index` ON `Reading` (`runId`)");
        // The composite index lets queries filter by runId and read rows in timeStamp order
        // without a separate sort.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `runId_timeStamp` ON `Reading` (`runId`, `timeStamp`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, overwriting any
        // older hash.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5135545934be3385b5971a25b8c49754')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Removes only the three entity tables; room_master_table survives and its row is
        // overwritten the next time createAllTables runs.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Device`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Run`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Reading`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // SQLite keeps foreign-key enforcement off by default and scopes the setting to a single
        // connection, so it has to be turned on at every open. It runs before the invalidation
        // tracker is set up on the same connection.
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column takes the name, declared type, NOT NULL flag, position in the primary key (1
        // for id, 0 otherwise) and default as SQL text or null. The map is sized for the 17
        // columns that follow.
        final Map<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(17);
        _columnsDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("bluetoothAddress", new TableInfo.Column("bluetoothAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("bluetoothHost", new TableInfo.Column("bluetoothHost", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("hardwareType", new TableInfo.Column("hardwareType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("metrics", new TableInfo.Column("metrics", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("longitudinalSensor", new TableInfo.Column("longitudinalSensor", "TEXT", true, 0, "'<none>'", TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("longitudinalBase", new TableInfo.Column("longitudinalBase", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("longitudinalOffset", new TableInfo.Column("longitudinalOffset", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("longitudinalGain", new TableInfo.Column("longitudinalGain", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("longitudinalBias", new TableInfo.Column("longitudinalBias", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("rearWheelBase", new TableInfo.Column("rearWheelBase", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("transverseSensor", new TableInfo.Column("transverseSensor", "TEXT", true, 0, "'<none>'", TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("transverseBase", new TableInfo.Column("transverseBase", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("transverseOffset", new TableInfo.Column("transverseOffset", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("transverseGain", new TableInfo.Column("transverseGain", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("countsPerRevolution", new TableInfo.Column("countsPerRevolution", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDevice.put("driveWheelDiameter", new TableInfo.Column("driveWheelDiameter", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        // TableInfo.read inspects the live table, and equals compares columns, foreign keys and
        // indices against the expected description. On a mismatch the method returns at once with
        // both descriptions in the message, so the later tables are not checked.
        final TableInfo _existingDevice = TableInfo.read(connection, "Device");
        if (!_infoDevice.equals(_existingDevice)) {
          // The message pairs each table with its entity class. Device maps to Device, Run to
          // RunRecord and Reading to Step.
          return new RoomOpenDelegate.ValidationResult(false, "Device(com.talvalix.planarinfinity.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final Map<String, TableInfo.Column> _columnsRun = new HashMap<String, TableInfo.Column>(31);
        _columnsRun.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("version", new TableInfo.Column("version", "INTEGER", true, 0, "16", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("include", new TableInfo.Column("include", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("timeZone", new TableInfo.Column("timeZone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("project", new TableInfo.Column("project", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("telephone", new TableInfo.Column("telephone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("inspectionAgency", new TableInfo.Column("inspectionAgency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("stepSize", new TableInfo.Column("stepSize", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("statistics", new TableInfo.Column("statistics", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("longitudinalTargetFmin", new TableInfo.Column("longitudinalTargetFmin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("transverseTargetFmin", new TableInfo.Column("transverseTargetFmin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("detectSlopeDefects", new TableInfo.Column("detectSlopeDefects", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("rackingTopBeamHeight", new TableInfo.Column("rackingTopBeamHeight", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("sideShift", new TableInfo.Column("sideShift", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("surface", new TableInfo.Column("surface", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("specifiedOverallValueFloorFlatness", new TableInfo.Column("specifiedOverallValueFloorFlatness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("specifiedOverallValueFloorLevelness", new TableInfo.Column("specifiedOverallValueFloorLevelness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("minimumLocalValueFloorFlatness", new TableInfo.Column("minimumLocalValueFloorFlatness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("minimumLocalValueFloorLevelness", new TableInfo.Column("minimumLocalValueFloorLevelness", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("section", new TableInfo.Column("section", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("sectionLength", new TableInfo.Column("sectionLength", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("sectionWidth", new TableInfo.Column("sectionWidth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("longitudinalGrade", new TableInfo.Column("longitudinalGrade", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("transverseGrade", new TableInfo.Column("transverseGrade", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("autocaptureSettleSeconds", new TableInfo.Column("autocaptureSettleSeconds", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("surveyor", new TableInfo.Column("surveyor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("engageMotor", new TableInfo.Column("engageMotor", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("populateRunName", new TableInfo.Column("populateRunName", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRun = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey takes the referenced table, the ON DELETE and ON UPDATE actions, the local
        // columns and the referenced columns; here deviceId maps to Device.id.
        _foreignKeysRun.add(new TableInfo.ForeignKey("Device", "NO ACTION", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("id")));
        final Set<TableInfo.Index> _indicesRun = new HashSet<TableInfo.Index>(2);
        // Index takes the name, a uniqueness flag (false here), the columns and a sort order per
        // column, in the same order as the CREATE INDEX statement.
        _indicesRun.add(new TableInfo.Index("deviceId_index", false, Arrays.asList("deviceId"), Arrays.asList("ASC")));
        _indicesRun.add(new TableInfo.Index("Run_statistics_project", false, Arrays.asList("project", "statistics"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRun = new TableInfo("Run", _columnsRun, _foreignKeysRun, _indicesRun);
        final TableInfo _existingRun = TableInfo.read(connection, "Run");
        if (!_infoRun.equals(_existingRun)) {
          return new RoomOpenDelegate.ValidationResult(false, "Run(com.talvalix.planarinfinity.RunRecord).\n"
                  + " Expected:\n" + _infoRun + "\n"
                  + " Found:\n" + _existingRun);
        }
        final Map<String, TableInfo.Column> _columnsReading = new HashMap<String, TableInfo.Column>(8);
        _columnsReading.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("runId", new TableInfo.Column("runId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("active", new TableInfo.Column("active", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("step", new TableInfo.Column("step", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("annotation", new TableInfo.Column("annotation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("longitudinalDegrees", new TableInfo.Column("longitudinalDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("transverseDegrees", new TableInfo.Column("transverseDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysReading = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysReading.add(new TableInfo.ForeignKey("Run", "NO ACTION", "NO ACTION", Arrays.asList("runId"), Arrays.asList("id")));
        final Set<TableInfo.Index> _indicesReading = new HashSet<TableInfo.Index>(2);
        _indicesReading.add(new TableInfo.Index("runId_index", false, Arrays.asList("runId"), Arrays.asList("ASC")));
        _indicesReading.add(new TableInfo.Index("runId_timeStamp", false, Arrays.asList("runId", "timeStamp"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoReading = new TableInfo("Reading", _columnsReading, _foreignKeysReading, _indicesReading);
        final TableInfo _existingReading = TableInfo.read(connection, "Reading");
        if (!_infoReading.equals(_existingReading)) {
          return new RoomOpenDelegate.ValidationResult(false, "Reading(com.talvalix.planarinfinity.Step).\n"
                  + " Expected:\n" + _infoReading + "\n"
                  + " Found:\n" + _existingReading);
        }
        // Reached only when all three tables matched their expected descriptions.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views, so only
    // the three named tables are tracked for changes.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "Device","Run","Reading");
  }

  @Override
  public void clearAllTables() {
    // Tables are cleared children first (Reading, then Run, then Device) so that no delete leaves
    // rows pointing at missing parents. The true argument tells Room the schema has foreign keys.
    super.performClear(true, "Reading","Run","Device");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keys the data access object class to the converter classes its implementation reports
    // needing, so Room can match them against the converters supplied to the builder.
    _typeConvertersMap.put(DataAccessObject.class, DataAccessObject_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returned empty, since no auto-migration specs are declared.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returned empty; no auto-migrations are defined between schema versions here.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  DataAccessObject getData() {
    // The fast path returns without locking once the object exists. The second null check inside
    // the lock stops two threads that both saw null from each building their own instance.
    if (_dataAccessObject != null) {
      return _dataAccessObject;
    } else {
      synchronized(this) {
        if(_dataAccessObject == null) {
          _dataAccessObject = new DataAccessObject_Impl(this);
        }
        return _dataAccessObject;
      }
    }
  }
}
