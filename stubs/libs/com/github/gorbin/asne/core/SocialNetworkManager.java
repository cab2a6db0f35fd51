// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service): a support fragment
// without a view that holds the social networks added to it. Once it is created (added to the
// activity) its networks count as initialized and the initialization listener is told.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager extends Fragment {

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final List<SocialNetwork> mSocialNetworks = new ArrayList<>();
    private final List<SocialNetwork> mInitializedSocialNetworks = new ArrayList<>();
    private OnInitializationCompleteListener mOnInitializationCompleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the networks live in this instance, so it outlives the activity's re-creation
        setRetainInstance(true);
        mInitializedSocialNetworks.clear();
        mInitializedSocialNetworks.addAll(mSocialNetworks);
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        mSocialNetworks.add(socialNetwork);
    }

    /** The added network with that id, or null. */
    public SocialNetwork getSocialNetwork(int socialNetworkID) {
        for (SocialNetwork socialNetwork : mSocialNetworks) {
            if (socialNetwork.getID() == socialNetworkID) {
                return socialNetwork;
            }
        }
        return null;
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return new ArrayList<>(mInitializedSocialNetworks);
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
    }
}
