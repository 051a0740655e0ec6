/*
 * Converts between nullable Instant values and nullable epoch-millisecond Long values for Room
 * columns, passing null through in both directions.
 */
package com.talvalix.planarinfinity;

import androidx.room.TypeConverter;

import java.time.Instant;

final class DateTypeConverter {
  @TypeConverter
  public static Instant instantFromTimestamp(Long value) {
    return value == null ? null : Instant.ofEpochMilli(value);
  }

  @TypeConverter
  public static Long dateToTimestamp(Instant instant) {
    return instant == null ? null : instant.toEpochMilli();
  }
}
