/*
 * Offers the same four-button layout picker as the custom-dash dialog, but reports the choice as a
 * DashboardBase type constant. The caller gets the shared instance, sets a listener and shows it.
 * Each button click passes its constant to the listener, if one is set, and then cancels the
 * dialog.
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
import com.drarator.smartdrivingapp.fragments.dashboards.DashboardBase;

public class AddDashDialog extends DialogFragment {
	private OnSelectDashListener mListener;
	/**
	 * Single lazily built instance shared by all callers; a listener registered once stays
	 * attached across shows.
	 */
	private static AddDashDialog mAddDashDialog;
	public interface OnSelectDashListener{
		/**
		 * panelType receives DashboardBase.TYPE_1_1, TYPE_2_2, TYPE_1_2 or TYPE_2_1.
		 */
		void onSelect(int panelType);
	}
	
	public static AddDashDialog getInstance(){
		if(mAddDashDialog==null)mAddDashDialog = new AddDashDialog();
		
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
		// Uses the panel_new layout and button ids that the custom-dash picker also uses; only the
		// reported constants differ.
		View rootView = inflater.inflate(R.layout.panel_new, container, false);
		
		btnSelect_1_1 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel1x1);
		btnSelect_2_2 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel2x2);
		btnSelect_1_2 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel1x2);
		btnSelect_2_1 = (ImageButton) rootView.findViewById(R.id.workspaceNewPanel2x1);
		
		btnSelect_1_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog closes on every click, whether or not a listener is present.
				if(mListener != null)
				mListener.onSelect(DashboardBase.TYPE_1_1);
				getDialog().cancel();
			}
		});
		
		btnSelect_2_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(DashboardBase.TYPE_2_2);
				getDialog().cancel();
			}
		});
		
		btnSelect_1_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(DashboardBase.TYPE_1_2);
				getDialog().cancel();
			}
		});
		
		btnSelect_2_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
				mListener.onSelect(DashboardBase.TYPE_2_1);
				getDialog().cancel();
			}
		});

		// Requested before DialogFragment attaches the content view, which it does only after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

	public void setListener(OnSelectDashListener listener){
		mListener = listener;
	}
	
}
