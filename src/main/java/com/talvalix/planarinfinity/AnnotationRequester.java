/*
 * A string requester that adds orientation radio buttons after its inherited controls.
 */
package com.talvalix.planarinfinity;

public class AnnotationRequester extends StringRequester {
  AnnotationRequester(String label, int minLength, int maxLength) {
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
