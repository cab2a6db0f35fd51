package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.SettingsFragment;

/**
 * The drawer's Settings: shows SettingsFragment in the container of the activity_main layout.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected int getContentViewId(){
        return R.layout.activity_main;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        addFragment(R.id.container, new SettingsFragment());
    }
}
