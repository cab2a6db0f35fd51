// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service): one social network
// of a SocialNetworkManager. Its callbacks are delivered on the main looper.
package com.github.gorbin.asne.core;

import android.os.Handler;
import android.os.Looper;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;

public abstract class SocialNetwork {

    protected OnLoginCompleteListener mOnLoginCompleteListener;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract int getID();

    public abstract boolean isConnected();

    public abstract void requestLogin();

    public abstract void logout();

    public void setOnLoginCompleteListener(OnLoginCompleteListener onLoginCompleteListener) {
        mOnLoginCompleteListener = onLoginCompleteListener;
    }
}
