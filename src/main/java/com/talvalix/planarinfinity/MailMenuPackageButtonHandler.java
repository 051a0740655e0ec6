/*
 * Maps each mail-menu package button to a set of payload checkboxes. Creating a handler registers
 * it in the static map by view id, and add then attaches checkbox ids to it, so the handler must
 * exist before add is called. setMailPatchboard lists the groupings. apply, called with the
 * pressed button, checks the owned boxes and unchecks the rest, and mirrors the choices into
 * settings stash entries, saving them when autoSave is on.
 */
package com.talvalix.planarinfinity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MailMenuPackageButtonHandler {
    /**
     * Popup searched by apply; it must be set before apply runs.
     */
    static ViewGroup popupView;
    static Map<Integer, MailMenuPackageButtonHandler> handlers = new HashMap<>();

    int viewId;
    Set<Integer> ownedCheckBoxes = new HashSet<>();

    MailMenuPackageButtonHandler(int id) {
        viewId = id;
        handlers.put(viewId, this);
    }

    /**
     * The parent must already be registered, or get returns null. Duplicate child ids are
     * collapsed by the set.
     */
    static void add(int parentId, int... childId) {
        MailMenuPackageButtonHandler h = handlers.get(parentId);
        for (int c : childId) h.ownedCheckBoxes.add(c);
    }

    // Used by the mail popup menu
    static void apply(View anchor) {
        MailMenuPackageButtonHandler h = handlers.get(anchor.getId());
        if (h != null) {
            // Walk all checkboxes among the mail payload items
            for (CheckBox b : Engineering.findDescendantViews(popupView.findViewById(R.id.publish_mail_payload_items), CheckBox.class)) {
                // The stash key is "Publish " plus the checkbox label's database key. It is
                // removed for every box, so only owned boxes end up stored as true.
                String payloadAttributeName = "Publish " + Engineering.toDatabaseKey(b.getText().toString());
                Coeff.settings.settingsStash.remove(payloadAttributeName);
                if (h.ownedCheckBoxes.contains(b.getId())) {
                    b.setChecked(true);
                    Engineering.putBoolean(Coeff.settings.settingsStash, payloadAttributeName, true);
                } else if (!handlers.containsKey(b.getId())) {
                    // Leave checkboxes that are themselves package buttons alone.
                    b.setChecked(false);
                }
            }
            if (Coeff.settings.autoSave) Coeff.settings.saveStash();
        }
    }

    /**
     * Groups overlap: the project report item, for example, belongs to four packages.
     */
    static void setMailPatchboard() {
        add(R.id.publish_summary_button, R.id.publish_combined_test_sections_report_item);
        add(R.id.publish_collaborate_button, R.id.publish_tsv_files_item, R.id.publish_project_report_item);
        add(R.id.publish_publish_button, R.id.publish_project_report_item, R.id.publish_combined_test_sections_report_item, R.id.publish_project_index_item);
        add(R.id.publish_audit_button, R.id.publish_project_index_item, R.id.publish_project_report_item, R.id.publish_combined_test_sections_report_item, R.id.publish_run_index_item);
        add(R.id.publish_system_button, R.id.publish_project_report_item, R.id.publish_log_item, R.id.publish_database_item, R.id.publish_imports_item);
    }
}
