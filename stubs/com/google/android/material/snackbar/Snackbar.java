// Stand-in for com.google.android.material.snackbar.Snackbar, written from this app's calls
// (make, LENGTH_LONG, LENGTH_SHORT, show, dismiss, getView). A plain bar: a dark FrameLayout holding a
// white TextView whose id is the app's R.id.snackbar_text, laid at the bottom of the content view and
// removed after the duration.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final FrameLayout view;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        float dp = context.getResources().getDisplayMetrics().density;

        TextView textView = new TextView(context);
        int id = context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName());
        if (id != 0) textView.setId(id);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setMaxLines(2);

        view = new FrameLayout(context);
        view.setBackgroundColor(0xEE323232);
        view.setPadding((int) (16 * dp), (int) (14 * dp), (int) (16 * dp), (int) (14 * dp));
        view.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param anchor a view inside the screen; the bar goes into the nearest enclosing android.R.id.content
     *               (or the anchor itself, or its root, when that is a ViewGroup).
     * @param duration LENGTH_SHORT, LENGTH_LONG or a number of milliseconds.
     */
    public static Snackbar make(View anchor, CharSequence text, int duration) {
        if (anchor == null) throw new IllegalArgumentException("No view to anchor the snackbar");
        ViewGroup parent = null;
        for (View v = anchor; v != null && parent == null; ) {
            // Only android.R.id.content is sought here. Material's Snackbar stops earlier at an
            // enclosing CoordinatorLayout and throws when it finds no suitable parent.
            if (v instanceof ViewGroup && v.getId() == android.R.id.content) parent = (ViewGroup) v;
            ViewParent up = v.getParent();
            v = (up instanceof View) ? (View) up : null;
        }
        if (parent == null && anchor instanceof ViewGroup) parent = (ViewGroup) anchor;
        if (parent == null && anchor.getRootView() instanceof ViewGroup) parent = (ViewGroup) anchor.getRootView();
        if (parent == null) throw new IllegalArgumentException("No ViewGroup to hold the snackbar");
        return new Snackbar(parent, text, duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (view.getParent() == null) {
            ViewGroup.LayoutParams params = (parent instanceof FrameLayout)
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // A bar already shown stays put. Material's Snackbar shows one bar at a time,
            // replacing the current one, and animates it in and out.
            parent.addView(view, params);
        }
        handler.removeCallbacks(hide);
        int millis = duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration;
        if (millis > 0) handler.postDelayed(hide, millis);
    }

    public void dismiss() {
        handler.removeCallbacks(hide);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
