/*
 * Entry screen that offers email registration, email login and Facebook sign-in. The register and
 * login buttons swap the fragment in R.id.container and push a named back stack entry, so Back
 * returns here. The Facebook path is a chain of callbacks: the button calls SocialManager.login,
 * loginCompleted asks for the current person, and onRequestDetailedSocialPersonSuccess passes that
 * person to registerOnServer. registerOnServer posts the profile to the backend, and on success it
 * stores the user and moves the app on to WizardActivity. onCreateViewFragment must register this
 * fragment with SocialManager before mainInit, or those callbacks would not reach this class.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.activities.WizardActivity;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.managers.SocialManager;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StartFragment extends SuperFragment implements SocialManager.onSocialManager {

    /**
     * Request code for a login result; only a RESULT_OK reply carrying this code notifies the host
     * activity.
     */
    private final static int REQUEST_LOGIN = 101;
    /**
     * Host activity cast in onAttachFragment; it stays null when the host does not implement
     * HomeFragmentListener, because the cast failure is swallowed there.
     */
    private HomeFragmentListener mListener;

    @Override
    public int onInflateViewFragment() {
        return R.layout.start_enter;
    }

    @Override
    public void onCreateFragment(Bundle instance) {

    }

    @Override
    public View onCreateViewFragment(View view) {
        Button btnEnterRegister = (Button) view.findViewById(R.id.startEnterRegisterButton);
        Button btnEnterLogin = (Button) view.findViewById(R.id.startEnterLoginButton);
        Button btnFBLogin = (Button) view.findViewById(R.id.startEnterFBButton);

        btnEnterRegister.setOnClickListener(new EnterRegisterOnClickListener());
        btnEnterLogin.setOnClickListener(new EnterLoginOnClickListener());
        btnFBLogin.setOnClickListener(new EnterFBOnClickListener());

        // The singleton keeps this fragment as both its current fragment and its listener, so
        // login results come back to loginCompleted and the later person callbacks.
        SocialManager.getInstance().setCurrentFragment(this);
        SocialManager.getInstance().setListener(this);

        SocialManager.getInstance().mainInit();
        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // Hands a successful login to the host activity; any other request code or result code
            // is ignored.
            mListener.onLoginSuccess();
        }
    }

    private class EnterRegisterOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            StartFragment.this
                    .getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new RegisterFragment())
                    .addToBackStack("register")
                    .commit();
        }
    }

    private class EnterLoginOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            StartFragment.this
                    .getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new LoginFragment())
                    .addToBackStack("login")
                    .commit();
        }
    }

    private class EnterFBOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            // Only starts the login; the profile arrives later through loginCompleted and
            // onRequestDetailedSocialPersonSuccess.
            SocialManager.getInstance().login(SocialManager.FACEBOOK);
        }
    }

    private void registerOnServer(FacebookPerson fb_person) {

        RequestParams params = new RequestParams();
        // The key is built by passing the Facebook app id string resource through StringUtils.md5,
        // not taken from the person.
        params.add("key", StringUtils.md5(getString(R.string.facebook_app_id)));
        params.add("id", fb_person.id);
        params.add("email", fb_person.email);
        params.add("nickname", fb_person.name);
        params.add("firstname", fb_person.firstName);
        params.add("lastname", fb_person.lastName);
        params.add("gender", fb_person.gender);
        // Age is always sent; it falls back to "0" when the birthday is missing or does not match
        // MM/dd/yyyy.
        if (fb_person.birthday != null) {
            SimpleDateFormat simpleFormatter = new SimpleDateFormat("MM/dd/yyyy");
            try {
                Date date = simpleFormatter.parse(fb_person.birthday);
                // age in whole years from the birthday
                int age = (int) (((new Date()).getTime() - date.getTime()) / 60/ 60/ 24/ 365/ 1000);
                // The chained integer divisions use 365-day years and truncate at each step: a
                // birthday 10,000 days ago gives 864,000,000,000 ms, then 10,000,000 days, 27397
                // after dividing by 365, and 27 after dividing by 1000.
                params.add("age", "" + age);
            } catch (ParseException e) {
                e.printStackTrace();
                params.add("age", "0");
            }
        } else {
            params.add("age", "0");
        }

        NetworkClient.post("account/prof/facebookAuth", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The dialog is closed before parsing, so a JSON error still leaves the screen
                // usable.
                closeProgressDialog();

                String response = new String(bytes);
                try {
                    JSONObject jRes = new JSONObject(response);
                    Boolean status = jRes.optBoolean("status");
                    // optBoolean returns false when "status" is missing, so a reply without it
                    // takes the error toast branch.
                    if (status) {
                        JSONObject result = jRes.optJSONObject("result");
                        if (result != null) {
                            String nickname = result.optString("nickname");
                            String email = result.optString("email");
                            String id = result.optString("id");
                            String api_key = result.optString("api_key");

                            // The user is saved before WizardActivity starts and this activity
                            // finishes; if status is true but "result" is absent, nothing is
                            // stored and nothing is shown.
                            UserStore.getInstance().setUser(id, email, nickname, api_key);
                            SmartDrivingApp.setAvtivityIndex(2);
                            SmartDrivingApp.getActivity().startActivity(WizardActivity.class);
                            SmartDrivingApp.getActivity().finish();
                        }
                    } else {
                        // On failure the server's "result" field is shown as the message.
                        showToast(jRes.optString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                closeProgressDialog();
                showToast(R.string.error_server);
            }
        });
    }

    @Override
    public void onAttachFragment(Activity activity) {
        try {
            mListener = (HomeFragmentListener) activity;
        } catch (Exception ignore) {

        }
    }


    @Override
    public void loginCompleted(int networkId) {
        // After login, the person's profile is requested, which eventually reaches
        // registerOnServer.
        SocialManager.getInstance().requestCurrentPerson(networkId);
    }

    @Override
    public void onError(int networkId, String requestId, String errorMessage, Object data) {

    }

    @Override
    public void onRequestDetailedSocialPersonSuccess(int networkId, FacebookPerson socialPerson) {
        // Only this callback triggers the backend registration; the friends callbacks are empty.
        registerOnServer(socialPerson);
    }

    @Override
    public void onGetFriendsIdComplete(int networkId, String[] ids) {

    }

    @Override
    public void onGetFriendsComplete(int networkId, ArrayList<SocialPerson> persons) {

    }

    public interface HomeFragmentListener {
        void onLoginSuccess();
    }
}
