/*
 * Ties each mail-menu radio button to a set of payload checkbox ids, so choosing a purpose ticks
 * the matching payloads in the popup's payload sheet. The constructor registers each handler in
 * the shared static map under its view id, and add must come after that registration, because it
 * looks the handler up by that id. apply runs with a clicked view and reads the static popupView,
 * which must already hold the inflated popup. It ticks the owned checkboxes and clears every other
 * checkbox in the sheet.
 */
package com.talvalix.planarinfinity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MailMenuRadioButtonHandler {
    /**
     * Registry keyed by radio-button view id; constructing a second handler with the same id
     * replaces the first entry.
     */
    static Map<Integer,MailMenuRadioButtonHandler> handlers = new HashMap<>();
    static ViewGroup popupView;

    int viewId;
    /**
     * Ids of the checkboxes this radio button turns on; being a set, repeated ids collapse to one
     * entry.
     */
    Set<Integer> ownedCheckBoxes = new HashSet<>();

    MailMenuRadioButtonHandler(int viewId) {
        this.viewId = viewId;
        handlers.put(this.viewId, this);
    }

    /**
     * Adds to an existing handler's owned set; if no handler was constructed for viewId, the
     * lookup yields null and the loop throws on its first id.
     */
    static void add(int viewId, int... checkBoxIds) {
        MailMenuRadioButtonHandler menuHandler = handlers.get(viewId);
        for (int checkBoxId : checkBoxIds) {
            menuHandler.ownedCheckBoxes.add(checkBoxId);
        }
    }

    /**
     * Views that are not radio buttons, or radio buttons with no registered handler, leave every
     * checkbox unchanged.
     */
    static void apply(View view) {
        if (!(view instanceof RadioButton)) {
            return;
        }
        MailMenuRadioButtonHandler menuHandler = handlers.get(view.getId());
        if (menuHandler == null) return;
        ViewGroup payloadSheet = popupView.findViewById(R.id.mail_payload_items);
        for (CheckBox checkBox : Engineering.findDescendantViews(payloadSheet, CheckBox.class)) {
            if (menuHandler.ownedCheckBoxes.contains(checkBox.getId())) {
                checkBox.setChecked(true);
            } else if (!handlers.containsKey(checkBox.getId())) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Calling this more than once adds nothing new, since each owned set ignores ids it already
     * holds.
     */
    static void setMailPatchboard() {
        // Select/deselect appropriate payloads for the desired purpose
        add( R.id.radio_express_item
            ,R.id.combined_test_sections_report_item
        );
        add( R.id.radio_export_item
            ,R.id.tsv_reports_item
            ,R.id.project_report_item
            ,R.id.combined_test_sections_report_item
            ,R.id.project_index_item
        );
        add( R.id.radio_publication_item
            ,R.id.project_report_item
            ,R.id.combined_test_sections_report_item
            ,R.id.project_index_item
        );
        add( R.id.radio_status_item
            ,R.id.tsv_reports_item
            ,R.id.run_reports_item
            ,R.id.confidence_intervals_item
            ,R.id.highlight_failures_item
            ,R.id.detect_slope_defects_item
            ,R.id.tolerance_fault_tint_item
            ,R.id.combined_test_sections_report_item
            ,R.id.project_index_item
            ,R.id.run_index_item
        );
        add( R.id.radio_audit_project_item
            ,R.id.project_index_item
            ,R.id.project_report_item
            ,R.id.combined_test_sections_report_item
            ,R.id.run_index_item
        );
        add( R.id.radio_audit_all_projects_item
            ,R.id.project_index_item
            ,R.id.project_report_item
            ,R.id.combined_test_sections_report_item
            ,R.id.run_index_item
        );

    }

}
