/*
 * Switches the screen to report projection. On entry the web view is reset to a blank page with
 * its back history cleared and shown, and the chart panel is removed from the layout.
 */
package com.talvalix.planarinfinity;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

final class ProjectorState extends PassiveState {

    @Override
    void onEntry() {
        WebView projector = app.findViewById(R.id.report_projector);
        projector.loadUrl("about:blank");
        projector.clearHistory();
        LinearLayout chart = app.findViewById(R.id.chart_panel);
        projector.setVisibility(View.VISIBLE);
        chart.setVisibility(View.GONE);
    }
}
