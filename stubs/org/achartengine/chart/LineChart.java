// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.talvalix.planarinfinity.SVGCanvas;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws the dataset as lines in a rectangle: margins from the renderer, the plot box, Y text labels
 * as coloured horizontal lines with their text left of the box, numeric X labels, X text labels,
 * tolerance fills and every visible series. Series polylines and fills go through
 * {@link SVGCanvas#drawSuperPath} when drawing a report, through drawPath otherwise.
 */
public class LineChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    // Plot box and axis range of the last draw, for toRealPoint.
    private boolean drawn;
    private float boxLeft, boxTop, boxRight, boxBottom;
    private double rangeMinX, rangeMaxX, rangeMinY, rangeMaxY;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() { return dataset; }
    public XYMultipleSeriesRenderer getRenderer() { return renderer; }

    /** Maps a screen point (in the coordinates of the last draw) to {x, y} data; unmapped before any draw. */
    public synchronized double[] toRealPoint(float screenX, float screenY) {
        if (!drawn) return new double[] {screenX, screenY};
        return new double[] {
                rangeMinX + (screenX - boxLeft) / (boxRight - boxLeft) * (rangeMaxX - rangeMinX),
                rangeMinY + (boxBottom - screenY) / (boxBottom - boxTop) * (rangeMaxY - rangeMinY)};
    }

    /** Draws the chart into the rectangle (x, y, width, height) of the canvas; the background is left alone. */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        final XYMultipleSeriesRenderer r = renderer;
        int[] m = r.getMargins();
        final float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        if (right <= left || bottom <= top) return;

        // Visible series with their renderers, points copied so the app may change them meanwhile.
        List<double[][]> points = new ArrayList<>();
        List<XYSeriesRenderer> renderers = new ArrayList<>();
        double dMinX = Double.MAX_VALUE, dMaxX = -Double.MAX_VALUE, dMinY = Double.MAX_VALUE, dMaxY = -Double.MAX_VALUE;
        int n = Math.min(dataset.getSeriesCount(), r.getSeriesRendererCount());
        for (int i = 0; i < n; i++) {
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            if (sr.getVisibility() != 0) continue;
            XYSeries s = dataset.getSeriesAt(i);
            double[][] xy;
            synchronized (s) {
                xy = new double[2][s.getItemCount()];
                for (int k = 0; k < xy[0].length; k++) {
                    xy[0][k] = s.getX(k);
                    xy[1][k] = s.getY(k);
                }
                if (xy[0].length > 0) {
                    dMinX = Math.min(dMinX, s.getMinX());
                    dMaxX = Math.max(dMaxX, s.getMaxX());
                    dMinY = Math.min(dMinY, s.getMinY());
                    dMaxY = Math.max(dMaxY, s.getMaxY());
                }
            }
            points.add(xy);
            renderers.add(sr);
        }
        // Axis range: the renderer's limits where set, otherwise the data range (0..1 without data).
        double minX = r.isMinXSet() ? r.getXAxisMin() : dMinX <= dMaxX ? dMinX : 0;
        double maxX = r.isMaxXSet() ? r.getXAxisMax() : dMinX <= dMaxX ? dMaxX : minX + 1;
        double minY = r.isMinYSet() ? r.getYAxisMin() : dMinY <= dMaxY ? dMinY : 0;
        double maxY = r.isMaxYSet() ? r.getYAxisMax() : dMinY <= dMaxY ? dMaxY : minY + 1;
        if (!(maxX > minX)) maxX = minX + 1;
        if (!(maxY > minY)) maxY = minY + 1;
        synchronized (this) {
            drawn = true;
            boxLeft = left; boxTop = top; boxRight = right; boxBottom = bottom;
            rangeMinX = minX; rangeMaxX = maxX; rangeMinY = minY; rangeMaxY = maxY;
        }
        final double x0 = minX, y0 = minY;
        final double sx = (right - left) / (maxX - minX), sy = (bottom - top) / (maxY - minY);
        final SVGCanvas svg = canvas instanceof SVGCanvas ? (SVGCanvas) canvas : null;
        final float textSize = r.getLabelsTextSize();

        paint.reset();
        paint.setAntiAlias(true);

        // Series fills and lines, clipped to the plot box (the clip does not reach the SVG text).
        canvas.save();
        canvas.clipRect(left, top - r.getPointRadius(), right, bottom + r.getPointRadius());
        for (int i = 0; i < points.size(); i++) {
            double[] xs = points.get(i)[0], ys = points.get(i)[1];
            XYSeriesRenderer sr = renderers.get(i);
            if (xs.length > 1) {
                for (XYSeriesRenderer.FillOutsideBoundary fill : sr.getFillOutsideBoundaries()) {
                    boolean above = fill.getType() == XYSeriesRenderer.FillOutsideBoundary.Type.BOUNDS_ABOVE;
                    double b = fill.getBoundary();
                    float by = (float) (bottom - (b - y0) * sy);
                    List<Float> poly = new ArrayList<>();
                    poly.add((float) (left + (xs[0] - x0) * sx));
                    poly.add(by);
                    for (int k = 0; k < xs.length; k++) {
                        double yk = above ? Math.max(ys[k], b) : Math.min(ys[k], b);
                        poly.add((float) (left + (xs[k] - x0) * sx));
                        poly.add((float) (bottom - (yk - y0) * sy));
                        if (k + 1 < xs.length && (ys[k] - b) * (ys[k + 1] - b) < 0) { // crosses the boundary
                            double xc = xs[k] + (b - ys[k]) / (ys[k + 1] - ys[k]) * (xs[k + 1] - xs[k]);
                            poly.add((float) (left + (xc - x0) * sx));
                            poly.add(by);
                        }
                    }
                    poly.add((float) (left + (xs[xs.length - 1] - x0) * sx));
                    poly.add(by);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(fill.getColor());
                    drawPolyline(canvas, svg, poly, paint, true);
                }
            }
            List<Float> line = new ArrayList<>();
            for (int k = 0; k < xs.length; k++) {
                line.add((float) (left + (xs[k] - x0) * sx));
                line.add((float) (bottom - (ys[k] - y0) * sy));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            drawPolyline(canvas, svg, line, paint, false);
            if (sr.getPointStyle() == PointStyle.CIRCLE) {
                paint.setStyle(Paint.Style.FILL);
                for (int k = 0; k < line.size(); k += 2) {
                    canvas.drawCircle(line.get(k), line.get(k + 1), r.getPointRadius(), paint);
                }
            }
        }
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);

        // Y text labels: a horizontal line in the label's colour (dashed when minor) and the text.
        for (Map.Entry<Double, String> e : r.mYTextLabels.entrySet()) {
            double v = e.getKey();
            if (v < minY || v > maxY) continue;
            float py = (float) (bottom - (v - y0) * sy);
            paint.setColor(r.getYTextLabelColor(v));
            paint.setStrokeWidth(r.getYTextLabelLineWidth(v));
            paint.setPathEffect(r.isYTextLabelMinor(v) ? new DashPathEffect(new float[] {4, 4}, 0) : null);
            canvas.drawLine(left, py, right, py, paint);
            paint.setPathEffect(null);
            if (!e.getValue().isEmpty()) {
                Paint.Align align = r.getYLabelsAlign();
                paint.setTextAlign(align);
                float tx = align == Paint.Align.RIGHT ? left - 4 : align == Paint.Align.LEFT ? x + 2 : (x + left) / 2;
                canvas.drawText(e.getValue(), tx, py + textSize / 3, paint);
            }
        }

        // Numeric X labels at a round step, with vertical grid lines when the Y grid is shown.
        paint.setTextAlign(Paint.Align.CENTER);
        if (r.mXLabels > 0) {
            double step = roundStep((maxX - minX) / r.mXLabels);
            DecimalFormat format = new DecimalFormat("0.##");
            for (double v = Math.ceil(minX / step) * step; v <= maxX + step * 1e-6; v += step) {
                float px = (float) (left + (v - x0) * sx);
                if (r.isShowGridY()) {
                    paint.setColor(r.getGridColor());
                    paint.setStrokeWidth(r.getGridLineWidth());
                    canvas.drawLine(px, top, px, bottom, paint);
                }
                paint.setColor(r.getXLabelsColor());
                paint.setStrokeWidth(0);
                canvas.drawLine(px, bottom, px, bottom + 3, paint);
                canvas.drawText(format.format(Math.abs(v) < step * 1e-6 ? 0 : v), px, bottom + 4 + textSize, paint);
            }
        }

        // X text labels (annotations): their lines stacked down from the top of the plot box.
        paint.setColor(r.getXLabelsColor());
        for (Map.Entry<Double, String> e : r.mXTextLabels.entrySet()) {
            double v = e.getKey();
            if (v < minX || v > maxX || e.getValue() == null) continue;
            float px = (float) (left + (v - x0) * sx);
            String[] lines = e.getValue().split("\n");
            for (int k = 0; k < lines.length; k++) {
                if (!lines[k].isEmpty()) canvas.drawText(lines[k], px, top + textSize * (1 + 1.1f * k), paint);
            }
        }

        // Title in the top margin.
        String title = r.getChartTitle();
        if (!title.isEmpty()) {
            float ts = Math.max(6, Math.min(r.getChartTitleTextSize(), m[0]));
            paint.setTextSize(ts);
            paint.setColor(r.getLabelsColor());
            canvas.drawText(title, x + width / 2f, y + ts * 0.8f, paint);
        }

        // Axes box, as four lines so SVGCanvas writes it.
        paint.setColor(r.getLabelsColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(left, top, right, top, paint);
        canvas.drawLine(right, top, right, bottom, paint);
        canvas.drawLine(right, bottom, left, bottom, paint);
        canvas.drawLine(left, bottom, left, top, paint);
    }

    /** x,y pairs as a polyline (closed and filled when fill). */
    private static void drawPolyline(Canvas canvas, SVGCanvas svg, List<Float> xy, Paint paint, boolean fill) {
        if (svg != null) {
            svg.drawSuperPath(xy, paint);
            return;
        }
        if (xy.size() < 4) return;
        Path path = new Path();
        path.moveTo(xy.get(0), xy.get(1));
        for (int k = 2; k < xy.size(); k += 2) path.lineTo(xy.get(k), xy.get(k + 1));
        if (fill) path.close();
        canvas.drawPath(path, paint);
    }

    /** 1, 2 or 5 times a power of ten, at least the given raw step. */
    private static double roundStep(double raw) {
        if (!(raw > 0) || Double.isInfinite(raw)) return 1;
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / p;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
    }
}
