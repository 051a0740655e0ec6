/*
 * String requester for file names that checks the characters before passing the name on.
 */
package com.talvalix.planarinfinity;

import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

class FileNameRequester extends StringRequester {

    FileNameRequester() {
        super(null,
                3,
                40);
    }

    @Override
    boolean commitNewString(String enteredFileName) throws IllegalAccessException, InvocationTargetException {
        // Clears earlier errors in the popup first; invalid characters return false without
        // calling onCommit, otherwise onCommit's result is returned.
        Engineering.clearAllErrors((ViewGroup) popup.getContentView());
        if (SurveyState.app.validateFileNameCharacters(editText, enteredFileName)) {
            return onCommit.invoke(enteredFileName);
        } else {
            return false;
        }
    }

}
