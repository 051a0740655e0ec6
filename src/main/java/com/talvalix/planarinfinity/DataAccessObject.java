/*
 * Reads and writes survey runs, devices, readings (steps), projects and per-section settings kept
 * in SQLite databases opened through Room. Static helpers search every database registered in the
 * shared databases map, in insertion order, and tag each result with its database key so that
 * later record loads go back to the same file. Instance methods each act on one database, and the
 * final query wrappers pass raw SQL through as a SimpleSQLiteQuery. writeDatabaseFile opens a
 * database file under the app's data folder and returns its accessor, and the string constants at
 * the end hold SQL with :name parameters.
 */
package com.talvalix.planarinfinity;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One accessor per open database file; static members act on all registered accessors through the
 * databases map and SurveyState.app.
 */
abstract class DataAccessObject {

    static final String HOST_DATABASE_KEY = "";

    static DataAccessObject hostDatabase;
    // Open databases by key, in insertion order; the key is copied to each loaded run as its databaseKey.
    static LinkedHashMap<String, DataAccessObject> databases = new LinkedHashMap<>(1);

    /**
     * Room database this accessor was obtained from, set by writeDatabaseFile after getData
     * returns.
     */
    DatabaseBuilder databaseBuilder;

    /**
     * Returns null when no device has this id; createArms is called only on a device that was
     * found, so callers never get a device without its arms built.
     */
    final Device getDevice(long id) {
        Device device = getDevice_(id);
        if (device != null)
            device.createArms();
        return device;
    }

    abstract Device[] findDevicesInProject(String projectName);

    abstract void updateMinimumLocalValueFloorFlatness(String projectName, int floor);
    abstract void updateMinimumLocalValueFloorLevelness(String projectName, int floor);

    abstract Long getIdByRunTitle(String runTitle);
    abstract String getProjectByProjectReportTitle(String projectReportTitle);
    /**
     * Asks each database in insertion order and returns the first non-null project name, so if two
     * databases know the same title, the earlier-registered one wins; returns null if none match.
     */
    static String getProjectNameByTitleInAnyDatabase(String projectReportTitle) {
        for (DataAccessObject dao : databases.values()) {
            String answer = dao.getProjectByProjectReportTitle(projectReportTitle);
            if (answer != null)
                return answer;
        }
        return null;
    }

    /**
     * Tries databases in insertion order; a database that knows the title but returns no active
     * run for that id is skipped, and the search goes on to the next database.
     */
    static Run getRunByTitleInAnyDatabase(String title) {
        Run run;
        for (Map.Entry<String, DataAccessObject> entry : databases.entrySet()) {
            DataAccessObject dao = entry.getValue();
            Long id = dao.getIdByRunTitle(title);
            if (id != null) {
                // The id is turned into a string by concatenation because getActiveRun takes its
                // id as a String.
                run = dao.getActiveRun("" + id);
                if (run != null) {
                    // Records are loaded from the same database key the run was found in.
                    run.loadRecords(entry.getKey());
                    return run;
                }
            }
        }
        return null;
    }

    /**
     * The SQL is wrapped with no bind arguments, so it must be complete, literal text; the same
     * holds for queryRuns and querySteps.
     */
    final Device[] queryDevices(String sql) {
        SupportSQLiteQuery query = new SimpleSQLiteQuery(sql);
        return _queryDevices(query);
    }

    abstract Device[] _queryDevices(SupportSQLiteQuery query);

