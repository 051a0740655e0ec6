/*
 * Base arm type: hasSensor returns false and getAbbreviation derives from isLongitudinalArm, while
 * every other method throws UnsupportedOperationException until a subclass overrides it.
 */
package com.talvalix.planarinfinity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class IArm {

    int armIndex;

    @NonNull String getRunName() {
        throw new UnsupportedOperationException();
    }
    @NonNull String getArmTitle() { throw new UnsupportedOperationException(); }
    @NonNull String getDeviceTitle() { throw new UnsupportedOperationException(); }
    @Nullable Integer getMinimumFmin() { throw new UnsupportedOperationException(); }
    String formatElevation() { throw new UnsupportedOperationException(); }
    /**
     * Relies on isLongitudinalArm, so a subclass must override that method; longitudinal arms give
     * L and others give T.
     */
    @NonNull String getAbbreviation() {
        return isLongitudinalArm() ? "L" : "T";
    }
    boolean isLongitudinalArm() {
        throw new UnsupportedOperationException();
    }

    double getBase() {
        throw new UnsupportedOperationException();
    }

    boolean hasSensor() {
        return false;
    }

}
