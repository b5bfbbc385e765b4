/*
 * Draws a chart marker that shows the touched entry's y value as a whole number, placed centred
 * above the touched point.
 */
package com.dorlalin.bio.quiz.graph;

import android.content.Context;
import android.widget.TextView;

import com.dorlalin.bio.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The chart marker: shows the score under the touch in the layout's tvContent, centred above
 * the point.
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The cast drops the fraction, so a y of 87.9 shows as "87".
        tvContent.setText(String.valueOf((int) e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moving left by half the width and up by the whole height puts the marker's bottom centre
        // on the point; a 120 by 40 marker gets (-60, -40).
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
