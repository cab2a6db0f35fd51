/*
 * Fetches the current dashboard's widgets from the server and lists their names so the user can
 * pick one. onCreateView finds the views and calls getWidgetsList with the dashboard id from
 * UserCDStore. The asynchronous handler either builds the list through CreateWidgetList or shows a
 * message in a toast. Picking a row cancels the dialog and passes that widget's id and name to the
 * listener. The click handler keeps the response's JSONArray, so a row position indexes straight
 * into it.
 */
package com.drarator.smartdrivingapp.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWidgetDialog extends DialogFragment {
	private OnDialogFragment mListener;

	public void setListener(OnDialogFragment listener){
		mListener = listener;
	}
	
	public interface OnDialogFragment{
		void onSelectWidget(String widgetId, String widgetName);
	}
	
	ProgressBar mProgressBar;
	
	 ListView mWidgetList;

	ArrayList<String> alWidgets = null;
	ArrayAdapter<String> mAdapter = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the parameter picker's layout and replaces its header caption.
		View rootView = inflater.inflate(R.layout.select_pid_layout, container, false);
		
		TextView mHeaderCaption = (TextView)rootView.findViewById(R.id.workspaceDialogHeaderCaption);
		mHeaderCaption.setText("Select Widget");
		
	
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.pbWaitProcessData);
		mWidgetList = (ListView)rootView.findViewById(R.id.lvPidList);

	
		// mProgressBar and mWidgetList must already be assigned, since the request shows the bar
		// at once and the handler fills the list later.
		getWidgetsList(UserCDStore.getInstance().getDashboardID());
		
	
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

	/**
	 * Sends the stored API token and the dashboard id as parameters to the "widgets" endpoint; the
	 * bar stays visible until a response handler hides it.
	 */
	private void getWidgetsList(String mDashID){
		RequestParams params = new RequestParams();
		params.put("token", UserCDStore.getInstance().getApiKey());
		params.put("dashboard", mDashID);
		mProgressBar.setVisibility(View.VISIBLE);
		CustoDashHttp.get("widgets", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				
				String jsonResponse = new String(response);
				JSONObject j;
				try {
					j = new JSONObject(jsonResponse);
					
					mProgressBar.setVisibility(View.GONE);
					
					// Expects a body like {"status":"ok","data":[{"id":...,"name":...}]}; an ok
					// status without a data array hides the bar but sets no adapter.
					if(j.optString("status").equalsIgnoreCase("ok")){
						JSONArray array = j.optJSONArray("data");
						if(array != null){
							CreateWidgetList(array);
						}
						
					}else if(j.optString("status").equalsIgnoreCase("error")){
						// An expired-token message clears the stored login and asks the user to
						// log in again; any other error message is shown as the server sent it.
						if(j.optString("message").contains("time token is over")){
							
							UserCDStore.getInstance().logOut();
							Toast.makeText(getActivity(), "You must login!", Toast.LENGTH_LONG).show();
							
						}else{
							
							Toast.makeText(getActivity(), j.optString("message"), Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(getActivity(), "Unknown status code for request widgets list!!!", Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				
				// no body on connection errors
				String jsonResponse = response == null ? "" : new String(response);
				JSONObject j;
				try {
					// Only a non-empty body is parsed: an error status shows the server's message,
					// and any other status shows the generic text.
					if(!jsonResponse.isEmpty()){
					j = new JSONObject(jsonResponse);
						
					if(j.optString("status").equalsIgnoreCase("error")){
						
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(getActivity(), j.optString("message"), Toast.LENGTH_LONG).show();
						
					}else{
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "Unknown status code for request widgets list!!!", Toast.LENGTH_LONG).show();
					}
					
					}
				} catch (JSONException e1) {
					// A failure body that is not valid JSON also ends in the generic message, with
					// the bar hidden.
					e1.printStackTrace();
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "Unknown status code for request widgets list!!!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Adds each element's "name" in array order; an element that cannot be read as an object
	 * prints its stack trace and adds no row.
	 */
	private void CreateWidgetList(final JSONArray array){
		
		alWidgets = new ArrayList<String>();
		for(int i = 0; i<array.length(); i++){
			try {
				alWidgets.add(array.getJSONObject(i).optString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.start_device_list_item, alWidgets);

		mWidgetList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// If reading the element throws, ID and NAME stay null and are still passed to the
				// listener.
				String ID = null;
				String NAME = null;
				
				try {
					// The third row, for example, reads the id and name of array element 2.
					ID = array.getJSONObject(position).optString("id");
					NAME = array.getJSONObject(position).optString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog closes before the listener is told about the selection.
				getDialog().cancel();

				if(mListener != null){
					mListener.onSelectWidget(ID, NAME);
				}
			}
		});

		mWidgetList.setAdapter(mAdapter);

	}
}
