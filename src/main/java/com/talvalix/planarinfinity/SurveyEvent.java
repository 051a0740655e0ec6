package com.talvalix.planarinfinity;

/**
 * Events that drive the transitions between survey states.
 */
public enum SurveyEvent {

    /**
     * Events that step the wizard, react to buttons, or report drive, walk and run progress.
     */
    ZERO_LONGITUDINAL_START(), WIZARD_NEXT, WIZARD_BACK, START_BUTTON, STOP_BUTTON, START_FLIP_BUTTON,
    START_CALIBRATE_STEP, STEP_BUTTON,
    LAUNCHED,
    CRUISED,
    ARRIVED,
    SETTLED,
    FLIP_LIFT,
    FLIP_PLANT,
    FLIP_BUMP,
    STOP_RUN,
    CANCEL
}
