// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;

/** Drawing settings of one series. */
public class XYSeriesRenderer {

    /** Fills the area between the series line and a horizontal boundary, above or below it. */
    public static class FillOutsideBoundary {
        public enum Type { BOUNDS_ABOVE, BOUNDS_BELOW }

        private final Type type;
        private int color = 0x1a000000;
        private double boundary;

        public FillOutsideBoundary(Type type) {
            this.type = type;
        }

        public Type getType() { return type; }
        public int getColor() { return color; }
        public void setColor(int color) { this.color = color; }
        public double getBoundary() { return boundary; }
        public void setBoundary(double boundary) { this.boundary = boundary; }
    }

    private int color = 0xff0000ff;
    private int annotationsColor = 0xff000000;
    private PointStyle pointStyle = PointStyle.POINT;
    private float lineWidth = 1f;
    private int visibility = 0; // android.view.View.VISIBLE; 8 (GONE) hides the series
    private final List<FillOutsideBoundary> fills = new ArrayList<>();

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getAnnotationsColor() { return annotationsColor; }
    public void setAnnotationsColor(int color) { this.annotationsColor = color; }
    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle style) { this.pointStyle = style; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { this.lineWidth = width; }
    public int getVisibility() { return visibility; }
    public void setVisibility(int visibility) { this.visibility = visibility; }

    public synchronized void addFillOutsideBoundary(FillOutsideBoundary fill) {
        fills.add(fill);
    }

    public synchronized void clearFillOutsideBoundary() {
        fills.clear();
    }

    public synchronized List<FillOutsideBoundary> getFillOutsideBoundaries() {
        return new ArrayList<>(fills);
    }
}
