/*
 * Connects to the Bluetooth device held by the BluetoothManager singleton on a background thread
 * and reports the outcome through a Handler. run takes one of two paths: a first connection when
 * the manager holds no socket, or a close-and-reconnect when it does. Both paths call getSocket,
 * which first tries the standard insecure RFCOMM socket and then a socket on channel 1 obtained by
 * reflection. On success getSocket stores the socket's streams in the manager and run stores the
 * socket, so the manager's device must be set before the thread starts.
 */
package com.drarator.smartdrivingapp.threads;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.drarator.smartdrivingapp.managers.BluetoothManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Opens the RFCOMM link to the device held by BluetoothManager and reports the result to the
 * handler: INIT_COMPLITE after a connected socket is stored, CONNECT_FAILED on any failure.
 */
public class BluetoothInitThread extends Thread {
    /**
     * Results are posted with obtainMessage(...).sendToTarget(), so they are handled on the
     * handler's own thread, not on this one.
     */
    private Handler mHandler;
    /**
     * Service record UUID passed when the first RFCOMM socket is created.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothInitThread(Handler hndl){
        this.mHandler = hndl;
    }

    public void run(){
        // Discovery is cancelled first because an ongoing device scan slows or disturbs an RFCOMM
        // connect.
        if (BluetoothManager.getInstance().getBTAdapter().isDiscovering()) {
            BluetoothManager.getInstance().getBTAdapter().cancelDiscovery();
        }
        BluetoothSocket btSocket = BluetoothManager.getInstance().getBTSocket();
        // No stored socket means a first connection, and the new socket is stored only when
        // getSocket returned one.
        if (btSocket == null) {
            btSocket = getSocket();
            if (btSocket != null) {
                BluetoothManager.getInstance().setBTSocket(btSocket);
                this.mHandler.obtainMessage(BluetoothManager.INIT_COMPLITE).sendToTarget();
            } else
                this.mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED).sendToTarget();
        } else {
            // Close the existing connection before reconnecting
            try {
                // Streams and socket are closed before reconnecting; an IOException here skips the
                // reconnect and reports CONNECT_FAILED.
                btSocket = BluetoothManager.getInstance().getBTSocket();
                btSocket.getOutputStream().close();
                btSocket.getInputStream().close();
                btSocket.close();
                btSocket = getSocket();
                // The socket is stored even when it is null, so after a failed reconnect the
                // manager holds no socket and the next run takes the first-connection path.
                BluetoothManager.getInstance().setBTSocket(btSocket);
                if (btSocket != null)
                    this.mHandler.obtainMessage(BluetoothManager.INIT_COMPLITE).sendToTarget();
                else
                    this.mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED).sendToTarget();

            } catch (IOException e) {
                e.printStackTrace();
                this.mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED).sendToTarget();
            }
        }
    }

    private BluetoothSocket getSocket(){
        BluetoothSocket btSocket = null; BluetoothDevice dev;
        BluetoothDevice device = BluetoothManager.getInstance().getBTDevice();
        try {
            btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            // connect blocks until the link is up or an IOException is thrown, which sends control
            // to the fallback below.
            btSocket.connect();
            BluetoothManager.getInstance().setStreams(btSocket.getInputStream(), btSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to the hidden createRfcommSocket(int) on channel 1
            if ((btSocket != null) && ((dev = btSocket.getRemoteDevice()) != null)) {
                Class<?> clazz = dev.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                BluetoothSocket sockFallback = null;
                try {
                    // createRfcommSocket is looked up on the device's runtime class, and any
                    // failure in the lookup, in invoke or in connect lands in the catch below.
                    Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                    Object[] params = new Object[]{Integer.valueOf(1)};
                    sockFallback = (BluetoothSocket) m.invoke(btSocket.getRemoteDevice(), params);
                    sockFallback.connect();
                    btSocket.close();
                    btSocket = sockFallback;
                    BluetoothManager.getInstance().setStreams(btSocket.getInputStream(), btSocket.getOutputStream());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        btSocket.close();
                        if (sockFallback != null) sockFallback.close();
                    } catch (IOException e2) {
                        e1.printStackTrace();
                    }
                    // Both sockets are closed and null is returned, which run turns into
                    // CONNECT_FAILED.
                    btSocket = null;
                }
            } else btSocket = null;
        }

        return btSocket;
    }
}
