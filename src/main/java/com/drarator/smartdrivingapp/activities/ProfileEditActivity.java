/*
 * Shows a user's profile: ProfileViewFragment for the id in the intent's "user_id" extra goes into
 * activity_main's container.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.profile.ProfileViewFragment;

/**
 * Profile of the user given in the "user_id" extra.
 */
public class ProfileEditActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // If the extra is missing, null is passed as the id.
        addFragment(R.id.container, ProfileViewFragment.getInstance(getIntent().getStringExtra("user_id")));
    }
}
