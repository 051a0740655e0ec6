// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Chart-wide settings plus one {@link XYSeriesRenderer} per series. An axis limit that was never set
 * reads as Double.MAX_VALUE for a minimum and -Double.MAX_VALUE for a maximum, so callers' "grow the
 * axis if the data is outside it" tests fire; the chart then uses the data range for that limit.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    private double xAxisMin = Double.MAX_VALUE, xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE, yAxisMax = -Double.MAX_VALUE;

    private int[] margins = {20, 30, 10, 20}; // top, left, bottom, right
    private float pointRadius = 3f;
    private int labelsColor = 0xff000000;
    private float labelsTextSize = 10f;
    private int xLabelsColor = 0xff000000;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private int gridColor = 0xffc0c0c0;
    private float gridLineWidth = 0f;
    private boolean showGridX, showGridY;
    private String chartTitle = "";
    private float chartTitleTextSize = 15f;

    // The label maps are concurrent because the app clears them directly while the view may draw.
    /** Y text labels: elevation to text. Each label also draws a horizontal line (see the side maps). */
    public final Map<Double, String> mYTextLabels = new ConcurrentSkipListMap<>();
    private final Map<Double, Integer> yTextLabelColors = new ConcurrentHashMap<>();
    private final Map<Double, Boolean> yTextLabelMinor = new ConcurrentHashMap<>();
    private final Map<Double, Float> yTextLabelWidths = new ConcurrentHashMap<>();
    /** X text labels: distance to (possibly multi-line) text. */
    public final Map<Double, String> mXTextLabels = new ConcurrentSkipListMap<>();
    /** Colour of Y text labels that have no colour of their own (not used by addYTextLabel calls). */
    public int mYLabelsColor = 0xff000000;
    /** Number of numeric X labels; 0 draws none. */
    public int mXLabels = 5;

    public synchronized void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
    public synchronized XYSeriesRenderer getSeriesRendererAt(int i) { return seriesRenderers.get(i); }
    public synchronized int getSeriesRendererCount() { return seriesRenderers.size(); }

    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMin(double v) { xAxisMin = v; }
    public double getXAxisMax() { return xAxisMax; }
    public void setXAxisMax(double v) { xAxisMax = v; }
    public double getYAxisMin() { return yAxisMin; }
    public void setYAxisMin(double v) { yAxisMin = v; }
    public double getYAxisMax() { return yAxisMax; }
    public void setYAxisMax(double v) { yAxisMax = v; }
    public boolean isMinXSet() { return xAxisMin != Double.MAX_VALUE; }
    public boolean isMaxXSet() { return xAxisMax != -Double.MAX_VALUE; }
    public boolean isMinYSet() { return yAxisMin != Double.MAX_VALUE; }
    public boolean isMaxYSet() { return yAxisMax != -Double.MAX_VALUE; }

    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public float getPointRadius() { return pointRadius; }
    public void setPointRadius(float r) { pointRadius = r; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsColor(int c) { labelsColor = c; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float s) { labelsTextSize = s; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setXLabelsColor(int c) { xLabelsColor = c; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsAlign(Paint.Align a) { yLabelsAlign = a; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int c) { gridColor = c; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setGridLineWidth(float w) { gridLineWidth = w; }
    public boolean isShowGridX() { return showGridX; }
    public void setShowGridX(boolean b) { showGridX = b; }
    public boolean isShowGridY() { return showGridY; }
    public void setShowGridY(boolean b) { showGridY = b; }
    public String getChartTitle() { return chartTitle; }
    public void setChartTitle(String t) { chartTitle = t == null ? "" : t; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setChartTitleTextSize(float s) { chartTitleTextSize = s; }
    public int getXLabels() { return mXLabels; }
    public void setXLabels(int n) { mXLabels = n; }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    /** A labelled horizontal line at y in the given colour; a minor line is drawn dashed. */
    public void addYTextLabel(double y, String text, int color, boolean minor) {
        addYTextLabel(y, text, color, minor, 0f);
    }

    /** As above, with the line's stroke width (0 = hairline). */
    public void addYTextLabel(double y, String text, int color, boolean minor, float lineWidth) {
        mYTextLabels.put(y, text);
        yTextLabelColors.put(y, color);
        yTextLabelMinor.put(y, minor);
        yTextLabelWidths.put(y, lineWidth);
    }

    public int getYTextLabelColor(double y) {
        Integer c = yTextLabelColors.get(y);
        return c == null ? mYLabelsColor : c;
    }

    public boolean isYTextLabelMinor(double y) {
        return Boolean.TRUE.equals(yTextLabelMinor.get(y));
    }

    public float getYTextLabelLineWidth(double y) {
        Float w = yTextLabelWidths.get(y);
        return w == null ? 0f : w;
    }
}
