// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served; a renderer): the y axis
// settings, only kept.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    private boolean mStartAtZero = true;
    /**
     * Both spaces start at 0 here; MPAndroidChart starts them at 10 percent.
     */
    private float mSpaceTop;
    private float mSpaceBottom;

    public YAxis(AxisDependency axisDependency) {
        mAxisDependency = axisDependency;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setSpaceBottom(float percent) {
        mSpaceBottom = percent;
    }
}
