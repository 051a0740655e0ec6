/*
 * A survey state whose zoom-panel update always hands straight off to the chart's own populate
 * call.
 */
package com.talvalix.planarinfinity;

class PassiveState extends SurveyState {

    @Override
    void maybeUpdateZoomPanel(boolean forcePage) {
        app.chart.populateZoomPanel(forcePage);
    }
}
