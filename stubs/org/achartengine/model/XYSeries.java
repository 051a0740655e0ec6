// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A list of (x, y) points kept in insertion order. */
public class XYSeries {

    /** The points; the app reads {@code mXY.indexList.size()} as the point count. */
    public static final class Points {
        /** X values, by index. */
        public final List<Double> indexList = new ArrayList<>();
        /** Y values, parallel to {@link #indexList}. */
        public final List<Double> yList = new ArrayList<>();
    }

    public final Points mXY = new Points();

    public XYSeries() {
    }

    public synchronized void add(double x, double y) {
        mXY.indexList.add(x);
        mXY.yList.add(y);
    }

    /** Inserts at {@code index}; an index past the end appends. */
    public synchronized void add(int index, double x, double y) {
        int i = Math.max(0, Math.min(index, mXY.indexList.size()));
        mXY.indexList.add(i, x);
        mXY.yList.add(i, y);
    }

    public synchronized void setY(int index, double y) {
        mXY.yList.set(index, y);
    }

    public synchronized void clear() {
        mXY.indexList.clear();
        mXY.yList.clear();
    }

    public synchronized int getItemCount() {
        return mXY.indexList.size();
    }

    public synchronized double getX(int index) {
        return mXY.indexList.get(index);
    }

    public synchronized double getY(int index) {
        return mXY.yList.get(index);
    }

    /** Smallest X, or Double.MAX_VALUE when empty (so Math.min with it leaves the other value). */
    public synchronized double getMinX() {
        return extreme(mXY.indexList, true);
    }

    /** Largest X, or -Double.MAX_VALUE when empty. */
    public synchronized double getMaxX() {
        return extreme(mXY.indexList, false);
    }

    public synchronized double getMinY() {
        return extreme(mXY.yList, true);
    }

    public synchronized double getMaxY() {
        return extreme(mXY.yList, false);
    }

    private static double extreme(List<Double> values, boolean min) {
        double r = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (double v : values) r = min ? Math.min(r, v) : Math.max(r, v);
        return r;
    }
}
