/*
 * Collects a user name and password in a dimmed, title-less dialog and posts them to the "auth"
 * endpoint. On an "ok" status it stores the returned token and notifies the host. The host
 * activity becomes the listener in onAttach when it implements OnDialogFragment. While a request
 * runs, showProgress locks every input, and each path through the response handlers unlocks it
 * again.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment{

	EditText mEtPass, mEtUser;
	Button mBtnLogin, mBtnCancel;
	ProgressBar mProgressBar;

	private OnDialogFragment mListener;
	
	public interface OnDialogFragment{
		void onLogining();
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// Dims the screen behind the dialog to half strength; the FLAG_DIM_BEHIND flag is what
		// makes dimAmount take effect.
		windowParams.dimAmount = 0.50f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(windowParams);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.dialog_login, container, false);

		mEtPass = (EditText) view.findViewById(R.id.etDialogPassword);
		mEtUser = (EditText) view.findViewById(R.id.etDialogUser);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		mBtnLogin = (Button) view.findViewById(R.id.btnDialogLogin);
		mBtnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				final String user = mEtUser.getText().toString().trim();
				final String pass = mEtPass.getText().toString().trim();
				// Both values are trimmed first, so input of only spaces counts as empty and shows
				// the fields_empty message without sending a request.
				if( !user.isEmpty() && !pass.isEmpty() ) {
					showProgress(true);

					RequestParams params = new RequestParams();
					params.put("login", user);
					params.put("password", pass);

					CustoDashHttp.post("auth", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

							try {
								JSONObject json = new JSONObject(new String(responseBody));
								String status = json.optString("status");

								// optString returns an empty string for a missing "status", so a
								// reply without that field takes the else branch and shows the
								// toast.
								if (status.equalsIgnoreCase("ok")) {
									String api_key = json.optString("token");
									// The trimmed user name fills three of the five arguments, and
									// the password and token fill the other two.
									UserCDStore.getInstance().setUser(user, user, pass, user, api_key);
									// The form is unlocked before dismiss, and the listener runs
									// only after the dialog is closed.
									showProgress(false);
									dismiss();
									if (mListener != null) {
										mListener.onLogining();
									}
								}else{
									showToast("Unknown status code!!!");
									showProgress(false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToast("Unknown status code!!!");
								showProgress(false);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// no body when the request did not reach the server
							String body = responseBody != null ? new String(responseBody) : "";
							// Only a JSON body whose status is "error" produces a toast with its
							// "message"; any other body, or one that is not JSON, is dropped apart
							// from the stack trace.
							if (!body.isEmpty()) {
								try {
									JSONObject json = new JSONObject(body);
									String status = json.optString("status");

									if (status.equalsIgnoreCase("error")) {
										String message = json.optString("message");
										showToast(message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// This runs on every failure path, so the form never stays locked.
							showProgress(false);
						}
					});

				}else{
					showToast( R.string.fields_empty );
				}

			}
		});

		mBtnCancel = (Button) view.findViewById(R.id.btnDialogCancel);
		mBtnCancel.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				dismiss();
			}
		});
		// The transparent window background leaves the inflated layout as the only thing drawn
		// behind the fields.
		getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
       return view;
    }
	
	@Override
	public void onAttach( Activity activity ){
		super.onAttach( activity );

	    try {
	    	// A host that does not implement OnDialogFragment leaves mListener null because the
	    	// failed cast is swallowed; a successful login then only closes the dialog.
	    	mListener = (OnDialogFragment) activity;
	    } catch (Exception e) {
	    }

	}


	protected void showToast( String message ) {
		if( message != null  ) {
			Toast.makeText( getActivity(), message, Toast.LENGTH_SHORT ).show();
		}
	}

	protected void showToast( int resId ) {
		// Resolves the resource to its string and reuses the String overload.
		showToast( getString( resId )  );
	}

	/**
	 * Shows or hides the progress bar and disables the login form while it is shown.
	 */
	private void showProgress(final boolean show) {
		mProgressBar.setVisibility( show ? View.VISIBLE : View.INVISIBLE );
		mEtPass.setEnabled( !show );
		mEtUser.setEnabled( !show );
		mBtnCancel.setEnabled( !show );
		mBtnLogin.setEnabled( !show );
	}
}
