// Stand-in for MPAndroidChart's Legend (chart styling): the stand-in PieChart draws no legend, so
// its settings are ignored.
package com.github.mikephil.charting.utils;

public class Legend {
    public enum LegendPosition {
        RIGHT_OF_CHART_CENTER
    }

    public void setTextSize(float size) {
    }

    public void setPosition(LegendPosition position) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setFormSize(float size) {
    }
}
