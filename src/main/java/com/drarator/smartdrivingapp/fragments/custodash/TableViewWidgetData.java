/*
 * Shows one slot of a custom dashboard. The slot is either an empty placeholder that opens a
 * widget picker, or a widget whose data is fetched from the CustoDash server and drawn as a table,
 * a line chart or HTML text. getWidgetData sends the request with the stored token. On an ok
 * response it stores the described type in TypeWidget and hands the result to UpdateDataTask,
 * which clears all three views, parses rows off the UI thread and draws them in onPostExecute. The
 * column ids from the header (mColumnID) must be filled before data rows are parsed, because cells
 * are looked up by those ids. While the fragment is resumed, a single-thread scheduler repeats the
 * request on the UI thread, and dialog picks are passed on to the activity with the slot's main
 * type and index.
 */
package com.drarator.smartdrivingapp.fragments.custodash;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.dialogs.AddWidgetDialog;
import com.drarator.smartdrivingapp.dialogs.SelectWidgetType;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;
import com.drarator.smartdrivingapp.pojo.CustomMarkerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements both dialog callback interfaces so the add dialog and the type dialog report their
 * picks straight to this fragment.
 */
public class TableViewWidgetData extends SuperFragment implements AddWidgetDialog.OnDialogFragment,
        SelectWidgetType.OnDialogFragment {


    private static final int GRAPH_LINE_COLOR = 0x90a4ae;


    /**
     * Type keys used in the arguments bundle, in the view switches and in the values sent through
     * onAddWidget.onSelectType; the server's type is matched separately, by substring on
     * TypeWidget.
     */
    public static final String TYPE_BARS    = "bars";
    public static final String TYPE_GRAPH   = "graph";
    public static final String TYPE_TABLE   = "table";
    public static final String TYPE_TEXT    = "text";

    /**
     * Интерфейс для взаимодействия с активностью
     */
    public static interface onAddWidget{
        /**
         * Called after a widget is chosen for an empty slot, with the slot's main type and index
         * taken from the arguments.
         */
        public void onAddWidget(int mainType, int index, String ID, String name);
        /**
         * Called when the user switches a slot to table or graph; onSelectType sends only those
         * two types.
         */
        public void onSelectType(String type, int index);
    }
    /**
     * Null when the host activity does not implement onAddWidget; every call site checks for null
     * before calling it.
     */
    private onAddWidget mListener;
    /**
     * Handle of the current periodic refresh; a new one is made on each resume and cancelled on
     * pause.
     */
    private ScheduledFuture<?> mDataItemGeneratorFuture;
    /**
     * Shared layout params built by TableInit and reused for every row and cell, so TableInit must
     * run before addRowToTable.
     */
    private TableLayout.LayoutParams mRowParams;
    private TableRow.LayoutParams mColParams;
    private TableLayout mContentTable;
    private LineChart mLineChart;
    private Context mContext;
    private TextView mtvWidgetName;
    /**
     * Null for an empty slot; set from the arguments or by onSelectWidget, and checked by the
     * refresh task before each request.
     */
    private String mWidgetID;
    private String mWidgetName;
    /**
     * Slot position, handed back to the activity unchanged.
     */
    private int mMainType = 0;
    private int mIndex = 0;

    /**
     * Display type from the arguments, used only to choose which view is visible at first; the
     * drawing itself follows TypeWidget.
     */
    private String mWidgetType = TYPE_TABLE;
    private ProgressBar mPBLoading;
    private ScrollView scrollView;
    private LinearLayout linearLayout;
    /**
     * Lowercased meta.describes from the last ok response, or null if that response had no meta.
     * It may hold several type words, and each one found ('table', 'graph', 'text') is drawn. It
     * also gates the type dialog.
     */
    private String TypeWidget = null;

    /**
     * Column ids from the header, in column order; data cells are fetched by these keys, and
     * clearTable and clearGraph reset it to null.
     */
    private String[] mColumnID = null;

    private LinearLayout mllVisBlockTextData;
    private TextView mtvTextWidgetData;

    /**
     * One worker thread whose task only posts to the UI thread, so all view work stays on the UI
     * thread.
     */
    private ScheduledExecutorService mGeneratorExecutor;


    /**
     * Cоздание нового экземпляра фрагмента TableViewWidgetData
     * @return - возвращает экземпляр фрагмента TableViewWidgetData.
     * */
    public static TableViewWidgetData getInstance(int mainType, int index, String widgetID, String widgetName, String widgetType){
        // The keys written here are the ones onCreateFragment reads back; renaming one side alone
        // leaves that field at its default.
        TableViewWidgetData fragment = new TableViewWidgetData();
        Bundle args = new Bundle();
        args.putString("widgetID",      widgetID);
        args.putString("widgetName",    widgetName);
        args.putInt("main_type",        mainType);
        args.putInt("index",            index);
        args.putString("widgetType",    widgetType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_tbl_view_widget;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        mContext = getActivity();
        if (getArguments() != null){
            mWidgetID = getArguments().getString("widgetID");
            mWidgetName = getArguments().getString("widgetName");
            mMainType = getArguments().getInt("main_type");
            mIndex = getArguments().getInt("index");
            // May be null or empty; onCreateViewFragment then falls back to the table view.
            mWidgetType = getArguments().getString("widgetType");

        }

        // Created once per fragment and reused across resume and pause; onDestroy shuts it down.
        mGeneratorExecutor = new ScheduledThreadPoolExecutor(1);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first refresh comes after 60 s (15 * 4), then 300 s (5 * 60) after each run ends;
        // the first load itself comes from onCreateViewFragment or onSelectWidget, not from this
        // timer.
        mDataItemGeneratorFuture = mGeneratorExecutor.scheduleWithFixedDelay(new WidgetDataUpdate(), 15 * 4, 5 * 60, TimeUnit.SECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing true interrupts a run in progress; the executor stays alive so onResume can
        // schedule again.
        mDataItemGeneratorFuture.cancel(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor made in onCreateFragment goes with the fragment, its thread with it.
        mGeneratorExecutor.shutdownNow();
    }

    @Override
    public View onCreateViewFragment(View view) {
        linearLayout    = (LinearLayout)    view.findViewById(R.id.vis_block_indicator_empty);
        scrollView      = (ScrollView)      view.findViewById(R.id.verticalScrollView);
        mLineChart      = (LineChart)       view.findViewById(R.id.linechart);
        mContentTable   = (TableLayout)     view.findViewById(R.id.tblWidgetData);
        mPBLoading      = (ProgressBar)     view.findViewById(R.id.pbWaitProcessData);
        mtvWidgetName   = (TextView)        view.findViewById(R.id.tvNameWidget);
        mtvWidgetName.setText(mWidgetName);
        mllVisBlockTextData = (LinearLayout)view.findViewById(R.id.vis_block_txt_widget);
        mtvTextWidgetData = (TextView)      view.findViewById(R.id.tvText_widget_data);
        // A bound widget hides the placeholder and shows one of the three views; the bars type
        // leaves visibility as inflated.
        if (mWidgetID != null) {
            linearLayout.setVisibility(View.GONE);
            if (mWidgetType == null || mWidgetType.isEmpty()){
                scrollView.setVisibility(View.VISIBLE);
                mLineChart.setVisibility(View.GONE);
                mllVisBlockTextData.setVisibility(View.GONE);
            }
            else{
                switch (mWidgetType){
                    case TYPE_TABLE:
                        scrollView.setVisibility(View.VISIBLE);
                        mLineChart.setVisibility(View.GONE);
                        mllVisBlockTextData.setVisibility(View.GONE);
                        break;
                    case TYPE_GRAPH:
                        scrollView.setVisibility(View.GONE);
                        mLineChart.setVisibility(View.VISIBLE);
                        mllVisBlockTextData.setVisibility(View.GONE);
                        break;
                    case TYPE_TEXT:
                        scrollView.setVisibility(View.GONE);
                        mLineChart.setVisibility(View.GONE);
                        mllVisBlockTextData.setVisibility(View.VISIBLE);
                        break;
                    case TYPE_BARS:
                        break;
                }
            }
            // Table params and chart data must exist before getWidgetData, because the response is
            // drawn into them.
            TableInit();
            LineGraphInit();
            getWidgetData(mWidgetID);
        }
        else {
            linearLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            mLineChart.setVisibility(View.GONE);
            mllVisBlockTextData.setVisibility(View.GONE);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A widget can only be added while the app is in action mode; otherwise taps
                    // on the placeholder do nothing.
                    if (SmartDrivingApp.getActionModeStatus() == true)
                        openAddParamDialog();
                }
            });
        }

        // A long press on the title opens the type chooser, which only appears once a response has
        // filled TypeWidget.
        mtvWidgetName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSelectTypeDialog();
                return true;
            }
        });

        return view;
    }

    private void showSelectTypeDialog(){
        // TypeWidget holds the server's describes string, which the dialog receives as the set of
        // offered types.
        if (TypeWidget != null){
            SelectWidgetType sw = new SelectWidgetType();
            sw.setListener(this);
            sw.setAllTypes(TypeWidget);
            sw.show(getFragmentManager(), "selectDlg");
        }
    }

    @Override
    public void onAttachFragment(Activity activity) {
        try{
            // A ClassCastException, raised when the activity lacks the interface, is swallowed and
            // leaves mListener null.
            mListener = (onAddWidget) activity;
        }
        catch (Exception e){}
    }

    private void TableInit(){
        // Rows get a 1-pixel bottom margin and cells a 1-pixel right margin, so the black row
        // background and the dark table background show through as grid lines.
        mRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        mColParams = new TableRow.LayoutParams();
        mRowParams.setMargins(0, 0, 0, 1);
        mColParams.setMargins(0, 0, 1, 0);
        mContentTable.setStretchAllColumns(true);
        mContentTable.setBackgroundColor(mContext.getResources().getColor(R.color.dark));
    }

    /**
     * Sets up the chart for the bound widget; the empty LineData set below is what addEntry
     * appends to, and addEntry does nothing while the chart has no data.
     */
    private void LineGraphInit() {
        // no description text
        mLineChart.setDescription("");
        mLineChart.setNoDataTextDescription("No data for the moment");
        // enable touch gestures
        mLineChart.setTouchEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setHighlightEnabled(false);
        // disable scaling and dragging
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawGridBackground(true);
        mLineChart.setGridBackgroundColor(getResources().getColor(R.color.cd_graph_grid));

        // The marker popup is given the widget name.
        CustomMarkerView cm = new CustomMarkerView(mContext, R.layout.custom_marker_graph_popup, mWidgetName);
        mLineChart.setMarkerView(cm);

        LineData mLineData = new LineData();
        mLineData.setValueTextColor(getResources().getColor(R.color.cd_text_black));
        // add an empty data set
        mLineChart.setData(mLineData);
        Legend legend = mLineChart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.cd_text_black));
        xAxis.setDrawGridLines(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.cd_text_black));
        // The y axis fits the data instead of starting at zero, with 10 percent of the range as
        // padding above and below.
        leftAxis.setStartAtZero(false);
        leftAxis.setSpaceTop(10f);
        leftAxis.setSpaceBottom(10f);
        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Appends one row with one TextView per cell, all in the given background color, and returns
     * the same table so callers can reassign it.
     */
    private TableLayout addRowToTable(TableLayout table, WidgetCellData[] data, int colorID){
        TableRow tr = new TableRow(mContext);
        tr.setBackgroundColor(Color.BLACK);
        tr.setLayoutParams(mRowParams);
        TextView tvCol;
        for (WidgetCellData aData : data) {
            tvCol = new TextView(mContext);
            tvCol.setText(aData.getCellData());
            // -1 is the no-icon value set by the one-argument WidgetCellData constructor;
            // otherwise the icon is drawn to the right of the text.
            if (aData.getIDResourceImg() != -1){
                tvCol.setCompoundDrawablesWithIntrinsicBounds(0, 0, aData.getIDResourceImg(), 0);
            }
            tvCol.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvCol.setPadding(3, 3, 3, 3);
            tvCol.setTextColor(mContext.getResources().getColor(R.color.cd_text_black));
            tvCol.setLayoutParams(mColParams);
            // Height MATCH_PARENT makes each cell fill the row's height, so the colored
            // backgrounds line up even when one cell wraps onto more lines.
            ViewGroup.LayoutParams params = tvCol.getLayoutParams();
            params.height = TableRow.LayoutParams.MATCH_PARENT;
            tvCol.setLayoutParams(params);
            tvCol.setBackgroundColor(colorID);
            tr.addView(tvCol);
        }
        table.addView(tr);
        return table;
    }


    /**
     * Empties the table and drops the column ids, so the next header parse must set them again.
     */
    private void clearTable(){
        mContentTable.removeAllViews();
        mColumnID = null;
    }

    private void clearText(){
        mtvTextWidgetData.setText("");
    }

    /**
     * Does nothing, not even show the spinner, when no user is stored. Otherwise it shows the
     * spinner and requests the data endpoint for this widget with the user's API key. Each path
     * below hides the spinner except ok with a result, where UpdateDataTask hides it after
     * drawing.
     */
    private void getWidgetData(String widget_id){
        if (UserCDStore.getInstance().isUserSetted()){
            mPBLoading.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            params.put("token",     UserCDStore.getInstance().getApiKey());
            params.put("widget",    widget_id);
            CustoDashHttp.get("data", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody == null){
                        showToast("Unknown error code for request widgets list!!!");
                        mPBLoading.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // Decoded with the platform default charset.
                    String json = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(json);
                        // On status ok with a result object, the type is read from meta.describes
                        // and the whole result goes to UpdateDataTask.
                        if (object.optString("status").equalsIgnoreCase("ok")){
                            // Получаем данные
                            JSONObject data = object.optJSONObject("result");

                            if (data != null){
                                // Здесь получаем данные из массива.
                                JSONObject meta = data.optJSONObject("meta");
                                // Reset first so a response without meta keeps no type from the
                                // one before; with TypeWidget null, onPostExecute draws nothing.
                                TypeWidget = null;
                                if (meta != null){
                                    // getString throws if meta has no describes; the catch below
                                    // then only hides the spinner.
                                    TypeWidget = meta.getString("describes").toLowerCase();
                                }
                                new UpdateDataTask().execute(data);
                            }
                            else
                                mPBLoading.setVisibility(View.INVISIBLE);
                        }
                        else{
                            if (object.optString("status").equalsIgnoreCase("error")){
                                // An expired token logs the user out; any other error message is
                                // shown as it came.
                                if (object.optString("message").contains("time token is over")){
                                    // Токен истёк - выходим из аккаунта
                                    UserCDStore.getInstance().logOut();
                                    showToast("You must login!");
                                }
                                else
                                    showToast(object.optString("message"));
                            }
                            else{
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
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Without a body the library's error text is shown; with a body, the server's
                    // message is shown when its status is error.
                    if (responseBody == null) {
                        if (error != null)
                            showToast(error.getLocalizedMessage());
                        else
                            showToast("Unknown error code for request widgets list!!!");
                        mPBLoading.setVisibility(View.INVISIBLE);
                    } else {
                        String json = new String(responseBody);
                        if (!json.isEmpty()) {
                            try {
                                JSONObject object = new JSONObject(json);
                                if (object.optString("status").equalsIgnoreCase("error")) {
                                    showToast(object.optString("message"));
                                } else {
                                    showToast("Unknown status code for request widgets list!!!");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mPBLoading.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds the header row from meta.columns and, as a side effect, fills mColumnID in the same
     * order. Returns null for an empty array, which makes UpdateDataTask show nothing. Example:
     * [{id:'d',name:'Day'},{name:'Km'}] gives the headers Day and Km and the ids d and null.
     */
    private WidgetCellData[] getColumnHeader(JSONArray columnData){
        WidgetCellData[] result = null;
        if (columnData == null)
            return result;
        int len = columnData.length();
        if (len > 0){
            result = new WidgetCellData[len];
            JSONObject localJSONObj;
            mColumnID = new String[len];
            for (int i=0; i < len; i++){
                localJSONObj = columnData.optJSONObject(i);
                if (localJSONObj != null){
                    try {
                        result[i] = new WidgetCellData(localJSONObj.getString("name"));
                    } catch (JSONException e) {
                        // A column without a name still gets a cell, so the header keeps one cell
                        // per column.
                        result[i] = new WidgetCellData("Value is not specified!");
                        e.printStackTrace();
                    }
                    try {
                        mColumnID[i] = localJSONObj.getString("id");
                    } catch (JSONException e) {
                        mColumnID[i] = null;
                        e.printStackTrace();
                    }
                }
                else{
                    result[i] = new WidgetCellData("No data");
                    mColumnID[i] = null;
                }
            }
        }
        return result;
    }

    /**
     * Turns one data object into cells ordered by mColumnID. The object's key count must equal the
     * column count, otherwise null is returned and the row is skipped; with 3 columns, an object
     * with 4 keys is dropped. Only the count is compared, so a column id missing from the object
     * fails in its own cell alone.
     */
    private WidgetCellData[] getCellData(JSONObject cellData){
        WidgetCellData[] result = null;
        if ((cellData == null) || (mColumnID == null))
            return result;
        int len = cellData.length();
        if (len != mColumnID.length)
            return result;
        if (len > 0){
            result = new WidgetCellData[len];
            for (int i=0; i < len; i++){
                try {
                    // A plain value is shown as its string; an object value is formatted according
                    // to its type field.
                    Object localObject = cellData.get(mColumnID[i]);
                    if  (localObject instanceof JSONObject) {
                        JSONObject localJSONObj = (JSONObject) localObject;
                        switch (localJSONObj.getString("type")){
                            // A uri shows only its name.
                            case "uri":
                                result[i] = new WidgetCellData(localJSONObj.getString("name"));
                                break;
                            case "date":
                                switch (localJSONObj.getString("format")){
                                    case "iso":
                                        // iso dates are read as yyyy-MM-dd and shown by PrettyTime
                                        // as a phrase relative to now, such as a number of days
                                        // ago.
                                        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                        result[i] = new WidgetCellData((new PrettyTime()).format(simpleFormatter.parse(localJSONObj.getString("value"))));
                                        break;
                                    case "timestamp":
                                        // timestamp values are seconds, so they are scaled to
                                        // milliseconds for Date: 90 becomes 90000 ms.
                                        result[i] = new WidgetCellData((new PrettyTime()).format( new Date(localJSONObj.getLong("value") * 1000)));
                                        break;
                                    default:
                                        result[i] = new WidgetCellData(localJSONObj.getString("value"));
                                        break;
                                }
                                break;
                            case "growth":
                                // Positive growth gets an up-trend icon and zero or negative
                                // growth a down-trend icon, each next to the value.
                                if (localJSONObj.getInt("growth") > 0){
                                    result[i] = new WidgetCellData(localJSONObj.getString("value"), R.drawable.ic_trend_up_16);
                                }
                                else{
                                    result[i] = new WidgetCellData(localJSONObj.getString("value"), R.drawable.ic_trend_down_16);
                                }
                                break;
                            case "alarm":
                                // alarm cells have no text, only a bad or ok icon chosen by the
                                // boolean.
                                if (localJSONObj.getBoolean("value")){
                                    result[i] = new WidgetCellData("", R.drawable.ic_data_bad_16);
                                }
                                else{
                                    result[i] = new WidgetCellData("", R.drawable.ic_data_ok_16);
                                }
                                break;
                            default:
                                // Unknown types show the raw JSON object text.
                                result[i] = new WidgetCellData(localJSONObj.toString());
                                break;
                        }
                    }
                    else{
                        result[i] = new WidgetCellData(cellData.getString(mColumnID[i]));
                    }

                } catch (JSONException | ParseException e) {
                    // A bad field (missing key, wrong type, unparsable date) replaces only that
                    // one cell.
                    result[i] = new WidgetCellData("Value is not specified!");
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Removes the x labels and all values, redraws, and drops the column ids.
     */
    private void clearGraph(){

        mLineChart.getLineData().getXVals().clear();
        mLineChart.clearValues();

        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
        mColumnID = null;
    }

    /**
     * Appends one point to the chart's first data set and creates the set on first use. The first
     * non-last call puts an empty x label first, and the last call adds another empty label. For
     * rows r3, r2 and r1 followed by the last call for r1, the labels are '', r3, r2, r1, '' and
     * the entries sit at x indexes 1, 1, 2, 3, 3.
     */
    private void addEntry(LineChart lineChart, String valX, float valY, boolean lastPoint) {

        LineData data = lineChart.getLineData();

        if (data != null) {
            LineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }
            int i = set.getEntryCount();
            if (!lastPoint) {
                if (i == 0) {
                    data.addXValue("");
                    data.addEntry(new Entry(valY, 1, valX), 0);
                    i = set.getEntryCount();
                    data.addXValue(valX);
                } else {
                    data.addXValue(valX);
                }
                data.addEntry(new Entry(valY, i, valX), 0);
            } else {
                data.addXValue("");
                data.addEntry(new Entry(valY, i - 1, valX), 0);
            }
        }
    }

    /**
     * Resources come from the application context rather than the fragment's. Values are hidden;
     * the points are drawn as circles of size 5 over a filled area in the line color.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "MY DATA");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        Resources res = SmartDrivingApp.getContext().getResources();
        int color = res.getColor(R.color.cd_graph_line);
        set.setColor(color);
        color = res.getColor(R.color.cd_graph_line);
        set.setCircleColor(color);
        set.setLineWidth(2f);
        set.setCircleSize(5f);

        set.setFillAlpha(95);
        set.setFillColor(res.getColor(R.color.cd_graph_line));
        set.setDrawFilled(true);

        set.setDrawValues(false);
        set.setValueTextColor(res.getColor(R.color.cd_text_black));
        set.setValueTextSize(10f);

        return set;
    }

    /**
     * Only an empty slot opens the add dialog; its pick comes back through onSelectWidget.
     */
    private void openAddParamDialog(){
        if (mWidgetID == null) {
            AddWidgetDialog awd = new AddWidgetDialog();
            awd.setListener(this);
            awd.show(getFragmentManager(), "dlgAddWidget");
        }
    }


    /**
     *  Интерфейс класса для получения данных от диалогов
     * @param id
     * @param name
     */
        @Override
    public void onSelectWidget(String id, String name) {
        // Loads the chosen widget into this slot, where the periodic refresh then finds it, and
        // reports it to the activity with the slot's main type and index.
        mWidgetID = id;
        mtvWidgetName.setText(name);
        linearLayout.setVisibility(View.GONE);
        // The table view is shown whatever the widget's type; onPostExecute switches to the text
        // block if the response says text.
        scrollView.setVisibility(View.VISIBLE);
        TableInit();
        LineGraphInit();
        getWidgetData(id);
        if (mListener != null){
            mListener.onAddWidget(mMainType, mIndex, id, name);
        }
    }


    @Override
    public void onSelectType(String type) {
        // Only table and graph change the visible view and are passed on to the activity; bars and
        // text change nothing here, and the text block's visibility is left as it is.
        switch (type){
            case TYPE_TABLE:
                scrollView.setVisibility(View.VISIBLE);
                mLineChart.setVisibility(View.GONE);
                if (mListener != null){
                    mListener.onSelectType(TYPE_TABLE, mIndex);
                }
                break;
            case TYPE_GRAPH:
                scrollView.setVisibility(View.GONE);
                mLineChart.setVisibility(View.VISIBLE);
                if (mListener != null){
                    mListener.onSelectType(TYPE_GRAPH, mIndex);
                }
                break;
            case TYPE_BARS:
                break;
            case TYPE_TEXT:
                break;
        }
    }



    /**
     * Runs on the scheduler thread and only posts the request to the UI thread, where the HTTP
     * call and the views are touched.
     */
    private class WidgetDataUpdate implements Runnable{

        @Override
        public void run() {
            // An empty slot has nothing to refresh.
            if ((mWidgetID == null) || (mWidgetID.isEmpty()))
                return;
            try {
                // getActivity() returns null once the fragment is detached; the resulting
                // exception is caught and printed, and the next scheduled run tries again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWidgetData(mWidgetID);
                    }
                });
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    /**
     * One table cell: its text and a drawable resource id, where -1 means no icon.
     */
    private class WidgetCellData{

        private String mData;
        private int mIDResourceImg;

        WidgetCellData(String aData){
            this.mData = aData;
            this.mIDResourceImg = -1;
        }

        WidgetCellData(String aData, int aIDResourceImg){
            this.mData = aData;
            this.mIDResourceImg = aIDResourceImg;
        }

        public int getIDResourceImg() {
            return mIDResourceImg;
        }

        public String getCellData() {
            return mData;
        }
    }

    /**
     * In the result list, index 0 is the header or the single text cell, and later entries are
     * data rows in server order. null means the response lacked meta, columns or data, or had zero
     * columns.
     */
    private class UpdateDataTask extends AsyncTask<JSONObject, Void, ArrayList<WidgetCellData[]>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before parsing. Clearing here also sets mColumnID to null, and
            // getColumnHeader then refills it on the background thread.
            clearTable();
            clearGraph();
            clearText();
        }

        @Override
        protected ArrayList<WidgetCellData[]> doInBackground(JSONObject... params) {
            ArrayList<WidgetCellData[]> result = new ArrayList<>();
            JSONObject meta = null;
            JSONArray localJSONArr = null;
            JSONObject localJSONObj = null;
            int lenArr = 0;
            WidgetCellData[] row = null;
            if (params[0] != null){
                // Text widgets skip meta entirely: the data field becomes a single cell.
                if ((TypeWidget != null) && (TypeWidget.contains("text"))){
                    // Данные для типа текст
                    row = new WidgetCellData[1];
                    row[0] = new WidgetCellData(params[0].optString("data"));
                    result.add(row);
                    return result;
                }
                meta = params[0].optJSONObject("meta");
                if (meta != null){
                    localJSONArr = meta.optJSONArray("columns");
                    if (localJSONArr != null){
                        row = getColumnHeader(localJSONArr);
                        if (row == null)
                            return null;
                        result.add(row);
                        localJSONArr = params[0].optJSONArray("data");
                        if (localJSONArr != null){
                            lenArr = localJSONArr.length();
                            for (int i=0; i < lenArr; i++){
                                localJSONObj = localJSONArr.optJSONObject(i);
                                if (localJSONObj != null){
                                    row = getCellData(localJSONObj);
                                    // Rows whose key count does not match the column count are
                                    // dropped, not shown blank.
                                    if (row == null)
                                        continue;
                                    result.add(row);
                                }
                            }
                        }
                        else
                            return null;
                    }
                    else
                        return null;
                }
                else
                    return null;
            }
            else
                return null;
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<WidgetCellData[]> result) {
            int len = 0;
            // Drawing follows each type word found in TypeWidget, so one response can fill both
            // the table and the chart; the spinner is hidden in every case.
            if ((result != null) && (result.size() > 0)){
                if (TypeWidget != null){
                    if ((TypeWidget.contains("table")) && (mContentTable != null)){
                        // Отобразим данные для типа данных таблица.
                        mContentTable = TableViewWidgetData.this.addRowToTable(mContentTable, result.get(0), mContext.getResources().getColor(R.color.cd_table_title_bg));
                        len =  result.size();
                        for (int i = 1; i < len; i++){
                            if (i % 2 == 0){
                                mContentTable = TableViewWidgetData.this.addRowToTable(mContentTable, result.get(i), mContext.getResources().getColor(R.color.socialRatingsItemBackgroundEven));
                            }
                            else
                                mContentTable = TableViewWidgetData.this.addRowToTable(mContentTable, result.get(i), mContext.getResources().getColor(R.color.socialRatingsItemBackgroundOdd));
                        }
                    }
                    if ((TypeWidget.contains("graph")) && (mLineChart != null)){
                        // Отобразим данные для типа данных график.
                        len = result.size();
                        if (len > 1){
                                    // Rows are fed from the last one back to row 1, then row 1
                                    // again as the last point. Cell 0 is the x label and cell 1
                                    // the y value, and a value that is not a number is drawn as 0.
                                    for (int i = len - 1; i > 0; i--){
                                        try {
                                            addEntry(mLineChart, result.get(i)[0].getCellData(), Float.valueOf(result.get(i)[1].getCellData()), false);
                                        }
                                        catch (NumberFormatException e){
                                            addEntry(mLineChart, result.get(i)[0].getCellData(), 0f, false);
                                        }
                                    }
                                try {
                                    addEntry(mLineChart, result.get(1)[0].getCellData(), Float.valueOf(result.get(1)[1].getCellData()), true);
                                }
                                catch (NumberFormatException e){
                                    addEntry(mLineChart, result.get(1)[0].getCellData(), 0f, true);
                                }
                            // Example: a header plus 3 rows gives len 4 and a visible range of 8 x
                            // values, wider than the 5 labels.
                            mLineChart.setVisibleXRange( len + 4f);
                            mLineChart.notifyDataSetChanged();
                            mLineChart.invalidate();
                            }

                    }
                    if (TypeWidget.contains("text")) {
                        // The text is rendered as HTML, and the text block is shown if it was
                        // hidden, such as after onSelectWidget showed the table view.
                        mtvTextWidgetData.setText(Html.fromHtml(result.get(0)[0].getCellData()));
                        if (mllVisBlockTextData.getVisibility() == View.GONE){
                            scrollView.setVisibility(View.GONE);
                            mLineChart.setVisibility(View.GONE);
                            mllVisBlockTextData.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            mPBLoading.setVisibility(View.INVISIBLE);
        }
    }

}
