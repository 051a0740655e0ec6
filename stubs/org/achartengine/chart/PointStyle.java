// Stand-in for the AChartEngine fork, written from this app's calls (not the published library).
package org.achartengine.chart;

/** How a series marks its points: POINT draws only the line, CIRCLE also draws a filled circle at each point. */
public enum PointStyle {
    POINT, CIRCLE
}
