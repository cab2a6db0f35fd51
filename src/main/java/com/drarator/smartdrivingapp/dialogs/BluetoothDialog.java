/*
 * Scans for nearby Bluetooth devices, lists each one by name and address, and stores the chosen
 * address in BluetoothManager. A broadcast receiver registered in onCreate handles the discovery
 * started, found and finished actions. It updates the views and adapter that onCreateView sets up
 * just before starting discovery. If a scan finds nothing, a button lets the user scan again. On
 * dismiss or cancel, discovery stops and the receiver is unregistered; on dismiss the listener
 * also learns through onComplete whether a device was picked.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.managers.BluetoothManager;

import java.util.ArrayList;

public class BluetoothDialog extends DialogFragment {
	BroadcastReceiver btReceiver;
	private OnCompleteListener mListener;


	public interface OnCompleteListener{
		void onSelectDevice();
		/**
		 * isFinished is true only when a device row was clicked before the dialog closed.
		 */
		void onComplete(boolean isFinished);
	}
	
	TextView header;
	TextView footer;
	Button btnScan;
	ProgressBar mProgressBar;
	 ListView mDevList;
	ArrayList<String> alBondDev = null;
	ArrayAdapter<String> mAdapter = null;
	
    /**
     * These strings equal the platform's Bluetooth discovery-started, discovery-finished and
     * device-found broadcast actions, so the filter receives the system's discovery events.
     */
    public static final String DISCOVERY_STARTED = "android.bluetooth.adapter.action.DISCOVERY_STARTED";
    public static final String DISCOVERY_FINISHED = "android.bluetooth.adapter.action.DISCOVERY_FINISHED";
    public static final String DISCOVERY_FOUND = "android.bluetooth.device.action.FOUND";
    
    /**
     * Set true only by the row click handler and read in onDismiss.
     */
    boolean mExitStatus = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter mBTIntentFilter = new IntentFilter();
		mBTIntentFilter.addAction(DISCOVERY_STARTED);
		mBTIntentFilter.addAction(DISCOVERY_FINISHED);
		mBTIntentFilter.addAction(DISCOVERY_FOUND);
		// The receiver uses header, footer, btnScan, mProgressBar, alBondDev and mAdapter, which
		// are assigned in onCreateView; discovery is started only after that.
		btReceiver = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DISCOVERY_STARTED)){
						
				}
				// The scan-again button and the no-devices text appear only when a finished scan
				// left the list empty.
				if(intent.getAction().equals(DISCOVERY_FINISHED) && alBondDev.size()==0){
					header.setText(R.string.startDeviceListSelectConverter);
					btnScan.setVisibility(View.VISIBLE);
					footer.setText(R.string.startDeviceListNoDevicesNearby);
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				if (intent.getAction().equals(DISCOVERY_FOUND)){
					BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
					// Each entry is the device name, a newline, then the address; the row click
					// handler splits on that newline.
					mAdapter.add(device.getName() + "\n" + device.getAddress());
		        	mAdapter.setNotifyOnChange(true);	
				}
			}
		};
		getActivity().registerReceiver(btReceiver, mBTIntentFilter);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.start_device_list, container, false);
		
		header = (TextView) rootView.findViewById(R.id.workspaceDialogHeaderCaption);
		header.setText(R.string.startDeviceListScanInProgress);
		footer = (TextView) rootView.findViewById(R.id.evacuationHintTextView);
		btnScan = (Button) rootView.findViewById(R.id.evacuateHintOkButton);
		btnScan.setVisibility(View.GONE);
		btnScan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties the found-device list and restores the scanning texts, spinner and
				// hidden button before discovery restarts.
				alBondDev.clear();
				header.setText(R.string.startDeviceListScanInProgress);
				footer.setText(R.string.startDeviceListMakeSureAdapterIsPowered);
				btnScan.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mAdapter.setNotifyOnChange(true);
				BluetoothManager.getInstance().startDiscovery();
			}
		});
		
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.startDeviceListProgressBar);
		mDevList = (ListView)rootView.findViewById(R.id.startDeviceList);
	
			alBondDev = new ArrayList<String>();
			
			
			mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.start_device_list_item, alBondDev);
			
			mDevList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,final int position,long id) {
					
					
					// An entry "X\nY" splits into ["X","Y"], and Y, the address part, is stored in
					// BluetoothManager.
					String[] nameAndAddress = mAdapter.getItem(position).split("\\n");
					BluetoothManager.getInstance().setAddress(nameAndAddress[1]);									
					getDialog().cancel();
						if(mListener != null){
							mListener.onSelectDevice();
						}
						// Marks that the dialog closed because of a selection, which onDismiss
						// passes to onComplete.
						mExitStatus = true;
				}
			});
	
			mDevList.setAdapter(mAdapter);
			
			// Started here rather than in onCreate so that found devices have an adapter and views
			// to update.
			BluetoothManager.getInstance().startDiscovery();
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		BluetoothManager.getInstance().stopDiscovery();
		try{
			// onCancel and onDismiss both unregister the receiver; a second unregister throws
			// IllegalArgumentException, which is caught and ignored.
			getActivity().unregisterReceiver(btReceiver);
		}catch(IllegalArgumentException e){
		}
		// Reports false unless a device was selected.
		if(mListener != null)
			mListener.onComplete(mExitStatus);
		super.onDismiss(dialog);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		BluetoothManager.getInstance().stopDiscovery();
		try{
			getActivity().unregisterReceiver(btReceiver);
		}catch(IllegalArgumentException e){
		}
		super.onCancel(dialog);
	}
	
	public void setListener(OnCompleteListener  mListener) {
		this.mListener = mListener;
	}
	
}
