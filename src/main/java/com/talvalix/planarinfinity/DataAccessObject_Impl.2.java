package com.talvalix.planarinfinity;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Each query below maps Device columns to fields by hand; the three device readers must stay in
 * step with the Device table and with each other.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl extends DataAccessObject {
  private final RoomDatabase __db;

  @Override
  Device getDevice_(final long id) {
    final String _sql = "SELECT * FROM Device WHERE id = ?";
    // Runs on the calling thread as a read-only query outside a transaction, so callers must not
    // invoke this from a thread where blocking is disallowed.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Column positions are looked up by name once before stepping, so a missing column fails
        // here with an exception before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfBluetoothAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothAddress");
        // The name field is filled from the column labelled "bluetoothHost", so renaming either
        // side must keep this pairing in step with the entity and the schema.
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bluetoothHost");
        final int _columnIndexOfHardwareType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hardwareType");
        final int _columnIndexOfMetrics = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "metrics");
        // The device stash is read from the "longitudinalSensor" column as text and passed through
        // the JSON converter, so that column must keep holding the converter's source string.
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
        // Only the first row is read; since id is matched exactly, at most one device is expected,
        // and no match gives null rather than an exception.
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
            // The stored integer is narrowed to int before conversion; a NULL column passes null
            // to the converter, which decides the resulting hardware type.
            _tmp = (int) (_stmt.getLong(_columnIndexOfHardwareType));
          }
          _result.hardwareType = HardwareTypeConverter.toHardwareType(_tmp);
          final int _tmp_1;
          // Metrics is stored as an integer flag: any non-zero value reads as true, and a NULL
          // column reads as 0 and therefore false.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfMetrics));
          _result.metrics = _tmp_1 != 0;
          final String _tmp_2;
          // A NULL column hands null to the stash converter instead of an empty string, so the
          // converter must accept null.
          if (_stmt.isNull(_columnIndexOfDeviceStash)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDeviceStash);
          }
          _result.deviceStash = Engineering.JSONDeviceStashConverter.ConvertSource(_tmp_2);
          // These doubles are read without a null check, so a NULL column here comes back as 0.0
          // rather than null.
          _result.longitudinalBase = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBase));
          _result.longitudinalOffset = (double) (_stmt.getDouble(_columnIndexOfLongitudinalOffset));
          _result.longitudinalGain = (double) (_stmt.getDouble(_columnIndexOfLongitudinalGain));
          _result.longitudinalBias = (double) (_stmt.getDouble(_columnIndexOfLongitudinalBias));
          // Rear wheel base is the one numeric field kept nullable; NULL stays null instead of
          // collapsing to 0.0.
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
          // Counts per revolution is stored as a 64-bit integer and narrowed to int, so values
          // beyond the int range wrap.
          _result.countsPerRevolution = (int) (_stmt.getLong(_columnIndexOfCountsPerRevolution));
          _result.driveWheelDiameter = (double) (_stmt.getDouble(_columnIndexOfDriveWheelDiameter));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed in every case, including when a column lookup or converter
        // throws partway through the row.
        _stmt.close();
      }
    });
  }

  @Override
  Device getLatestDevice() {
    // With ids assigned in ascending order, the highest id is taken as the most recent device; on
    // an empty table no row is stepped and null is returned.
    final String _sql = "SELECT * FROM Device ORDER BY id DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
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

  @Override
  Device[] findDevicesInProject(final String project) {
    // Returns each matching device once even when many runs point at it, because IN tests
    // membership rather than joining one row per run.
    final String _sql = "SELECT * FROM Device WHERE Device.id IN (SELECT deviceId FROM Run WHERE project = ?)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null project binds SQL NULL, and "project = NULL" is never true in SQLite, so a null
        // argument always yields an empty array rather than runs with no project.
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
        // Rows are collected into a list and copied to an array at the end; no matching devices
        // gives an empty array, never null.
        final List<Device> _result = new ArrayList<Device>();
        // Every returned row is mapped the same way as in getDevice_, so a change to one column
        // mapping must be made in all three readers.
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
        return _result.toArray(new Device[0]);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  boolean doesDeviceExist(final long id) {
    // The query always produces exactly one row holding 0 or 1, so the false branch below is only
    // a guard and the answer comes from the compared count.
    final String _sql = "SELECT COUNT(*) > 0 FROM Device WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          // Column 0 is the single unnamed result of the COUNT comparison; 1 becomes true and 0
          // becomes false.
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

  @Override
  boolean hasProjectRecords() {
    // A project record here is any Run row whose name is NULL; named runs do not count, so the
    // result is true only when at least one unnamed run exists.
    final String _sql = "SELECT COUNT(*) > 0 FROM Run WHERE name IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final boolean _result;
        if (_stmt.step()) {
          final int _tmp;
          // Same single-row 0 or 1 result as in doesDeviceExist, read by position because the
          // expression has no column name.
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
}
