// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): the chart's x labels
// and data sets, really held, counted and cleared (clearValues drops the data sets; the x labels
// are cleared through getXVals()).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> mXVals = new ArrayList<>();
    private final List<LineDataSet> mDataSets = new ArrayList<>();
    private int mValueTextColor;

    public LineData() {
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public void addXValue(String xVal) {
        mXVals.add(xVal);
    }

    public void addDataSet(LineDataSet set) {
        mDataSets.add(set);
    }

    /** The set at that index, or null when there is none. */
    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    /** Adds the entry to the data set at dataSetIndex, when that set exists. */
    public void addEntry(Entry e, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(e);
        }
    }

    public void clearValues() {
        mDataSets.clear();
    }
}
