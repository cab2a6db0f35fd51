/*
 * Wraps the ASNE library around one Facebook network for the app: it sets up a
 * SocialNetworkManager fragment inside the current fragment's FragmentManager, logs in and out,
 * and asks Facebook for the current person and their friends. Callers first pass a fragment with
 * setCurrentFragment and register an onSocialManager listener, then call mainInit. The library
 * then calls back onSocialNetworkManagerInitialized, which makes this object the login listener of
 * each initialized network. Login success, person details, friend lists and errors all go to the
 * one registered listener and are skipped when it is null. The single instance holds the manager,
 * fragment, listener and login flag that every caller shares.
 */
package com.drarator.smartdrivingapp.managers;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestDetailedSocialPersonCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manages the Facebook social network: login, current person details and friends.
 */
public class SocialManager implements SocialNetworkManager.OnInitializationCompleteListener, OnLoginCompleteListener, OnPostingCompleteListener{

    /**
     * Network ID used to fetch the Facebook network from the manager and to match network IDs in
     * the switches and callbacks.
     */
    public static final int FACEBOOK    = 4;

    /**
     * Tag under which the SocialNetworkManager fragment is added, and by which
     * initSocialNetworkManager finds an existing one instead of adding a second.
     */
    public static final String SOCIAL_NETWORK_TAG = "SocialIntegrationMain.SOCIAL_NETWORK_TAG";

    //region Variables
    public static SocialManager mSocialManager = null;
    /**
     * Set true only by setLoginStat on a Facebook login success; nothing in this class sets it
     * back to false.
     */
    private boolean boolFacebookLogined = false;

    /**
     * Null until mainInit runs with a fragment set; login, requestCurrentPerson, requestGetFriends
     * and logoutFacebook all dereference it.
     */
    private SocialNetworkManager mSocialNetworkManager;
    //endregion

    private onSocialManager mListener;        // Callback variable

    /**
     * Supplies the FragmentManager that hosts the SocialNetworkManager and is handed to
     * FacebookSocialNetwork; it must be set before mainInit.
     */
    private Fragment mCurrentFragment = null;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private SocialManager() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same instance afterwards.
     */
    public static SocialManager getInstance() {
        if (mSocialManager == null) {
            mSocialManager = new SocialManager();
        }
        return mSocialManager;
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and passing null turns off
     * all forwarding.
     */
    public void setListener(onSocialManager listener) {
        mListener = listener;
    }

    public void setCurrentFragment(Fragment fragment){
        mCurrentFragment = fragment;
    }

    /************************************************************************************************
     * Init
     ***********************************************************************************************/
    //region Init
    public void mainInit(){
        // With no fragment set this does nothing, and the manager stays null.
        initSocialNetworkManager();
    }

    /**
     * Init social networks
     */
    private void initSocialNetworkManager() {

        // Facebook
        ArrayList<String> fbScope = new ArrayList<>();
        fbScope.addAll( Arrays.asList("public_profile, email, user_friends") );

        // Without a fragment there is no FragmentManager to host the network manager, so the whole
        // setup is skipped.
        if (mCurrentFragment != null) {
            // Init facebook
            mSocialNetworkManager = (SocialNetworkManager) mCurrentFragment.getFragmentManager()
                    .findFragmentByTag(SOCIAL_NETWORK_TAG);

            //Check if manager exist
            if (mSocialNetworkManager == null) {
                // First setup: a new manager gets the Facebook network, is added as a fragment
                // under SOCIAL_NETWORK_TAG, and reports back through
                // onSocialNetworkManagerInitialized.
                mSocialNetworkManager = new SocialNetworkManager();

                //Init and add to manager FacebookSocialNetwork
                mSocialNetworkManager.addSocialNetwork(new FacebookSocialNetwork(mCurrentFragment, fbScope));

                //Initiate every network from mSocialNetworkManager
                mCurrentFragment.getFragmentManager().beginTransaction().add(mSocialNetworkManager, SOCIAL_NETWORK_TAG).commit();
                // A fragment transaction commit is scheduled rather than run at once, so this
                // listener is registered before the added fragment is created.
                mSocialNetworkManager.setOnInitializationCompleteListener(this);

            } else {
                //if manager exist - get and setup login only for initialized SocialNetworks
                if (!mSocialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
                    // An existing manager is reused, so login listeners are attached here directly
                    // to each network it reports as initialized.
                    for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
                        socialNetwork.setOnLoginCompleteListener(this);
                        initSocialNetwork(socialNetwork);
                    }
                }
            }
        }
    }

