/*
 * Shows one dashboard tile: either a live vehicle reading (title, formatted value, units and a
 * DashView gauge) or an empty "Add sensor" placeholder. getInstance packs the tile setup into
 * fragment arguments. onCreateFragment unpacks them and takes the ElmManager from
 * CarServiceHandler. onCreateViewFragment picks the layout by whether the title resource id is
 * zero. Tapping a placeholder in action mode opens AddParamDialog, whose onSelectPID callback
 * fills the tile and reports the choice through onOneDashFragment. setValue refreshes the text and
 * gauge from the ElmManager arrays, keyed by the tile's title id.
 */
package com.drarator.smartdrivingapp.fragments.dashboards;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.dialogs.AddParamDialog;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.ElmManager;
import com.drarator.smartdrivingapp.views.DashView;

import java.util.ArrayList;

public class OneDashFragment extends SuperFragment implements AddParamDialog.OnDialogFragment {

    /**
     * Display type codes, passed as the "type" argument and stored in mType.
     */
    public final static int TYPE_DIGIT = 0;
    public final static int TYPE_GUAGE = 1;

    /**
     * Receives onAddPID; set by setListener, or by onAttachFragment when the host activity
     * implements the interface.
     */
    private onOneDashFragment mListener;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private TextView tvTitle, tvValue, tvDim;
    private DashView dvIndicator;
    /**
     * String resource id of the shown indicator; 0 marks an empty tile. It is also the switch key
     * in selectCoefficient and getArrayList.
     */
    private int iTitle = 0;
    private String sValue = "value", sDim = "dim";

    private int mType = TYPE_DIGIT;     // select graph on block
    /**
     * Dashboard layout code compared with DashboardBase.TYPE_2_2 for text sizing; it is reported
     * back with mIndex in onAddPID to identify the slot.
     */
    private int mMainType = 0;
    private int mIndex = 0;

    /**
     * Source of live readings; every indicator reads element 0 of the manager's arrays.
     */
    private ElmManager elmManager = null;


