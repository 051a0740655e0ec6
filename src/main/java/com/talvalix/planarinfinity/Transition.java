/*
 * Runs the survey's flow as a table-driven state machine. Each row of a static table maps a
 * current-state class and a SurveyEvent to a target state object, and transit scans the rows in
 * order for the first whose class matches the global SurveyState.state. When that row leads to a
 * different object whose gate() agrees, transit records the event on SurveyState.app, calls onExit
 * on the old state, swaps SurveyState.state, calls onEntry on the new one and then runs an
 * optional callback. The current state and app are statics on SurveyState shared by all callers.
 */
package com.talvalix.planarinfinity;

final class Transition {

	/**
	 * Shared state objects reused across rows. Because transit compares targets by identity, a row
	 * that leads back to the same shared object is a no-op. A row built with new in the table
	 * holds its own instance instead, so its state is a separate object from any other row's.
	 */
	static final ChartState CHART_STATE     = new ChartState();
	static final ZeroForwardPromptState ZERO_FORWARD_PROMPT_STATE = new ZeroForwardPromptState();
	static final RequestRunNameState REQUEST_RUN_NAME_STATE = new RequestRunNameState();
	static final LaunchCalibrateStepState LAUNCH_CALIBRATE_STEP_STATE = new LaunchCalibrateStepState();
	static final CruiseCalibrateStepState CRUISE_CALIBRATE_STEP_STATE = new CruiseCalibrateStepState();
	static final ArriveCalibrateStepState ARRIVE_CALIBRATE_STEP_STATE = new ArriveCalibrateStepState();
	static final PauseState PAUSE_STATE = new PauseState();
	static final LaunchState LAUNCH_STATE = new LaunchState();
	static final CruiseState CRUISE_STATE = new CruiseState();
	static final ArriveState ARRIVE_STATE = new ArriveState();
	static final SettleState SETTLE_STATE = new SettleState();
	static final PauseSettleState PAUSE_SETTLE_STATE = new PauseSettleState();
	static final PrepareState PREPARE_STATE = new PrepareState();
	static final ShuffleState SHUFFLE_STATE = new ShuffleState();
	static final PlantState PLANT_STATE = new PlantState();

	/**
	 * Stop confirmation states. SETTLING_REQUEST_STOP_STATE is entered from SettleState, and
	 * WIZARD_BACK from it returns to PAUSE_SETTLE_STATE rather than PAUSE_STATE.
	 */
	static final RequestStopState REQUEST_STOP_STATE = new RequestStopState();
	static final SettlingRequestStopState SETTLING_REQUEST_STOP_STATE = new SettlingRequestStopState();

