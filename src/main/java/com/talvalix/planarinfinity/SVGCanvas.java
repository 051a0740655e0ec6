/*
 * Mirrors drawing calls into SVG text. Each overridden draw method first draws on the backing
 * bitmap through Canvas, then writes a matching SVG element to the writer. The constructor writes
 * the opening svg element sized to the bitmap, runs the supplied drawing callback against this
 * canvas, and then closes the element, so drawing has to happen inside that callback to land
 * within the svg wrapper. Write failures are logged and drawing carries on.
 */
package com.talvalix.planarinfinity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.function.Consumer;

/**
 * Render the Bitmap as an SVG writer. This will create its own <svg/> element
 * wrapper.
 */
public final class SVGCanvas extends Canvas {

    final Writer out;

    /**
     * IOExceptions are logged and swallowed, so a failing writer yields truncated SVG rather than
     * an exception in the drawing code.
     */
    void write(String svg) {
        try {
            out.write(svg);
        } catch (IOException e) {
            Log.e("SVGCanvas", "Error writing", e);
        }
    }

    SVGCanvas(Bitmap bitmap, Writer out, Consumer<SVGCanvas> toDraw) {
        super(bitmap);
        this.out = out;
        // Width and height come from the bitmap, so the SVG coordinate space matches the pixel
        // coordinates passed to the draw calls.
        write("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"" + bitmap.getWidth() + "\" height=\"" + bitmap.getHeight() + "\">\n");
        toDraw.accept(this);
        write("</svg>\n");
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);

        float fontSize = paint.getTextSize();
        // The bitmap still receives empty text; only the SVG element is skipped.
        if (text.isEmpty()) return;
        write("<text x=\"");
        write(Engineering.FLOAT_FORMAT.format(x));
        write("\" y=\"");
        write(Engineering.FLOAT_FORMAT.format(y));
        write("\" ");
        // Centre alignment maps to middle and right alignment to end; left alignment writes no
        // anchor and relies on the SVG default start.
        if (paint.getTextAlign() == Paint.Align.CENTER)
            write("text-anchor=\"middle\" ");
        // Text smaller than 13 gets the relative size smaller; all other sizes write no font-size
        // and use the SVG default.
        if (fontSize < 13)
            write("font-size=\"smaller\" ");
        if (paint.getTextAlign() == Paint.Align.RIGHT)
            write("text-anchor=\"end\" ");

        // Escaping runs before the emoji swap, so the tspan markup put in for the red and blue
        // circle emoji is not itself escaped.
        String strippedText = Engineering.replaceString(MarkupUtils.escapeElementEntities(text),
                LARGE_RED_CIRCLE_EMOJI, SVG_RED_PIPE);
        strippedText = Engineering.replaceString(strippedText,
                LARGE_BLUE_CIRCLE_EMOJI, SVG_BLUE_PIPE);
        write("stroke=\"none\"");
        String colour = color(paint);
        // Black is left out because SVG text fills black by default.
        if (!"#000000".equals(colour)) {
            write(" fill=\"");
            write(colour);
            write("\"");
        }
        write(">");

