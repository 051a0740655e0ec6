/*
 * Popup text prompt. popUp stores the initial text, builds the dialog, wires Enter to the yes
 * button and shows the soft keyboard. The yes button runs commitRequester, which checks the
 * length, passes the text to the onCommit callback and dismisses the popup only when that callback
 * returns true. Dismissal clears the references so a later popUp can open again, restores the
 * window's resize input mode and steps the wizard back.
 */
package com.talvalix.planarinfinity;

import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.opencsv.bean.function.AccessorInvoker;

import java.lang.reflect.InvocationTargetException;

/**
 * Prompt the user for a string.
 */
class StringRequester extends Requester {
    EditText editText;
    String stickyText; // place user left it last time
    /**
     * When true, an empty field commits as the empty string and skips the minimum-length check.
     */
    boolean allowBlanks = false;
    int minLength;
    /**
     * maxLength is enforced while typing by an input filter; minLength is checked only at commit.
     */
    int maxLength;

    StringRequester(String headline, int minLength, int maxLength) {
        super(headline);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    void maybeCreateMoreControls() {
        editText = new EditText(SurveyState.app);
        editText.setWidth(725);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // popUp sets stickyText before it builds the controls, so the field opens with that text.
        editText.setText(stickyText);
        editText.setTextSize(30);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        InputFilter[] filters = new InputFilter[1];
        // The filter cuts typed or pasted input at maxLength characters.
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
        horizontalLayout.addView(editText);

        TextView eraseButton = new TextView(SurveyState.app);
        eraseButton.setText(" \u2718     ");
        eraseButton.setId(R.id.string_requester_erase_button);
        horizontalLayout.addView(eraseButton);
        eraseButton.setOnClickListener(v -> {
            editText.setText("");
            editText.requestFocus();
        });
    }

    final void popUp(String headline, String stickyText, AccessorInvoker<String, Boolean> onCommit) {
        // popup is set back to null only in dismissMoreControls, so repeat calls do nothing until
        // the dialog is dismissed.
        if (popup != null) return; // debounce multiple calls

        // The activity window does not adjust while the dialog is up; dismissal restores
        // adjust-resize.
        SurveyState.app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        this.stickyText = stickyText;
        popUp(headline, onCommit);

        Engineering.onEnterDo(editText, yesButton::performClick);
        // The tag is built from label. An empty label gives Run name, a label containing Elevation
        // is used alone, and any other label gets " name" appended; for example Project becomes
        // Project name.
        String tagSuffix = label.isEmpty() ? "Run name" : label.contains("Elevation") ? "" :
                " name";
        editText.setTag(label + tagSuffix);

        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the app's error message left by an earlier failed commit.
                SurveyState.app.clearErrorMessage();
            }
        });
        showVirtualKeyboard(this.editText);
    }

    final void showVirtualKeyboard(View view) {
        view.requestFocus();

        InputMethodManager imm = (InputMethodManager) SurveyState.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than shows the keyboard, so one already visible would be hidden.
        imm.toggleSoftInput(0, 1);
    }

    void assignHandlers() {
        super.assignHandlers();
        editText.setOnFocusChangeListener(Engineering.MOVE_SELECTION_TO_END);
        editText.requestFocus();
        yesButton.setOnClickListener(view -> {
            commitRequester();
        });

        Engineering.standardPopup(popup);
    }

    void commitRequester() {
        try {
            editText.setError(null);
            SurveyState.app.noisyErrors = true;
            String result;
            // An empty field bypasses validation only when allowBlanks is set; otherwise
            // validateFieldLength checks it against minLength.
            if (allowBlanks && editText.getText().toString().isEmpty())
                result = "";
            else
                result = SurveyState.app.validateFieldLength(this.editText, minLength);
            // Validation reports failure through the field's error, which is why the error is
            // cleared at the start of the try.
            if (editText.getError() == null) {
                // A false return from the callback leaves the popup open with its text for
                // correction.
                if (commitNewString(result)) {
                    InputMethodManager imm = (InputMethodManager) SurveyState.app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = editText.getWindowToken();
                    // The window token can be null once the view is detached, and then hiding the
                    // keyboard is skipped.
                    if (windowToken != null) {
                        imm.hideSoftInputFromWindow(windowToken, 0);
                    }
                    popup.dismiss();
                }
            }
        } catch (Exception e) {
            // Exceptions from validation or the callback go to the red status bar, and the popup
            // stays open.
            Engineering.log("Error: ", e);
            SurveyState.app.setRedStatusBar("Error: " + e.getMessage());
        }
    }

    boolean commitNewString(String text) throws IllegalAccessException, InvocationTargetException {
        return onCommit.invoke(text);
    }

    @Override
    void dismissMoreControls() {
        super.dismissMoreControls();
        editText = null; // zap the edit text so we know popup destroyed
        SurveyState.app.clearErrorMessage();
        popup = null; // zap the popup so we know popup destroyed
        editText = null; // zap the editText so we know popup is gone
        yesButton = null;
        // Undoes the adjust-nothing mode that popUp set on the window.
        SurveyState.app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Every dismissal steps the wizard back, whether or not a value was committed.
        SurveyState.app.transitWizardBack();

    }

}