    private void initSocialNetwork(SocialNetwork socialNetwork) {
        //check if user is already authorized
        if (socialNetwork.isConnected()) {
            switch (socialNetwork.getID()) {
                case FACEBOOK:
                    break;
            }
        }
    }
    //endregion

    /************************************************************************************************
     * Social Networks Action
     ***********************************************************************************************/
    //region actions
    /**
     * Take network ID and make login online to network
     *
     * @networkId Social network ID
     */
    public void login(int networkId) {
        // Looks the network up by ID; the manager must already have been created by mainInit.
        SocialNetwork socialNetwork = mSocialNetworkManager.getSocialNetwork(networkId);
        // When the network is not connected, a login is requested for any ID other than 0.
        if (!socialNetwork.isConnected()) {
            if (networkId != 0) {
                socialNetwork.requestLogin();
            }
        } else {

            // Need to relogin
            socialNetwork.logout();
            // When the network is already connected, it is logged out first so that requestLogin
            // starts a fresh login; the result arrives in onLoginSuccess or onError.
            socialNetwork.requestLogin();
        }
    }

    /**
     * Request detailed info about the currently logged in person
     *
     * @networkId Social network ID
     */
    public void requestCurrentPerson(int networkId) {
        // Only FACEBOOK is handled; other IDs do nothing. A failed request reaches mListener's
        // onError.
        switch (networkId) {
            case FACEBOOK: {

                // The cast relies on the network stored under FACEBOOK being the
                // FacebookSocialNetwork added in initSocialNetworkManager.
                FacebookSocialNetwork fbSocialNetwork = (FacebookSocialNetwork)mSocialNetworkManager.getSocialNetwork(networkId);
                fbSocialNetwork.requestDetailedCurrentPerson(new OnRequestDetailedSocialPersonCompleteListener() {
                    @Override
                    public void onRequestDetailedSocialPersonSuccess(int networkId, SocialPerson socialPerson) {

                        // The person is cast to FacebookPerson so the listener receives the
                        // Facebook-specific type.
                        FacebookPerson facebookPerson = (FacebookPerson)socialPerson;

                        if (mListener != null) {
                            mListener.onRequestDetailedSocialPersonSuccess(networkId, facebookPerson);
                        }
                    }

                    @Override
                    public void onError(int networkId, String requestID, String errorMessage, Object data) {
                        if (mListener != null) {
                            mListener.onError(networkId, requestID, errorMessage, data);
                        }
                    }
                });

                break;
            }
        }
    }

    /**
     * Request the friends list of the logged in person
     *
     * @networkId Social network ID
     */
    public void requestGetFriends(int networkId) {
        // Only FACEBOOK is handled; any other ID does nothing, and no callback fires.
        switch (networkId) {
            case FACEBOOK: {

                FacebookSocialNetwork fbSocialNetwork = (FacebookSocialNetwork)mSocialNetworkManager.getSocialNetwork(networkId);
                // Friend IDs and friend persons arrive through separate callbacks, and each is
                // forwarded to the matching listener method.
                fbSocialNetwork.requestGetFriends(new OnRequestGetFriendsCompleteListener() {
                    @Override
                    public void OnGetFriendsIdComplete(int networkId, String[] friendsIds) {
                        if (mListener != null) {
                            mListener.onGetFriendsIdComplete(networkId, friendsIds);
                        }
                    }

                    @Override
                    public void OnGetFriendsComplete(int networkId, ArrayList<SocialPerson> socialPersons) {
                        if (mListener != null) {
                            mListener.onGetFriendsComplete(networkId, socialPersons);
                        }
                    }

                    @Override
                    public void onError(int networkId, String requestID, String errorMessage, Object data) {
                        if (mListener != null) {
                            mListener.onError(networkId, requestID, errorMessage, data);
                        }
                    }
                });

                break;
            }
        }
    }

