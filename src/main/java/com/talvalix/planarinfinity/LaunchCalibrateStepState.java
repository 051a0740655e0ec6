package com.talvalix.planarinfinity;

import android.view.View;

/**
 * On entry, shows the minimized drive overlay and hides its maximizer.
 */
final class LaunchCalibrateStepState extends CalibrateStepState {

   @Override
   void onEntry() {
      // Both views change on entry. The drive phase reported is "launch", the same as LaunchState.
      app.findViewById(R.id.minimized_drive_overlay).setVisibility(View.VISIBLE);
      app.findViewById(R.id.drive_overlay_maximizer).setVisibility(View.GONE);
   }

   @Override
   String getDrivePhase() {
      return "launch";
   }
}
