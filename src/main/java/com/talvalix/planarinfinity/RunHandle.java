/*
 * Refers to a stored run by a database key and a run id, and can carry display fields copied from
 * a loaded Run. Its text key form is "<databaseKey>_<runId>", or just the id when the key is
 * empty. getDatabase resolves the key through DataAccessObject.databases and falls back to
 * hostDatabase, and loadRun and getProject go through it.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RunHandle {

	long runId;
	String databaseKey = "";
	String project;
	String surface;
	String section;
	boolean include;
	Run run = null;
	public String deviceName;
	String runName;
	
	RunHandle() {	    }

	/**
	 * "db_42" gives key "db" and id 42, while "42" gives key "" and id 42. Only the first and last
	 * parts are kept, so "a_b_42" gives key "a", and an unparsable id becomes -1.
	 */
	RunHandle(String key) {
		final String[] parts = Engineering.splitString(key, "_");   // key ends with the run id
		if ( parts.length == 0 ) {
			databaseKey = "";
			runId = -1L;
			return;
		}
		final String runIdText = parts[parts.length - 1];
		databaseKey = (parts.length > 1) ? parts[0] : "";
		runId = Engineering.safelyParseLong(runIdText, -1L);
	}

	RunHandle(String databaseKey, long runId) {
		this.databaseKey = databaseKey;
		this.runId = runId;
	}

	RunHandle(Run run) {
		this(run.getDatabaseKey(), run.id);
		this.run = run;
		this.runName = run.name;
		this.project = run.project;
		this.surface = run.surface;
		this.section = run.section;
		this.deviceName = ( run.device != null) ? run.device.name : null;
		this.include = run.include;
	}

	/**
	 * When getRunById returns null, the cached run field is left unchanged.
	 */
	Run loadRun() {
		DataAccessObject database = getDatabase();
		final Run loaded = database.getRunById(runId);
		if ( loaded != null ) {
			loaded.loadRecords(databaseKey);
			run = loaded;
		}
		return loaded;
	}
	
	Project getProject () {
		return getDatabase().getProjectById(runId);
	}

	/**
	 * Any key not registered, including "", resolves to hostDatabase.
	 */
	DataAccessObject getDatabase() {
		DataAccessObject database = DataAccessObject.databases.get( databaseKey );
		if ( null != database )
			return database;
		else
			return DataAccessObject.hostDatabase;
	}

	String getKey() {
		if ( !databaseKey.isEmpty() )
			return databaseKey + "_" + runId;
		return "" + runId;
	}

	/**
	 * Groups run ids by database key in handle order, keeping duplicates.
	 */
	static Map<String, List<Long>> groupRunIdsByDatabase(RunHandle[] handles) {	Map<String, List<Long>> runIdsByDatabase = new HashMap<>();
		for (RunHandle handle : handles) {
			final String databaseKey = handle.databaseKey;
			final long runId = handle.runId;
			if ( runId == -1 )
				continue;   // skip handles without a valid run id
			final List<Long> runIds = runIdsByDatabase.computeIfAbsent(databaseKey, k -> new ArrayList<>());
			runIds.add(runId);
		}
		return runIdsByDatabase;
	}

	static String lastSeenDeviceName;

	/**
	 * With a key, the name gets a device letter and the key's last three characters, as in "Run:F"
	 * followed by those characters: F for FLIP names, P for any other name, and "error" when no
	 * device name is set.
	 */
	String getShortRunName () {
		if ( databaseKey.isEmpty() )
			return runName;

		String device = "error";
		if ( deviceName != null ) {
			device = deviceName.startsWith("FLIP") ? "F" : "P";
		}
		return this.runName + ":" + device + Engineering.lastThreeCharacters(this.databaseKey);
	}

}