    abstract RunIndex[] findRunIndicesInProject(Long id);
    abstract long countMatchingActiveRunsSurfacesAndSections(String project, String surface, String section, String name);
    /**
     * The section filter is passed as the name argument of the count query; any count other than
     * zero counts as a match.
     */
    final boolean isRunMatching(RunRecord run, String sectionFilter) {
        return countMatchingActiveRunsSurfacesAndSections(run.project, run.surface, run.section, sectionFilter) != 0;
    }
    /**
     * Builds one array per database that answers. A database whose findRunIndex throws
     * IllegalStateException is left out entirely, so the list can be shorter than the number of
     * databases, and positions in it need not line up with map order.
     */
    static List<RunIndex[]> findAllRunIndices(boolean aggregate) {
        List<RunIndex[]> indexArrays = new ArrayList<>(databases.size());
        for (Map.Entry<String, DataAccessObject> entry : databases.entrySet()) {
            RunIndex[] indices;
            try {
                // The try also covers the key-tagging loop, so an exception raised partway through
                // drops that whole database rather than adding a partly tagged array.
                indices = entry.getValue().findRunIndex(aggregate);
                for (RunIndex run : indices)
                    run.databaseKey = entry.getKey();
            } catch (IllegalStateException datafault) {
                continue;
            }
            indexArrays.add(indices);
        }
        return indexArrays;
    }

    /**
     * Collects the matching runs from all databases into one array. Each run's records are loaded
     * from the database it came from before the run is added.
     */
    static Run[] findAllProjectRuns(String projectName) {
        List<Run> runs = new ArrayList<>();
        for (Map.Entry<String, DataAccessObject> entry : databases.entrySet()) {
            Run[] databaseRuns = entry.getValue().findProjectRuns(projectName, entry.getKey());
            for (Run run : databaseRuns)
                run.loadRecords(entry.getKey());
            runs.addAll(Arrays.asList(databaseRuns));
        }
        return runs.toArray(new Run[0]);
    }

    abstract RunIndex[] findRunIndex(boolean aggregate);
    abstract Run getLatestIncludedActiveRun();
    abstract Run[] findProjectRuns(String projectName, String databaseKey);
    abstract boolean projectHas1155Runs(String projectName);
    /**
     * Returns an empty array when the key names no open database or runSource is null. Otherwise
     * runs in the same project, surface and section as runSource are found, and each run reloads
     * its records with the whole result array passed in.
     */
    static Run[] findAndLoadSectionRuns(String databaseKey, int standard, Run runSource, long runId, boolean loadAllSurfaceRuns) {
        DataAccessObject db = databases.get(databaseKey);
        if (db == null)
            return new Run[0];
        Run[] runs = new Run[0];
        if (runSource != null) {
            runs = db.findSectionRuns(standard, runSource.project, runSource.surface, runSource.section, runId, loadAllSurfaceRuns);
            for (Run run : runs) {
                run.reloadRecords(databaseKey, runs);
            }
        }
        return runs;
    }

    abstract Run[] findSectionRuns(int standard, String projectName, String surfaceName, String sectionName, long runId, boolean loadAllSurfaceRuns);
    abstract Run[] findRunsInProject(String projectName, boolean loadAllSurfaceRuns);
    abstract Run[] findSurfaceRuns(String project, String surface);
    abstract Run[] findJoinedRuns(long currentRunId, List<Long> listRunIds);

    abstract void putDeviceStash(long deviceId, String jsonStash);

    final Run[] queryRuns(String sql) {
        SupportSQLiteQuery query = new SimpleSQLiteQuery(sql);
        return _queryRuns(query);
    }

    abstract Run[] _queryRuns(SupportSQLiteQuery query);

    abstract void updateRunAggregateBit(long runId, boolean aggregate);
    abstract void updateRunStandard(long runId, int standard);

    abstract boolean doesRunExist(long id);
    abstract int countSectionRuns(String runName, String project, String surface, String section);
    abstract int countProjectSurfaces(String projectName, String surfaceName);
    abstract int countSurfacesSections(String project, String surface, String section);

    abstract boolean doesDeviceExist(long id);
    abstract String getRunName(Long runId);
    abstract Run getProjectByName(String name);
    abstract Project getProjectById(long id);
    abstract Project getLatestProject();
    abstract Run getRunById(long id);
    abstract RunLink getRunLink(long runId);
    abstract CompareIndex[] findTracks(int hardwareType, String surface, String section, long runId, List<Long> activeRuns);
    abstract Device getLatestDevice();
    abstract String getSettingsStash();
    abstract void putSettingsStash(String stash);
    abstract Step[] findSteps(long runId);
    @Deprecated
    abstract Step[] findStepsOld(long runId);

