/*
 * Collects responses from the connected device on a background thread, using the input stream and
 * the receive flag held by the BluetoothManager singleton. The loop ends only when that flag is
 * true, which this thread sets itself on an error, an interrupt or a timeout. Each pass sleeps,
 * reads whatever bytes are available and appends them to a text buffer. When the loop ends, the
 * thread closes the manager's socket, so a new connection must be made before reading again.
 */
package com.drarator.smartdrivingapp.threads;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.drarator.smartdrivingapp.managers.BluetoothManager;

import java.io.IOException;

/**
 * Polls the manager's input stream every 500 ms and collects text until a prompt-terminated
 * response arrives, which it sends as MESSAGE_READ. Errors go out as CONNECT_FAILED with arg1
 * FAILED_EXCEPTION, timeouts as CONNECT_FAILED with arg1 FAILED_TIMEOUT.
 */
public class BluetoothReadThread extends Thread {
    Handler mHandler;
    private int timeout;
    private String message;

    public BluetoothReadThread(Handler hndl){
        this.mHandler = hndl;
    }

    @Override
    public void run () {
        if (BluetoothManager.getInstance().getInStream() != null) {
            // timeoutPeriod counts 500 ms passes, so 30 passes in a row without data come to about
            // 15 seconds.
            byte[] inMass = new byte[1024]; int timeoutPeriod = 30;
            int numbytes, bytesAvailable;
            this.timeout = 0;
            // Clearing the flag starts the loop, and setting it ends the loop after the current
            // pass.
            BluetoothManager.getInstance().setRecStat(false);
            this.message = "";
            while (BluetoothManager.getInstance().getRecStat() != true) {
                try {
                    Log.d("SDA","Running read thread");
                    sleep(500);
                    bytesAvailable = BluetoothManager.getInstance().getInStream().available();
                    // Only 1 to 1024 available bytes are read, matching the buffer size; a read
                    // may return fewer bytes than are available, and the rest are picked up on a
                    // later pass.
                    if ((bytesAvailable > 0) && (bytesAvailable <= 1024)) {
                        numbytes = BluetoothManager.getInstance().getInStream().read(inMass);
                        this.message = this.message + new String(inMass, 0, numbytes);
                        // A complete response ends with the "\r\r>" prompt
                        if (this.message.length() >= 3 && this.message.lastIndexOf("\r\r>") == this.message.length()-3) {
                            // The whole buffered response goes out as obj, prompt included, with
                            // arg1 0 and arg2 -1; for example, "OK\r\r>" is sent as one message
                            // and the buffer starts empty again.
                            this.mHandler.obtainMessage(BluetoothManager.MESSAGE_READ, 0,-1,this.message).sendToTarget();
                            this.message = "";
                        }
                        // Any received data resets the idle counter, so the timeout measures
                        // silence rather than total time.
                        this.timeout = 0;
                    } else if (bytesAvailable > 1024) {
                        // Discard the oversized input that is available
                        BluetoothManager.getInstance().getInStream().skip(bytesAvailable);
                    }
                } catch (IOException e){
                    BluetoothManager.getInstance().setRecStat(true);
                    mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED,BluetoothManager.FAILED_EXCEPTION,0,e.getMessage()).sendToTarget();
                    break;
                } catch (InterruptedException e) {
                    // An interrupt sets the flag instead of breaking, so the loop still ends after
                    // the counter step below.
                    BluetoothManager.getInstance().setRecStat(true);
                    mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED,BluetoothManager.FAILED_EXCEPTION,0,e.getMessage()).sendToTarget();
                    Log.i("ASD",e.getMessage().toString());

                }
                this.timeout++;
                // Reaching the limit sets the flag, so the loop ends after reporting the count as
                // arg2, for example 30.
                if (this.timeout >= timeoutPeriod) {
                    BluetoothManager.getInstance().setRecStat(true);
                    mHandler.obtainMessage(BluetoothManager.CONNECT_FAILED,BluetoothManager.FAILED_TIMEOUT,this.timeout).sendToTarget();
                }

            }
            // Every exit from the loop reaches this close, so each run of this thread ends the
            // connection.
            try {
                BluetoothSocket btSocket = BluetoothManager.getInstance().getBTSocket();
                if (btSocket != null)
                    btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
