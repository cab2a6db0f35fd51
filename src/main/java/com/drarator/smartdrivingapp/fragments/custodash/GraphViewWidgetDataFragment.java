/*
 * Shows one remote dashboard widget as a line chart. getInstance stores the widget ID and name as
 * arguments. Once the view exists and both are non-empty, the chart is styled and a GET request
 * for the widget's data is sent with the user's API token. A successful reply whose meta describes
 * include "graph" goes to UpdateGraphDataTask. That task turns the column list and data rows into
 * string arrays off the UI thread, then plots column 0 as X labels and column 1 as Y values.
 * mColumnID is shared: it is cleared before the task starts, filled by getColumnHeader and read by
 * getCellData.
 */
package com.drarator.smartdrivingapp.fragments.custodash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphViewWidgetDataFragment extends SuperFragment {

    private ProgressBar mPBLoading;
    private String mWidgetID;
    private String mWidgetName;
    /**
     * Column IDs in header order, parallel to the header row. getCellData looks up each row's
     * values by these keys. The field is null after clearGraph and until a non-empty columns array
     * has been read.
     */
    private String[] mColumnID = null;
    private Context mContext;
    private ArrayList<String> mDescribesList;
    private LineChart mLineChart;
    /**
     * getDescribes lowercases every token, so these are compared in lowercase. Only TYPE_GRAPH
     * leads to plotting here.
     */
    private static final String TYPE_BARS  = "bars";
    private static final String TYPE_TABLE = "table";
    private static final String TYPE_STACKEDBAR = "stackedbar";
    private static final String TYPE_GRAPH = "graph";
    private static final String TYPE_TEXT  = "text";



    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_graph_view_widget;
    }

    @Override
    public void onCreateFragment(Bundle savedInstanceState) {
        mContext = getActivity();

        // Without arguments both fields stay null, so onCreateViewFragment neither labels the
        // chart nor sends a request.
        if(getArguments()!=null) {
            mWidgetID = getArguments().getString("widgetID");
            mWidgetName = getArguments().getString("widgetName");
        }
    }

    @Override
    public View onCreateViewFragment(View view) {
        mPBLoading = (ProgressBar) view.findViewById(R.id.pbWaitProcessData);

        mLineChart = (LineChart) view.findViewById(R.id.linechart);
        TextView mtvWidgetName = (TextView) view.findViewById(R.id.tvNameWidget);

        // The chart is only set up and data only requested when both the ID and the name are
        // non-empty. Otherwise the view is returned with an empty chart.
        if(mWidgetName!=null && !mWidgetName.isEmpty() &&
                mWidgetID!=null && !mWidgetID.isEmpty()) {
            mtvWidgetName.setText(mWidgetName);
            LineGraphInit();
            getWidgetData(mWidgetID);
        }


        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {
    }

    /**
     * The keys must match the ones onCreateFragment reads.
     */
    public static Fragment getInstance(String widgetID, String widgetName) {
        GraphViewWidgetDataFragment graphViewWidgetData = new GraphViewWidgetDataFragment();
        Bundle bundle = new Bundle();
        bundle.putString("widgetID", widgetID);
        bundle.putString("widgetName", widgetName);
        graphViewWidgetData.setArguments(bundle);
        return graphViewWidgetData;
    }

    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * An empty LineData is set on the chart so that addEntry later finds non-null line data to
     * append to.
     */
    private void LineGraphInit() {
        mLineChart.setDescription("");    // Hide the description
        mLineChart.setNoDataTextDescription("No data for the moment");    // If no data, inform the user

        mLineChart.setTouchEnabled(true); // Enable input by gestures

        mLineChart.setDoubleTapToZoomEnabled(false); // Disable zooming by double tap
        mLineChart.setHighlightEnabled(true); // Enable highlighting of values
        mLineChart.setDragEnabled(false); // Disable scrolling
        mLineChart.setScaleEnabled(false); // Disable scaling and stretching

        mLineChart.setDrawGridBackground(true);
        mLineChart.setGridBackgroundColor(getResources().getColor(R.color.cd_graph_grid));


        LineData mLineData = new LineData();
        mLineData.setValueTextColor(getResources().getColor(R.color.cd_text_black));

        // add empty data
        mLineChart.setData(mLineData);

        // get the legend (only possible after setting data)
        Legend legend = mLineChart.getLegend();

        // modify the legend ...
        legend.setEnabled(false); //hide legend
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.cd_text_black));
        xAxis.setDrawGridLines(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.cd_text_black));
        // The Y axis is fitted to the data range instead of starting at 0, with 10 percent of that
        // range left as padding above and below.
        leftAxis.setStartAtZero(false);
        leftAxis.setSpaceTop(10f);
        leftAxis.setSpaceBottom(10f);

        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false); //hide right y axis
    }


    /**
     * Runs before each data load, so old points and old column IDs never mix with the new reply.
     */
    private void clearGraph() {
        mLineChart.clearValues();
        mColumnID = null;
    }

    /**
     * Adds one point to data set 0, creating that set on the first call. If the chart has no
     * LineData the point is silently dropped.
     */
    private void addEntry(LineChart lineChart, String valX, float valY) {

        LineData data = lineChart.getLineData();

        if (data != null) {

            LineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            // The X index equals the number of entries already in the set, so the first point gets
            // 0, the next 1, and so on. This keeps each point aligned with the X label added
            // alongside it.
            int i = set.getEntryCount();
            data.addXValue(valX);
            data.addEntry(new Entry(valY, i), 0);

        }
    }

    /**
     * Builds the single filled line series that all points go into. Its line, circles and fill use
     * the same color resource and are plotted against the left axis.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "MY DATA");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(getResources().getColor(R.color.cd_graph_line));
        set.setCircleColor(getResources().getColor(R.color.cd_graph_line));
        set.setLineWidth(2f);
        set.setCircleSize(5f);
        set.setFillAlpha(95);
        set.setFillColor(getResources().getColor(R.color.cd_graph_line));
        set.setDrawFilled(true);
        set.setValueTextColor(getResources().getColor(R.color.cd_text_black));
        set.setValueTextSize(10f);

        return set;
    }


    /**
     * Splits on '|', then trims and lowercases each part. For example " Table | GRAPH " becomes
     * [table, graph]. An empty string gives null rather than an empty list.
     */
    private ArrayList<String> getDescribes(String desc) {
        ArrayList<String> result = null;

        if(!desc.isEmpty()) {
            try {
                String [] describes = desc.trim().split("\\|");
                int len = describes.length;
                for(int i=0; i<len; i++){
                    describes[i] = describes[i].trim().toLowerCase();
                }
                result = new ArrayList<>(Arrays.asList(describes));
            } catch (NullPointerException | PatternSyntaxException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    private void getWidgetData(String widget_id) {
        // With no user set, nothing is requested and the progress bar is never shown.
        if(UserCDStore.getInstance().isUserSetted()) {
            mPBLoading.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            params.put("token", UserCDStore.getInstance().getApiKey());
            params.put("widget", widget_id);

            CustoDashHttp.get("data", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // The body is decoded with the platform default charset.
                    String responseString = new String(bytes);
                    JSONObject rootJSONObj;

                    try {
                        rootJSONObj = new JSONObject(responseString);

                        // On this branch the progress bar is hidden by UpdateGraphDataTask's
                        // onPostExecute, or at once when there is nothing to plot.
                        if(NetworkClient.getString(rootJSONObj, "status").equalsIgnoreCase("ok")) {
                            // Status is OK
                            JSONObject localJSONObj = NetworkClient.getJSONObject(rootJSONObj, "result");

                            if(localJSONObj!=null) {
                                JSONObject metaJSONObj = localJSONObj.optJSONObject("meta");
                                if(metaJSONObj!=null) {
                                    // optString gives an empty string when "describes" is absent,
                                    // so getDescribes returns null and nothing is plotted.
                                    mDescribesList = getDescribes(metaJSONObj.optString("describes"));
                                    // A widget described without "graph", such as "table" alone,
                                    // is not plotted. Control then falls through to hide the
                                    // progress bar.
                                    if(mDescribesList!=null && !mDescribesList.isEmpty() && mDescribesList.contains(TYPE_GRAPH)) {
                                        new UpdateGraphDataTask(mLineChart).execute(localJSONObj);
                                        return;
                                    }
                                }
                            }
                            mPBLoading.setVisibility(View.INVISIBLE);
                        } else {
                            if (NetworkClient.getString(rootJSONObj, "status").equalsIgnoreCase("error")) {
                                // Status is ERROR
                                if(NetworkClient.getString(rootJSONObj, "message").contains("time token is over")) {
                                    UserCDStore.getInstance().logOut();
                                    showToast("You must login!");
                                } else {
                                    showToast(NetworkClient.getString(rootJSONObj, "message"));
                                }
                            } else {
                                showToast("Unknown status code for request widgets list!!!");
                            }

                            mPBLoading.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mPBLoading.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // no response body when the request itself failed
                    String responseString = bytes != null ? new String(bytes) : "";
                    JSONObject rootJSONObj;

                    // A non-empty body is parsed for a server error message. Either way the
                    // progress bar is hidden afterwards.
                    if(!responseString.isEmpty()) {
                        try {
                            rootJSONObj = new JSONObject(responseString);
                            if(NetworkClient.getString(rootJSONObj, "status").equalsIgnoreCase("error")) {
                                showToast(NetworkClient.getString(rootJSONObj, "message"));
                            } else {
                                showToast("Unknown status code for request widgets list!!!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mPBLoading.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Reads each column's "name" into the returned header row and its "id" into mColumnID at the
     * same index. For example [{"name":"Day","id":"d"},{"name":"Km"}] gives header [Day, Km] and
     * mColumnID [d, null]. An empty or null array returns null and leaves mColumnID unchanged.
     */
    private String[] getColumnHeader(JSONArray columnData) {
        String[] result = null;

        if(columnData!=null) {
            int len = columnData.length();

            if(len>0) {
                JSONObject localJSONObj;
                result = new String[len];
                mColumnID = new String[len];

                for(int i=0; i<len; i++) {
                    localJSONObj = columnData.optJSONObject(i);
                    if(localJSONObj!=null) {
                        try {
                            result[i] = localJSONObj.getString("name");
                        } catch (JSONException e) {
                            result[i] = "Value is not specified!";
                            e.printStackTrace();
                        }

                        try {
                            mColumnID[i] = localJSONObj.getString("id");
                        } catch (JSONException e) {
                            mColumnID[i] = null;
                            e.printStackTrace();
                        }
                    } else {
                        // A non-object entry still takes a slot, so the header and ID arrays keep
                        // the same length as the columns array.
                        result[i] = "No data";
                        mColumnID[i] = null;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns null unless the row has exactly as many keys as there are columns. For example, with
     * 2 columns, a row with 3 keys is dropped. Values are taken in mColumnID order, not key order.
     * A "date" cell gives its value as it is. A growth of 0 or less gets the down arrow.
     */
    private String[] getCellData(JSONObject cellData) {
        String[] result = null;

        if(cellData!=null && mColumnID!=null) {
            int len = cellData.length();
            if(len!=mColumnID.length) {
                result = null;
            } else if(len>0) {
                result = new String[len];

                // Cell i is looked up by mColumnID[i], not by the order of keys in the row object.
                for(int i=0; i<len; i++) {
                    try {
                        Object rawCellObject = cellData.get(mColumnID[i]);

                        if(rawCellObject instanceof JSONObject) {
                            JSONObject localJSONObj = (JSONObject) rawCellObject;

                            String cellType = localJSONObj.getString("type");
                            switch (cellType) {
                                case "date":
                                    result[i] = localJSONObj.getString("value");
                                    break;
                                case "growth":
                                    if(localJSONObj.getInt("growth")>0) {
                                        result[i] = localJSONObj.getString("value") + " ↑";
                                    } else {
                                        result[i] = localJSONObj.getString("value") + " ↓";
                                    }
                                    break;
                                // A "uri" cell shows its "name" field, not its "value".
                                case "uri":
                                    result[i] = localJSONObj.getString("name");
                                    break;
                                // Any other typed cell shows its whole JSON text.
                                default: result[i] = localJSONObj.toString();
                            }

                        } else {
                            // A plain value is converted to a string by getString. For example the
                            // number 12 gives "12".
                            result[i] = cellData.getString(mColumnID[i]);
                        }
                    } catch (JSONException e) {
                        // A failing cell gets a placeholder, but the row is still kept.
                        result[i] = "Value is not specified!";
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }



    /**
     * Turns the "result" object into rows: row 0 is the column header and every later row is one
     * data record. Rows are built in doInBackground and plotted on the UI thread in onPostExecute.
     * The chart is held weakly, so a chart that has been collected is skipped.
     */
    private class UpdateGraphDataTask extends AsyncTask<JSONObject, Void, ArrayList<String[]>> {
        private final WeakReference<LineChart> lineChartReference;

        private UpdateGraphDataTask(LineChart lineChart) {
            this.lineChartReference = new WeakReference<>(lineChart);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here on the UI thread resets mColumnID before doInBackground fills it again
            // through getColumnHeader.
            clearGraph();
        }

        @Override
        protected ArrayList<String[]> doInBackground(JSONObject... params) {
            ArrayList<String[]> result = new ArrayList<>();
            String[] row;
            JSONArray localJSONArr;
            JSONObject localJSONObj;

            if(params[0]!=null) {
                // optJSONObject("meta") is not checked here. The only caller starts the task after
                // finding a non-null meta object.
                JSONArray columnData = params[0].optJSONObject("meta").optJSONArray("columns");
                if(columnData!=null) {
                    row = getColumnHeader(columnData);
                    if(row!=null) {
                        // The header goes first, and onPostExecute skips index 0 for that reason.
                        result.add(row);

                        localJSONArr = params[0].optJSONArray("data");
                        if(localJSONArr!=null) {
                            int lenArr = localJSONArr.length();


                            for(int i=0; i<lenArr; i++) {
                                localJSONObj = localJSONArr.optJSONObject(i);
                                if(localJSONObj!=null) {
                                    // Rows whose key count differs from the column count come back
                                    // null and are dropped.
                                    row = getCellData(localJSONObj);
                                    if(row!=null) {
                                        result.add(row);
                                    }
                                }
                            }
                            return result;
                        }
                    }
                }
            }

            // Null when there are no columns, the header is empty or there is no "data" array.
            // onPostExecute then only hides the progress bar.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> result) {
            if(lineChartReference!=null && result!=null && result.size()!=0) {
                LineChart lineChart = lineChartReference.get();
                if(lineChart!=null) {
                    // The loop runs from the last row down to row 1, so the last data row becomes
                    // X index 0. For example [header, A, B] gives len 3: B is plotted at X 0 and A
                    // at X 1. Each row is read as label = cell 0 and value = cell 1.
                    int len = result.size();
                    // A value that does not parse as a float is plotted as 0.
                    for(int i=len-1; i>0; i--) {
                        try {
                            addEntry(lineChart, result.get(i)[0], Float.valueOf(result.get(i)[1]));
                        } catch (NumberFormatException e) {
                            addEntry(lineChart, result.get(i)[0], 0f);
                        }
                    }
                    // notifyDataSetChanged and invalidate make the chart recompute its ranges and
                    // redraw with the points just added.
                    lineChart.setVisibleXRange(len);
                    lineChart.notifyDataSetChanged();
                    lineChart.invalidate();
                }
            }

            // The progress bar is hidden whether or not anything was plotted.
            mPBLoading.setVisibility(View.INVISIBLE);
        }
    }

}
