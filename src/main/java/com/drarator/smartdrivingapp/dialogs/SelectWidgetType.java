/*
 * Lets the user pick one widget type from a list. setAllTypes parses the type text into a
 * lowercase list. onCreateView shows that list in the PID selection layout with its progress bar
 * hidden. A tap closes the dialog and passes the chosen type to the listener. setAllTypes has to
 * be called before the view is created, because the adapter keeps the list that exists at that
 * moment, and a later call replaces the list without updating the adapter.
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

import java.util.ArrayList;

/**
 * Dialog listing the view types a widget describes ("graph|table") and reporting the one picked.
 */
public class SelectWidgetType extends DialogFragment {

    private SelectWidgetType.OnDialogFragment mListener;

    public interface OnDialogFragment{
        void onSelectType(String type);
    }

    ListView mTypeList;
    /**
     * The list starts empty, so without setAllTypes the dialog shows no rows.
     */
    ArrayList<String> alTypes = new ArrayList<>();
    ArrayAdapter<String> mAdapter = null;

    public void setListener(SelectWidgetType.OnDialogFragment listener) {
        mListener = listener;
    }

    /**
     * The widget's "describes" text: types separated by "|", e.g. "Graph | Table".
     */
    public void setAllTypes(String types) {
        // Each call starts a new list instead of adding to the previous one.
        alTypes = new ArrayList<>();
        // The bar is escaped because a bare "|" is a regex alternation and would split between
        // every character. For "Graph | Table" the pieces become "graph" and "table"; empty
        // pieces, as in "graph||", are dropped.
        for (String type : types.split("\\|")) {
            type = type.trim().toLowerCase();
            if (!type.isEmpty())
                alTypes.add(type);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_pid_layout, container, false);
        TextView header = (TextView) rootView.findViewById(R.id.workspaceDialogHeaderCaption);
        header.setText("Select widget type");

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pbWaitProcessData);
        // The types are already known, so there is nothing to wait for.
        progressBar.setVisibility(View.GONE);

        mTypeList = (ListView) rootView.findViewById(R.id.lvPidList);
        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.start_device_list_item, alTypes);
        mTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is cancelled before the listener runs.
                getDialog().cancel();
                if (mListener != null) {
                    // The position indexes the same list the adapter shows.
                    mListener.onSelectType(alTypes.get(position));
                }
            }
        });
        mTypeList.setAdapter(mAdapter);

        // The title feature must be requested before the dialog's content is set, and
        // DialogFragment sets it only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }
}
