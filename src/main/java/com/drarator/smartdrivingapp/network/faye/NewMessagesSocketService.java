/*
 * Keeps a Faye subscription on the user's channel open for as long as the service lives. onCreate
 * builds the client, stores it in SmartDrivingApp and connects. onDestroy disconnects it and
 * clears the stored reference. Connection events are only logged. Each incoming message is checked
 * against the user whose chat is open before any broadcast is sent.
 */
package com.drarator.smartdrivingapp.network.faye;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.saulpower.fayeclient.FayeClient;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.pojo.Message;

import org.json.JSONObject;

import java.net.URI;

/**
 * Listens on the user's own channel "/user/<id>" (the client kept in
 * SmartDrivingApp.setFayeClientGlobal) and broadcasts action "newMessage" for each message that
 * arrives, except from the user whose chat is open.
 */
public class NewMessagesSocketService extends Service implements FayeClient.FayeListener {

    private static final String TAG = "NewMessagesSocket";

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is given a Handler bound to the main looper.
        FayeClient fayeClient = new FayeClient(new Handler(Looper.getMainLooper()),
                URI.create(ProfileSocketService.getFayeUrl()), "/user/" + UserStore.getInstance().getUserID());
        fayeClient.setFayeListener(this);
        // The client is stored in SmartDrivingApp so that onDestroy can reach it again.
        SmartDrivingApp.setFayeClientGlobal(fayeClient);
        fayeClient.connectToServer(null);
    }

    @Override
    public void onDestroy() {
        // If nothing is stored there, for example after it was cleared, there is nothing to
        // disconnect.
        FayeClient fayeClient = SmartDrivingApp.getFayeClientGlobal();
        if (fayeClient != null) {
            fayeClient.disconnectFromServer();
            SmartDrivingApp.setFayeClientGlobal(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void connectedToServer() {
        Log.i(TAG, "connected");
    }

    @Override
    public void disconnectedFromServer() {
        Log.i(TAG, "disconnected");
    }

    @Override
    public void subscribedToChannel(String subscription) {
        Log.i(TAG, "subscribed " + subscription);
    }

    @Override
    public void subscriptionFailedWithError(String error) {
        Log.e(TAG, "subscription failed: " + error);
    }

    @Override
    public void messageReceived(JSONObject json) {
        // If the open chat's id is "42", a message from "42" is not broadcast, while one from "7"
        // is; when no chat is open the id is null and equals returns false.
        if (!new Message(json).getSendUserId().equals(SmartDrivingApp.getUserIdChat())) {
            // The intent carries no extras, so receivers only learn that a message came.
            sendBroadcast(new Intent("newMessage"));
        }
    }
}
