// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a chart; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
