/*
 * Lets the user pick one dashboard from a JSON array of objects that carry "id" and "name" fields.
 * setDashList must receive the array before the view is created, because onCreateView uses it to
 * build the name list and adapter. When the user taps a row, the handler reads the id and name at
 * that position, closes the dialog, saves the choice in UserCDStore and reports it to the listener
 * set with setListener.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectCustodashDashboard extends DialogFragment {

    private SelectCustodashDashboard.OnDialogFragment mListener;

    public interface OnDialogFragment{
        void onSelectDashboard(String id, String name, Integer position);
    }
    ProgressBar mProgressBar;
    ListView mDashboardList;
    ArrayList<String> alDashboards = null;
    ArrayAdapter<String> mAdapter = null;
    JSONArray allDashbord = null;

    public SelectCustodashDashboard(){}

    public void setListener( SelectCustodashDashboard.OnDialogFragment listener ) {
        this.mListener = listener;
    }

    /**
     * Stores the array for onCreateView and fills alDashboards with the names. An element that is
     * not a JSON object is left out, and a missing "name" becomes an empty string. Calling this
     * after the view exists does not change the shown list.
     */
    public void setDashList(JSONArray dashboard){
        allDashbord = dashboard;
        alDashboards = new ArrayList<>();
        int len = allDashbord.length();
        for (int j = 0; j < len; j++) {
            try {
                alDashboards.add(allDashbord.getJSONObject(j).optString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_pid_layout, container, false);
        TextView header = (TextView) rootView.findViewById(R.id.workspaceDialogHeaderCaption);
        header.setText("Select Dashboard");

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pbWaitProcessData);
        // The layout's progress bar is hidden because the list is filled at once from data already
        // held.
        mProgressBar.setVisibility(View.GONE);

        mDashboardList = (ListView) rootView.findViewById(R.id.lvPidList);

        if( allDashbord != null ) {
            CreateDashboardList(allDashbord);
        }

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;

    }

    /**
     * Rebuilds alDashboards from the array, which replaces the names set by setDashList, and binds
     * the new list to a new adapter.
     */
    private void CreateDashboardList(final JSONArray array) {
        alDashboards = new ArrayList<>();
        for( int i=0; i<array.length(); i++){
            try {
                alDashboards.add( array.getJSONObject(i).optString("name") );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.start_device_list_item,
                alDashboards
        );

        mDashboardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both values stay null when the element at that position cannot be read as an
                // object, and those nulls are passed on to the store and the listener.
                String ID = null, NAME = null;

                try {
                    ID = array.getJSONObject(position).optString("id");
                    NAME = array.getJSONObject(position).optString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog is cancelled before the choice is stored and reported, so the
                // listener runs with the dialog already closed.
                getDialog().cancel();
                UserCDStore.getInstance().setDashboardData(ID, NAME, position, true);

                if (mListener != null) {
                    mListener.onSelectDashboard(ID, NAME, position);
                }
            }
        });
        mDashboardList.setAdapter(mAdapter);
    }
}
