/*
 * Specializes the string requester so that, once its extra controls are built, the edit field
 * accepts only signed decimal number keystrokes.
 */
package com.talvalix.planarinfinity;

public class NumberRequester extends StringRequester {

    NumberRequester(String label, int minLength,
                    int maxLength) {
        super(label, minLength, maxLength);
    }

    @Override
    void maybeCreateEvenMoreControls() {
        super.maybeCreateEvenMoreControls();
        editText.setKeyListener(AppPlanarInfinity.SIGNED_DECIMAL_NUMBERS);
    }
}