    final Step[] querySteps(String sql) {
        SupportSQLiteQuery query = new SimpleSQLiteQuery(sql);
        return _querySteps(query);
    }

    abstract Step[] _querySteps(SupportSQLiteQuery query);

    abstract Step[] findAllStepsForRun(long runId);
    abstract boolean hasProjectRecords();

    abstract void updateRunDefinedSlope(long runId, double definedSlope);
    abstract void setProjectStandards(String projectName, int standards);
    abstract String getLatestRunName();
    abstract String[] findBluetoothSignatures();
    abstract SectionStash getSectionStash(String project, String surface, String section);

    /**
     * getExternalFilesDir can return null when external storage is not available; the app's
     * internal data directory is then used instead.
     */
    static File getDataFolder() {
        File dataFolder = SurveyState.app.getExternalFilesDir(null);
        if (dataFolder == null)
            dataFolder = SurveyState.app.getDataDir();
        return dataFolder;
    }

    /**
     * The database file is created or opened under getDataFolder using the given file name.
     */
    static DataAccessObject writeDatabaseFile(String fileName) {
        File dataFolder = DataAccessObject.getDataFolder();
        String path = new File(dataFolder, fileName).getAbsolutePath();
        // allowMainThreadQueries lets every DAO call run on the UI thread without Room throwing.
        RoomDatabase.Builder<DatabaseBuilder> builder = Room.databaseBuilder(SurveyState.app, DatabaseBuilder.class, path)
                .allowMainThreadQueries();
        builder.build();
        // The built database is kept on the returned accessor so the accessor holds on to its Room
        // database.
        DatabaseBuilder factory = builder.build();
        DataAccessObject dao = factory.getData();
        dao.databaseBuilder = factory;
        return dao;
    }

    abstract void updateRunName(long runId, String runName);
    abstract void updateSurfaceName(List<Long> runIds, String surfaceName);
    abstract void updateSectionName(List<Long> runIds, String sectionName);
    abstract void updateProjectName(List<Long> runIds, String projectName);
    abstract void moveStepsToRun(long sourceRunId, long firstStepId, long destinationRunId);
    abstract void removeStep(long stepId);
    abstract long insertDevice(Device device);
    abstract long insertRunRecord(RunRecord rr);
    abstract long insertStep(Step step);
    abstract Run getActiveRun(String runId);
    abstract Device getDevice_(long deviceId);
    abstract void updateStash(long runId, String stash);
    abstract void updateAggregate(long runId, boolean include);
    abstract void putRunStash(long runId, String jsonStash);
    abstract void updateSectionLength(String projectName, String surfaceName, String sectionName, double length);
    abstract void updateSectionWidth(String projectName, String surfaceName, String sectionName, double width);
    abstract void updateRackingTopBeamHeight(long runId, double rttbHeight);
    abstract void updateSideShift(long runId, boolean flag);
    abstract void updateDetectSlopeDefects(long runId, boolean flag);
    abstract void updateDevice(Device device);
    abstract void updateDeviceZeroOffset(long id, double longitudinalOffset, double transverseOffset);
    abstract void updateDeviceLongitudinalBase(long id, double longitudinalBase, double longitudinalOffset);
    abstract void updateDeviceTransverseBase(long id, double transverseBase, double transverseOffset);
    abstract void updateMinimumFmin(String projectName, double longitudinalTargetFmin, double transverseTargetFmin);

    abstract void updateRunRecord(RunRecord rr);

    abstract void deleteProjectSteps(String projectName);

    abstract void updateAllProjectNames(String oldProjectName, String newProjectName);
    abstract void updateAllSurfaceNames(long projectId, String newSurfaceName);
    abstract void updateAllSectionNames(String projectName, String surfaceName, String oldName, String newName);

