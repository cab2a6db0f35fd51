/*
 * Chains three asynchronous calls after local checks: the register post, a GET on the URL that
 * post returns, and a JSON post to a second backend. A progress dialog opens before the first
 * call, and each error branch shows a toast and closes it. The user is saved in UserStore between
 * the second and third calls. The last step sends the app to the wizard with activity index 2,
 * whether that final post succeeds or fails.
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
import com.drarator.smartdrivingapp.network.SdaHttp;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. It validates input locally, registers through NetworkClient, fetches the returned
 * URL to get id and api_key, and stores the user. It then mirrors the account through SdaHttp
 * before moving on to WizardActivity.
 */
public class RegisterFragment extends SuperFragment {

    /**
     * Set in onCreateViewFragment. getTextFromEditText depends on it, so it cannot be used before
     * the view exists.
     */
    View rootView = null;


    @Override
    public int onInflateViewFragment() {
        return R.layout.start_register;
    }

    @Override
    public void onCreateFragment(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewFragment(View view) {
        rootView = view;
        Button startRegistrationSubmit = (Button)rootView.findViewById(R.id.startRegistrationSubmit);
        startRegistrationSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String nickname = getTextFromEditText(R.id.startRegistrationUserName);
                final String email = getTextFromEditText(R.id.startRegistrationEmail);
                final String password = getTextFromEditText(R.id.startRegistrationPassword);
                String passwordRepeat = getTextFromEditText(R.id.startRegistrationPassword2);

                boolean wrongData = false;
                // The empty check runs first, and the mismatch check runs only when all four
                // fields are filled, so the user sees at most one toast. Values are trimmed, so a
                // field of only spaces counts as empty. Passwords "abc" and "abd" give the
                // mismatch toast.
                if(nickname.isEmpty() || email.isEmpty() || password.isEmpty() || passwordRepeat.isEmpty()){
                    wrongData = true;
                    showToast(R.string.fields_empty);
                } else
                if(!password.equals(passwordRepeat)){
                    wrongData = true;
                    showToast(R.string.password_not_equals);
                }
                if(!wrongData) {

                    
                    RequestParams params = new RequestParams();
                    params.add("nickname", nickname);
                    params.add("email", email);
                    params.add("password",password);
                    params.add("passwordRepeat", passwordRepeat);

                    showProgressDialog("Working...");

                    NetworkClient.post("account/prof/register", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            try {
                                JSONObject jsonObject = new JSONObject(new String(responseBody));
                                // optBoolean yields false when status is missing or not a boolean,
                                // so such a reply takes the error branch.
                                Boolean status = jsonObject.optBoolean("status");
                                if(status){
                                    // On success, result holds a URL string that the second
                                    // request fetches.
                                    resumeRegistration(jsonObject.optString("result"), nickname, email);
                                } else {
                                    String error = "";
                                    // On failure, result is read as an array of messages, joined
                                    // with newlines and no trailing one: ["A","B"] becomes "A\nB".
                                    // If result is not an array, jsonArray is null, the loop
                                    // throws, and the catch below shows the generic exception
                                    // toast.
                                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                                    for(int j = 0; j < jsonArray.length(); j++){
                                        error += jsonArray.optString(j) + (j == jsonArray.length() - 1 ? "" : "\n");
                                    }
                                    showToast(error);
                                    closeProgressDialog();
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                                showToast(R.string.exception);
                                closeProgressDialog();
                            }
                        }

                        // nick and email come from the form fields; password is taken from the
                        // enclosing click handler's final variable.
                        private void resumeRegistration(String url, final String nick, final String email){
                            NetworkClient.get(url, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                                    String result = new String(responseBody);
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        Boolean status = jsonObject.optBoolean("status");
                                        if(status){
                                            // getJSONObject throws when result is absent or not an
                                            // object, which lands in the JSONException catch
                                            // below.
                                            String key = jsonObject.getJSONObject("result").optString("api_key");
                                            String id = jsonObject.getJSONObject("result").optString("id");
                                            // The user is saved before the second-backend call, so
                                            // id and key are stored even if that call fails.
                                            UserStore.getInstance().setUser(id, email, nick, key);
                                            registerOnSDA(id, nick, email, password);
                                        } else {
                                            showToast(jsonObject.optString("result"));
                                            closeProgressDialog();
                                        }

                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                        showToast(R.string.exception);
                                        closeProgressDialog();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                                    showToast(R.string.error_server);
                                    closeProgressDialog();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                            closeProgressDialog();
                            showToast(R.string.error_server);
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

    }

    /**
     * Returns the trimmed text of a view inside rootView. The id must belong to an EditText, or
     * the cast fails.
     */
    private String getTextFromEditText(int viewId){
        return ((EditText)rootView.findViewById(viewId)).getText().toString().trim();
    }

    private void registerOnSDA(String id, String name,  String email, String password){

        String url = "fl_user";

        StringEntity entity = null;
        JSONObject requestParams = new JSONObject();

        try {
            requestParams.put("id", id);
            requestParams.put("username", name);
            requestParams.put("email", email);
            // The id from the first backend is reused, so both accounts carry the same id.
            requestParams.put("password", password);
            entity = new StringEntity(requestParams.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If building the body failed, entity stays null, nothing is sent and the screen does not
        // advance.
        if(entity != null){
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
            SdaHttp.post(SmartDrivingApp.getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    SmartDrivingApp.setAvtivityIndex(2);
                    SmartDrivingApp.getActivity().startActivity(WizardActivity.class);
                    SmartDrivingApp.getActivity().finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    // Same hand-off as onSuccess, so a failure here does not block registration.
                    // Index 2 is set before WizardActivity starts, and then the current activity
                    // finishes.
                    SmartDrivingApp.setAvtivityIndex(2);
                    SmartDrivingApp.getActivity().startActivity(WizardActivity.class);
                    SmartDrivingApp.getActivity().finish();
                }
            });
        }
    }
}
