/*
 * Identifies a run by a database key plus a numeric run id, built from an underscore-joined
 * string, a run's analytics guest key, or a run link. getDatabase maps the key to a data access
 * object, falling back to the main one, and loadRun reads the run from it.
 */
package com.talvalix.planarinfinity;

class RunAddress {
    final long runId;
    final String databaseKey;
    RunAddress (String runAddress) {
        String[] parts = Engineering.splitString(runAddress, "_");
        if (parts.length == 0) {
            databaseKey = "";
            runId = -1;
        } else {
            // Only the first and last underscore parts are used: "guest_42" gives key "guest" and
            // id 42, "42" gives key "" and id 42, and -1 is the fallback id.
            String localAddress = parts[parts.length - 1];
            databaseKey = parts.length > 1 ? parts[0] : "";
            runId = Engineering.safelyParseLong(localAddress, -1L);
        }
    }
    RunAddress (String guestKey, long id) {
        databaseKey = guestKey; runId = id;
    }
    RunAddress (Run run) {
        if (run == null) { databaseKey = ""; runId = -1; return; }
        databaseKey =
                run.analytics != null && run.analytics.sauce != null ?
                        run.analytics.sauce.guestKey : "";
        runId = run.id;
    }
    RunAddress (RunLink link) {
        databaseKey = link.sourceDatabase;
        runId = link.runId;
    }

    Run loadRun() {
        DataAccessObject dao = getDatabase();
        if (dao == null)
            return null;
        return dao.loadRun(runId);
    }

    DataAccessObject getDatabase() {
        DataAccessObject result = DataAccessObject.databases.get(databaseKey);
        if (result == null)
            result = MainActivity.dao;
        return result;
    }

    String getRunKey () {
        String runKey = "" + runId;
        // An empty key leaves the bare id, so "42" and "guest_42" read back as they were parsed.
        return databaseKey.isEmpty() ? runKey : databaseKey + "_" + runKey;
    }

}