	// The first matching (from-state class, event) pair wins in transit()
	public final static Transition[] FINITE_STATE_MACHINE = new Transition[] {

			// @formatter:off
			// ACTIVITY
			new Transition(PassiveState.class,   SurveyEvent.ZERO_LONGITUDINAL_START,        ZERO_FORWARD_PROMPT_STATE),
			new Transition(ChartState.class,     SurveyEvent.WIZARD_NEXT,   	     new ProjectorState()),
			new Transition(ProjectorState.class, SurveyEvent.WIZARD_BACK,   	             CHART_STATE),
			new Transition(ZeroForwardPromptState.class, SurveyEvent.WIZARD_NEXT,	        			new ZeroForwardSettleState()),
			new Transition(ZeroForwardSettleState.class, SurveyEvent.SETTLED,			        		new ZeroReversePromptState()),
			new Transition(ZeroForwardSettleState.class, SurveyEvent.SETTLED,			        		new ZeroReversePromptState()),
			new Transition(ZeroReversePromptState.class, SurveyEvent.WIZARD_NEXT,			        	new ZeroReverseSettleState()),
			new Transition(ZeroReverseSettleState.class, SurveyEvent.SETTLED,		       			    new ZeroCheckPromptState()),
			new Transition(ZeroCheckPromptState.class, SurveyEvent.WIZARD_NEXT,	        				new ZeroCheckSettleState()),
			new Transition(ZeroCheckSettleState.class, SurveyEvent.SETTLED,	        				    new ZeroCheckState()),
			new Transition(ZeroForwardPromptState.class, SurveyEvent.WIZARD_BACK,	            		CHART_STATE),
			// Move back sends user to forward prompt at start
			new Transition(ZeroState.class,      SurveyEvent.WIZARD_BACK,   				    ZERO_FORWARD_PROMPT_STATE),
			// Cancel within Zero Task sends user back to Chart
			new Transition(ZeroState.class,      SurveyEvent.CANCEL,          				    		CHART_STATE),
    		// (At least) state after last step
			new Transition(ZeroCheckState.class, SurveyEvent.WIZARD_NEXT,                CHART_STATE),
			// STEP MODE: calibrate step

			new Transition(ChartState.class,                 SurveyEvent.START_CALIBRATE_STEP,   LAUNCH_CALIBRATE_STEP_STATE),
			new Transition(LaunchCalibrateStepState.class,   SurveyEvent.LAUNCHED,               CRUISE_CALIBRATE_STEP_STATE),
			new Transition(LaunchCalibrateStepState.class,   SurveyEvent.CRUISED,               ARRIVE_CALIBRATE_STEP_STATE),
			new Transition(LaunchCalibrateStepState.class,   SurveyEvent.ARRIVED,              CHART_STATE),
			// Launch and cruise act the same while stepping
			new Transition(CruiseCalibrateStepState.class,   SurveyEvent.LAUNCHED,               CRUISE_CALIBRATE_STEP_STATE),
			new Transition(CruiseCalibrateStepState.class,   SurveyEvent.CRUISED,               ARRIVE_CALIBRATE_STEP_STATE),
			new Transition(ArriveCalibrateStepState.class,   SurveyEvent.CRUISED,               ARRIVE_CALIBRATE_STEP_STATE),
			new Transition(CruiseCalibrateStepState.class,   SurveyEvent.ARRIVED,                CHART_STATE),
			new Transition(ArriveCalibrateStepState.class,   SurveyEvent.ARRIVED,                CHART_STATE),
			//user wants to get out while step is mid-run by tapping stop
			new Transition(CalibrateStepState.class,			       SurveyEvent.STOP_BUTTON,            CHART_STATE),

			// FULL RUN: START FROM Chart Page
			// Tapping Start button straight from chart brings up dialog to name
			new Transition(ChartState.class,                 SurveyEvent.START_BUTTON,           REQUEST_RUN_NAME_STATE),
			new Transition(ChartState.class,                 SurveyEvent.WIZARD_BACK,            CHART_STATE),
			new Transition(ChartState.class,                 SurveyEvent.STOP_BUTTON,            CHART_STATE),

			// STEP MODE: hard work step

			new Transition(RequestRunNameState.class,        SurveyEvent.START_BUTTON,           PAUSE_STATE),
			new Transition(RequestRunNameState.class,        SurveyEvent.START_FLIP_BUTTON,      PREPARE_STATE),
			new Transition(RequestRunNameState.class,        SurveyEvent.WIZARD_BACK,            CHART_STATE),
			new Transition(PrepareState.class,               SurveyEvent.STEP_BUTTON,            PAUSE_STATE),
			new Transition(PauseState.class,                 SurveyEvent.STEP_BUTTON,            LAUNCH_STATE),
			new Transition(LaunchState.class,                SurveyEvent.LAUNCHED,               CRUISE_STATE),
			new Transition(CruiseState.class,                SurveyEvent.LAUNCHED,               CRUISE_STATE),
			new Transition(LaunchState.class,                SurveyEvent.CRUISED,                ARRIVE_STATE),
			new Transition(LaunchState.class,                SurveyEvent.ARRIVED,                SETTLE_STATE),
			// Launch and cruise act the same while stepping
			new Transition(CruiseState.class,                SurveyEvent.CRUISED,                ARRIVE_STATE),
			new Transition(ArriveState.class,                SurveyEvent.CRUISED,                ARRIVE_STATE),
			new Transition(CruiseState.class,                SurveyEvent.ARRIVED,                SETTLE_STATE),
			new Transition(ArriveState.class,                SurveyEvent.ARRIVED,                SETTLE_STATE),
			new Transition(ArriveState.class,                SurveyEvent.LAUNCHED,               ARRIVE_STATE),
			new Transition(SettleState.class,                SurveyEvent.SETTLED,                LAUNCH_STATE),
			new Transition(RollingState.class,               SurveyEvent.STEP_BUTTON,            PAUSE_STATE),
			new Transition(SettleState.class,                SurveyEvent.STEP_BUTTON,            PAUSE_SETTLE_STATE),
			new Transition(PauseSettleState.class,           SurveyEvent.STEP_BUTTON,            SETTLE_STATE),

			// FLIP WIZARD I. prepare-for-flip steps

			new Transition(PrepareState.class,               SurveyEvent.FLIP_LIFT,              PREPARE_STATE),
			new Transition(PauseState.class,                 SurveyEvent.FLIP_LIFT,              SHUFFLE_STATE),

			// FLIP WIZARD II. shuffle-and-plant steps.

			new Transition(ShuffleState.class,             SurveyEvent.FLIP_PLANT,				PLANT_STATE),
			new Transition(PlantState.class,               SurveyEvent.SETTLED,					PAUSE_STATE),
			// user wants to get out while step-ing is mid-disengage
			new Transition(SettleState.class,		       SurveyEvent.STOP_BUTTON,           SETTLING_REQUEST_STOP_STATE),
			new Transition(CollectState.class,		  SurveyEvent.STOP_BUTTON,           	REQUEST_STOP_STATE),

			// EMERGENCY EXIT

			new Transition(CollectState.class,		 SurveyEvent.CANCEL, 			CHART_STATE),

			new Transition(ChartState.class,				 SurveyEvent.CANCEL, 				CHART_STATE),


			new Transition(PauseState.class,               SurveyEvent.FLIP_BUMP,           SHUFFLE_STATE),
			new Transition(PauseState.class,               SurveyEvent.START_BUTTON,        PAUSE_STATE),
			new Transition(PrepareState.class,				SurveyEvent.WIZARD_BACK,  PREPARE_STATE),
			new Transition(PauseState.class,                   SurveyEvent.WIZARD_BACK,  PAUSE_STATE),

			new Transition(CollectState.class,		 SurveyEvent.STOP_RUN,            CHART_STATE),

			new Transition(RequestStopState.class,		 SurveyEvent.STOP_BUTTON, 		 REQUEST_STOP_STATE),

			new Transition(SettlingRequestStopState.class,  SurveyEvent.WIZARD_BACK,          PAUSE_SETTLE_STATE),

			new Transition(RequestStopState.class,      SurveyEvent.WIZARD_BACK,          PAUSE_STATE),

			// @formatter:on
	};

