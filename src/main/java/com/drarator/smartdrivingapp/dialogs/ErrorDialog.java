/*
 * Shows a list of error strings in a title-less dialog and reports presses of its clear button to
 * a listener. Callers get one shared instance from getInstance, give it the errors with setERR and
 * a listener with setListener. The list reaches the screen through the adapter built in
 * onCreateView, and once that adapter exists setERR also refreshes it.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.drarator.smartdrivingapp.R;

import java.util.ArrayList;

public class ErrorDialog extends DialogFragment {

    /**
     * Created lazily by getInstance and then kept in this static field, so every caller shares the
     * same dialog, error list and listener.
     */
    private static ErrorDialog mErrDialog;//Singltone pattern
    Button btnClearErr;
    ListView mErrorList;
    ArrayAdapter<String> mAdapter;
    private OnErrorFragment mListener;
    private ArrayList<String> mErrorsList = new ArrayList<String>();

    public static ErrorDialog getInstance(){
        if( mErrDialog == null ) {
            mErrDialog = new ErrorDialog();
        }
        return mErrDialog;
    }

    public ErrorDialog(){}

    public void setListener( OnErrorFragment listener){
        this.mListener = listener;
    }

    /**
     * Before the view exists only the reference is stored, and onCreateView later builds the
     * adapter from it; after that the adapter is emptied and refilled from the given list, which
     * also updates the visible rows.
     */
    public void setERR( ArrayList<String> mErrorsList){
        this.mErrorsList = mErrorsList;
        if (mAdapter != null) {   // a list already shown follows
            mAdapter.clear();
            mAdapter.addAll(mErrorsList);
        }
    }

    public interface OnErrorFragment{
        void onClearErr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_errors_dialog, container, false);

        mErrorList = (ListView) rootView.findViewById(R.id.errorList);

        mAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                mErrorsList
        );
        mErrorList.setAdapter(mAdapter);

        btnClearErr = (Button)rootView.findViewById(R.id.btnClearErrors);
        btnClearErr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog empties nothing itself, and with no listener set the button does
                // nothing.
                if( mListener != null ) {
                    mListener.onClearErr();
                }
            }
        });

        // Called here because the dialog's content is not yet set, and requestFeature must come
        // before that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }



}
