/*
 * Hosts a ViewPager workspace of dashboard pages loaded from a remote service. On creation it logs
 * in with the stored email and password. A successful login requests the dashboard list and, if a
 * dashboard ID is already stored, that dashboard's widgets. The widget response fills the pager
 * either from saved pages or with one single-widget page per widget. Dialog callbacks add pages,
 * pick a dashboard (clearing the pager and reloading widgets) and edit the page at
 * mCurrentPageIndex, which onPageSelected keeps current; each network callback first returns if
 * the fragment is no longer added.
 */
package com.drarator.smartdrivingapp.fragments.custodash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.adapters.CustomdashPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.UserCDStore;
import com.drarator.smartdrivingapp.dialogs.AddCustomdashDialog;
import com.drarator.smartdrivingapp.dialogs.SelectCustodashDashboard;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.ftp.CustoDashHttp;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the pager to track the selected page, and to the add-page and dashboard-selection
 * dialogs so their choices reach this fragment.
 */
public class CustoDashMainFragment extends SuperFragment
		implements
		ViewPager.OnPageChangeListener,
		AddCustomdashDialog.OnSelectDashListener,
		SelectCustodashDashboard.OnDialogFragment
{

	/**
	 * Created in onCreateFragment, before onCreateViewFragment attaches it to the pager, so the
	 * pager and the network callbacks share one adapter.
	 */
	CustomdashPagerAdapter mAdapter;
	ViewPager mViewPager;
	/**
	 * Index of the last selected page, starting at 0; removeDash, onAddWidget and
	 * onSelectWidgetType all act on the page it names.
	 */
	int mCurrentPageIndex = 0;
	AlertDialog.Builder mAlertDialog_Builder;
	/**
	 * The "data" array of the last successful dashboards response; it stays null until one arrives
	 * and is handed to the selection dialog.
	 */
	private JSONArray all_dashes;
	/**
	 * Assigned in onCreateViewFragment; login and widget callbacks hide it when their request
	 * ends.
	 */
	ProgressBar mProgressBar;

	@Override
	public int onInflateViewFragment()
	{
		return R.layout.custodash_workspace;
	}

	@Override
	public void onCreateFragment(Bundle instance)
	{
		// The login request is asynchronous, and its handlers use mAdapter and mProgressBar, which
		// are set after this call, here and in onCreateViewFragment.
		autoLoginCustodash();
		mAdapter = new CustomdashPagerAdapter(getChildFragmentManager());

	}


	/**
	 * Method doing auto login in Custodash if user is setted
	 */

	private void autoLoginCustodash()
	{
		// getUserEmail and getPass must not return null, because isEmpty is called on their
		// results directly.
		final String user = UserCDStore.getInstance().getUserEmail();
		final String pass = UserCDStore.getInstance().getPass();
		// Auto login runs only when both the stored email and password are non-empty. Otherwise no
		// request is sent: the user is told to log in, and the progress bar is not shown.
		if(!user.isEmpty() && !pass.isEmpty())
		{
			RequestParams params = new RequestParams();
			params.put("login", user);
			params.put("password", pass);

			CustoDashHttp.post("auth", params, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
				{
					// The response can arrive after the fragment has left its activity, when
					// getActivity and the views are no longer usable, so it is dropped.
					if(!isAdded())
						return;
					String responseBody = new String(bytes);
					try
					{
						JSONObject j = new JSONObject(responseBody);
						// optString yields an empty string for a missing status, so a body without
						// one is reported as an unknown status.
						if(j.optString("status").equalsIgnoreCase("ok"))
						{
							String api_key = j.optString("token");
							// Stores the returned token, which getDashboards receives directly and
							// getWidgetsList later reads back through getApiKey.
							UserCDStore.getInstance().setUser(user, user, pass, user, api_key);
							// The dashboards and widgets requests are sent together, and their
							// responses may arrive in either order. With no stored dashboard ID,
							// widgets are loaded only after the user picks one in the dialog
							// opened by the dashboards response.
							getDashboards(api_key);

							String dash_id = UserCDStore.getInstance().getDashboardID();
							if(dash_id!=null)
								getWidgetsList(dash_id);

						}
						else
							showToast("Unknown status code!!!");
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error)
				{
					if(!isAdded())
						return;
					// Hidden before any branch, so every failure path removes the spinner.
					mProgressBar.setVisibility(View.INVISIBLE);
					// A null body means no server response arrived, so the message comes from the
					// connection state or the thrown error.
					if(bytes!=null)
					{
						String responseBody = new String(bytes);

						if(!responseBody.isEmpty()){
							try
							{
								JSONObject j = new JSONObject(responseBody);
								// Only a JSON body with status "error" closes the activity, after its
								// message is shown. A body that is not JSON is reported as an
								// unknown status, and no body at all as the connection's error.
								if(j.optString("status").equalsIgnoreCase("error"))
								{
									showToast(j.optString("message"));
									getActivity().finish();
								}
							} catch(JSONException e)
							{
								e.printStackTrace();
								showToast("Unknown status code!!!");
							}

						}

					}
					else
						showToast(isOnline() ? error.getMessage() : "No internet connection!");

				}
			});
		}
		else
			showToast("You must login!");

	}

	@Override
	public View onCreateViewFragment(View v)
	{
		// Shown under the same condition autoLoginCustodash uses to send its request, so the
		// spinner appears only when a response will later hide it.
		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		if(!UserCDStore.getInstance().getUserEmail().isEmpty() && !UserCDStore.getInstance().getPass().isEmpty())
			mProgressBar.setVisibility(View.VISIBLE);
		mViewPager = (ViewPager)v.findViewById(R.id.pager_workspace);
		// Keeps mCurrentPageIndex in step with the page the user swipes to.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		return v;
	}


	/**
	 * Method requesting a dashboards list if user login succesfully
	 */

	private void getDashboards(final String api_key)
	{

		if(UserCDStore.getInstance().isUserSetted())
		{
			RequestParams params = new RequestParams();
			// The token from the login response authorizes this request.
			params.put("token", api_key);
			CustoDashHttp.get("dashboards", params, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
				{
					if(!isAdded())
						return;
					String responseBody = new String(bytes);
					try
					{

						JSONObject j = new JSONObject(responseBody);
						if(j.optString("status").equalsIgnoreCase("ok"))
						{
							// optJSONArray gives null when "data" is missing or not an array, and
							// the selection dialog then receives null.
							all_dashes = j.optJSONArray("data");
							// The dialog opens only when no dashboard is stored; otherwise the
							// login handler has already requested that dashboard's widgets.
							if(UserCDStore.getInstance().getDashboardID()==null)
								callSelectDashDialog();

						}
						else if(j.optString("status").equalsIgnoreCase("error"))
						{
							String err_msg = j.optString("message");
							// An expired or bad token closes the activity so the user logs in
							// again; any other error message is only shown.
							if(err_msg.contains("time token is over") || err_msg.equalsIgnoreCase("bad token"))
							{
								showToast("You must re-enter in Custodash!");
								getActivity().finish();
							}
							else
							{
								showToast(j.optString("message"));

							}
						}
						else
							showToast("Unknown status code for request dashboards list!!!");
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error)
				{
					if(!isAdded())
						return;
					// A failure without a body is ignored here, unlike in the login and widget
					// handlers.
					if(bytes == null)
						return;

					String responseBody = new String(bytes);

					if(!responseBody.isEmpty())
					{
						try
						{
							JSONObject j = new JSONObject(responseBody);
							if(j.optString("status").equalsIgnoreCase("error"))
							{
								showToast(j.optString("message"));

							}
							else
								showToast("Unknown status code for request dashboards list!!!");
						} catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}


	/**
	 * Method requesting a widget list by dash ID
	 */
	public void getWidgetsList(String mDashID)
	{
		RequestParams params = new RequestParams();
		// Reads the token saved by the login handler, so this call needs a prior successful login.
		params.put("token", UserCDStore.getInstance().getApiKey());
		params.put("dashboard", mDashID);

		CustoDashHttp.get("widgets", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
			{
				if(!isAdded())
					return;
				String responseBody = new String(bytes);
				try
				{
					JSONObject j = new JSONObject(responseBody);
					// Hidden as soon as the body parses as JSON, whatever status it carries.
					mProgressBar.setVisibility(View.INVISIBLE);
					if(j.optString("status").equalsIgnoreCase("ok"))
					{

						JSONArray widgets = j.optJSONArray("data");
						if(widgets != null)
						{

							// Saved pages take priority over the server's widgets: with 3 saved
							// pages and 10 widgets, the pager shows the 3 saved pages. The widget
							// array only has to be present, and getDasboardPages must not return
							// null.
							JSONArray savedWorkspace = UserCDStore.getInstance().getDasboardPages();
							if(savedWorkspace.length() !=0)
								addFragmentsToAdapter(savedWorkspace);
							else
								createNewCustodashFragments(widgets);

						}
					}
					else if(j.optString("status").equalsIgnoreCase("error"))
					{
						String err_msg = j.optString("message");
						if(err_msg.contains("time token is over") || err_msg.equalsIgnoreCase("bad token"))
						{
							showToast("You must re-enter in Custodash!");
							getActivity().finish();
						}
						else
						{
							showToast(j.optString("message"));

						}
					}
					else
						showToast("Unknown status code for request dashboards list!!!");
				} catch(JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error)
			{
				if(!isAdded())
					return;
				if(bytes!=null)
				{
					String responseBody = new String(bytes);

					if(!responseBody.isEmpty())
					{
						try
						{
							JSONObject j = new JSONObject(responseBody);
							if(j.optString("status").equalsIgnoreCase("error"))
							{
								mProgressBar.setVisibility(View.INVISIBLE);
								showToast(j.optString("message"));

							}
							else
							{
								mProgressBar.setVisibility(View.INVISIBLE);
								showToast("Unknown status code for request widgets list!!!");
							}
						} catch(JSONException e)
						{
							e.printStackTrace();
							mProgressBar.setVisibility(View.INVISIBLE);
							showToast("Unknown status code for request widgets list!!!");
						}
					}
				} else
				{
					mProgressBar.setVisibility(View.INVISIBLE);
					// error can be null here, so the toast is shown only when one exists.
					if(isOnline())
					{

						if(error!=null)
							showToast(error.getMessage());
					} else
					{
						showToast("No internet connection!");
					}

				}

			}

		});
	}

	/**
	 * Each saved element gives a fragment_type and its fragment_pages; the type fixes how many
	 * entries are read: one for TYPE_1_1, two for TYPE_1_2 and TYPE_2_1, four for TYPE_2_2. Unused
	 * ID slots are passed as null.
	 */
	private void addFragmentsToAdapter(JSONArray savedWorkspace)
	{

		for(int i=0; i<savedWorkspace.length(); i++)
		{
			try
			{

				JSONObject object = savedWorkspace.getJSONObject(i);
				// getInt, getJSONArray and getString throw JSONException when a key is missing,
				// which skips only that element; the loop goes on with the next.
				int type = object.getInt("fragment_type");
				JSONArray jsonArrayPages = object.getJSONArray("fragment_pages");

				switch(type)
				{
					case CustomdashBase.TYPE_1_1:
						mAdapter.addFragment(type, getIDWidgetList(jsonArrayPages.optJSONObject(0).getString("id"), null, null, null), jsonArrayPages.optJSONObject(0).optString("name"),																					//widget type
								null, null, null, jsonArrayPages.optJSONObject(0).optString("type"), null, null, null);

						break;
					case CustomdashBase.TYPE_1_2:
					case CustomdashBase.TYPE_2_1:

						mAdapter.addFragment(type, getIDWidgetList(jsonArrayPages.optJSONObject(0).getString("id"), jsonArrayPages.optJSONObject(1).getString("id"), null, null), jsonArrayPages.optJSONObject(0).optString("name"), jsonArrayPages.optJSONObject(1).optString("name"), null, null, //widget type
								jsonArrayPages.optJSONObject(0).optString("type"), jsonArrayPages.optJSONObject(1).optString("type"), null, null);

						break;
					case CustomdashBase.TYPE_2_2:
						mAdapter.addFragment(type, getIDWidgetList(jsonArrayPages.optJSONObject(0).getString("id"), jsonArrayPages.optJSONObject(1).getString("id"), jsonArrayPages.optJSONObject(2).getString("id"), jsonArrayPages.optJSONObject(3).getString("id")), jsonArrayPages.optJSONObject(0).optString("name"), jsonArrayPages.optJSONObject(1).optString("name"), jsonArrayPages.optJSONObject(2).optString("name"), jsonArrayPages.optJSONObject(3).optString("name"), //widget type
								jsonArrayPages.optJSONObject(0).optString("type"), jsonArrayPages.optJSONObject(1).optString("type"), jsonArrayPages.optJSONObject(2).optString("type"), jsonArrayPages.optJSONObject(3).optString("type"));
						break;
					// Elements of any other type add no page.
					default:
						break;

				}
			} catch(JSONException e)
			{
				e.printStackTrace();
			}


		}

		// A single refresh after the loop lets the pager see every added page at once.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds one TYPE_1_1 page per server widget, with its id and name. For example, 3 widgets
	 * give 3 pages, each with an ID list [id, null, null, null] and empty-string widget types.
	 */
	private void createNewCustodashFragments(JSONArray widgets)
	{
		for(int i=0; i<widgets.length(); i++)
		{
			try
			{
				mAdapter.addFragment(CustomdashBase.TYPE_1_1, getIDWidgetList(widgets.getJSONObject(i).optString("id"), null, null, null), widgets.getJSONObject(i).optString("name"), null, null, null, "", "", "", "");
			} catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		mAdapter.notifyDataSetChanged();


	}

	/**
	 * Always returns four entries in argument order, nulls included, so each layout's widgets sit
	 * at fixed slots 0 to 3.
	 */
	private ArrayList<String> getIDWidgetList(String widgetID1, String widgetID2, String widgetID3, String widgetID4)
	{
		ArrayList<String> widgetsID = new ArrayList<>();
		widgetsID.add(widgetID1);
		widgetsID.add(widgetID2);
		widgetsID.add(widgetID3);
		widgetsID.add(widgetID4);

		return widgetsID;
	}

	public void setCallback()
	{

	}


	public void removeCallback()
	{

	}

	@Override
	public void onAttachFragment(Activity ac)
	{

	}


	public void initAddDashDialog()
	{
		// The listener is set on the shared dialog instance before showing it, so its onSelect
		// call reaches this fragment.
		AddCustomdashDialog.getInstance().setListener(this);
		AddCustomdashDialog.getInstance().show(getFragmentManager(), "AddCDDlg");
	}

	public void removeDash()
	{
		// mCurrentPageIndex changes only in onPageSelected, so this removes the page last selected
		// by the user. An empty workspace has no page to remove.
		if(mAdapter.getCount() == 0)
			return;
		mAdapter.removeFragment(mCurrentPageIndex);
		mAdapter.notifyDataSetChanged();

	}


	public void removeDashAll()
	{
		// Empties the pager without touching pages saved in UserCDStore, so a later widget load
		// can rebuild them.
		mAdapter.clearAll();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The workspace is written to storage only when the user presses Save; "No" only logs.
	 */
	public void showAlertDialog()
	{
		// создаем AlertDialog
		mAlertDialog_Builder = new AlertDialog.Builder(getActivity());
		// устанавливаем заголовок
		mAlertDialog_Builder.setTitle("Workspace Editor");
		// устанавливаем сообщение
		mAlertDialog_Builder.setMessage("Do you want to save workspace?");
		// добавляем кнопки
		mAlertDialog_Builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i("SDA", "Сохраняем страницы в настройки");
				// getWidgetsList later reads these pages back through getDasboardPages, and
				// addFragmentsToAdapter expects fragment_type and fragment_pages entries carrying
				// id, name and type.
				UserCDStore.getInstance().setPages(mAdapter.getAllPages());

			}
		});
		mAlertDialog_Builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i("SDA", "Отмена сохранения страниц");
			}
		});


		// показываем AlertDialog
		mAlertDialog_Builder.show();

	}


	//-------------- релизация методов ViewPager Listener'а-----------------------//
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// The only place mCurrentPageIndex changes.
		mCurrentPageIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
	//----------------------------------------------------------------------------//

	@Override
	public void onSelect(int type)
	{
		// Adds an empty page of the chosen layout with one "Select widget" name per cell and null
		// IDs and widget types; TYPE_1_2 and TYPE_2_1 pass the same arguments and differ only in
		// type.
		switch(type)
		{
			case CustomdashBase.TYPE_1_1:
				Log.i("SDA", "Добавляем новый фрагмент 1_1: DashboardMainFragment.onSelect");
				mAdapter.addFragment(type, getIDWidgetList(null, null, null, null), "Select widget", null, null, null, null, null, null, null);
				break;
			case CustomdashBase.TYPE_1_2:
				mAdapter.addFragment(type, getIDWidgetList(null, null, null, null), "Select widget", "Select widget", null, null,
						null, null, null, null);
				break;
			case CustomdashBase.TYPE_2_1:
				mAdapter.addFragment(type, getIDWidgetList(null, null, null, null), "Select widget", "Select widget", null, null,
						null, null, null, null);
				break;
			case CustomdashBase.TYPE_2_2:
				Log.i("SDA", "Добавляем новый фрагмент 2_2: DashboardMainFragment.onSelect");
				mAdapter.addFragment(type, getIDWidgetList(null, null, null, null), "Select widget", "Select widget", "Select widget", "Select widget",
						null, null, null, null);
				break;


		}
		mAdapter.notifyDataSetChanged();
		Log.i("SDA", "Переходим на страницу нового фрагмента: " + (mAdapter.getCount() - 1));
		// Moves to the last page, the one just added, so the user can fill its widgets next.
		mViewPager.setCurrentItem(mAdapter.getCount() - 1);

	}


	/**
	 * Updates the page at mCurrentPageIndex: its type, then the widget ID and name in slot index,
	 * which is stored through setTitleByIndex.
	 */
	public void onAddWidget(int mainType, int index, String id, String name)
	{
		mAdapter.getPage(mCurrentPageIndex).setType(mainType);
		mAdapter.getPage(mCurrentPageIndex).setTitleByIndex(index, id); //устанавливает виджету ID
		mAdapter.getPage(mCurrentPageIndex).setNameByIndex(index, name);

	}

	public void onSelectWidgetType(String type, int index)
	{
		mAdapter.getPage(mCurrentPageIndex).setWidgetsTypeByIndex(index, type);
	}

	public void callSelectDashDialog()
	{
		SelectCustodashDashboard mSelectCustodashDashboard = new SelectCustodashDashboard();
		mSelectCustodashDashboard.setListener(this);
		// all_dashes is still null if no dashboards response has succeeded.
		mSelectCustodashDashboard.setDashList(all_dashes);
		mSelectCustodashDashboard.show(getFragmentManager(), "dlgSelectDashboard");
	}

	//method from interface SelectCustodashDashboard
	@Override
	public void onSelectDashboard(String ID, String name, Integer idx)
	{
		// Clears the pager so the widget response rebuilds it from empty; saved pages, if any,
		// still win over the new dashboard's widgets.
		mAdapter.clearAll();
		getWidgetsList(ID);

	}

	/**
	 * Метод для проверки наличия и состояния соединения
	 */
	public boolean isOnline()
	{
		// Returns true only when some Wi-Fi or mobile network reports itself connected.
		// getActivity must be non-null, which holds for the callers because they run after the
		// isAdded check.
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if(netInfo != null)
			{
				for(NetworkInfo ni : netInfo)
				{
					if(ni.getType() == ConnectivityManager.TYPE_WIFI
							&& ni.isConnected())
						return true;

					if(ni.getType() == ConnectivityManager.TYPE_MOBILE
							&& ni.isConnected())
						return true;
				}
			}
		}
		return false;
	}
}
