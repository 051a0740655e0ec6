/*
 * Describes the Gap Under Straight Edge standard in run reports. Previews show only the
 * straight-edge step count, and other editions add straight-edge details. Analyze reports also
 * print the annotations of the steps whose indexes are stored on the run as the top gaps.
 */
package com.talvalix.planarinfinity;

import java.util.Objects;

final class GapUnderStraightEdgeStandard extends SurveyStandard {

    GapUnderStraightEdgeStandard(RunRecord run) {
        super(run);
    }

    @Override
    String getStandardName() {
        return "\ud80c\udd7c Gap Under Straight Edge";
    }

    @Override
    String getShortName() {
        return "GUSE";
    }

    @Override
    int getStandardBit() {
        return STANDARD_GAP_UNDER_STRAIGHT_EDGE_BIT;
    }

    @Override
    void buildStandardVerbiage(RunReport report, RunRecord run) {
        if (report.edition == Report.Edition.PREVIEW)
            report.buildLabelOutput("Straight Edge Steps", "" + run.getStraightEdgeSteps());
        if (report.edition != Report.Edition.PREVIEW) report.buildStraightEdgeDetails();
        if (report.edition != Report.Edition.PREVIEW && report.isAnalyze()) {
            Integer g1 = run.getInt("Gap 1 Index", null);
            Integer g2 = run.getInt("Gap 2 Index", null);
            Integer g3 = run.getInt("Gap 3 Index", null);
            // Nothing is printed unless the first two gap indexes are stored; the third is
            // optional.
            if (g1 != null && g2 != null) {
                String sig;
                Step[] steps = run.getSteps();
                String sig3 = g3 != null && steps[g3].getAnnotation() != null ? steps[g3].getAnnotation() : "";
                String sig1 = steps[g1].getAnnotation();
                String sig2 = steps[g2].getAnnotation();
                // The third annotation is dropped when it repeats the first or second, and a null
                // third annotation becomes an empty string.
                String sigThree = Objects.equals(sig3, sig1) || Objects.equals(sig3, sig2) ? "" : sig3;
                sig = steps[g1].getAnnotation() + steps[g2].getAnnotation() + sigThree;
                report.div().raw(sig).end("div");
            }
        }
    }


}
