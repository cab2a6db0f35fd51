/*
 * Shows a title-less dialog with four image buttons, one per panel layout, and reports the picked
 * layout as a CustomdashBase type constant. Callers take the shared instance from getInstance,
 * register an OnSelectDashListener with setListener, then show it. A click notifies the listener,
 * if one is set, and then cancels the dialog.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.custodash.CustomdashBase;

public class AddCustomdashDialog extends DialogFragment {
	private OnSelectDashListener mListener;
	/**
	 * Created lazily on the first getInstance call and then returned on every later call, so a
	 * listener set on it stays until setListener replaces it.
	 */
	private static AddCustomdashDialog mAddDashDialog;
	public interface OnSelectDashListener{
		/**
		 * panelType is one of CustomdashBase.TYPE_1_1, TYPE_2_2, TYPE_1_2 or TYPE_2_1, matching
		 * the clicked button.
		 */
		void onSelect(int panelType);
	}
	
	public static AddCustomdashDialog getInstance(){
		if(mAddDashDialog==null)mAddDashDialog = new AddCustomdashDialog();
		
		return mAddDashDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	ImageButton btnSelect_1_1;
	ImageButton btnSelect_2_2;
	ImageButton btnSelect_1_2;
	ImageButton btnSelect_2_1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Each call inflates a new view, so the four button fields always point at the buttons
		// currently shown.
		View rootView = inflater.inflate(R.layout.panel_new, container, false);
		
		btnSelect_1_1 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel1x1);
		btnSelect_2_2 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel2x2);
		btnSelect_1_2 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel1x2);
		btnSelect_2_1 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel2x1);
		
		btnSelect_1_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set the click still closes the dialog; only the report is
				// skipped.
				if(mListener != null)
				mListener.onSelect(CustomdashBase.TYPE_1_1);
				getDialog().cancel();
			}
		});
		
		btnSelect_2_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(CustomdashBase.TYPE_2_2);
				getDialog().cancel();
			}
		});
		
		btnSelect_1_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(CustomdashBase.TYPE_1_2);
				getDialog().cancel();
			}
		});
		
		btnSelect_2_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(CustomdashBase.TYPE_2_1);
				getDialog().cancel();
			}
		});
		// A window feature must be requested before the dialog gets its content, which
		// DialogFragment sets after onCreateView returns, so dropping the title bar here is still
		// allowed.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

	public void setListener(OnSelectDashListener listener){
		mListener = listener;
	}
	
}
