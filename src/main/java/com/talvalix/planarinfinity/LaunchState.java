package com.talvalix.planarinfinity;

/**
 * The launch phase of a {@link RollingState}.
 */
final class LaunchState extends RollingState {
   @Override
   String getDrivePhase() {
      return "launch";
   }

   /**
    * Unlike LaunchCalibrateStepState, entering launch changes no views.
    */
   @Override
   void onEntry() {
      // Do nothing
   }
}
