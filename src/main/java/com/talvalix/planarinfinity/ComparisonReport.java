/*
 * A web-page edition of the Run report, titled with the compare address from the Run's analytics.
 */
package com.talvalix.planarinfinity;

import java.io.Writer;

public final class ComparisonReport extends RunReport {
    ComparisonReport(Run run, Writer out) {
        super(run, out, Report.Edition.WEB_PAGE);
    }

    /**
     * Titled with the Run's compare address.
     */
    @Override
    public String getReportTitle() {
        return run.analytics.getCompareAddress();
    }
}
