/*
 * Room type converters that store Device.HardwareType by ordinal, so reordering the enum constants
 * changes what stored values mean.
 */
package com.talvalix.planarinfinity;

import androidx.room.TypeConverter;

final class HardwareTypeConverter {

    @TypeConverter
    public static Device.HardwareType toHardwareType(int tinyInt) {
        return Device.HardwareType.values()[tinyInt];
    }

    @TypeConverter
    public static Integer toInteger(Device.HardwareType hardwareType) {
        return hardwareType.ordinal();
    }

}
