/*
 * Implements the abstract database for Room: it creates, drops and checks the Device, Run and
 * Reading tables, and wires in open-time setup, change tracking and a lazily built Data accessor.
 * createOpenHelper gives Room's open helper a delegate whose methods run at creation, migration,
 * opening and validation; dropping, creation and opening also pass the event on to any registered
 * callbacks. The SQL in createAllTables, the descriptions in onValidateSchema, the schema version
 * and the identity hash must all describe the same schema, or a file written under one will not
 * match the other. clearAllTables, createInvalidationTracker and the drop code all name the same
 * three tables.
 */
package com.talvalix.planarinfinity;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlanarInfinityDatabase_Impl extends PlanarInfinityDatabase {
  private volatile Data _data;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // Delegate(1) carries schema version 1, which matches the version in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Columns with DEFAULT clauses (metrics, longitudinalBias, both sensor names,
        // countsPerRevolution, driveWheelDiameter) may be left out of an insert; rearWheelBase is
        // the only column that may hold null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bluetoothAddress` TEXT NOT NULL, `bluetoothHost` TEXT NOT NULL, `hardwareType` INTEGER NOT NULL, `metrics` INTEGER NOT NULL DEFAULT 0, `longitudinalSensor` TEXT NOT NULL DEFAULT '<none>', `longitudinalBase` REAL NOT NULL, `longitudinalOffset` REAL NOT NULL, `longitudinalGain` REAL NOT NULL, `longitudinalBias` REAL NOT NULL DEFAULT 0, `rearWheelBase` REAL, `transverseSensor` TEXT NOT NULL DEFAULT '<none>', `transverseBase` REAL NOT NULL, `transverseOffset` REAL NOT NULL, `transverseGain` REAL NOT NULL, `countsPerRevolution` INTEGER NOT NULL DEFAULT 0, `driveWheelDiameter` REAL NOT NULL DEFAULT 0)");
        // Each Run points at a Device through deviceId. Once onOpen switches foreign keys on, a
        // Run whose deviceId has no Device row is rejected, and with NO ACTION, deleting a Device
        // that runs still reference fails instead of cascading. project, surface, section and name
        // compare without regard to case because of COLLATE NOCASE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Run` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 16, `include` INTEGER NOT NULL DEFAULT 1, `timeZone` TEXT NOT NULL, `project` TEXT NOT NULL COLLATE NOCASE, `address` TEXT NOT NULL, `telephone` TEXT NOT NULL, `inspectionAgency` TEXT NOT NULL, `stepSize` REAL, `statistics` INTEGER NOT NULL, `longitudinalTargetFmin` INTEGER, `transverseTargetFmin` INTEGER, `detectSlopeDefects` INTEGER NOT NULL DEFAULT 1, `rackingTopBeamHeight` REAL NOT NULL DEFAULT 0, `sideShift` INTEGER NOT NULL DEFAULT 0, `surface` TEXT COLLATE NOCASE, `specifiedOverallValueFloorFlatness` INTEGER, `specifiedOverallValueFloorLevelness` INTEGER, `minimumLocalValueFloorFlatness` INTEGER, `minimumLocalValueFloorLevelness` INTEGER, `section` TEXT COLLATE NOCASE, `sectionLength` REAL, `sectionWidth` REAL, `longitudinalGrade` REAL NOT NULL DEFAULT 0, `transverseGrade` REAL NOT NULL DEFAULT 0, `autocaptureSettleSeconds` REAL NOT NULL DEFAULT 0, `surveyor` TEXT NOT NULL, `engageMotor` INTEGER NOT NULL DEFAULT 1, `populateRunName` INTEGER NOT NULL DEFAULT 0, `name` TEXT COLLATE NOCASE, FOREIGN KEY(`deviceId`) REFERENCES `Device`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `deviceId_index` ON `Run` (`deviceId`)");
        // project leads this composite index, so a search on project alone can still use it, and a
        // search on project plus statistics narrows further.
        db.execSQL("CREATE INDEX IF NOT EXISTS `Run_statistics_project` ON `Run` (`project`, `statistics`)");
        // Reading is the table behind the Step entity, as the validation message below shows; each
        // row belongs to a Run through runId, and active defaults to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Reading` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `runId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `active` INTEGER NOT NULL DEFAULT 1, `step` REAL NOT NULL, `annotation` TEXT, `longitudinalDegrees` REAL, `transverseDegrees` REAL, FOREIGN KEY(`runId`) REFERENCES `Run`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `runId_index` ON `Reading` (`runId`)");
        // Lets the readings of one run be found and walked in timeStamp order straight from the
        // index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `runId_timeStamp` ON `Reading` (`runId`, `timeStamp`)");
        // Room keeps the identity hash in a single row with id 42; INSERT OR REPLACE keeps it to
        // one row when tables are created again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5135545934be3385b5971a25b8c49754')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Once the tables are gone, each registered callback is told that the data was discarded.
        db.execSQL("DROP TABLE IF EXISTS `Device`");
        db.execSQL("DROP TABLE IF EXISTS `Run`");
        db.execSQL("DROP TABLE IF EXISTS `Reading`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables has built the tables, so callbacks can already write to them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the open connection for RoomDatabase before the callbacks below run.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking Room uses to tell observers of Device, Run or Reading that rows
        // changed.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops Room's FTS content-sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column gives the name, SQL type, NOT NULL flag, position in the primary key (0 when
        // not part of it) and default text. id is primary key position 1, and the capacity of 17
        // matches the 17 Device columns.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(17);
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
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(db, "Device");
        // The expected description is compared with what TableInfo.read finds in the file. The
        // first table that differs ends the check with a failure that shows both, so Run and
        // Reading are never examined after a Device mismatch.
        if (! _infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.talvalix.planarinfinity.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsRun = new HashMap<String, TableInfo.Column>(31);
        _columnsRun.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRun.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // A Run inserted without a version gets 16; this default must stay equal to the DEFAULT 16
        // in createAllTables or this table fails validation.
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
        final HashSet<TableInfo.ForeignKey> _foreignKeysRun = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE and ON UPDATE actions, then the
        // child and parent column lists; both actions are NO ACTION, as in the CREATE TABLE text.
        _foreignKeysRun.add(new TableInfo.ForeignKey("Device", "NO ACTION", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRun = new HashSet<TableInfo.Index>(2);
        // The Index arguments are name, unique flag, columns and sort orders; neither Run index is
        // unique, so many runs may share a device or a project.
        _indicesRun.add(new TableInfo.Index("deviceId_index", false, Arrays.asList("deviceId"), Arrays.asList("ASC")));
        _indicesRun.add(new TableInfo.Index("Run_statistics_project", false, Arrays.asList("project", "statistics"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRun = new TableInfo("Run", _columnsRun, _foreignKeysRun, _indicesRun);
        final TableInfo _existingRun = TableInfo.read(db, "Run");
        if (! _infoRun.equals(_existingRun)) {
          return new RoomOpenHelper.ValidationResult(false, "Run(com.talvalix.planarinfinity.Run).\n"
                  + " Expected:\n" + _infoRun + "\n"
                  + " Found:\n" + _existingRun);
        }
        final HashMap<String, TableInfo.Column> _columnsReading = new HashMap<String, TableInfo.Column>(8);
        _columnsReading.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("runId", new TableInfo.Column("runId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("active", new TableInfo.Column("active", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("step", new TableInfo.Column("step", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("annotation", new TableInfo.Column("annotation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("longitudinalDegrees", new TableInfo.Column("longitudinalDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReading.put("transverseDegrees", new TableInfo.Column("transverseDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReading = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysReading.add(new TableInfo.ForeignKey("Run", "NO ACTION", "NO ACTION", Arrays.asList("runId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesReading = new HashSet<TableInfo.Index>(2);
        _indicesReading.add(new TableInfo.Index("runId_index", false, Arrays.asList("runId"), Arrays.asList("ASC")));
        _indicesReading.add(new TableInfo.Index("runId_timeStamp", false, Arrays.asList("runId", "timeStamp"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoReading = new TableInfo("Reading", _columnsReading, _foreignKeysReading, _indicesReading);
        final TableInfo _existingReading = TableInfo.read(db, "Reading");
        if (! _infoReading.equals(_existingReading)) {
          // The message names the Step class because that entity is stored in the Reading table.
          return new RoomOpenHelper.ValidationResult(false, "Reading(com.talvalix.planarinfinity.Step).\n"
                  + " Expected:\n" + _infoReading + "\n"
                  + " Found:\n" + _existingReading);
        }
        // Reached only when all three tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5135545934be3385b5971a25b8c49754", "1a824dc882984db7fbfc2aa801910467");
    // configuration.name is the value buildDatabase passed to Room.databaseBuilder, the absolute
    // path of the chosen file, so the helper opens that file and not one in the default databases
    // folder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty; the three names listed are
    // the tables whose changes observers can hear about.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device","Run","Reading");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, as buildDatabase allows
    // them.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign key checks to commit, so a delete does not fail while child rows still
      // exist. The children-first order Reading, Run, Device leaves no dangling reference by the
      // end in any case.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Reading`");
      _db.execSQL("DELETE FROM `Run`");
      _db.execSQL("DELETE FROM `Device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs whether or not the deletes succeeded. A full WAL checkpoint writes pending pages into
      // the main file, and VACUUM, which SQLite cannot run inside a transaction, is skipped while
      // a caller's outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room reads this map to learn which converter classes the Data queries need.
    _typeConvertersMap.put(Data.class, Data_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both the spec set and the migration list are empty; at
    // version 1 there is no earlier schema to move from.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public Data getData() {
    // Double-checked locking. The volatile field lets the fast path return an existing instance
    // without taking the lock, and the second null check inside the lock stops two threads from
    // each creating a Data_Impl, so every caller gets the same one.
    if (_data != null) {
      return _data;
    } else {
      synchronized(this) {
        if(_data == null) {
          _data = new Data_Impl(this);
        }
        return _data;
      }
    }
  }
}
