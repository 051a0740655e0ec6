package com.talvalix.planarinfinity;

/** base for the zero wizard states. */
class ZeroState extends PassiveState {

    @Override
    String getRobotCommand() {
        // A FLIP device is sent "dark" unless the engine popup is showing.
        return app.getCurrentDevice().isFLIP() && app.enginePopup == null
                ? "dark"
                : super.getRobotCommand();
    }

}
