package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is unchecked-warning suppressed because raw queries and lambdas return untyped
 * results; the suppression covers every method below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  // Every method runs its statement through this database; none of them opens its own connection.
  private final RoomDatabase __db;

  @Override
  void setProjectStandards(final String target, final int standards) {
    // The flags read as not read-only and inside a transaction, so the update applies as a whole
    // or not at all. The lambda must return a value, so write methods return null.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The new value is bound first and the project filter second; the placeholders are numbered
      // in that order. A null target binds NULL, and "project = NULL" is never true in SQL, so a
      // null target updates no rows.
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
        // The statement is closed in finally so that a failed bind or step still releases it
        // before the transaction ends.
        _stmt.close();
      }
    });
  }

  @Override
  void updateProjectName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // The IN list is built before the transaction because its length depends on the number of ids.
    // For example, three ids give "IN (?,?,?)", and those slots are bound at indexes 2, 3 and 4.
    _stringBuilder.append("UPDATE Run SET project = ? WHERE id IN (");
    // A null list still gets one placeholder, which is bound to NULL below. "id IN (NULL)" matches
    // nothing, so a null list updates no rows. An empty list gives "IN ()", which SQLite accepts
    // and which also matches no rows.
    final int _inputSize = ids == null ? 1 : ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The new project name takes slot 1, so the ids always start at slot 2.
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
          // The index advances once per element, null or not, so the bound values stay aligned
          // with the placeholders that were counted from ids.size().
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

  @Override
  void updateAllProjectNames(final String from, final String to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Every row still carrying the old name is renamed. Because the match uses "=", a null from
      // renames nothing.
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

  @Override
  void updateSurfaceName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // This uses the same IN-list construction as the project rename. The new surface name takes
    // slot 1 and the ids follow from slot 2.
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

  @Override
  void updateAllSurfaceNames(final long idInScope, final String toName) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The scope is taken from one existing run: every run that shares both its project and its
      // surface is renamed, including that run. If no run has this id, both subqueries yield NULL
      // and no row matches.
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
        // The same id fills both subquery slots, 2 and 3, so the project and the surface come from
        // the same run.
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

  @Override
  void updateSectionName(final List<Long> ids, final String to) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // This uses the same IN-list construction as the project rename, here for section names.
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

  @Override
  void updateAllSectionNames(final String project, final String surfaceName,
      final String oldSectionName, final String newSectionName) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Section names are matched only within one project and surface, so a section with the same
      // name under another surface is left unchanged. A null in any filter matches nothing.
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

  @Override
  void updateRunAggregateBit(final long id, final boolean to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The value is stored as 1 or 0. updateAggregate writes the same include column in the same
      // way.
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

  @Override
  void propagate1155Specs(final String project,
      final int specifiedOverallValueFloorFlatness, final int specifiedOverallValueFloorLevelness,
      final int minimumLocalValueFloorFlatness, final int minimumLocalValueFloorLevelness) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The four values are bound in the order the columns appear, and the project is bound last
      // at slot 5. Reordering the columns requires reordering the bindLong calls as well.
      final String _sql = "UPDATE Run SET specifiedOverallValueFloorFlatness = ?, specifiedOverallValueFloorLevelness = ?, minimumLocalValueFloorFlatness = ?, minimumLocalValueFloorLevelness = ? WHERE project = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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

  @Override
  void updateSpecifiedOverallValueFloorFlatness(final String target, final int to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The specification value applies to every run in the project, not to a single run.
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

  @Override
  void updateStepSize(final long runId, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The step size is a double and is bound as REAL for a single run, chosen by id.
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

  @Override
  void updateSectionLength(final String project, final String surfaceName,
      final String toSection, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The section length applies to every run that matches the project, surface and section
      // together.
      final String _sql = "UPDATE Run SET sectionLength = ? WHERE project = ? AND surface = ? AND section = ?";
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

  @Override
  void updateSectionWidth(final String project, final String surfaceName,
      final String toSection, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The section width is matched by the same three-part key as the section length.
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

  @Override
  void updateMinimumFmin(final String target, final double longTarget,
      final double traTarget) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Both Fmin targets are written together for every run in the project.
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

  @Override
  void updateDetectSlopeDefects(final long rid, final boolean on) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The flag is stored as 1 or 0 for a single run.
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

  @Override
  void updateRunDefinedSlope(final long id, final double definedSlope) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The slope value is written to the longitudinalGrade column.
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

  @Override
  void updateRackingTopBeamHeight(final long runId, final double topBeamHeight) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The top beam height is stored for a single run, chosen by id.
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

  @Override
  void updateSideShift(final long rid, final boolean according) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The side-shift flag is stored as 1 or 0.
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
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Rows stay in the table with active set to 0, so readers must filter on active to hide
      // removed steps.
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

  @Override
  void updateStash(final long id, final String annotations) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The annotation text is replaced as a whole, and a null clears it.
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

  @Override
  void updateStepDistance(final long on, final double to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The step distance is set on a single reading, chosen by id.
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

  @Override
  void moveStepsToRun(final long from, final long starting, final long to) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Every reading of the source run whose id is at least the starting id moves to the target
      // run. The split therefore follows id order, and the starting reading itself moves too.
      final String _sql = "UPDATE Reading SET runId = ? WHERE runId = ? AND id >= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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

  @Override
  void deleteProjectSteps(final String project) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Unlike removeStep, this deletes the readings outright, for every run in the project. The
      // Run rows themselves stay.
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
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Only the row with id 1 is written. If that row does not exist, nothing is stored and no
      // error is raised.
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

  @Override
  void putDeviceStash(final long deviceId, final String stash) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The stash for a given device uses the same longitudinalSensor column as the settings
      // stash, so writing device 1 here overwrites the settings.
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
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // If no run has this id, the update changes nothing.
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

  // Returns the rows of an arbitrary raw query mapped to Device. The query must select the columns
  // that the converter reads.
  @Override
  Device[] _queryDevices(final SupportSQLiteQuery sQLiteQuery) {
    // The caller's query is copied into Room's form so that its SQL and its bindings can be
    // replayed on the connection.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(sQLiteQuery).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    // This is a read: the flags mean read-only and no transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<Device> _result = new ArrayList<Device>();
        while (_stmt.step()) {
          final Device _item;
          _item = __entityStatementConverter_comTalvalixPlanarinfinityDevice(_stmt);
          _result.add(_item);
        }
        // No matching rows yields an empty array, not null.
        return _result.toArray(new Device[0]);
      } finally {
        _stmt.close();
      }
    });
  }
}
