/*
 * Routes Fragment's lifecycle calls to the subclass's abstract hooks and adds toast and
 * progress-dialog helpers. onCreateView inflates the layout id from onInflateViewFragment and
 * returns whatever onCreateViewFragment gives back, so a subclass can set up or replace the view.
 * At most one progress dialog is held at a time, and showing a new one first closes the old one.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Base of the app's fragments: the layout comes from onInflateViewFragment, and the subclass
 * gets onCreateFragment, onCreateViewFragment and onAttachFragment at those moments of its life.
 */
public abstract class SuperFragment extends Fragment {

    /**
     * Kept so closeProgressDialog can dismiss the dialog that is currently showing.
     */
    private ProgressDialog mProgressDialog;

    public abstract int onInflateViewFragment();

    public abstract void onCreateFragment(Bundle savedInstanceState);

    public abstract View onCreateViewFragment(View view);

    public abstract void onAttachFragment(Activity activity);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachFragment(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateFragment(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return onCreateViewFragment(inflater.inflate(onInflateViewFragment(), container, false));
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        // getString needs the fragment to be attached to an activity.
        showToast(getString(resId));
    }

    public void showProgressDialog(String message) {
        closeProgressDialog();
        // The dialog is indeterminate and not cancelable, so Back cannot close it; callers must
        // call closeProgressDialog.
        mProgressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    public void closeProgressDialog() {
        // Calling this when no dialog is showing does nothing, so repeated calls are harmless.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
