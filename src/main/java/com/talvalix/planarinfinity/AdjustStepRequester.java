/*
 * A number requester that adds orientation radio buttons after its inherited controls.
 */
package com.talvalix.planarinfinity;

public class AdjustStepRequester extends NumberRequester {
  AdjustStepRequester(String label, int minLength, int maxLength) {
    super(label, minLength, maxLength);
  }

  /**
   * The parent's controls are created first.
   */
  @Override void maybeCreateEvenMoreControls() {
    super.maybeCreateEvenMoreControls();
    createOrientationRadioButtons();
  }
}
