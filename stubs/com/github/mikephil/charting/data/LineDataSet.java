// Stand-in for MPAndroidChart's LineDataSet: keeps its label and entries; the styling calls change nothing.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { HORIZONTAL_BEZIER }

    private final String label;
    private List<Entry> values;

    public LineDataSet(List<Entry> values, String label) {
        // The list is copied, while the library keeps the caller's list, so later edits to it show
        // there. The library also takes null as an empty list, which throws here.
        this.values = new ArrayList<>(values);
        this.label = label;
    }

    public void setValues(List<Entry> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    public void notifyDataSetChanged() {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setColor(int color) {
    }

    public void setCircleColor(int color) {
    }

    public void setMode(Mode mode) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setFormLineWidth(float width) {
    }

    public void setFormLineDashEffect(DashPathEffect effect) {
    }

    public void setFormSize(float size) {
    }

    public void setValueTextSize(float size) {
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setFillColor(int color) {
    }
}
