/*
 * Gives every screen the same startup and front-screen tracking. onCreate sets the subclass's
 * layout before it calls onCreateActivity, so views can be looked up there. onResume and onPause
 * keep SmartDrivingApp's current-activity slot pointing at the screen in front. The class also
 * adds helpers to add a fragment, open a screen by class and show a short toast.
 */
package com.drarator.smartdrivingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.drarator.smartdrivingapp.SmartDrivingApp;

/**
 * Base of every screen: sets the layout named by getContentViewId, then hands over to
 * onCreateActivity. While in front it is the activity SmartDrivingApp.getActivity returns.
 */
public abstract class BaseActivity extends ActionBarActivity {

    protected abstract int getContentViewId();

    protected abstract void onCreateActivity(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onCreateActivity runs, or findViewById in subclasses would
        // return null.
        setContentView(getContentViewId());
        onCreateActivity(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SmartDrivingApp.setActivity(this);
    }

    @Override
    protected void onPause() {
        // The slot is cleared only while it still holds this activity, so another activity stored
        // there is left alone.
        if (SmartDrivingApp.getActivity() == this) {
            SmartDrivingApp.setActivity(null);
        }
        super.onPause();
    }

    public void addFragment(int containerId, Fragment fragment) {
        // commit() only schedules the transaction, so the fragment is not attached yet when this
        // method returns.
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    public void startActivity(Class<?> activityClass) {
        // This builds an explicit intent for the given class within this app.
        startActivity(new Intent(this, activityClass));
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
