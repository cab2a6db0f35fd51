/*
 * Offers a social-network login and, once the login completes, opens the friends list for that
 * network. When the view is created, the fragment registers itself with the shared SocialManager
 * as the current fragment and listener before mainInit runs. The Facebook button starts the login,
 * and loginCompleted swaps in the friends screen. The other listener callbacks do nothing.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.social.FriendsFragment;
import com.drarator.smartdrivingapp.managers.SocialManager;

import java.util.ArrayList;

public class InviteFriendsFragment extends SuperFragment implements SocialManager.onSocialManager {

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_invite;
    }

    @Override
    public void onCreateFragment(Bundle instance) {

    }

    @Override
    public View onCreateViewFragment(View contentView) {
        ImageButton ibFacebook = (ImageButton) contentView.findViewById(R.id.ibFacebook);
        ibFacebook.setOnClickListener(new FacebookOnClick());

        SocialManager.getInstance().setCurrentFragment(this);
        SocialManager.getInstance().setListener( this );
        SocialManager.getInstance().mainInit();

        return contentView;
    }

    @Override
    public void onAttachFragment( Activity activity ) {

    }

    @Override
    public void loginCompleted(int networkId) {
        // networkId is the value SocialManager passes back, so the new fragment is built for the
        // network that just logged in.
        final FriendsFragment friends = FriendsFragment.newInstannce( networkId );

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Adding the transaction to the back stack lets Back return from the friends list to this
        // screen.
        ft.addToBackStack("friends");
        ft.replace( R.id.content_frame, friends ).commit();
    }

    @Override
    public void onError(int networkId, String method, String message, Object data) {

    }

    @Override
    public void onRequestDetailedSocialPersonSuccess(int networkId, FacebookPerson facebookPerson) {

    }

    @Override
    public void onGetFriendsIdComplete(int networkId, String[] friendIds) {

    }

    @Override
    public void onGetFriendsComplete(int networkId, ArrayList<SocialPerson> socialPersons) {

    }

    private class FacebookOnClick implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            SocialManager.getInstance().login(SocialManager.FACEBOOK);
        }

    }

}
