package com.talvalix.planarinfinity;

/**
 * Shuffles the FLIP until its reading comes within five millimetres, then plants it.
 */
final class ShuffleState extends CollectState {

    @Override
    void interpretRobotSignal() {
        // The reading's absolute value is used, so an offset on either side counts.
        if (Math.abs(((MainActivity) app).getFLIPReading()) < Engineering.FIVE_MILLIMETRES)
            Transition.transit(SurveyEvent.FLIP_PLANT);
    }

    @Override
    String getRobotCommand() {
        // The "r" prefix on odd steps selects the right-foot variant of the command.
        return getFootOrientation() + "shuffle";
    }
}
