/*
 * Lets the user pick one of twelve vehicle readings from a list and returns the string resource id
 * of that reading's label. onCreateView fills the list from string resources in a fixed order. The
 * click handler maps the clicked position back to the matching resource id through a switch, so
 * the two sequences must stay in the same order. The dialog is cancelled before the listener, if
 * set, receives the id.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarator.smartdrivingapp.R;

import java.util.ArrayList;

public class AddParamDialog extends DialogFragment {
	private OnDialogFragment mListener;
	/**
	 * Lazily created shared instance; every getInstance call returns it, so its listener persists
	 * between uses.
	 */
	private static AddParamDialog mAddParamDialog;
	
	public static AddParamDialog getInstance(){
		if(mAddParamDialog==null)mAddParamDialog = new AddParamDialog();
		
		return mAddParamDialog;	
	}
	
	public void setListener(OnDialogFragment listener){
		mListener = listener;
	}
	
	public interface OnDialogFragment{
		/**
		 * pid receives an R.string id such as R.string.indicatorRPM, not a list position.
		 */
		void onSelectPID(int pid);
	}
	
	 ListView mPIDList;

	ArrayList<String> alPid = null;
	ArrayAdapter<String> mAdapter = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.select_pid_layout, container, false);
		mPIDList = (ListView)rootView.findViewById(R.id.lvPidList);
		
		
			// Built anew on each view creation, so reopening the shared instance does not add a
			// second copy of the labels.
			alPid = new ArrayList<String>();
			alPid.add(getActivity().getResources().getString(R.string.indicatorBoardVoltage));
			alPid.add(getActivity().getResources().getString(R.string.indicatorRPM));
			alPid.add(getActivity().getResources().getString(R.string.indicatorVehicleSpeed));
			alPid.add(getActivity().getResources().getString(R.string.indicatorCooleantTemperature));
			alPid.add(getActivity().getResources().getString(R.string.indicatorIntakeAirTemperature));
			alPid.add(getActivity().getResources().getString(R.string.indicatorEngineLoad));
			alPid.add(getActivity().getResources().getString(R.string.indicatorMAFAirFlowRate));
			alPid.add(getActivity().getResources().getString(R.string.indicatorThrottlePosition));
			alPid.add(getActivity().getResources().getString(R.string.indicatorCO2));
			alPid.add(getActivity().getResources().getString(R.string.indicatorFuelPressure));
			alPid.add(getActivity().getResources().getString(R.string.indicatorFuelFlow));
			alPid.add(getActivity().getResources().getString(R.string.indicatorEconomizer));
		
		// Rows use start_device_list_item, the same row layout as the Bluetooth device list.
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.start_device_list_item, alPid);
		
		mPIDList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Stays 0 only for a position with no case; the twelve rows added above occupy
				// positions 0 to 11, and each of those has a case.
				int ID = 0;
				
				// Positions follow the add order above: position 2 is the third label added, so ID
				// becomes R.string.indicatorVehicleSpeed.
				switch (position) {
					case 0:
						ID = R.string.indicatorBoardVoltage;
						break;
					case 1:
						ID = R.string.indicatorRPM;
						break;
					case 2:
						ID = R.string.indicatorVehicleSpeed;
						break;
					case 3:
						ID = R.string.indicatorCooleantTemperature;
						break;
					case 4:
						ID = R.string.indicatorIntakeAirTemperature;
						break;
					case 5:
						ID = R.string.indicatorEngineLoad;
						break;
					case 6:
						ID = R.string.indicatorMAFAirFlowRate;
						break;
					case 7:
						ID = R.string.indicatorThrottlePosition;
						break;
					case 8:
						ID = R.string.indicatorCO2;
						break;
					case 9:
						ID = R.string.indicatorFuelPressure;
						break;
					case 10:
						ID = R.string.indicatorFuelFlow;
						break;
					case 11:
						ID = R.string.indicatorEconomizer;
						break;
				}
				// The dialog is cancelled first, and the chosen id is delivered afterwards.
				getDialog().cancel();
				if(mListener != null){
					mListener.onSelectPID(ID);
				}
			}
		});
	
		mPIDList.setAdapter(mAdapter);
		
		// Must run before DialogFragment sets the dialog's content, which happens after this
		// method returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

}