    abstract void updateSpecifiedOverallValueFloorFlatness(String projectName, int value);
    abstract void updateSpecifiedOverallValueFloorLevelness(String projectName, int value);

    abstract void propagate1155Specs(String projectName, int flatnessSpecifiedOverallValueFloor, int levelnessSpecifiedOverallValueFloor, int flatnessLocalValueFloor, int levelnessLocalValueFloor);

    abstract void updateStepDistance(long stepId, double distance_mm);
    abstract void updateStepSize(long runId, double stepSize);

    /**
     * Reads the threshold from the first section stash for the run's section across all databases;
     * with no stash, a built-in JSON supplying 4.0 is parsed instead, and 4.0 is also passed as
     * the default when the key is missing.
     */
    static double getContourElevationThreshold(Run run) {
        SectionStash src = getFirstSectionStash(run.project, run.surface, run.section);
        String json = src != null
                ? src.json
                : "{\"Isopleth Elevation Threshold\":4.0}";
        JSONObject master = Engineering.createJSONObject(json);
        return Engineering.getDouble(master, "Isopleth Elevation Threshold", 4.0d);
    }
    /**
     * Picks, across all databases, the stash with the smallest sectionId. For example, a sectionId
     * of 7 in the first database and 3 in the second returns the second. Because the test is
     * strict, a tie keeps the stash from the earlier database. The returned stash has dao set to
     * the database it came from.
     */
    static SectionStash getFirstSectionStash(String project, String surface, String section) {
        SectionStash firstStash = null;
        for (DataAccessObject dao : DataAccessObject.databases.values()) {
            SectionStash stash = dao.getSectionStash(project, surface, section);
            if (stash != null && (firstStash == null || firstStash.sectionId > stash.sectionId)) {
                firstStash = stash;
                stash.dao = dao;
            }
        }
        return firstStash;
    }
    /**
     * Same selection as the overload above, but project, surface and section come from the project
     * that the RunHandle decodes from the signature; returns null when no project is found.
     */
    static SectionStash getFirstSectionStash(String encodedSignature) {
        RunHandle handle = new RunHandle(encodedSignature);
        Project project = handle.getProject();
        if (project == null) {
            return null;
        }

        SectionStash firstStash = null;
        for (DataAccessObject dao : DataAccessObject.databases.values()) {
            SectionStash stash = dao.getSectionStash(project.project, project.surface, project.section);
            if (stash != null && (firstStash == null || firstStash.sectionId > stash.sectionId)) {
                firstStash = stash;
                stash.dao = dao;
            }
        }
        return firstStash;
    }

