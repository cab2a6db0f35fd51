package com.drarator.smartdrivingapp.network.faye;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.saulpower.fayeclient.FayeClient;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.pojo.Message;

import org.json.JSONObject;

import java.net.URI;

/**
 * Live chat with one friend (extra "friend"): a FayeClient on the conversation's channel, handed to
 * SmartDrivingApp.setFayeClient for ChatFragment to publish with. Each message that arrives is
 * broadcast within the app (LocalBroadcastManager) as action "chat" with the Message in extra "data".
 */
public class ProfileSocketService extends Service implements FayeClient.FayeListener {

    private static final String TAG = "ProfileSocketService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String friendId = intent.getStringExtra("friend");
            String myId = UserStore.getInstance().getUserID();
            FayeClient fayeClient = new FayeClient(new Handler(Looper.getMainLooper()),
                    URI.create(getFayeUrl()), getChatChannel(myId, friendId));
            fayeClient.setFayeListener(this);
            SmartDrivingApp.setFayeClient(fayeClient);
            fayeClient.connectToServer(null);
        }
        return START_NOT_STICKY;
    }

    /**
     * The conversation of two users: "/chat/<smaller id>_<larger id>", ids compared as numbers.
     */
    public static String getChatChannel(String userId, String friendId) {
        long a = Long.parseLong(userId);
        long b = Long.parseLong(friendId);
        return "/chat/" + Math.min(a, b) + "_" + Math.max(a, b);
    }

    public static String getFayeUrl() {
        return System.getProperty("smartdriving.faye.url", "https://www.faye-host.example/faye");
    }

    @Override
    public IBinder onBind(Intent intent) {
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
        Intent intent = new Intent("chat");
        intent.putExtra("data", new Message(json));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
