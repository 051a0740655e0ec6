/*
 * A fixed string requester that asks for the Engine-change password, 3 to 20 characters long, with
 * an edit field that masks its text as a password.
 */
package com.talvalix.planarinfinity;

import android.text.InputType;

public final class PasswordRequester extends StringRequester {

    PasswordRequester() {
        super("Password required to change the Engine", 3, 20);
    }

    @Override
    void maybeCreateMoreControls() {
        super.maybeCreateMoreControls();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
