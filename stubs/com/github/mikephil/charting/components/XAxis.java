// Stand-in for MPAndroidChart's XAxis: the chart's horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
