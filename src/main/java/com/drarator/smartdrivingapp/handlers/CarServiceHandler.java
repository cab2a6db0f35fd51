/*
 * Routes messages from the Bluetooth link and the ELM layer into one Handler and drives the
 * command/reply exchange with the adapter. INIT_COMPLITE starts reading and sends atz as the first
 * command. Each MESSAGE_READ passes the received text to ElmManager.takeMess, writes its non-empty
 * result back to the adapter and notifies the listener. Connection, VIN, fault-code and car on/off
 * messages are forwarded to the single onCarServiceHandler listener. The static ElmManager must be
 * created by initELM before adapter data arrives, because the read and init cases use it without a
 * null check.
 */
package com.drarator.smartdrivingapp.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.ElmManager;
import com.drarator.smartdrivingapp.utils.Constants;
import com.drarator.smartdrivingapp.utils.FileUtilit;

import java.util.ArrayList;

public class CarServiceHandler extends Handler{

	/**
	 * The instance is created lazily and without locking; the no-argument Handler constructor ties
	 * it to the Looper of whichever thread calls getInstance first.
	 */
	private static CarServiceHandler mCarServiceHandler = null;
	private String mainMass;

	public static CarServiceHandler getInstance(){
		if(mCarServiceHandler == null){
			mCarServiceHandler = new CarServiceHandler();
		}

		return mCarServiceHandler;
	}
	
	private static ElmManager celm = null;
	private String dataWrite="";
	private onCarServiceHandler mListener;

	public ElmManager getElmManager(){
		return celm;
	}
	public void initELM(Context aContext){
			// celm is built only once, so the protocol and Context captured here stay fixed for
			// its lifetime; the MESSAGE_READ case, by contrast, reads the stored protocol again on
			// every message.
			if (celm == null) {
				celm = new ElmManager(PreferencesStore.getInstance().getCarProtocol(), aContext, mCarServiceHandler);
			}
	}

	public void handleMessage(Message aMsg) {

		switch (aMsg.what) {
		case BluetoothManager.CONNECT_ON:	/* connect adapter */
			if(mListener != null){
				mListener.onConnectAdapter();
			}
			break;
		case BluetoothManager.CONNECT_FAILED:	/* connect adapter false */
			if (mListener != null) {
				mListener.onConnectAdapterFailed();
			}
			// FAILED_EXCEPTION carries exception text in obj and FAILED_TIMEOUT the timeout in arg2;
			// any other arg1 logs only the session end.
			switch (aMsg.arg1) {
			case BluetoothManager.FAILED_EXCEPTION:
				FileUtilit.getInstance().write("Exception : "+aMsg.obj);
				break;
			case BluetoothManager.FAILED_TIMEOUT: /* timeout answer from elm */
				FileUtilit.getInstance().write("Timeout : "+aMsg.arg2);
				break;
			}
			FileUtilit.getInstance().write(" --- Session over ---");
			break;
		case BluetoothManager.MESSAGE_READ:	/*read from BluetoothService*/
			mainMass = (String)aMsg.obj;

			// The result of takeMess is the text written back to the adapter; an empty result
			// skips the write, the log line and the listener call.
			String req = celm.takeMess(mainMass);
			if(!req.equals("")){
				dataWrite = req;
				FileUtilit.getInstance().write(celm.recCode+" : "+celm.recValue);
				
				// Only the ISO 14230 fast protocol passes 600L as mainWrite's third argument;
				// every other protocol passes 0L, the same value the init step uses.
				if(PreferencesStore.getInstance().getCarProtocol()==Constants.ELM.PROTOCOL_ISO_14230_FAST){
					BluetoothManager.getInstance().mainWrite(dataWrite, mCarServiceHandler, 600L);
				}else{
					BluetoothManager.getInstance().mainWrite(dataWrite, mCarServiceHandler, 0L);
				}
				
				// The field is cleared right after the write, so dataWrite holds a command only
				// while this case runs.
				dataWrite = "";
				
				//Ответ из ЭБУ
				if(mListener != null){
					mListener.onReceiveMessage();
				}
			}

			break;
		case BluetoothManager.INIT_COMPLITE:	/*write string to elm*/
			//connect elm (step 1)
			dataWrite = "atz";
			// Before atz is written, celm is reset with clearIndex and reading is started with
			// this handler as the receiver.
			celm.clearIndex();
			BluetoothManager.getInstance().mainRead(mCarServiceHandler);
			BluetoothManager.getInstance().mainWrite(dataWrite, mCarServiceHandler, 0L);
			break;
		case 4:	/*receive elm  name of device*/
			String Name = (String)aMsg.obj;
			break;
		case ElmManager.RECEIVE_VIN:	/*answver Vin*/
			String Vin = aMsg.obj.toString();
			if(mListener != null){
				mListener.onReceiveVin(Vin);
			}
			break;
		case ElmManager.RECEIVE_ERR:	/*answver error list*/
			ArrayList<String> all_err = (ArrayList<String>)aMsg.obj;
			if(mListener != null){
				mListener.onReceiveError(all_err);
			}
			break;
		case ElmManager.RECEIVE_CLEAR_ERR:	/*answer clear error list*/
			if(mListener != null){
				// A confirmed clear is reported as an empty fault list through the same
				// onReceiveError callback.
				mListener.onReceiveError(new ArrayList<String>());
			}
			break;
		case ElmManager.RECEIVE_PROTOCOL:	/*message print text */
			aMsg.obj.toString();
			break;
		case ElmManager.RECEIVE_CAR_ON:
			if(mListener != null){
				mListener.onConnectCar();
			}
			break;
		case ElmManager.RECEIVE_CAR_OFF:
			if(mListener != null){
				mListener.onDisconnectCar();
			}
			break;
		}
	}

	public void setListener(onCarServiceHandler aServiceHandlerListener){
		mListener = aServiceHandlerListener;
	}

	/**
	 * Every call site checks the listener for null, so setListener(null) simply drops these
	 * events.
	 */
	public static interface onCarServiceHandler {
		public void onReceiveError(ArrayList<String> err_list);
		public void onReceiveMessage();
		public void onReceiveVin(String mVin);
		public void onConnectCar();
		public void onDisconnectCar();
		public void onConnectAdapter();
		public void onConnectAdapterFailed();
	}
}
