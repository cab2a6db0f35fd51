/*
 * Decides at launch which screen to show, by SmartDrivingApp's activity index. Index 2 opens the
 * wizard and index 3 the timeline; both finish MainActivity so it does not stay behind them. Any
 * other value shows StartFragment.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.fragments.StartFragment;

/**
 * The launcher. SmartDrivingApp.getActivityIndex picks the screen: 1 the start screen
 * (StartFragment in the container of activity_main), 2 the intro wizard, 3 the timeline.
 */
public class MainActivity extends BaseActivity implements StartFragment.HomeFragmentListener {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        switch (SmartDrivingApp.getActivityIndex()) {
            case 2:
                startActivity(WizardActivity.class);
                finish();
                break;
            case 3:
                startActivity(TimelineActivity.class);
                finish();
                break;
            default:
                // On recreation the fragment manager restores StartFragment itself; adding it
                // again would stack a second copy.
                if (savedInstanceState == null) {
                    addFragment(R.id.container, new StartFragment());
                }
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
        // Index 2 is stored before leaving, so a later launch takes case 2 straight to the wizard.
        SmartDrivingApp.setAvtivityIndex(2);
        startActivity(WizardActivity.class);
        finish();
    }
}
