// Stand-in for MPAndroidChart's Legend: takes its form, draws nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    public void setForm(LegendForm form) {
    }
}
