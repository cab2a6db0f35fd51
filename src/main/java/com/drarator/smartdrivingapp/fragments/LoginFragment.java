/*
 * Signs a user in with the email and password typed on the start screen. The click handler sends
 * both as parameters of a GET to "account/prof/login/" through NetworkClient while a progress
 * dialog is up. A true "status" stores the returned account in UserStore and moves on to
 * WizardActivity, while other replies end in a toast. rootView is kept so that getTextFromEditText
 * can reach the fields.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.activities.WizardActivity;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.network.NetworkClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends SuperFragment {

    /**
     * Set in onCreateViewFragment; getTextFromEditText reads the fields through it, so it is null
     * until then.
     */
    View rootView = null;
    
    @Override
    public int onInflateViewFragment() {
        return R.layout.start_login;
    }

    @Override
    public void onCreateFragment(Bundle instance) {

    }

    @Override
    public View onCreateViewFragment(View rootView) {
        
        this.rootView = rootView;
        
        Button btnLogin = (Button) rootView.findViewById(R.id.startLoginSubmit);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String mail = getTextFromEditText(R.id.startLoginYourEmail);
                String pass = getTextFromEditText(R.id.startLoginPassword);
                
                // Both fields are trimmed, so blank input shows fields_empty and sends nothing.
                if (!mail.isEmpty() && !pass.isEmpty()) {
            
                    RequestParams params = new RequestParams();
                    params.put("email", mail);
                    params.put("password", pass);
                    showProgressDialog("Working...");
                    NetworkClient.get("account/prof/login/", params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
                            // The progress dialog is closed first on both outcomes, so no later
                            // path can leave it open.
                            closeProgressDialog();
                            String string = new String(responseBody);
                            try {
                                JSONObject json = new JSONObject(string);
                                // optBoolean gives false for a missing or non-boolean status, so
                                // such replies take the toast branch.
                                Boolean status = json.optBoolean("status");
                                
                                if ( status ) {
                                    JSONObject result = json.optJSONObject("result");
                                    // With a true status but no "result" object, nothing happens
                                    // beyond closing the progress dialog.
                                    if (result != null) {
                                        String login = result.optString("nickname");
                                        String email = result.optString("email");
                                        String id = result.optString("id");
                                        String api_key = result.optString("api_key");
                                        // The arguments go in the order id, email, nickname, then
                                        // api_key.
                                        UserStore.getInstance().setUser(id, email, login, api_key);
                                        SmartDrivingApp.setAvtivityIndex( 2 );
                                        // The index is set to 2 before the switch, and finish is
                                        // then called on the same activity that started
                                        // WizardActivity.
                                        SmartDrivingApp.getActivity().startActivity( WizardActivity.class );
                                        SmartDrivingApp.getActivity().finish();
                                    }
                                }else{
                                    // On a false status, the "result" field holds the text that is
                                    // shown.
                                    showToast(json.optString("result"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not JSON is reported as a server error, the same
                                // as a failed request.
                                showToast(R.string.error_server);
                            }

                        }

                        @Override
                        public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            closeProgressDialog();
                            showToast(R.string.error_server);
                        }

                    });

                }else{
                    showToast( R.string.fields_empty );
                }
            }
         });

        return rootView;
    }

    @Override
    public void onAttachFragment( Activity activity ) {
        
    }

    private String getTextFromEditText(int id) {
        // Throws if the id is not found in rootView or the view is not an EditText.
        return ((EditText) rootView.findViewById(id)).getText().toString().trim();
    }
    
}
