/*
 * Shows one VIN string in a title-less dialog. getInstance hands out one shared instance, and
 * setVIN gives it the text to show.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;

public class VinDialog extends DialogFragment {

    private static VinDialog mVinDialog;// Singltone pattern

    String mVin;

    public static VinDialog getInstance(){
        if( mVinDialog == null ) {
            mVinDialog = new VinDialog();
        }
        return mVinDialog;
    }

    public VinDialog(){}

    /**
     * The value is read only in onCreateView, so it must be set before the dialog is shown; a
     * later call leaves the displayed text unchanged.
     */
    public void setVIN( String VIN ){
        this.mVin = VIN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vin_dialog, container, false);
        TextView tvVin = (TextView) rootView.findViewById(R.id.tvVIN);
        tvVin.setText(mVin);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }


}