    /**
     * Row shape for run index queries. Subqueries give the earliest active reading time, the
     * highest active step and the active reading count, and aliases rename stored columns to the
     * names the index fields use. This form has no filters beyond the Run–Device join, so callers
     * append their own conditions.
     */
    static final String RUN_INDEX_SELECT =
            "SELECT Run.id AS runId, name AS runName, project, surface, section, " +
            "Device.bluetoothHost AS deviceName, " +
            "include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, " +
            "sectionLength, sectionWidth, " +
            "surveyor, timeZone, " +
            "(SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, " +
            "stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, " +
            "Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, " +
            "device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount " +
            "FROM Run, Device WHERE Device.id = Run.deviceId ";
    /**
     * Same columns as RUN_INDEX_SELECT, but keeps only named runs with at least one active
     * reading. When :allRuns is false, only runs with include = 1 are kept.
     */
    static final String RUN_INDEX_QUERY =
            "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, " +
            "include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, " +
            "sectionLength, sectionWidth, " +
            "surveyor, timeZone, " +
            "(SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, " +
            "stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, " +
            "Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, " +
            "device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount " +
            "FROM Run, Device WHERE Device.id = Run.deviceId AND Run.name IS NOT NULL AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) " +
            "AND (:allRuns OR include = 1)";
    /**
     * Included, named runs of a project that have active readings. The device test keeps runs
     * whose device bluetoothHost equals :preferDevice, and the OR'd literal comparison lets a
     * caller switch that test off.
     */
    static final String FIND_PROJECT_RUNS_QUERY =
            "SELECT R.* FROM Run AS R " +
            "WHERE project = :project " +
            "AND R.name IS NOT NULL " +
            "AND R.include = 1 " +
            "AND ((SELECT bluetoothHost FROM Device WHERE Device.id = deviceId) = :preferDevice OR '' = :preferDevice) " +
            "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1)";
    /**
     * Unlike FIND_PROJECT_RUNS_QUERY, there is no device test, and excluded runs are returned when
     * :allRuns is 1.
     */
    static final String FIND_1155_PROJECT_RUNS_QUERY =
            "SELECT R.* FROM Run AS R " +
            "WHERE project = :project " +
            " AND name IS NOT NULL " +
            "AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = R.id AND active = 1) " +
            "AND (:allRuns = 1 OR R.include = 1) ";
    /**
     * Returns every named run of the project, with no include or active-reading filter.
     */
    static final String FIND_ALL_PROJECT_RUNS_QUERY =
            "SELECT R.* FROM Run AS R " +
            "WHERE project = :project " +
            "AND R.name IS NOT NULL ";
    /**
     * A :standard of 0 matches any run; otherwise the run's statistics bits must share at least
     * one bit with it. For example, standard 2 with statistics 3 gives 3 & 2 = 2, so the run
     * matches, while statistics 1 gives 0, so it is dropped. The run with id :exceptId is always
     * left out, and rows come in id order.
     */
    static final String FIND_SECTION_RUNS_QUERY =
            "SELECT * FROM Run " +
            "WHERE (:standard = 0 OR 0 != (statistics & :standard)) " +
            "AND id != :exceptId " +
            "AND project = :project " +
            "AND surface = :surface " +
            "AND section = :section " +
            "AND name IS NOT NULL " +
            "AND (:allRuns = 1 OR include = 1) " +
            "AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) " +
            "ORDER BY id";
    /**
     * Included, named runs with active readings on one surface, across all its sections, in id
     * order.
     */
    static final String FIND_SURFACE_RUNS_QUERY =
            "SELECT * FROM Run " +
            "WHERE project = :project " +
            "AND surface = :surface " +
            "AND name IS NOT NULL " +
            "AND include = 1 " +
            "AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1) " +
            "ORDER BY id";
    /**
     * Counts runs in one section that have this exact name and at least one active reading; name =
     * :runName already rules out null names.
     */
    static final String COUNT_SECTION_RUNS_QUERY =
            "SELECT COUNT(*) FROM Run " +
            "WHERE name = :runName " +
            "AND project = :project " +
            "AND surface = :surface " +
            "AND section = :section " +
            "AND 0 < (SELECT COUNT(*) FROM Reading " +
            "WHERE Run.id = runId " +
            "AND active = 1)";
    /**
     * Column list shared by compare and link queries; it has no FROM clause, so it must be
     * followed by one, as COMPARE_INDEX_QUERY does.
     */
    static final String COMPARE_INDEX_SELECT =
            "SELECT Run.id AS runId, name AS runName, " +
            "project, surface, section, " +
            "Device.bluetoothHost AS deviceName, " +
            "include, " +
            "hardwareType, longitudinalSensor AS deviceStash, " +
            "transverseSensor, " +
            "address AS runStash";
    /**
     * Ends in a trailing space and an open join condition so that further AND clauses can be
     * appended directly.
     */
    static final String COMPARE_INDEX_QUERY = COMPARE_INDEX_SELECT + " FROM Run, Device " +
            "WHERE Device.id = Run.deviceId ";
    /**
     * Shorter column list with no FROM clause; the query that uses it must add its own tables.
     */
    static final String RUN_LINK_SELECT =
            "SELECT Run.id AS runId, name AS runName, " +
            "project, surface, section, " +
            "Device.bluetoothHost AS deviceName, " +
            "include";
    /**
     * Active readings of one run, by time; id breaks ties between readings with equal timestamps.
     */
    static final String FIND_STEPS_QUERY =
            "SELECT * FROM Reading " +
            "WHERE runId = :runId " +
            "AND active = 1 " +
            "ORDER BY timeStamp ASC, id ASC";
    /**
     * Candidate tracks are other named runs in the same surface and section, on devices of the
     * same hardware type, with more than one active reading (other queries here need only one).
     * Runs listed in :savedRuns are returned regardless of those tests, but only when their device
     * row joins. Results are sorted by name.
     */
    static final String FIND_TRACKS_QUERY = COMPARE_INDEX_QUERY +
            "AND (((" +
            "Device.hardwareType = :hardwareType " +
            "AND surface = :surface " +
            "AND section = :section " +
            "AND name IS NOT NULL " +
            "AND Run.id != :runId " +
            "AND 1 < (SELECT COUNT(*) FROM Reading " +
            "WHERE active = 1 " +
            "AND Reading.runId = Run.id)" +
            ")) " +
            "OR runId IN (:savedRuns)" +
            ")" +
            "ORDER BY name ASC";
    /**
     * Treats the highest id as the latest run, among included, named runs with active readings;
     * LIMIT 1 gives at most one row.
     */
    static final String GET_LATEST_RUN_QUERY =
            "SELECT * FROM Run " +
            "WHERE include = 1 " +
            "AND 0 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND runId = Run.id) " +
            "AND name IS NOT NULL " +
            "ORDER BY Run.id DESC LIMIT 1";
    /**
     * Latest name by highest id among named runs, with no include or reading filter.
     */
    static final String GET_LATEST_RUN_NAME_QUERY = "SELECT name FROM Run WHERE name IS NOT NULL ORDER BY id DESC LIMIT 1";
    /**
     * Overwrites the four 1155 specification columns on every run of the project at once, whatever
     * their earlier values.
     */
    static final String PROPAGATE_PROJECT_SPECS =
            "UPDATE Run SET " +
            "specifiedOverallValueFloorFlatness = :specifiedOverallValueFloorFlatness, " +
            "specifiedOverallValueFloorLevelness = :specifiedOverallValueFloorLevelness, " +
            "minimumLocalValueFloorFlatness = :minimumLocalValueFloorFlatness, " +
            "minimumLocalValueFloorLevelness = :minimumLocalValueFloorLevelness " +
            "WHERE project = :project";
    /**
     * Older step order by id only, unlike FIND_STEPS_QUERY, which sorts by timestamp first.
     */
    static final String FIND_STEPS_QUERY_OLD =
            "SELECT * FROM Reading WHERE runId = :runId AND active = 1 ORDER BY id ASC";
    /**
     * Joins Run with itself: Project is the current run and Run the candidate. A candidate must
     * share project, surface and section with the current run, use a device of the same hardware
     * type, and have a step size within 0.001 of it, so values stored as 0.1 and 0.1000004 still
     * match.
     */
    static final String FIND_JOINABLE_RUNS =
            "SELECT Run.* FROM Run, Run AS Project, Device, Device AS ProjectDevice " +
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
     * Same matching as FIND_JOINABLE_RUNS, narrowed to excluded runs (include = 0) whose ids are
     * in :runIds, returned in ascending id order.
     */
    static final String FIND_JOINED_RUNS =
            "SELECT Run.* FROM Run, Run AS Project, Device, Device AS ProjectDevice " +
            "WHERE Run.name IS NOT NULL " +
            "AND Run.deviceId = Device.id " +
            "AND Project.id = :currentRunId " +
            "AND Project.deviceId = ProjectDevice.id " +
            "AND Device.hardwareType = ProjectDevice.hardwareType " +
            "AND Run.project = Project.project " +
            "AND Run.surface = Project.surface " +
            "AND Run.section = Project.section " +
            "AND ABS(Run.stepSize - Project.stepSize) < 0.001 " +
            "AND Run.include = 0 " +
            "AND Run.id IN (:runIds) " +
            "ORDER BY Run.id ASC";
}
