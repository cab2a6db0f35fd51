/*
 * Lists the user's friends from one social network in a ListView, with the network id passed in
 * through the arguments bundle. onCreateViewFragment registers the fragment with the SocialManager
 * singleton as both current fragment and listener, initializes the manager, requests the friends
 * and shows a progress dialog through InvaiteFriends. Results come back through the
 * onSocialManager callbacks: the id list sets the action bar title, the person list fills the
 * adapter, and an error shows a toast. The last two also hide the progress dialog.
 */
package com.drarator.smartdrivingapp.fragments.social;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.activities.InvaiteFriends;
import com.drarator.smartdrivingapp.adapters.FriendsListAdapter;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.managers.SocialManager;

import java.util.ArrayList;

public class FriendsFragment extends SuperFragment implements SocialManager.onSocialManager {
    private ListView listView;
    /**
     * This factory sets NETWORK_ID every time, so fragments built here always have non-null
     * arguments.
     */
    public static FriendsFragment newInstannce(int networkId) {
        FriendsFragment fb = new FriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(NETWORK_ID, networkId);
        fb.setArguments(bundle);
        return fb;
    }
    private static final String NETWORK_ID = "NETWORK_ID";
    @Override
    public int onInflateViewFragment() {
        return R.layout.friends_list_fragment;
    }

    @Override
    public void onCreateFragment(Bundle aSavedInstanceState) {

    }

    @Override
    public View onCreateViewFragment(View aView) {
        // The id falls back to 0 when the key is missing, but getArguments() itself must not be
        // null; that holds for instances made by newInstannce.
        int networkId = 0;
        if (getArguments().containsKey(NETWORK_ID)) {
            networkId = getArguments().getInt(NETWORK_ID);
        }
        listView = (ListView) aView.findViewById(R.id.list);
        // The listener is registered before requestGetFriends is sent, so the callbacks for that
        // request are directed to this fragment.
        SocialManager.getInstance().setCurrentFragment(this);
        SocialManager.getInstance().setListener(this);
        SocialManager.getInstance().mainInit();
        SocialManager.getInstance().requestGetFriends(networkId);
        InvaiteFriends.showProgress("Loading friends");
        return aView;
    }

    @Override
    public void onAttachFragment(Activity aActivity) {

    }

    @Override
    public void onDestroyView() {
        // Callbacks of a request still pending no longer reach this fragment or its dialog.
        SocialManager.getInstance().setListener(null);
        InvaiteFriends.hideProgress();
        super.onDestroyView();
    }

    @Override
    public void loginCompleted(int networkId) {

    }

    @Override
    public void onError(int networkId, String requestID, String errorMessage, Object data) {
        InvaiteFriends.hideProgress();
        Toast.makeText(getActivity(), "ERROR: "+errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestDetailedSocialPersonSuccess(int networkId, FacebookPerson socialPerson) {

    }

    /**
     * The title comes from the number of ids, so 12 ids give "12 Friends"; the hosting activity
     * must be an InvaiteFriends, or the cast throws ClassCastException.
     */
    @Override
    public void onGetFriendsIdComplete(int networkId, String[] friendID) {
        ((InvaiteFriends)getActivity
                ()).getSupportActionBar().setTitle("" + friendID.length + " Friends");
    }

    @Override
    public void onGetFriendsComplete(int networkId, ArrayList<SocialPerson> socialPersons) {
        InvaiteFriends.hideProgress();
        // Each result set builds a new adapter, which replaces any list shown earlier.
        listView.setAdapter(new FriendsListAdapter(getActivity(), socialPersons, networkId));
    }
}
