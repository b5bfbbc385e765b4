// Stand-in for MPAndroidChart's LimitLine: keeps its value and label, draws nothing.
package com.github.mikephil.charting.components;

/**
 * Keeps only the value and the label; the styling setters ignore their arguments, unlike
 * MPAndroidChart, which stores them.
 */
public class LimitLine {
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private final String label;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineWidth(float width) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setLabelPosition(LimitLabelPosition position) {
    }

    public void setTextSize(float size) {
    }
}
