package com.talvalix.planarinfinity;

import java.io.Writer;

/**
 * Here we use the Report class to render an HTML report.
 */
public class SectionPopupReport extends CombinedTestSectionsReport {

    /**
     * This behaves as the combined test sections report but marks itself as a section popup.
     */
    SectionPopupReport(Writer out, Run[] runs, Edition edition) {
        super(out, runs, edition);
    }

    boolean isSectionPopup() {
        return true;
    }
}