    /**
     * Returns the manager, which is null until mainInit has set it up.
     */
    public SocialNetworkManager getSocialNetworkManager() {
        return mSocialNetworkManager;
    }
    //endregion

    /************************************************************************************************
     * Listeners of social network events
     ***********************************************************************************************/
    //region Networks Events
    @Override
    public void onSocialNetworkManagerInitialized() {
        //when init SocialNetworks - get and setup login only for initialized SocialNetworks
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            // Registers this object as the network's login listener, so that onLoginSuccess and
            // onError receive its login results.
            socialNetwork.setOnLoginCompleteListener(this);
            initSocialNetwork(socialNetwork);
        }
    }

    /**
     * Successfully login in social network
     *
     * @param networkId Social Network ID
     */
    @Override
    public void onLoginSuccess(int networkId) {

        // For FACEBOOK the login flag is recorded before the listener is told, so getLoginStat
        // already reports true inside loginCompleted.
        setLoginStat(networkId);

        if (mListener != null) {
            mListener.loginCompleted(networkId);
        }
    }

    @Override
    public void onPostSuccessfully(int networkId) {
    }

    /**
     * Errors reported to this object as a login or posting listener are passed unchanged to the
     * outside listener.
     */
    @Override
    public void onError(int networkId, String requestID, String errorMessage, Object data) {

        if (mListener != null) {
            mListener.onError(networkId, requestID, errorMessage, data);
        }
    }
    //endregion

    /************************************************************************************************
     * Get/Set Auth for social networks
     ***********************************************************************************************/
    //region social auth logic
    /**
     * Set auth stat for social networks
     *
     * @param networkId Social Network ID
     */
    void setLoginStat(int networkId) {
        // Only FACEBOOK sets a flag; other IDs are ignored.
        switch (networkId) {
            case FACEBOOK:
                boolFacebookLogined = true;
                break;
        }
    }

    /**
     * Get auth stat for social networks
     *
     * @param networkId Social Network ID
     */
    boolean getLoginStat(int networkId) {
        // Returns the Facebook flag for FACEBOOK and false for every other ID.
        switch (networkId) {
            case FACEBOOK:
                return boolFacebookLogined;
        }

        return false;
    }

    public void logoutFacebook() {
        // Needs the manager created by mainInit; boolFacebookLogined is left as it is.
        mSocialNetworkManager.getSocialNetwork(FACEBOOK).logout();
    }

    //endregion

    /************************************************************************************************
     * Callback for external caller
     ***********************************************************************************************/
    //region Listener for outside
    public interface onSocialManager {
        /**
         * Called after a successful login, once the login flag has been set.
         */
        void loginCompleted(int networkId);

        /**
         * Receives the current person from requestCurrentPerson, already cast to FacebookPerson.
         */
        void onRequestDetailedSocialPersonSuccess(int networkId, FacebookPerson facebookPerson);

        void onGetFriendsIdComplete(int networkId, String[] ids);
        void onGetFriendsComplete(int networkId, ArrayList<SocialPerson> socialPersons);

        /**
         * Receives errors from login, posting, person and friends requests alike, with the
         * library's network ID, request ID, message and data.
         */
        void onError(int networkId, String requestID, String errorMessage, Object data);
    }

    //endregion
}
