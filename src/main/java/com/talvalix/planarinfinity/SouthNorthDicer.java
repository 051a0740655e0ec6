/*
 * Orders the south-north runs between the west-east dicer's leg runs, and converts each run's
 * south-north spacing from feet to metres.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dicer for the south-north runs of a diced grid.
 */
class SouthNorthDicer extends IDicer {
    SouthNorthDicer(String tracksName, List<Run> runs, WestEastDicer weDicer) {
        super(tracksName, runs);
        this.weDicer = weDicer;
    }

    @Override
    List<Run> arrangeDicedRuns(WestEastDicer weDicer) {
        List<Run> list = new ArrayList<>(this.runs.length);
        // The order is leg4Run, then this dicer's runs in array order, then leg2Run, and absent
        // legs are skipped; two runs and both legs give four entries.
        if (weDicer.leg4Run != null) list.add(weDicer.leg4Run);
        for (int i = 0; i < this.runs.length; i++) {
            list.add(this.runs[i]);
        }
        if (weDicer.leg2Run != null) list.add(weDicer.leg2Run);
        return list;
    }

    @Override
    double getSpacingInMetres(Run run) {
        return Engineering.convertFeetToMetres(run.getSouthNorthSpacing());
    }
}
