/*
 * Holds one shared Bluetooth link. getInstance creates the object once, and the remote device is
 * resolved from an address kept in memory and in PreferencesStore. mainInit starts
 * BluetoothInitThread only once an address is known, and setStreams must supply the socket streams
 * before mainWrite can send anything. Writes run on their own threads and report an IOException to
 * the caller's Handler. Reading is handed to BluetoothReadThread, and mainCancel raises the endRec
 * flag that getRecStat exposes.
 */
package com.drarator.smartdrivingapp.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.threads.BluetoothInitThread;
import com.drarator.smartdrivingapp.threads.BluetoothReadThread;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothManager {

	/**
	 * These are static, so the streams and the address are shared by every caller of the
	 * singleton; btAddress also caches the stored preference in memory.
	 */
	private static OutputStream mOutStream=null;
	private static BufferedInputStream mInStream=null;
	private static String btAddress=null;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	
	private BluetoothSocket mBluetoothSocket = null;
	
	/**
	 * mConnectStat is only ever cleared in this class, on a write failure or on cancel; endRec is
	 * the flag behind getRecStat and setRecStat.
	 */
	private boolean mConnectStat=false;
	private boolean endRec=false;
 	
	/**
	 * Handler message codes; mainWrite sends CONNECT_FAILED as what, FAILED_EXCEPTION as arg1 and
	 * the exception text as obj.
	 */
	public static final int MESSAGE_READ = 1;

	public static final int CONNECT_FAILED = 2;
	public static final int CONNECT_ON = 3;
	public static final int MESSAGE_COUNT = 4;
	
	public static final int INIT_COMPLITE = 5;
	
	public static final int FAILED_EXCEPTION = 501;	
	public static final int FAILED_TIMEOUT = 502;
	public static final int FAILED_TIMEOUT_ONCE = 503;
	
	public static final int STATE_OFF = BluetoothAdapter.STATE_OFF;
	public static final int STATE_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON;
	public static final int STATE_ON = BluetoothAdapter.STATE_ON;
	public static final int STATE_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF;
	
	private EnumServiceStatus mStatus = EnumServiceStatus.NONE;

	static BluetoothManager mBluetoothManager = null;

	private BluetoothManager() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		
	}

	public static BluetoothManager getInstance() {
		if (mBluetoothManager == null) {
			mBluetoothManager = new BluetoothManager();
		}
		return mBluetoothManager;
	}
	
	public void unpairDevice(){
		try {
			// removeBond is looked up by reflection; any failure, including a null
			// mBluetoothDevice, is caught and only printed.
			Method method = mBluetoothDevice.getClass().getMethod("removeBond",(Class[]) null);
			method.invoke(mBluetoothDevice,(Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getBluetoothAdapterStatus() {
		return mBluetoothAdapter.getState();
	}

	/**
	 * Returns false while no device is set, even if the adapter itself is on.
	 */
	public boolean isEnabled() {
		if (mBluetoothDevice!=null){
			return (mBluetoothAdapter.isEnabled());
		}
		return false;

	}
	
	public Set<BluetoothDevice> getBondedDevice(){
		return mBluetoothAdapter.getBondedDevices();
	}
	
	public void setAddress(String s){
		btAddress=s;
		PreferencesStore.getInstance().setBTAddr(s);
	}
	
	/**
	 * Loads the stored address lazily; if the store returns null, the next call tries again.
	 */
	public String getAddress(){
		if (btAddress==null){
			btAddress=PreferencesStore.getInstance().getBTAddr();
		}
		return btAddress;
	}
	
	public void startDiscovery(){
		mBluetoothAdapter.startDiscovery();
	}
	
	public void stopDiscovery(){
		mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Reads only the in-memory address, so nothing starts unless setAddress or getAddress has run
	 * first; a device that is already set is kept even if the address has changed since.
	 */
	public void mainInit(Handler hnd) {

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (btAddress!=null) {
			if (mBluetoothDevice==null){
				mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(btAddress);
			}
	
			new BluetoothInitThread(hnd).start();
		}

	}

	/**
	 * Sends mess plus a CR terminator on a new thread, after sleeping for pause milliseconds when
	 * pause is not null; an empty mess sends nothing, and nothing is sent before setStreams has
	 * given an output stream.
	 */
	public void mainWrite(String mess, Handler hnd, Long pause) {
		class SendMess extends Thread {
			String s;
			Long p;
			public SendMess(String s, Long p){
				this.s=s;
				this.p=p;
			}
			public void run(){
				if (!this.s.equals("")){
					if (p!=null){
						try {
							sleep(p);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}							
					}				
					if (mOutStream != null) {
						try {
							byte [] b1=this.s.getBytes();
							// One extra byte is needed for the terminator: "ATZ" gives 3 bytes
							// from getBytes in the default charset, and these are copied into a
							// 4-byte array ending in 0x0D.
							byte [] b2=new byte[b1.length+1];
	
							System.arraycopy(b1, 0, b2, 0, b1.length);
					
							// команда завершается символом CR
							b2[b2.length-1]=0x0D;
							mOutStream.write(b2);
							mOutStream.flush();
	
						} catch (IOException e) {
							e.printStackTrace();
							hnd.obtainMessage(BluetoothManager.CONNECT_FAILED,BluetoothManager.FAILED_EXCEPTION, 0, e.getMessage()).sendToTarget();
							mConnectStat = false;
						}
					}
				}
			}
		}

		// SendMess is itself a Thread but is used here as the Runnable of another new thread, so
		// its run executes on that outer thread.
		new Thread(new SendMess(mess, pause)).start();
	}

	//получение байтов от слк адаптера
	public void mainRead(Handler hnd) {

		new BluetoothReadThread(hnd).start();
	}

	//завершение приёма
	public void mainCancel() {
		// Does nothing until setBTSocket has stored a socket.
		if(mBluetoothSocket != null){
			endRec=true;
			mConnectStat=false;
			setStatus(EnumServiceStatus.NONE);
		}
	}
	
	/**
	 * Resolves and keeps the device from btAddress on the first call; returns "" when there is no
	 * adapter or no address.
	 */
	public String getName() {
		if(mBluetoothAdapter != null){
			if(mBluetoothDevice == null){
				if(btAddress != null && !"".equals(btAddress))
				{
					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(btAddress);
					return mBluetoothDevice.getName();
				}
			}
			else{
				return mBluetoothDevice.getName();
			}
		}
		return "";
	}
	
	public BluetoothDevice getBTDevice() {
		return mBluetoothDevice;
	}
	
	public void setBTDevice(BluetoothDevice device) {
		mBluetoothDevice = device;
	}
	
	public void setBTSocket(BluetoothSocket socket) {
		mBluetoothSocket = socket;
	}	
	
	public BluetoothSocket getBTSocket() {
		return mBluetoothSocket;
	}
	
	public BluetoothAdapter getBTAdapter(){
		return mBluetoothAdapter;
	}
	
	/**
	 * The input side is wrapped in a BufferedInputStream, and getInStream returns that wrapper
	 * rather than the raw stream.
	 */
	public void setStreams(InputStream inStream,OutputStream outStream){
		mInStream=new BufferedInputStream(inStream);
		mOutStream=outStream;
	}
	
	public InputStream getInStream(){
		return mInStream;
	}	
	
	public boolean getRecStat(){
		return endRec;
	}
	
	public void setRecStat(boolean b){
		endRec=b;
	}
	
	public void setStatus(EnumServiceStatus status) {
		mStatus = status;
	}

	public EnumServiceStatus getStatus() {
		return mStatus;
	}
}