	/**
	 * Optional action given to the four-argument constructor; left null by the three-argument one.
	 */
	Runnable runMe = null;

	/**
	 * Matched with isInstance, so a supertype here applies to every state that extends it unless
	 * an earlier row matches first.
	 */
	final Class<? extends SurveyState> fromState;
	/**
	 * toSurveyState is a fixed object, not a class, so every pass through this row enters the same
	 * instance.
	 */
	final SurveyEvent surveyEvent;final SurveyState toSurveyState;

	/**
	 * Builds a row with no attached action.
	 */
	Transition(final Class<? extends SurveyState> pFrom, final SurveyEvent pTrigger,
			final SurveyState pTo) {

		fromState = pFrom;
		surveyEvent = pTrigger;
		toSurveyState = pTo;
	}

	/**
	 * Builds a row that also keeps a Runnable in runMe.
	 */
	Transition(final Class<? extends SurveyState> pFrom, final SurveyEvent pTrigger,
			   final SurveyState pTo, final Runnable toRun) {

		fromState = pFrom;
		surveyEvent = pTrigger;
		toSurveyState = pTo;
		runMe = toRun;
	}

	/**
	 * Fires an event with no completion callback.
	 */
	static void transit(final SurveyEvent pTrigger) {
		transit(pTrigger, null);
	}

	/**
	 * Scans the whole table and stops at the first row matching both the current state's class and
	 * the event. For example, if the state is PAUSE_STATE and the first row matching it for
	 * STEP_BUTTON targets LAUNCH_STATE, PauseState exits and LaunchState enters. For START_BUTTON,
	 * the PauseState row targets PAUSE_STATE itself, so nothing changes.
	 */
	static void transit(final SurveyEvent pEvent, final Chore.Callback<Run> myChore) {
		for (final Transition tr : FINITE_STATE_MACHINE) {
			final Class<? extends SurveyState> from = tr.fromState;
			final SurveyEvent event = tr.surveyEvent;

			// Only the first matching row counts, so row order decides which target wins when a
			// subclass row and a supertype row both match.
			if (from.isInstance(SurveyState.state) && event == pEvent) {

				// Identity check: when the target is the current object, there is no exit, entry
				// or callback.
				if (SurveyState.state != tr.toSurveyState) {

					// Set before gate() and onEntry so both can read which event caused the move.
					// It stays set even if the gate refuses.
					SurveyState.app.currentSurveyEvent = pEvent;

					// The target may veto the move. When it does, the old state stays current and
					// the callback does not run.
					if (tr.toSurveyState.gate()) {

						// Exit runs while the old state is still current; entry runs only after
						// the swap, so onEntry sees itself as SurveyState.state.
						SurveyState.state.onExit();
						SurveyState.state = tr.toSurveyState;
						tr.toSurveyState.onEntry();

						// Shows the new state's simple class name as a snackbar when this check is
						// true.
						if(Coeff.isScreamoTablet())
							SurveyState.app.snack(tr.toSurveyState.getClass().getSimpleName());
						// The callback runs only after a completed state change and is always
						// given null.
						if (myChore != null)
							myChore.run(null);
					}
				}
				// Returns even when the move was skipped or gated, so later rows are never tried
				// and no log is written.
				return;
			}
		}
		// Reached only when no row matches; the event is dropped and the state is left unchanged.
		Engineering.log("Transition not found: " + SurveyState.state + " for " + pEvent.name());
	}
}