        // The title repeats the text as a tooltip only when it holds something other than digits,
        // dots and spaces; for example 12.5 gets none, while -3 gets one because the minus sign
        // counts as non-numeric.
        if (haveNonNumeric(text)) {
            write("<title>");
            write(strippedText);
            write("</title>");
        }
        write(strippedText);
        write("</text>\n");
    }

    boolean haveNonNumeric(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9') && c != '.' && c != ' ') return true;
        }
        return false;
    }

    static String color(Paint paint) {
        // Masks off the alpha byte and prints the 24-bit RGB as six upper-case hex digits; for
        // example 0x80FF0000 gives #FF0000.
        return String.format("#%06X", (0xFFFFFF & paint.getColor()));
    }

    /**
     * Writes SVG only and, unlike the overrides, draws nothing on the bitmap. pairs is a flat list
     * of alternating x and y values, so it needs an even count; two values or fewer, a single
     * point, write nothing.
     */
    public void drawSuperPath(List<Float> pairs, Paint paint) {

        if (pairs.size() > 2) {
            write("<polyline points=\"");
            String space = "";
            for (int i = 0; i < pairs.size(); i += 2) {
                write(space);
                space = " ";
                write(String.valueOf(pairs.get(i)) + "," + String.valueOf(pairs.get(i + 1)));
            }

            write("\" ");
            // A fill style writes the paint's RGB at 0.1 opacity with no stroke; any other style
            // writes an unfilled outline in the paint colour.
            if (paint.getStyle() == Paint.Style.FILL) {
                int color = paint.getColor();
                write("fill=\"rgba(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ", 0.1)\"");
            } else {
                write("fill=\"none\" ");
                String strokeWidth = Engineering.FLOAT_FORMAT.format(paint.getStrokeWidth());
                write("stroke-width=\"");
                write(strokeWidth);
                write("px\" ");
                write("stroke=\"");
                write(color(paint));
                write("\"");
            }
            write("/>\n");
        }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        super.drawLine(startX, startY, stopX, stopY, paint);
        write("<polyline points=\"" + startX + "," + startY + " "
                + stopX + "," + stopY);
        write("\" fill=\"none\" ");

        write("stroke=\"");
        write(color(paint));
        write("\" ");
        // Stroke width is reduced to two fixed values: paint widths above 0.99 become 0.5px and
        // thinner ones become 0.2px.
        if (paint.getStrokeWidth() > 0.99)
            write("stroke-width=\"0.5px\"");
        else
            write("stroke-width=\"0.2px\"");
        // Any path effect, whatever its pattern, is written as the same fixed 8-on, 3-off dash.
        if (paint.getPathEffect() != null) {
            write(" stroke-dasharray=\"8 3\"");
        }
        write("/>\n");
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        super.drawRect(left, top, right, bottom, paint);
        // Stroke-only rectangles reach the bitmap but write no SVG element.
        if (paint.getStyle() != Paint.Style.FILL && paint.getStyle() != Paint.Style.FILL_AND_STROKE)
            return;
        write("<rect x=\"");
        write(Engineering.FLOAT_FORMAT.format(left));
        write("\" y=\"");
        write(Engineering.FLOAT_FORMAT.format(top));
        write("\" ");

        write("width=\"");
        // Width and height are differences of the edges; for example left 10 and right 40 give a
        // width of 30.
        write(Engineering.FLOAT_FORMAT.format(right - left));
        write("\" height=\"");
        write(Engineering.FLOAT_FORMAT.format(bottom - top));
        write("\" ");

        write("stroke=\"none\" fill=\"");
        write(color(paint));

        write("\"/>\n");
    }
    static final String SVG_RED_PIPE = "<tspan fill=\"red\">|</tspan>";
    static final String SVG_BLUE_PIPE = "<tspan fill=\"blue\">|</tspan>";
    static final String LARGE_RED_CIRCLE_EMOJI = "\uD83D\uDD34";
    static final String LARGE_BLUE_CIRCLE_EMOJI = "\uD83D\uDD35";

     /**
      * Circle values go through DOUBLE_FORMAT, while text and rectangles use FLOAT_FORMAT.
      */
     static String formatFloat(float f) {
         return Engineering.DOUBLE_FORMAT.format(f);
     }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        super.drawCircle(cx, cy, radius, paint);
        write("<circle cx=\"");
        write(formatFloat(cx));
        write("\" cy=\"");
        write(formatFloat(cy));
        write("\" ");

        String radString = formatFloat(radius);
        write("r=\"");
        write(radString);
        write("\" ");

        // Circles are always written filled with no stroke, whatever the paint style.
        write("stroke=\"none\" fill=\"");
        write(color(paint));

        write("\"/>\n");
    }
}
