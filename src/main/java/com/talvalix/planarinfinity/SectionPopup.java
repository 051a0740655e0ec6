package com.talvalix.planarinfinity;

import java.io.Writer;

/** A combined test sections report rendered as a section popup. */
public class SectionPopup extends CombinedTestSectionsReport {

    SectionPopup(Writer writer, Run[] sectionRuns, Report.Edition edition) {
        super(writer, sectionRuns, edition);
    }

    @Override
    boolean isSectionPopup() {
        return true;
    }
}
