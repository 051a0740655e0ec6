/*
 * A collect state that commands the robot to stop. On entry it paints the drive overlay's
 * rolling-feet view magenta, but only when the overlay exists.
 */
package com.talvalix.planarinfinity;

import android.graphics.Color;
import android.view.View;

final class PauseSettleState extends CollectState {

    @Override
    void onEntry() {
        if (app.controlOverlay != null) {
                colorDriveOverlayFeet(Color.MAGENTA);
        }
    }

    @Override
    String getRobotCommand() {
        return "stop";
    }

    /**
     * Looks the feet view up on every call and does nothing when the overlay lacks it.
     */
    void colorDriveOverlayFeet(int color) {
        View feet = app.controlOverlay.findViewById(R.id.rolling_feet);
        if (feet != null) {
            feet.setBackgroundColor(color);
        }
    }
}
