/*
 * Builds the side navigation drawer. It fills the user header from UserStore and wires each menu
 * button to pass its click to the host activity through onNavigationDrawerListener, then close the
 * drawer. The host hooks its DrawerLayout and Toolbar in through setUp. The listener is taken from
 * the host when the fragment attaches, but mDrawerLayout is set only in setUp, so the host must
 * call setUp before any drawer button is pressed. Drawer open and close events flow back to the
 * host through the same listener, after the options menu is invalidated.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;

    public class NavigationDrawerFragment extends SuperFragment {


    private View mView, mContainerView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Fragment mFragment;

    private Button btnSectionCDLogin;

    /**
     * Host activity cast in onAttachFragment. It stays null when the host does not implement the
     * interface, and then every button only closes the drawer.
     */
    private onNavigationDrawerListener mListener;


    public NavigationDrawerFragment() {
        // Required empty public constructor
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_navigation_drawer;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        mFragment = this;
    }

    @Override
    public View onCreateViewFragment(View view) {
        mView = view;

        ImageView ivUserAvatar = (ImageView)view.findViewById(R.id.ivNavDrawerUser);
        TextView tvNickname = (TextView) view.findViewById(R.id.tvNavDrawerUser);
        // The nickname is read once, when the view is built, so a later change in UserStore shows
        // only after the view is recreated.
        tvNickname.setText(UserStore.getInstance().getUserNickname());

        LinearLayout llUserAvatar = (LinearLayout)view.findViewById(R.id.llNavDrawerUser);
        // The whole header row, not just the avatar image, opens the profile.
        llUserAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button below follows this pattern: tell the host if one is attached, then
                // close the left drawer either way.
                if(mListener != null){
                    mListener.onProfileClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final Button btnSectionMessaging = (Button) view.findViewById(R.id.mainSectionMessaging);
        btnSectionMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onSectionMessagingClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final Button btnSectionSettings = (Button) view.findViewById(R.id.mainSectionSettings);
        btnSectionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onSectionSettingsClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final Button btnSectionShare = (Button) view.findViewById(R.id.mainSectionShare);
        btnSectionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onSectionShareClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final Button btnSectionInvite = (Button) view.findViewById(R.id.mainSectionInviteFriends);
        btnSectionInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onSectionInviteClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final Button btnSectionLogout = (Button) view.findViewById(R.id.mainSectionLogout);
        btnSectionLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onLogoutClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // This button both logs in and logs out. Its label names the action available for the
        // current UserCDStore state when the view is built.
        btnSectionCDLogin = (Button) view.findViewById(R.id.mainSectionCDLogout);
        if(UserCDStore.getInstance().isUserSetted()){
            btnSectionCDLogin.setText(getString(R.string.custodash_logout));
        } else
            btnSectionCDLogin.setText(getString(R.string.custodash_login));
        btnSectionCDLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is flipped before the host is told, so it already names the next
                // action. For example, when a user is set, the text becomes the login label and
                // the host receives logged=true, the state read at click time.
                if(UserCDStore.getInstance().isUserSetted()){
                    btnSectionCDLogin.setText(getString(R.string.custodash_login));
                } else {
                    btnSectionCDLogin.setText( getString(R.string.custodash_logout));
                }
                if(mListener != null) {
                    mListener.onLogoutCDClick(UserCDStore.getInstance().isUserSetted());
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });


        final Button btnSectionAbout = (Button) view.findViewById(R.id.mainSectionAbout);
        btnSectionAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onAboutClick();
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {
        try{
            // A host that does not implement the interface makes the cast throw. The exception is
            // swallowed and mListener keeps its previous value, null on first attach.
            mListener = (onNavigationDrawerListener)activity;
        } catch (Exception ex){}
    }

    /**
     * The host calls this after its views exist. It stores the drawer that every button handler
     * closes and attaches the drawer toggle to the toolbar. drawerLayoutId is looked up in the
     * activity's view tree, not in this fragment's view.
     */
    public void setUp(int drawerLayoutId, DrawerLayout drawerLayout, Toolbar toolbar){
        mContainerView = getActivity().findViewById(drawerLayoutId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the activity's options menu so it can reflect the drawer's new state.
                getActivity().invalidateOptionsMenu();
                if(mListener != null) {
                    mListener.onDrawerOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
                if(mListener != null) {
                    mListener.onDrawerClosed();
                }
            }
        };

        // Locked closed, so the user cannot swipe the drawer open.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // syncState is deferred until after the pending layout pass, so the indicator matches the
        // drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Switches the toolbar between the drawer icon and the plain indicator. It needs setUp to have
     * run first, because mDrawerToggle is created there.
     */
    public void setDrawerIndicator(boolean stat){
        mDrawerToggle.setDrawerIndicatorEnabled(stat);
    }

    /**
     * Implemented by the host activity. onLogoutCDClick receives the UserCDStore login state as
     * read at click time.
     */
    public interface onNavigationDrawerListener{
        void onProfileClick();
        void onSectionMessagingClick();
        void onSectionSettingsClick();
        void onSectionShareClick();
        void onSectionInviteClick();
        void onLogoutClick();
        void onLogoutCDClick(boolean logged);
        void onAboutClick();
        void onDrawerOpened();
        void onDrawerClosed();
    }

}
