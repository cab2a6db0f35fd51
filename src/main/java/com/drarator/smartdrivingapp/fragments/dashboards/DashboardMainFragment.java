/*
 * Shows the dashboard pages in a swipeable pager and keeps the visible page's gauges updated while
 * a car is connected. On creation it fills a DashboardPagerAdapter from pages saved in
 * DashboardStore, or with three default pages, then starts a Handler loop that every 500 ms asks
 * the current page's gauges to refresh when BluetoothManager reports CONNECTED_TO_CAR. A shutter
 * overlay with a connect button covers the pager while no car is connected and forwards clicks to
 * the host activity. Editing methods add pages through AddDashDialog and change or remove the
 * current page, and an alert dialog writes all pages back to the store.
 */
package com.drarator.smartdrivingapp.fragments.dashboards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.adapters.DashboardPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.DashboardStore;
import com.drarator.smartdrivingapp.dialogs.AddDashDialog;
import com.drarator.smartdrivingapp.dialogs.ErrorDialog;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMainFragment extends SuperFragment implements ViewPager.OnPageChangeListener, AddDashDialog.OnSelectDashListener, ErrorDialog.OnErrorFragment{
	
	DashboardPagerAdapter mAdapter;
	ViewPager mViewPager;
	AlertDialog.Builder mAlertDialog_Builder;

	// Our tracking variable
	int mCurrentPageIndex = 0;
	
	private static final int REQUEST_ENABLE_BT = 101;
	private static final int MODE_MAIN_MENU = 0;
	private static final int MODE_EDIT_MENU = 1;
    
    public static final int RESULT_OK = Activity.RESULT_OK;

    Button mStartConnect;
    LinearLayout mShuter;
    
    /**
     * Host activity, cast in onAttachFragment; a failed cast is swallowed and leaves this null,
     * and the connect button then does nothing.
     */
    private onDashboardMainFragment mListener;
    
    public interface onDashboardMainFragment {
    	public void clickConnect();
    }
    
    /**
     * Both need the view to exist, since mShuter is set only in onCreateViewFragment.
     */
    public void onConnectCar(){
    	mShuter.setVisibility(LinearLayout.GONE);
    }
    
    public void onDisconnectCar(){
    	mShuter.setVisibility(LinearLayout.VISIBLE);
    }
    
    @Override
	public int onInflateViewFragment() {
		return R.layout.workspace;
	}
    
	/**
	 * Drops every pending post of dashRun, which ends the loop because it only continues by
	 * reposting itself; outData exists only after onCreateFragment.
	 */
	public void removeCallback(){
		outData.removeCallbacks(dashRun);
	}
	/**
	 * Each call starts one more self-reposting chain, so calling it while a chain is still pending
	 * runs two updates per 500 ms period.
	 */
	public void setCallback(){
		outData.postDelayed(dashRun, 500);
	}

    /**
     * Null until onCreateFragment creates it on the current thread's looper.
     */
    private Handler outData = null;
	private Runnable dashRun = new Runnable() {

	@Override
		public void run() {
			// The loop keeps ticking while disconnected and just skips the update, so after a
			// reconnect updates resume within 500 ms without restarting it.
			if(BluetoothManager.getInstance().getStatus() == EnumServiceStatus.CONNECTED_TO_CAR) {
				OutData();
				Log.i("SDA", "Выводим значения параметров: OutData()");
			}
		outData.postDelayed(dashRun, 500);
		}
	};
	
	@Override
	public void onCreateFragment(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		Log.i("SDA", "Создаем DashboardMainFragment: onCreateFragment");
		mAdapter = new DashboardPagerAdapter(getChildFragmentManager());
		JSONArray pages = DashboardStore.getInstance().getPages();
		// Saved pages replace the defaults entirely; the defaults are not written to the store
		// here, so they are rebuilt on each start until the user saves through showAlertDialog.
		if (pages.length() != 0){//если страницы уже сохранены в настройках, то добавляем в адаптер их
			addFragmentsToAdapter(pages);
		} else {//если первый вход, то добавляем три стандартных фрагмента 	
			mAdapter.addFragment(DashboardBase.TYPE_1_1, getTitleIDArrayList(R.string.indicatorEconomizer, 0, 0, 0)	, getArrayList("L/100", "0,0")	,null,null,null);
				mAdapter.addFragment(DashboardBase.TYPE_1_2, getTitleIDArrayList(R.string.indicatorFuelFlow , R.string.indicatorCO2			, 0, 0)	, getArrayList("L/h"	, "0")	, getArrayList("g/h" , "0")	,null,null);
					mAdapter.addFragment(DashboardBase.TYPE_2_2, getTitleIDArrayList(R.string.indicatorCooleantTemperature, R.string.indicatorBoardVoltage	
							, R.string.indicatorRPM	, R.string.indicatorVehicleSpeed)	, getArrayList("°C"		, "0")	,getArrayList("V"	, "0"), getArrayList("rpm", "0"), getArrayList("km/h"	, "0"));
		}
		mAdapter.notifyDataSetChanged();
		
		//с этого момента запускаем вывод показаний видимого фрагмента
		outData = new Handler();
		outData.postDelayed(dashRun, 500);
		Log.i("SDA", "Запускаем outData.postDelayed(dashRun, 500)");
	}
	
	/**
	 * Each entry is an object with an int fragment_type and a fragment_pages array of title string
	 * ids, from which as many ids are read as the type has cells. A JSONException skips only that
	 * entry and an unknown type is ignored, so the pager may end up with fewer pages than the
	 * array has entries.
	 */
	private void addFragmentsToAdapter(JSONArray pages){
		for (int pos = 0; pos < pages.length(); pos++){
			try {
				JSONObject set = pages.getJSONObject(pos);
				int type = set.getInt("fragment_type");
				JSONArray page = set.getJSONArray("fragment_pages");
				int ID_1, ID_2, ID_3, ID_4;
				switch(type){
				case DashboardBase.TYPE_1_1:
					ID_1 = page.getInt(0);
					mAdapter.addFragment(type, getTitleIDArrayList(ID_1, 0, 0, 0), getArrayList(ID_1), null, null, null);
					break;
					
				case DashboardBase.TYPE_1_2:
				case DashboardBase.TYPE_2_1:
					ID_1 = page.getInt(0);
					ID_2 = page.getInt(1);
					mAdapter.addFragment(type, getTitleIDArrayList(ID_1, ID_2, 0, 0), getArrayList(ID_1), getArrayList(ID_2), null, null);
					break;
					
				case DashboardBase.TYPE_2_2:
					ID_1 = page.getInt(0);
					ID_2 = page.getInt(1);
					ID_3 = page.getInt(2);
					ID_4 = page.getInt(3);
					mAdapter.addFragment(type, getTitleIDArrayList(ID_1, ID_2, ID_3, ID_4), getArrayList(ID_1), getArrayList(ID_2), getArrayList(ID_3), getArrayList(ID_4));
					break;
				default:
					break;		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateViewFragment(View view){
			
		mViewPager = (ViewPager) view.findViewById(R.id.pager_workspace);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		//---------------	кнопка старта 		--------------------------
		mStartConnect 		= (Button)view.findViewById(R.id.workspaceShutterButton);
		mStartConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null){
					mListener.clickConnect();
				}
			}
		});
		mShuter = (LinearLayout)view.findViewById(R.id.workspaceShutter);
		// The shutter starts out matching the current connection state; later changes come through
		// onConnectCar and onDisconnectCar.
		if (BluetoothManager.getInstance().getStatus() ==  EnumServiceStatus.CONNECTED_TO_CAR){
			mShuter.setVisibility(LinearLayout.GONE);
		} else {
			mShuter.setVisibility(LinearLayout.VISIBLE);
		}
		//--------------- 	конец кнопки старта --------------------------
		return view;
	}
	
	@Override
	public void onAttachFragment(Activity activity) {
		try {
			mListener = (onDashboardMainFragment)activity;
		} catch (Exception e){	}
	}
	
	@Override
	public void onClearErr() {
		
	}
	
	@Override
	public void onDestroy() {
		// Stops the refresh loop so no update runs on a destroyed fragment; relies on
		// onCreateFragment having created outData.
		outData.removeCallbacks(dashRun);
		super.onDestroy();
	}
	
	/**
	 * Two-entry list in the form DashboardBase.addOneDash reads: a label such as L/100 first, then
	 * the value shown at start.
	 */
	private ArrayList<String> getArrayList(String name, String value){
		ArrayList<String> addStr = new ArrayList<String>();
		addStr.add(name);
		addStr.add(value);
		return addStr;
	}
	
	/**
	 * Maps a title string id to its label and starting value, e.g. indicatorEconomizer gives
	 * [L/100, 0,0] and indicatorRPM gives [rpm, 0]; an id not listed, including 0 for an empty
	 * cell, gives two empty strings.
	 */
	private ArrayList<String> getArrayList(int id){
		String name = "";
		String value = "";
		switch (id) {
		case R.string.indicatorBoardVoltage://	= "Напряжение бортовой сети";
			name = "V"; 	value = "0";	break;
		case R.string.indicatorCO2://	= "Поток CO2";
			name = "g/h"; 	value = "0";	break;
		case R.string.indicatorCooleantTemperature://	= "Температура охлаждающей жидкости";
			name = "°C"; 	value = "0";	break;
		case R.string.indicatorEconomizer://	= "Расход топлива";
			name = "L/100"; 	value = "0,0";	break;
		case R.string.indicatorEngineLoad://	= "Расчетная нагрузка двигателя";
			name = "%"; 	value = "0";	break;
		case R.string.indicatorFuelFlow:	//	= "Поток топлива";
			name = "L/h"; 	value = "0";	break;
		case R.string.indicatorFuelPressure://	= "Давление топлива";
			name = "kPa"; 	value = "0";	break;
		case R.string.indicatorIntakeAirTemperature://	= "Температура воздуха на впуске";
			name = "°C"; 	value = "0";	break;
		case R.string.indicatorMAFAirFlowRate://	= "Поток воздуха MAF";
			name = "grams/sec"; 	value = "0";	break;
		case R.string.indicatorRPM://	= "Обороты двигателя";
			name = "rpm"; 	value = "0";	break;
		case R.string.indicatorThrottlePosition://	= "Положение дроссельной заслонки";
			name = "%"; 	value = "0";	break;
		case R.string.indicatorVehicleSpeed://	= "Скорость автомобилья";
			name = "km/h"; 	value = "0";	break;	
		default:
			break;
		}
		ArrayList<String> addStr = new ArrayList<String>();
		addStr.add(name);
		addStr.add(value);
		return addStr;
	}
	
	/**
	 * Always four entries with 0 marking an empty cell, matching the four reads in
	 * DashboardBase.getInstance.
	 */
	private ArrayList<Integer> getTitleIDArrayList(int page1, int page2, int page3, int page4){
		ArrayList<Integer> addStr = new ArrayList<Integer>();
		addStr.add(page1);
		addStr.add(page2);
		addStr.add(page3);
		addStr.add(page4);
		return addStr;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	@Override
	public void onPageSelected(int position) {
		// The only place the index changes, so nextPage, backPage, OutData and the edit methods
		// all follow the last page the pager reported.
		mCurrentPageIndex = position;
	}
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	//цикл вывода данных на текущий фрагмент
	private void OutData(){
			// The page is looked up by index on each tick, so updates follow swipes; a missing
			// page, or one whose child list is still null because its onCreate has not run, is
			// skipped.
			DashboardBase mCurrentFragment = mAdapter.getFragment(mCurrentPageIndex);
			if (mCurrentFragment != null){
				// One setValue per cell the type created; TYPE_1_2 and TYPE_2_1 both have two.
				switch (mCurrentFragment.getType()) {
				case DashboardBase.TYPE_1_1:
					if (mCurrentFragment.getDashArray() != null){
						mCurrentFragment.getOneDash(0).setValue();
					}
					break;
				case DashboardBase.TYPE_1_2:
					if (mCurrentFragment.getDashArray() != null){
						mCurrentFragment.getOneDash(0).setValue();
						mCurrentFragment.getOneDash(1).setValue();
					}
					break;
				case DashboardBase.TYPE_2_1:
					if (mCurrentFragment.getDashArray() != null){
						mCurrentFragment.getOneDash(0).setValue();
						mCurrentFragment.getOneDash(1).setValue();
					}
					break;
				case DashboardBase.TYPE_2_2:
					if (mCurrentFragment.getDashArray() != null){
						mCurrentFragment.getOneDash(0).setValue();
						mCurrentFragment.getOneDash(1).setValue();
						mCurrentFragment.getOneDash(2).setValue();
						mCurrentFragment.getOneDash(3).setValue();
					}
					break;
				default:
					break;
				}
			}
	}
	
	public void nextPage() {//Переключатель к следующей странице
		// The bound check uses the tracked index while the move is relative to the pager's own
		// current item; nothing happens on the last page.
		if ( ( mCurrentPageIndex) < mAdapter.getCount() - 1)	mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);	
	}
	
	public void backPage() {//Переключатель к предидущей странице
		// Nothing happens on the first page.
		if ( ( mCurrentPageIndex) > 0)	mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
	}
	
	public void initAddDashDialog(){
		AddDashDialog.getInstance().setListener(DashboardMainFragment.this);
		AddDashDialog.getInstance().show(getFragmentManager(), "AddDlg");
	}
	
	@Override
	public void onSelect(int option) {
		switch (option) {
		case DashboardBase.TYPE_1_1:
			Log.i("SDA", "Добавляем новый фрагмент 1_1: DashboardMainFragment.onSelect");
			mAdapter.addFragment(DashboardBase.TYPE_1_1, getTitleIDArrayList(0, 0, 0, 0), getArrayList("dim", "0")	,null,null,null);
			break;
		case DashboardBase.TYPE_1_2:
			mAdapter.addFragment(DashboardBase.TYPE_1_2, getTitleIDArrayList(0, 0, 0, 0), getArrayList("dim", "0"), getArrayList("dim", "0"),null,null);
			break;
		case DashboardBase.TYPE_2_1:
			mAdapter.addFragment(DashboardBase.TYPE_2_1, getTitleIDArrayList(0, 0, 0, 0), getArrayList("dim", "0"), getArrayList("dim", "0"),null,null);
			break;
		case DashboardBase.TYPE_2_2:
			Log.i("SDA", "Добавляем новый фрагмент 2_2: DashboardMainFragment.onSelect");
			mAdapter.addFragment(DashboardBase.TYPE_2_2, getTitleIDArrayList(0, 0, 0, 0), getArrayList("dim", "0"), getArrayList("dim", "0"),getArrayList("dim", "0"), getArrayList("dim", "0"));
			break;
		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
		Log.i("SDA", "Переходим на страницу нового фрагмента: " +  (mAdapter.getCount()-1));
		mViewPager.setCurrentItem(mAdapter.getCount()-1);//переходим до последней страницы
	}
	
	public void onAddPID(int type, int position, int pid, ArrayList<String> pidArr) {
		// Edits the record that mAdapter.getPage returns for the current page, setting the cell at
		// position to pid and its value list; notifyDataSetChanged is not called here.
		mAdapter.getPage(mCurrentPageIndex).setType(type);
		mAdapter.getPage(mCurrentPageIndex).setTitleByIndex(position, pid);
		mAdapter.getPage(mCurrentPageIndex).setValueByIndex(position, pidArr);
	}
	
	public void removeDash() {//удаляем текущий фрагмент
		// mCurrentPageIndex is left as it is and changes only when the pager next calls
		// onPageSelected.
		mAdapter.removeFragment(mCurrentPageIndex);
		mAdapter.notifyDataSetChanged();
	}

	public void showAlertDialog() {
		mAlertDialog_Builder = new AlertDialog.Builder(getActivity());
		mAlertDialog_Builder.setTitle("Workspace Editor");
		mAlertDialog_Builder.setMessage("Do you want to save workspace?");
		mAlertDialog_Builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("SDA", "Сохраняем страницы в настройки");
				// Writes to the same store whose getPages feeds onCreateFragment, so the saved set
				// is what the next start loads; No saves nothing.
				DashboardStore.getInstance().setPages(mAdapter.getAllPages());
			}
		});
		mAlertDialog_Builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("SDA", "Отмена сохранения страниц");
			}
		});
		mAlertDialog_Builder.show();
	}
}
