/*
 * Fetches one user's profile from the server and fills a fixed set of labels and an avatar image
 * with it. getInstance puts the user id in the arguments bundle, onCreateFragment copies it into
 * mUserId, and onCreateViewFragment binds the views. All three must run before a response arrives,
 * because the response callback writes straight into the bound views. onResume starts a fresh
 * request each time the fragment resumes, so the screen is reloaded whenever it comes back to the
 * foreground.
 */
package com.drarator.smartdrivingapp.fragments.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.NetworkClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewFragment extends SuperFragment {
    /**
     * These views are bound in onCreateViewFragment and written only from the response callback in
     * GetProfileInfo.
     */
    TextView mtvNickName;
    TextView mtvTimeCreationProf;
    TextView mtvAge;
    TextView mtvCountry;
    TextView mtvRegion;
    TextView mtvCity;
    ImageView mivAvatarImg;

    private String mUserId;

    /**
     * A null id leaves the fragment with no arguments, so onCreateFragment skips its read and
     * mUserId stays null; String.format then writes the text null into the request path.
     */
    public static Fragment getInstance(String aId) {
        ProfileViewFragment f = new ProfileViewFragment();
        if(null!=aId){
            Bundle bdl = new Bundle();
            bdl.putString("id", aId);
            f.setArguments(bdl);
        }
        return f;
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_profile_view;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        if(getArguments()!=null){
            mUserId = getArguments().getString("id");
        }
    }

    @Override
    public View onCreateViewFragment(View view) {
        mtvNickName = (TextView)view.findViewById(R.id.tvNickName);
        mtvTimeCreationProf = (TextView)view.findViewById(R.id.tvTimeCreationProf);
        mtvAge = (TextView) view.findViewById(R.id.tvAge);
        mtvCountry = (TextView) view.findViewById(R.id.tvCountry);
        mtvRegion = (TextView) view.findViewById(R.id.tvRegion);
        mtvCity = (TextView) view.findViewById(R.id.tvCity);
        mivAvatarImg = (ImageView)view.findViewById(R.id.ivAvatarImg);

        return view;
    }

    @Override
    public void onAttachFragment(Activity aActivity) {

    }

    @Override
    public void onResume() {
        super.onResume();

        GetProfileInfo();
    }

    private void GetProfileInfo(){
        // The stored API key goes in as the api_key parameter and the user id goes into the path,
        // so id 42 gives account/prof/getProfileInfo/42.
        final RequestParams lRequestParams = new RequestParams();
        lRequestParams.put("api_key", UserStore.getInstance().getApiKey());

        NetworkClient.get(String.format("account/prof/getProfileInfo/%s", mUserId), lRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only shows the generic server error toast, and the views keep
                // what they showed before.
                showToast(R.string.error_server);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and parsed as one JSON
                // object; optBoolean treats a missing or non-boolean status as false.
                String resultData = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    if(jsonObject.optBoolean("status")){
                        // A true status with no result object changes no view and shows nothing.
                        JSONObject lProfileInfo = jsonObject.optJSONObject("result");
                        if(null!=lProfileInfo){
                            // created and nickname are written only when present and non-empty, so
                            // a missing value leaves the label's earlier text; the fields after
                            // them always get at least their prefix, so an empty region yields
                            // "Region: ".
                            if (!lProfileInfo.isNull("created")) {
                                String lValue = lProfileInfo.getString("created");
                                if (!lValue.isEmpty()) {
                                    mtvTimeCreationProf.setText(lValue);
                                }
                            }
                            if (!lProfileInfo.isNull("nickname")) {
                                String lValue = lProfileInfo.getString("nickname");
                                if (!lValue.isEmpty()) {
                                    mtvNickName.setText(lValue);
                                }
                            }
                            // isNull is true both for a missing key and for a JSON null, so either
                            // case falls to the bare prefix.
                            if (!lProfileInfo.isNull("user_age")) {
                                String lValue = lProfileInfo.getString("user_age");
                                if (!lValue.isEmpty()) {
                                    mtvAge.setText("Age: " + lValue);
                                }else{
                                    mtvAge.setText("Age: ");
                                }
                            }else{
                                mtvAge.setText("Age: ");
                            }
                            if (!lProfileInfo.isNull("country")) {
                                String lValue = lProfileInfo.getString("country");
                                if (!lValue.isEmpty()) {
                                    mtvCountry.setText("Country: " + lValue);
                                }else{
                                    mtvCountry.setText("Country: ");
                                }
                            }else{
                                mtvCountry.setText("Country: ");
                            }
                            if (!lProfileInfo.isNull("region")) {
                                String lValue = lProfileInfo.getString("region");
                                if (!lValue.isEmpty()) {
                                    mtvRegion.setText("Region: " + lValue);
                                }else{
                                    mtvRegion.setText("Region: ");
                                }
                            }else{
                                mtvRegion.setText("Region: ");
                            }
                            if (!lProfileInfo.isNull("city")) {
                                // The isNull check has already passed, so the key exists and
                                // optString cannot fall back to its empty default for a missing
                                // key.
                                String lValue = lProfileInfo.optString("city");
                                if (!lValue.isEmpty()) {
                                    mtvCity.setText("City: " + lValue);
                                }else{
                                    mtvCity.setText("City: ");
                                }
                            }else{
                                mtvCity.setText("City: ");
                            }
                            if (!lProfileInfo.isNull("img_avatar")) {
                                String lValue = lProfileInfo.optString("img_avatar");
                                if (!lValue.isEmpty()) {
                                    // The value is passed to ImageLoader as the image URI to load
                                    // into mivAvatarImg; an absent or empty value leaves the
                                    // current image in place.
                                    ImageLoader.getInstance().displayImage(lValue, mivAvatarImg);
                                }
                            }
                        }
                    }else{
                        // With a false status, the result field is taken as a message and shown as
                        // a toast.
                        showToast(jsonObject.optString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.error_server);
                }
            }
        });
    }
}
