// Stand-in for MPAndroidChart's MarkerView: a layout shown over a chart value; subclasses fill it in refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
        chartView = chart;
    }

    public LineChart getChartView() {
        return chartView;
    }

    /** Called with the value under the touch; subclasses show it in their views. */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /** Where the marker sits relative to the touched point. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }
}
