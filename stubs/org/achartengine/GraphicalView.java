// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talvalix.planarinfinity.SVGCanvas;

import org.achartengine.chart.LineChart;

/**
 * A view that draws its chart over the whole view. When drawn onto an SVGCanvas (a report), or while
 * the view has no layout size, the chart fills the canvas instead.
 */
public class GraphicalView extends View {
    private final LineChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, LineChart chart) {
        super(context);
        this.chart = chart;
    }

    public LineChart getChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (canvas instanceof SVGCanvas || w <= 0 || h <= 0) {
            w = canvas.getWidth();
            h = canvas.getHeight();
        }
        chart.draw(canvas, 0, 0, w, h, paint);
    }

    /** Redraws later on the UI thread; callable from any thread. */
    public void repaint() {
        postInvalidate();
    }
}
