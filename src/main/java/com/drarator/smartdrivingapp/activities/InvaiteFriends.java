package com.drarator.smartdrivingapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.InviteFriendsFragment;

/**
 * Invite friends from a social network. The fragments it hosts show and hide its progress dialog
 * through the static methods and set the title on its action bar.
 */
public class InvaiteFriends extends BaseActivity {

    private static InvaiteFriends sInstance;
    private static ProgressDialog sProgressDialog;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_invite_friends;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        sInstance = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        addFragment(R.id.content_frame, new InviteFriendsFragment());
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        sInstance = null;
        super.onDestroy();
    }

    public static void showProgress(String message) {
        hideProgress();
        if (sInstance != null) {
            sProgressDialog = ProgressDialog.show(sInstance, null, message);
        }
    }

    public static void hideProgress() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }
}
