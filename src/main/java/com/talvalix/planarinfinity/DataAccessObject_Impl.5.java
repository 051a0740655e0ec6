package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only queries over Run, Device and Reading. Each method runs one statement on a blocking
 * connection and closes it in a finally block, so a failing bind or step cannot leak the
 * statement.
 */
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;


  /**
   * Counts runs with this exact project, surface, section and name that have at least one active
   * Reading. A null argument binds SQL NULL, and "= NULL" is never true, so any null argument
   * yields 0.
   */
  @Override
  long countMatchingActiveRunsSurfacesAndSections(final String project, final String surface,
      final String section, final String name) {
    final String _sql = "SELECT COUNT(*) FROM Run WHERE project = ? AND surface = ? AND section = ? AND name = ? AND 0 < (SELECT COUNT(*) FROM Reading WHERE Run.id = runId AND active = 1)";
    // The flags passed here ask for a read-only connection without a surrounding transaction.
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
        // COUNT(*) always produces one row, so the 0L branch only guards against an empty step.
        if (_stmt.step()) {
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

  /**
   * True when any run in the project has bit value 64 set in statistics. A null project matches
   * nothing and returns false.
   */
  @Override
  boolean projectHas1155Runs(final String project) {
    // "&" binds tighter than "<" in SQLite, so this reads as 0 < (statistics & 64).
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
          // The comparison yields 0 or 1, so narrowing to int loses nothing.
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
   * Returns runs that match hardwareType, surface, section and a non-null name, excluding runId
   * itself and needing more than one active Reading. Runs whose ids are in savedRuns are returned
   * regardless of those filters. The result is sorted by name.
   */
  @Override
  CompareIndex[] findTracks(final int hardwareType, final String surface, final String section,
      final long runId, final List<Long> savedRuns) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // This filter uses "1 <", not the "0 <" used elsewhere, so a run with a single active Reading
    // is not offered as a track.
    _stringBuilder.append("SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash FROM Run, Device WHERE Device.id = Run.deviceId AND (((Device.hardwareType = ? AND surface = ? AND section = ? AND name IS NOT NULL AND Run.id != ? AND 1 < (SELECT COUNT(*) FROM Reading WHERE active = 1 AND Reading.runId = Run.id))) OR runId IN (");
    // A null savedRuns still gets one placeholder, which is bound to NULL below. "IN (NULL)"
    // matches no row, so only the filtered branch contributes.
    final int _inputSize = savedRuns == null ? 1 : savedRuns.size();
    // The number of placeholders must equal the number of values bound in the loop below, or
    // indexes past 4 shift. For example, 3 saved runs give "?,?,?" bound at indexes 5, 6 and 7.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    _stringBuilder.append("ORDER BY name ASC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholders are bound in the order they appear in the SQL text: hardwareType, surface,
        // section, the excluded runId, then savedRuns.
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
        _stmt.bindLong(_argIndex, runId);
        _argIndex = 5;
        if (savedRuns == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // A null element binds NULL and never matches, but it still takes its placeholder so
          // later indexes stay aligned.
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
          // Column ordinals follow the SELECT list order. Reordering or inserting a selected
          // column means renumbering every read below.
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
          // include is read as an integer and any nonzero value counts as true. A NULL reads as 0,
          // so it becomes false.
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(6));
          _item_1.include = _tmp_1 != 0;
          final Integer _tmp_2;
          if (_stmt.isNull(7)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = (int) (_stmt.getLong(7));
          }
          // hardwareType can be NULL, so the converter receives a nullable Integer.
          _item_1.hardwareType = HardwareTypeConverter.toHardwareType(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(8)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(8);
          }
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
          _item_1.runStash = Engineering.JSONRunStashConverter.ConvertSource(_tmp_4);
          _result.add(_item_1);
        }
        return _result.toArray(new CompareIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Lists named runs that have at least one active Reading. When allRuns is false, only runs with
   * include = 1 are kept.
   */
  @Override
  RunIndex[] findRunIndex(final boolean allRuns) {
    // The trailing "? OR include = 1" takes allRuns as 1 or 0, so true makes the include test
    // irrelevant. timeStamp, maximumStep and stepCount are computed only from active readings.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, sectionLength, sectionWidth, surveyor, timeZone, (SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount FROM Run, Device WHERE Device.id = Run.deviceId AND Run.name IS NOT NULL AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AND (? OR include = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp;
        // SQLite has no boolean type, so the flag is bound as 1 or 0.
        _tmp = allRuns ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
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
          // timeStamp is the earliest active reading time. It is null only when that column is
          // NULL, because every returned run has at least one active reading.
          _item.timeStamp = DateTypeConverter.instantFromTimestamp(_tmp_5);
          // stepSize and maximumStep are read as primitives, so a NULL becomes 0.0 rather than
          // null.
          _item.stepSize = _stmt.getDouble(16);
          _item.maximumStep = _stmt.getDouble(17);
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(18));
          _item.metrics = _tmp_6 != 0;
          // standards carries the raw statistics bits, the same column tested against 64 in
          // projectHas1155Runs.
          _item.standards = (int) (_stmt.getLong(19));
          _item.rackingTopBeamHeight = _stmt.getDouble(20);
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(21));
          _item.sideShift = _tmp_7 != 0;
          _item.definedSlope = _stmt.getDouble(22);
          // Ordinal 23 (device.bluetoothHost, repeated) is deliberately skipped. stepCount is the
          // 25th selected column, at ordinal 24.
          _item.stepCount = (int) (_stmt.getLong(24));
          _result.add(_item);
        }
        return _result.toArray(new RunIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Despite the parameter name, the value is a Run id. The query returns every run sharing that
   * run's project, and it does not filter on name or include.
   */
  @Override
  RunIndex[] findRunIndicesInProject(final Long projectId) {
    // If no run has that id, or projectId is null, the subquery yields NULL and no rows match.
    // Runs whose project is NULL are never returned.
    final String _sql = "SELECT Run.id AS runId, name AS runName, project, surface, section, Device.bluetoothHost AS deviceName, include, hardwareType, longitudinalSensor AS deviceStash, transverseSensor, address AS runStash, sectionLength, sectionWidth, surveyor, timeZone, (SELECT MIN(Z.timeStamp) FROM Reading AS Z WHERE Z.runId = Run.id AND Z.active = 1) AS timeStamp, stepSize, (SELECT MAX(Q.step) FROM Reading AS Q WHERE Q.runId = Run.id AND Q.active = 1) AS maximumStep, Device.metrics, statistics AS standards, rackingTopBeamHeight, sideShift, longitudinalGrade AS definedSlope, device.bluetoothHost, (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1) AS stepCount FROM Run, Device WHERE Device.id = Run.deviceId AND project = (SELECT project from Run AS Z WHERE Z.id = ?) AND 0 < (SELECT COUNT(*) FROM Reading WHERE runId = Run.id AND active = 1)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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
          // The same ordinal layout as findRunIndex applies here. Both queries must keep identical
          // SELECT lists for this mapping to stay valid.
          _item.stepCount = (int) (_stmt.getLong(24));
          _result.add(_item);
        }
        return _result.toArray(new RunIndex[_result.size()]);
      } finally {
        _stmt.close();
      }
    });
  }

}