    /**
     * The title is resolved to text only when nonzero and stored as "NAME"; onCreateFragment reads
     * the raw "title" id instead.
     */
    public static OneDashFragment getInstance(int atype, int amaintype, int aindex, int title, String adim, String avalue) {

        Log.i("SDA", "OneDashFragment.getInstance");
        String sName = "";

        // Skipped for 0 because 0 means an empty tile, and 0 is not a valid resource id for
        // getString.
        if (title != 0)
            sName = SmartDrivingApp.getContext().getResources().getString(title);

        Bundle args = new Bundle();

        args.putInt("type", atype);
        args.putString("NAME", sName);
        args.putInt("main_type", amaintype);
        args.putInt("index", aindex);
        args.putInt("title", title);
        args.putString("dim", adim);
        args.putString("value", avalue);

        Log.i("SDA","OneDashFragment.getInstance: OneDashFragment fragment = new OneDashFragment()");

        OneDashFragment fragment = new OneDashFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(onOneDashFragment listener){

        Log.i("SDA","OneDashFragment.setListener");
        mListener = listener;
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.visualizator_block;
    }

    @Override
    public void onCreateFragment(Bundle savedInstanceState) {

        Log.i("SDA","OneDashFragment.onCreateFragment");

        // Needs the arguments bundle built by getInstance; without it getArguments() returns null
        // here.
        mType = getArguments().getInt("type");
        mMainType = getArguments().getInt("main_type");
        mIndex = getArguments().getInt("index");
        iTitle = getArguments().getInt("title");
        sDim = getArguments().getString("dim");
        sValue = getArguments().getString("value");

        // Fetched again on every setValue, so a manager that is set up later is still picked up on
        // refresh.
        elmManager = CarServiceHandler.getInstance().getElmManager();
    }

    @Override
    public View onCreateViewFragment(View view) {

        Log.i("SDA","OneDashFragment.onCreateViewFragment: iTitle = " + iTitle);

        Log.i("SDA","id = " + getId());

        linearLayout = (LinearLayout) view.findViewById(R.id.vis_block_indicator_empty);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.vis_block_indicator_value);

        dvIndicator = (DashView) view.findViewById(R.id.cvDash);
        tvTitle = (TextView) view.findViewById(R.id.vis_block_title);
        tvValue = (TextView) view.findViewById(R.id.vis_block_value);
        tvDim = (TextView) view.findViewById(R.id.vis_block_value_dimension);

        // A nonzero title shows the value panel, hides the placeholder and removes its click
        // listener.
        if (iTitle != 0)    // Block construct
        {
            linearLayout.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(null);

            // The gauge starts at zero until the first setValue.
            dvIndicator.setValue(0.0f);
            tvTitle.setText(SmartDrivingApp.getContext().getResources().getString(iTitle));

            // Same 10pt/5pt sizing as in onSelectPID, so restored tiles and newly chosen tiles
            // match in the 2x2 layout.
            if (mMainType == DashboardBase.TYPE_2_2) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
                tvDim.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
            }

            tvValue.setText(sValue);
            tvDim.setText(sDim);
        }
        else
        {
            linearLayout.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
            // The tap only acts while the app reports action mode, so placeholders do nothing
            // otherwise.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SmartDrivingApp.getActionModeStatus())
                        openAddParamDialog();
                }
            });
            tvTitle.setText("Add sensor");
        }

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

        try {
            // If the activity does not implement the interface, the cast throws before the
            // assignment, so a listener set by setListener is kept.
            mListener = (onOneDashFragment) activity;
        } catch (Exception e) { }
    }

    /**
     * Reads the displayed text, so an empty tile returns "Add sensor"; it needs the view to exist.
     */
    public String getTitle() {
        return tvTitle.getText().toString();
    }
    public int getTitleID() { return iTitle; }

    /**
     * Refreshes the tile from the latest readings. It must run after onCreateViewFragment because
     * selectCoefficient writes to the views.
     */
    public void setValue() {
        elmManager = CarServiceHandler.getInstance().getElmManager();
        selectCoefficient(iTitle);
    }

    /**
     * Maps the title id to display text and a gauge value, which is the reading times a
     * per-indicator factor. Example: RPM 3000 gives text "3000" and gauge 3000 × 0.021972992 ≈
     * 65.9. Title 0 or an unknown id falls to default and shows "0.0" with gauge 0. A null manager
     * leaves the views unchanged.
     */
    private void selectCoefficient(int title) {

        String strVlue = "0.0";
        float fValue = 0.0f;

        if (elmManager != null) {
            switch (title) {

                case R.string.indicatorBoardVoltage:
                    strVlue = String.format("%.1f", elmManager.fVoltage[0]);
                    fValue = 5.4932475f * elmManager.fVoltage[0];
                    break;

                case R.string.indicatorCO2:

                    float CO2 = 0;

                    // Example: MAF 10 gives Q = 10 × 3.6 / 14.7 / 0.75 ≈ 3.265, so CO2 ≈ 7575.5
                    // and the gauge reads ≈ 5.49.
                    float Q = (float) (elmManager.fMAF[0] * 3.6 / 14.7 / 0.75);
                    if (Q == 0)
                        CO2 = 0;
                    else
                        CO2 = Q * 2320;

                    strVlue = String.format("%.1f", CO2);
                    fValue = 0.0007251325f * CO2;
                    break;

                case R.string.indicatorCooleantTemperature:
                    strVlue = String.format("%.1f", elmManager.fCoolentTemp[0]);
                    fValue = 1.0f * elmManager.fCoolentTemp[0];
                    break;

                case R.string.indicatorEconomizer:

                    float FuelFlowRate = (float) (elmManager.fMAF[0] * 3.6 / 14.7 / 0.75);

                    float Economizer = 0.0f;
                    // The zero-speed check keeps the float division from producing Infinity.
                    // Example: MAF 10 at speed 60 gives 3.265 × 100 / 60 ≈ 5.44, and the gauge
                    // reads ≈ 21.8.
                    if (elmManager.fSpeed[0] == 0)
                        Economizer = 0.0f;
                    else
                        Economizer = FuelFlowRate * (100.0f / elmManager.fSpeed[0]);

                    strVlue = String.format("%.1f", Economizer);
                    fValue = 4.0f * Economizer;

                    break;

                case R.string.indicatorEngineLoad:
                    strVlue = String.format("%.0f", elmManager.fEngLoad[0]);
                    fValue = 3.0f * elmManager.fEngLoad[0];
                    break;

                case R.string.indicatorRPM:
                    strVlue = String.format("%.0f", elmManager.fRPM[0]);
                    fValue = 0.021972992f * elmManager.fRPM[0];
                    break;

                case R.string.indicatorVehicleSpeed:
                    strVlue = String.format("%.0f", elmManager.fSpeed[0]);
                    fValue = 1.0f * elmManager.fSpeed[0];
                    break;

                case R.string.indicatorThrottlePosition:
                    strVlue = String.format("%.0f", elmManager.fThrottlePos[0]);
                    fValue = 3.0f * elmManager.fThrottlePos[0];
                    break;

                case R.string.indicatorFuelPressure:
                    strVlue = String.format("%.0f", elmManager.fFuelPres[0]);
                    fValue = 0.47058824f * elmManager.fFuelPres[0];
                    break;

                case R.string.indicatorIntakeAirTemperature:
                    strVlue = String.format("%.1f", elmManager.fAirTemp[0]);
                    fValue = 1.0f * elmManager.fAirTemp[0];
                    break;

                case R.string.indicatorMAFAirFlowRate:
                    strVlue = String.format("%.1f", elmManager.fMAF[0]);
                    fValue = 0.5493248f * elmManager.fMAF[0];
                    break;

                case R.string.indicatorFuelFlow:

                    // Same flow formula as Q above, shown unscaled on both text and gauge.
                    float FuelFlowRate2 = (float) (elmManager.fMAF[0] * 3.6 / 14.7 / 0.75);

                    strVlue = String.format("%.1f", FuelFlowRate2);
                    fValue = 1.0f * FuelFlowRate2;
                    break;

                default:
                    break;
            }

            // Text and gauge are written only inside the null-manager check.
            tvValue.setText(strVlue);
            dvIndicator.setValue(fValue);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.i("SDA", "OneDashFragment.onDestroy");
    }

    /********************************************
     *
     * ***** processing add param
     *
     *******************************************/
    private void openAddParamDialog() {

        // A tile that already holds an indicator never opens the dialog.
        if (iTitle == 0) {
            AddParamDialog dlg = new AddParamDialog();
            // The dialog reports the chosen id back through onSelectPID.
            dlg.setListener(OneDashFragment.this);

            dlg.show(getFragmentManager(), "dlgAddParam");
        }
    }

    /**
     * Fills the tile with the chosen indicator: it takes default units and value from
     * getArrayList, resets the gauge, swaps the panels and then notifies the listener. The
     * placeholder's click listener stays attached, but openAddParamDialog ignores it because
     * iTitle is now nonzero.
     */
    @Override
    public void onSelectPID(int id) {

        ArrayList<String> dimAndValue = getArrayList(id);

        iTitle = id;

        if (mMainType == DashboardBase.TYPE_2_2) {
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
            tvDim.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
        }

        // Index 1 holds the value and index 0 the units, in the order built by getArrayList.
        tvValue.setText(dimAndValue.get(1));
        tvDim.setText(dimAndValue.get(0));
        dvIndicator.setValue(0.0f);
        linearLayout.setVisibility(View.GONE);
        relativeLayout.setVisibility(View.VISIBLE);
        tvTitle.setText(SmartDrivingApp.getContext().getResources().getString(iTitle));

        if (mListener != null)
            mListener.onAddPID(mMainType, mIndex, id, dimAndValue);
    }

    /**
     * Returns a two-element list [units, initial value]; an unknown id gives ["", ""]. onSelectPID
     * and onAddPID receivers depend on this order.
     */
    private ArrayList<String> getArrayList(int id) {

        String strDim = "";
        String strVal = "";

        switch (id) {

            case R.string.indicatorBoardVoltage:
                strDim = "V";
                strVal = "0";
                break;

            case R.string.indicatorCO2:
                strDim = "g/h";
                strVal = "0";
                break;

            case R.string.indicatorCooleantTemperature:
                strDim = "°C";
                strVal = "0";
                break;

            case R.string.indicatorEconomizer:

                strDim = "L/100";
                // This default uses a comma, "0,0", unlike the plain "0" used elsewhere.
                strVal = "0,0";
                break;

            case R.string.indicatorEngineLoad:
                strDim = "%";
                strVal = "0";
                break;

            case R.string.indicatorRPM:
                strDim = "rpm";
                strVal = "0";
                break;

            case R.string.indicatorVehicleSpeed:
                strDim = "km/h";
                strVal = "0";
                break;

            case R.string.indicatorThrottlePosition:
                strDim = "%";
                strVal = "0";
                break;

            case R.string.indicatorFuelPressure:
                strDim = "kPa";
                strVal = "0";
                break;

            case R.string.indicatorIntakeAirTemperature:
                strDim = "°C";
                strVal = "0";
                break;

            case R.string.indicatorMAFAirFlowRate:
                strDim = "grams/sec";
                strVal = "0";
                break;

            case R.string.indicatorFuelFlow:
                strDim = "L/h";
                strVal = "0";
                break;


            default:
                break;
        }

        ArrayList<String> arr = new ArrayList<>();

        arr.add(strDim);
        arr.add(strVal);

        return arr;
    }

    /**
     * Listener notified when a PID is added to a block
     */
    public interface onOneDashFragment {

        /**
         * arr is the [units, initial value] list from getArrayList.
         */
        void onAddPID(int aMainType, int aIndex, int aId, ArrayList<String> arr);
    }
}
