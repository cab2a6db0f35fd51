// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a line's entries, really
// held and counted; its look (colours, sizes) is only kept.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    private final List<Entry> mYVals;
    private final String mLabel;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor;
    private int mCircleColor;
    /**
     * Line width and circle size start at 0 here, not at the library's non-zero defaults.
     */
    private float mLineWidth;
    private float mCircleSize;
    private int mFillAlpha;
    private int mFillColor;
    private boolean mDrawFilled;
    private boolean mDrawValues = true;
    private int mValueTextColor;
    private float mValueTextSize;

    public LineDataSet(List<Entry> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<Entry>();
        mLabel = label;
    }

    /**
     * Only appends here; MPAndroidChart's addEntry also updates the set's minimum and maximum
     * values.
     */
    public void addEntry(Entry e) {
        mYVals.add(e);
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }
}
