/*
 * A Room DAO over the Run, Reading, Device, Project and Settings tables, plus static helpers that
 * address runs spread across several open databases. Each Data instance is built by
 * writeDatabaseFile and keeps its guestKey, and the static databases map resolves a key to its
 * DAO. A run is addressed as a database key plus a run id, written as "<key>_<id>", which
 * RunAddress and the static loadRun parse. findTracksForRun calls findAllTracks, which runs
 * findTracks on every registered database, tags and sorts the results, and then filters them by
 * sensor presence and marks saved donors.
 */
package com.talvalix.planarinfinity;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.Update;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Dao
abstract class Data {
  /**
   * The text ends inside the WHERE clause with a trailing space, so every user appends "AND ..."
   * conditions. Per-run subqueries give the earliest active reading time, the highest active step
   * and the count of active readings.
   */
  final static String RUN_INDEX_SELECT =
      "SELECT Run.id AS runId, name AS runName, project, surface, section, " +
      "Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, "+
      "address AS runStash, sectionLength, sectionWidth, surveyor, timeZone, " +
      "(SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, "+
      "stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, "+
      "Device.metrics, statistics AS standards, "+
      "rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, device.bluetoothHost, " +
      "(SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount " +
      "FROM Run, Device " +
      "WHERE Device.id = Run.deviceId ";
  /**
   * Lists named runs that have at least one active reading. Passing allRuns as true bypasses the
   * include filter, so excluded runs are listed too.
   */
  final static String RUN_INDEX_QUERY = RUN_INDEX_SELECT +
      "AND Run.name IS NOT NULL AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) " +
      "AND (:allRuns OR include = 1)";
  /**
   * Holds only the select list; getRunLink adds the FROM and WHERE clauses.
   */
  final static String RUN_LINK_SELECT =
      "SELECT Run.id AS runId, name AS runName, project, surface, section, " +
      "Device.bluetoothHost AS deviceName, include";
  /**
   * statistics is a bit mask and a run matches when it shares any bit with :standard. For example,
   * standard 64 matches statistics 65 because 65 & 64 = 64. exceptId leaves one run out.
   */
  final static String FIND_RUNS_IN_SECTION_QUERY = "SELECT * FROM Run " +
      "WHERE 0 != (statistics & :standard) " +
      "AND id != :exceptId " +
      "AND project = :project AND surface = :surface AND section = :section " +
      "AND name IS NOT NULL AND include = 1 " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) " +
      "ORDER BY id";
  /**
   * Unlike most of these queries, this one does not require a name.
   */
  final static String FIND_RUNS_IN_PROJECT_QUERY = "SELECT R.* FROM Run AS R " +
      "WHERE project = :project " +
      "AND R.include = 1 " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1)";
  /**
   * Bit 64 of statistics selects these runs; updateAggregateBit sets and clears that same bit.
   */
  final static String FIND_1155_RUNS_IN_PROJECT_QUERY = "SELECT R.* FROM Run AS R " +
      "WHERE project = :project " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1) " +
      "AND (:allRuns = 1 OR R.include = 1) " +
      "AND (statistics & 64) > 0";
  /**
   * Room binds named parameters by name, so countMatchingActiveRunsSurfacesAndSections and
   * countRunsInSection can share this query with different argument orders.
   */
  final static String COUNT_RUNS_IN_SECTION_QUERY = "SELECT COUNT(*) FROM Run " +
      "WHERE name = :runName AND project = :project AND surface = :surface AND section = :section " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1)";
  final static String GET_LATEST_RUN_QUERY = "SELECT * FROM Run " +
      "WHERE include = 1 " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND runId = Run.id) " +
      "AND name IS NOT NULL ORDER BY Run.id DESC LIMIT 1";
  final static String GET_LATEST_RUN_NAME_QUERY = "SELECT name FROM Run " +
      "WHERE name IS NOT NULL ORDER BY id DESC LIMIT 1";
  /**
   * Returns active readings in insertion (id) order.
   */
  final static String FIND_STEPS_QUERY = "SELECT * FROM Reading " +
      "WHERE runId = :runId AND active = 1 " +
      "ORDER BY id ASC";
  final static String COMPARE_INDEX_SELECT = "SELECT Run.id AS runId, name AS runName, project, surface, section, " +
      "Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, " +
      "address AS runStash";
  final static String COMPARE_INDEX_QUERY = COMPARE_INDEX_SELECT + " " +
      "FROM Run, Device WHERE Device.id = deviceId ";
  /**
   * A run qualifies in one of two ways. It can share the surface and section, have a name, not be
   * :runId and have more than one active reading, so a single-reading run is left out. Or it can
   * be listed in :savedRuns, in which case no other condition applies. runId here is the
   * select-list alias of Run.id.
   */
  final static String FIND_TRACKS_QUERY = COMPARE_INDEX_SELECT + " " +
      "FROM Run, Device WHERE Device.id = deviceId " +
      "AND (((surface = :surface AND section = :section AND name IS NOT NULL " +
        "AND Run.id != :runId AND 1 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND Reading.runId = Run.id))) OR " +
      "runId IN (:savedRuns))" +
      "ORDER BY name ASC";
  /**
   * Joins Run and Device to themselves so that each candidate is compared with the current run
   * (alias Project). Candidates must match its project, surface, section and hardware type, and
   * their step sizes must differ by less than 0.001. The trailing space lets FIND_JOINED_RUNS
   * append more conditions.
   */
  final static String FIND_JOINABLE_RUNS = "SELECT Run.* " +
      "FROM Run, Run AS Project, Device, Device AS ProjectDevice " +
      "WHERE Run.name IS NOT NULL " +
        "AND Run.deviceId = Device.id " +
        "AND Project.id = :currentRunId " +
        "AND Project.deviceId = ProjectDevice.id " +
        "AND Device.hardwareType = ProjectDevice.hardwareType " +
        "AND Run.project = Project.project " +
        "AND Run.surface = Project.surface " +
        "AND Run.section = Project.section " +
        "AND ABS(Run.stepSize - Project.stepSize) < 0.001 ";
  /**
   * Among the given ids, only joinable runs with include = 0 count as joined.
   */
  final static String FIND_JOINED_RUNS = FIND_JOINABLE_RUNS +
      "AND Run.include = 0 " +
      "AND Run.id IN (:runIds) " +
      "ORDER BY Run.id ASC";

  @RawQuery
  abstract Device[] _queryDevices(SupportSQLiteQuery query);
  /**
   * The caller supplies a complete SQL statement, which goes through Room's raw-query path.
   */
  final Device[] queryDevices(String query) {
    return _queryDevices(new SimpleSQLiteQuery(query));
  }
  /**
   * Room fills only the stored columns, so createArms is called on the loaded device before it is
   * returned.
   */
  final Device getDevice(long deviceId) {
    Device device = getDevice_(deviceId);
    device.createArms();
    return device;
  }
  @Query("SELECT * FROM Device WHERE id = :deviceId LIMIT 1")
  abstract Device getDevice_(long deviceId);
  @Insert
  abstract long insertDevice(Device device);
  @Query("SELECT * FROM Device ORDER BY id DESC LIMIT 1")
  abstract Device getLatestDevice();
  @Update
  abstract void updateDevice(Device device);

  @Query("UPDATE Run SET longitudinalGrade = :grade WHERE id = :runId")
  abstract void updateRunDefinedSlope(long runId, double grade);
  @Query("UPDATE Project SET specifiedOverallFlatness = :flatness WHERE title = :project")
  abstract void updateSpecifiedOverallFlatness(String project, int flatness);
  @Query("UPDATE Project SET targetFmin = :fmin, targetFmax = :fmax WHERE title = :project")
  abstract void updateTargetFmin(String project, double fmin, double fmax);
  @Query("UPDATE Project SET specifiedOverallLevelness = :levelness WHERE title = :project")
  abstract void updateSpecifiedOverallLevelness(String project, int levelness);
  @Query("UPDATE Project SET minimumLocalFlatness = :flatness WHERE title = :project")
  abstract void updateMinimumLocalFlatness(String project, int flatness);
  @Query("UPDATE Project SET minimumLocalLevelness = :levelness WHERE title = :project")
  abstract void updateMinimumLocalLevelness(String project, int levelness);

  /**
   * With REPLACE, inserting a record whose primary key already exists overwrites that row instead
   * of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract long insertRunRecord(RunRecord run);
  @Query("SELECT * FROM Run WHERE id = :runId LIMIT 1")
  abstract Run getRunById(long runId);
  /**
   * Returns null when no row has that id. Otherwise loadRecords receives this DAO, so the run
   * loads its related records from the same database.
   */
  final Run loadRun(long runId) {
    Run run = getRunById(runId);
    if (run == null)
      return null;
    run.loadRecords(this);
    return run;
  }
  /**
   * In SQLite, & binds tighter than =, so this keeps only runs whose statistics bit 1 is clear.
   */
  @Query("SELECT id FROM Run WHERE name = :title AND statistics & 1 = 0 LIMIT 1")
  abstract Long getRunIdByTitle(String title);
  @Query("SELECT name FROM Run WHERE id = :runId")
  abstract String getRunName(Long runId);
  // The key is "<databaseKey>_<runId>", or just "<runId>" for the main database.
  static Run loadRun(String fullId) {
    String[] key = Engineering.splitString(fullId, "_");
    if (key.length == 0)
      return null;
    String runId = key[key.length - 1];
    long id = Engineering.safelyParseLong(runId, -1L);
    String databaseKey = key.length > 1 ? key[0] : "";
    Data database = databases.get(databaseKey);
    if (database == null)
      return null;
    return database.loadRun(id);
  }
  /**
   * A nonzero count means a run with that name and active readings already exists in the same
   * project, surface and section. That count includes this run itself if it already carries the
   * name.
   */
  final boolean isRunMatching(RunRecord run, String name) {
    return countMatchingActiveRunsSurfacesAndSections(run.project, run.surface, run.section, name) != 0L;
  }
  @Query(COUNT_RUNS_IN_SECTION_QUERY)
  abstract long countMatchingActiveRunsSurfacesAndSections(String project, String surface, String section, String runName);
  @Query(FIND_RUNS_IN_PROJECT_QUERY)
  abstract Run[] findProjectRuns(String project);

  @Query(FIND_1155_RUNS_IN_PROJECT_QUERY)
  abstract Run[] find1155RunsInProject(String project, boolean allRuns);
  /**
   * Unlike find1155RunsInProject, this ignores include and active readings.
   */
  @Query("SELECT EXISTS(SELECT * FROM Run WHERE project = :project AND (statistics & 64) > 0)")
  abstract boolean projectHas1155Runs(String project);

  @Query(COUNT_RUNS_IN_SECTION_QUERY)
  abstract int countRunsInSection(String runName, String project, String surface, String section);
  @Insert
  abstract long insertStep(Step step);
  @Query("DELETE FROM Reading WHERE id = :stepId")
  abstract void removeStep(long stepId);

  @Update
  abstract void updateRunRecord(RunRecord run);
  @Query("UPDATE Run SET address = :stash WHERE id = :runId")
  abstract void putRunStash(long runId, String stash);
  @Query("UPDATE Run SET project = :newName WHERE project = :oldName")
  abstract void updateAllProjectNames(String oldName, String newName);
  @Query("UPDATE Run SET surface = :name WHERE id IN (:runIds)")
  abstract void updateSurfaceName(List<Long> runIds, String name);
  @Query("UPDATE Run SET section = :name WHERE id IN (:runIds)")
  abstract void updateSectionName(List<Long> runIds, String name);
  @Query("UPDATE Run SET project = :name WHERE id IN (:runIds)")
  abstract void updateProjectName(List<Long> runIds, String name);
  @Query("UPDATE Run SET name = :name WHERE id = :runId")
  abstract void updateRunName(long runId, String name);
  /**
   * The subqueries read the given run's current project and surface, so every run on that surface
   * in that project is renamed.
   */
  @Query("UPDATE Run SET surface = :newName " +
      "WHERE project = (SELECT project FROM Run WHERE id = :runId) " +
      "AND surface = (SELECT surface FROM Run WHERE id = :runId)")
  abstract void updateAllSurfaceNames(long runId, String newName);
  /**
   * Only runs with active readings are renamed.
   */
  @Query("UPDATE Run SET section = :newName " +
      "WHERE project = :project AND surface = :surface AND section = :oldName " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract void updateAllSectionNames(String project, String surface, String oldName, String newName);
  @Query("UPDATE Run SET sectionLength = :length " +
      "WHERE project = :project AND surface = :surface AND section = :section " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract void updateSectionLength(String project, String surface, String section, double length);
  @Query("UPDATE Run SET sectionWidth = :width " +
      "WHERE project = :project AND surface = :surface AND section = :section " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract void updateSectionWidth(String project, String surface, String section, double width);
  /**
   * Applies only when this run's width is 0 and it has active readings. It copies the width of the
   * lowest-id run in the same project, surface and section that has a nonzero width and active
   * readings.
   */
  @Query("UPDATE Run SET sectionWidth = (" +
      "SELECT sectionWidth FROM Run AS S " +
      "WHERE S.project = Run.project " +
      "AND S.surface = Run.surface " +
      "AND S.section = Run.section " +
      "AND 0 <> S.sectionWidth " +
      "AND S.sectionWidth <> Run.sectionWidth " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = S.id AND active = 1) " +
      "ORDER BY id ASC LIMIT 1) " +
      "WHERE id = :runId " +
      "AND sectionWidth = 0 " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract void updateSectionDimensions(long runId);
  @Query("UPDATE Run SET annotation = :annotation " +
      "WHERE id = :runId")
  abstract void updateAnnotation(long runId, String annotation);
  @Query("UPDATE Run SET include = :include " +
      "WHERE id = :runId")
  abstract void updateInclude(long runId, boolean include);
  @Query("UPDATE Run SET detectSlopeDefects = :detect " +
      "WHERE id = :runId")
  abstract void updateDetectSlopeDefects(long runId, boolean detect);
  /**
   * Setting include ORs in bit 64 and clearing it ANDs with ~64; for example, statistics 3 becomes
   * 67 and then returns to 3. Other bits are untouched.
   */
  @Query("UPDATE Run SET statistics = CASE WHEN :include THEN (statistics | 64) ELSE (statistics & ~64) END " +
      "WHERE id = :runId")
  abstract void updateAggregateBit(long runId, boolean include);
  /**
   * Updates every run recorded with this device, not just one run.
   */
  @Query("UPDATE Run " +
      "SET longitudinalRunModelOffset = :armBaseLength, " +
      "longitudinalRunModelDensity = :sensorLinearDensity " +
      "WHERE deviceId = :deviceId")
  abstract void updateDeviceLongitudinalBase(long deviceId, double armBaseLength, double sensorLinearDensity);

  @Query("UPDATE Run " +
      "SET transverseRunModelOffset = :armBaseLength, " +
      "transverseRunModelDensity = :sensorLinearDensity " +
      "WHERE deviceId = :deviceId")
  abstract void updateDeviceTransverseBase(long deviceId, double armBaseLength, double sensorLinearDensity);

  @Query("UPDATE Run " +
      "SET longitudinalBias = :bias " +
      "WHERE id = :runId")
  abstract void updateLongitudinalBias(long runId, double bias);

  /**
   * Copies the device's topBeamHeight into the run only when the stored value is 0 or 1 and the
   * run has active readings. Any other value is kept.
   */
  @Query("UPDATE Run SET rackingTopBeamHeight = (" +
      "SELECT topBeamHeight FROM Device WHERE Run.deviceId = Device.id) " +
      "WHERE id = :runId " +
      "AND (rackingTopBeamHeight = 0 OR rackingTopBeamHeight = 1) " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract void update1155Values(long runId);

  @Deprecated
  @Query("SELECT * FROM Run WHERE project = :title ORDER BY id DESC LIMIT 1")
  abstract Run getProjectOld(String title);
  /**
   * When several rows share a title, the one with the newest revisionTime wins.
   */
  @Query("SELECT * FROM Project WHERE title = :title ORDER BY revisionTime DESC LIMIT 1")
  abstract Project getProject(String title);
  @Query("SELECT title FROM Project WHERE title = :title ORDER BY revisionTime DESC LIMIT 1")
  abstract String getProjectByTitle(String title);
  @Query("SELECT * FROM Project WHERE id = :projectId LIMIT 1")
  abstract Project getProjectById(long projectId);
  @Query("SELECT * FROM Project ORDER BY id DESC LIMIT 1")
  abstract Project getLatestProject();
  @Query(FIND_RUNS_IN_SECTION_QUERY)
  abstract Run[] findRunsInSection(int standard, String project, String surface, String section, long exceptId);
  @Query("SELECT * FROM Run WHERE id = :runId LIMIT 1")
  abstract Run getActiveRun(String runId);
  @Query(FIND_STEPS_QUERY)
  abstract Step[] findSteps(long runId);
  final Step[] querySteps(String query) {
    return _querySteps(new SimpleSQLiteQuery(query));
  }
  @RawQuery
  abstract Step[] _querySteps(SupportSQLiteQuery query);
  final Run[] queryRuns(String query) {
    return _queryRuns(new SimpleSQLiteQuery(query));
  }
  @RawQuery
  abstract Run[] _queryRuns(SupportSQLiteQuery query);

  @Query(GET_LATEST_RUN_QUERY)
  abstract Run getLatestIncludedActiveRun();
  @Query(GET_LATEST_RUN_NAME_QUERY)
  abstract String getLatestRunName();

  @Query(RUN_LINK_SELECT + " FROM Run, Device WHERE deviceId = Device.id AND Run.id = :runId")
  abstract RunLink getRunLink(long runId);
  @Query("SELECT stash FROM Settings ORDER BY id DESC limit 1")
  abstract String getSettingsStash();
  /**
   * Each call appends a row, and getSettingsStash reads the highest id, so the latest write wins.
   */
  @Query("INSERT INTO Settings (stash) VALUES(:stash)")
  abstract void putSettingsStash(String stash);

  @Query(RUN_INDEX_QUERY)
  abstract RunIndex[] findRunIndex(boolean allRuns);
  /**
   * Limits results to the active run's project; unlike findRunIndex there is no include filter.
   */
  @Query(RUN_INDEX_SELECT + "AND project " +
      "= (SELECT project FROM Run WHERE id = :activeRunId) AND Run.name IS NOT NULL " +
      "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)")
  abstract RunIndex[] findRunIndicesInProject(Long activeRunId);
  @Query(FIND_TRACKS_QUERY)
  abstract CompareIndex[] findTracks(String surface, String section, long runId, List<Long> savedRuns);
  /**
   * Pairs a database key with a run id, using -1 as the id when there is no run.
   */
  static class RunAddress {
    final String databaseKey;
    final long runId;
    /**
     * Parses the string the same way as the static loadRun, and an empty split gives id -1.
     */
    RunAddress(String fullKey) {
      String[] key = Engineering.splitString(fullKey, "_");
      if (key.length == 0) {
        databaseKey = "";
        runId = -1;
      } else {
        String runIdStr = key[key.length - 1];
        databaseKey = key.length > 1 ? key[0] : "";
        runId = Engineering.safelyParseLong(runIdStr, -1L);
      }
    }
    RunAddress(String databaseKey, long runId) {
      this.databaseKey = databaseKey;
      this.runId = runId;
    }
    RunAddress(Run run) {
      if (run == null) {
        this.databaseKey = "";
        this.runId = -1;
      } else {
        // Takes the key from the run's analytics source, falling back to "" when analytics or its
        // source is null.
        this.databaseKey = run.analytics == null || run.analytics.sauce == null ? "" : run.analytics.sauce.guestKey;
        this.runId = run.id;
      }
    }
    RunAddress(RunLink link) {
      this.databaseKey = link.sourceDatabase;
      this.runId = link.runId;
    }
    Run loadRun() {
      Data database = databases.get(databaseKey);
      if (database == null)
        return null;
      return database.loadRun(runId);
    }
    /**
     * Inverse of the string constructor: key "abc" with id 42 gives "abc_42", and an empty key
     * gives just "42".
     */
    String getRunKey() {
      String str = "" + runId;
      if (!databaseKey.isEmpty())
        str = databaseKey + "_" + str;
      return str;
    }
  }
  /**
   * Entries with id -1 are dropped. The remaining ids are grouped per key in input order, and
   * duplicates are kept.
   */
  static Map<String, List<Long>> groupRunIdsByDatabase(RunAddress[] runs) {
    Map<String, List<Long>> byDatabase = new HashMap<>();
    for (RunAddress pair : runs) {
      String databaseKey = pair.databaseKey;
      Long runId = pair.runId;
      if (runId != -1)
        byDatabase.computeIfAbsent(databaseKey, k -> new ArrayList<>()).add(runId);
    }
    return byDatabase;
  }
  /**
   * Each registered database is queried with its own saved ids only, which keeps ids from
   * different databases apart.
   */
  static CompareIndex[] findAllTracks(Run run, String[] savedRuns) {
    List<CompareIndex> indexList = new ArrayList<>();
    RunAddress[] runs = new RunAddress[savedRuns.length];
    for (int i = 0; i < savedRuns.length; i++)
      runs[i] = new RunAddress(savedRuns[i]);
    Map<String, List<Long>> byDatabase = groupRunIdsByDatabase(runs);
    for (Map.Entry<String, Data> dataEntry : databases.entrySet()) {
      Data database = dataEntry.getValue();
      String guestKey = dataEntry.getKey();
      // Exclude the run itself only in the database it came from.
      long testId = run.analytics.sauce.guestKey.equals(guestKey) ? run.id : -1L;
      // Even if the map key matches, the run is excluded only when the database's own guestKey
      // also equals the run's key.
      if (!run.analytics.sauce.guestKey.equals(database.guestKey))
        testId = -1L;
      // Databases with no saved ids still get a list, so the IN clause is always bound.
      List<Long> someRuns = byDatabase.computeIfAbsent(guestKey, k -> new ArrayList<>());
      CompareIndex[] someIndices = database.findTracks(run.surface, run.section, testId, someRuns);
      // Each result is tagged with its source key so runKeysMatch can compare it later.
      for (CompareIndex index : someIndices)
        index.sourceDatabase = guestKey;
      indexList.addAll(Arrays.asList(someIndices));
    }
    // List.sort is stable, so after the second sort the names sharing the most leading characters
    // with the run's name come first, and ties stay in case-insensitive name order. For example,
    // for run "B12", "B13" (2 shared) sorts before "A12" (0 shared).
    indexList.sort(Comparator.comparing(a -> a.runName.toLowerCase()));
    indexList.sort(commonLeadingCharactersComparator(run));
    return indexList.toArray(new CompareIndex[0]);
  }
  private static Comparator<CompareIndex> commonLeadingCharactersComparator(Run run) {
    // Negating the count turns comparingInt's ascending order into descending.
    return Comparator.comparingInt(a -> -Engineering.countCommonLeadingCharacters(run.name, a.runName));
  }
  static CompareIndex[] findTracksForRun(Run run) {
    // A candidate is kept when both it and the run have a longitudinal sensor, or when the run has
    // a transverse arm and the candidate has a transverse sensor.
    boolean hasLongitudinalSensor = run.longitudinalRunArm.hasSensor();
    boolean hasTransverseArm = run.device.hasTransverseArm();
    String[] savedDonorIds = run.getSavedDonorIDs();
    CompareIndex[] allTracks = findAllTracks(run, savedDonorIds);
    List<CompareIndex> tracks = new ArrayList<>(allTracks.length);
    for (CompareIndex index : allTracks) {
      // A fresh device is given the candidate's stash and transverse sensor fields so its arms can
      // be asked whether they carry sensors.
      Device device = new Device(Device.HardwareType.Profileograph);
      device.deviceStash = index.deviceStash;
      device.transverseSensor = index.transverseSensor;
      boolean indexHasLongitudinalSensor = device.longitudinalArm.hasSensor();
      boolean indexHasTransverseSensor = device.transverseArm.hasSensor();
      if (hasLongitudinalSensor && indexHasLongitudinalSensor || hasTransverseArm && indexHasTransverseSensor) {
        // Saved donors get a check mark; donors already joined into this run get a bandage.
        if (Arrays.stream(savedDonorIds).anyMatch(id -> runKeysMatch(index, id))) {
          Long recipientId = Engineering.getLong(index.runStash, "join_recipient_run_id");
          index.marker = "\u2714";
          // The null check comes first because comparing the boxed Long with run.id unboxes it.
          if (recipientId != null && recipientId == run.id)
            index.marker = "\ud83e\ude79";
        }
        tracks.add(index);
      }
    }
    return tracks.toArray(new CompareIndex[0]);
  }
  /**
   * A match needs both the database key and the id, since ids repeat across databases.
   */
  private static boolean runKeysMatch(CompareIndex index, String id) {
    RunAddress address = new RunAddress(id);
    return address.databaseKey.equals(index.sourceDatabase) && address.runId == index.runId;
  }
  @Query(Device.DEVICES_IN_PROJECT_QUERY)
  abstract Device[] findDevicesInProject(String project);
  @Query(Device.FIND_BLUETOOTH_SIGNATURES)
  abstract String[] findBluetoothSignatures();
  @Query(Run.COUNT_SECTIONS_IN_SURFACES_QUERY)
  abstract int countSectionsInSurfaces(String project, String surface, String section);
  @Query(Run.COUNT_SURFACES_IN_PROJECT_QUERY)
  abstract int countSurfacesInProject(String project, String surface);
  @Query(FIND_JOINED_RUNS)
  abstract Run[] findJoinedRuns(long currentRunId, List<Long> runIds);

  /**
   * Holds the registry shared by all static helpers. Insertion order sets the order in which
   * findAllTracks queries databases before sorting.
   */
  static LinkedHashMap<String, Data> databases = new LinkedHashMap<>(1);
  /**
   * Holds the key this DAO is registered under, which findAllTracks compares with the run's own
   * key.
   */
  String guestKey;
  DatabaseBuilder databaseBuilder;

  /**
   * Opens a Room database stored in a file named after accountId inside the data folder.
   * Main-thread queries are allowed, so DAO calls run synchronously on the caller's thread. The
   * returned DAO is not added to databases here.
   */
  public static Data writeDatabaseFile(Context context, String accountId) {
    File folder = getDataFolder(context);
    File file = new File(folder, accountId);
    String databaseName = file.getAbsolutePath();
    RoomDatabase.Builder<DatabaseBuilder> databasebuilder = Room.databaseBuilder(context, DatabaseBuilder.class, databaseName).allowMainThreadQueries();
    databasebuilder.build();
    DatabaseBuilder tableScheme = databasebuilder.build();
    String databaseKey = accountId;
    Data database = tableScheme.getData();
    database.guestKey = databaseKey;
    database.databaseBuilder = tableScheme;
    return database;
  }
  /**
   * getExternalFilesDir returns null when external storage is unavailable, in which case the app's
   * internal data directory is used.
   */
  public static File getDataFolder(Context context) {
    File folder = context.getExternalFilesDir(null);
    if (folder == null)
      folder = context.getDataDir();
    return folder;
  }
}
