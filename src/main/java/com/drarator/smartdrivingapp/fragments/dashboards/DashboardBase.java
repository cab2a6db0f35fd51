/*
 * Builds one dashboard page as a fragment that hosts one, two or four gauge child fragments in a
 * grid chosen by its type. getInstance packs the type, four title resource ids, the resolved names
 * of the non-zero titles and up to four value lists into the arguments bundle. onCreate reads them
 * back and creates one OneDashFragment per cell the type uses, and onCreateView inflates the
 * matching panel layout and puts each child into its cell. The child list built in onCreate is the
 * state the getters expose, and callers use it to push new readings into the cells.
 */
package com.drarator.smartdrivingapp.fragments.dashboards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;

import java.util.ArrayList;

public class DashboardBase extends Fragment{

	/**
	 * Page layouts: TYPE_1_1 has one cell, TYPE_1_2 and TYPE_2_1 two, TYPE_2_2 four; any other
	 * value, including the field default 0, creates no cells and no view.
	 */
	public static final int TYPE_1_1 = 1;
	public static final int TYPE_1_2 = 2;
	public static final int TYPE_2_1 = 3;
	public static final int TYPE_2_2 = 4;
	
	//основные параметры каждой страницы
	private ArrayList<Integer> mTitles;
	private int mFragmentType = 0; //тип фрагмента
	private ArrayList<String> mValue1;
	private ArrayList<String> mValue2;
	private ArrayList<String> mValue3;
	private ArrayList<String> mValue4;

	/**
	 * Child gauges in cell order, index 0 to 3; null until onCreate runs.
	 */
	private ArrayList<OneDashFragment> mOneDashArray;
	
	/**
	 * titleArr must hold at least four entries, with 0 marking an empty cell; value lists for
	 * cells the type does not use may be null, since onCreate reads only the ones it needs.
	 */
	public static DashboardBase getInstance(int fragmentType, ArrayList<Integer> titleArr, ArrayList<String> value1, 
			ArrayList<String> value2, ArrayList<String> value3, ArrayList<String>value4){
		Log.i("SDA", "Создаем новый DashboardBase: DashboardBase.getInstance");
		DashboardBase mFragment = new DashboardBase();
		Bundle args = new Bundle();
		
		ArrayList<String> mPIDName = new ArrayList<String>();
		// Only non-zero ids are resolved, so NAME lists the cell names without gaps; for a
		// TYPE_1_2 page with titles [fuel flow, CO2, 0, 0] it holds two strings.
		if (titleArr.get(0) != 0) mPIDName.add(SmartDrivingApp.getContext().getResources().getString(titleArr.get(0)));
		if (titleArr.get(1) != 0) mPIDName.add(SmartDrivingApp.getContext().getResources().getString(titleArr.get(1)));
		if (titleArr.get(2) != 0) mPIDName.add(SmartDrivingApp.getContext().getResources().getString(titleArr.get(2)));
		if (titleArr.get(3) != 0) mPIDName.add(SmartDrivingApp.getContext().getResources().getString(titleArr.get(3)));
		
		args.putInt("type", fragmentType	   	  );
		args.putStringArrayList("NAME", mPIDName	   	  );
		args.putIntegerArrayList("title", titleArr	      );
		args.putStringArrayList("value1", value1);
		args.putStringArrayList("value2", value2);
		args.putStringArrayList("value3", value3);
		args.putStringArrayList("value4", value4);
		mFragment.setArguments(args);
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mOneDashArray = new ArrayList<OneDashFragment>();
		
		// Reads the arguments set by getInstance; a DashboardBase created any other way has null
		// arguments and throws here.
		mFragmentType = this.getArguments().getInt("type");
		mTitles = getArguments().getIntegerArrayList("title");
		mValue1= getArguments().getStringArrayList("value1");
		mValue2= getArguments().getStringArrayList("value2");
		mValue3= getArguments().getStringArrayList("value3");
		mValue4= getArguments().getStringArrayList("value4");
		
		// TYPE_1_2 and TYPE_2_1 create the same two cells and differ only in the layout chosen in
		// onCreateView.
		switch (mFragmentType) {
		case DashboardBase.TYPE_1_1:
			addOneDash(mTitles.get(0), mValue1, mFragmentType, 0);
			break;
		case DashboardBase.TYPE_1_2:
			addOneDash(mTitles.get(0), mValue1, mFragmentType, 0);
			addOneDash(mTitles.get(1), mValue2, mFragmentType, 1);
			break;	
		case DashboardBase.TYPE_2_1:
			addOneDash(mTitles.get(0), mValue1, mFragmentType, 0);
			addOneDash(mTitles.get(1), mValue2, mFragmentType, 1);
			break;	
		case DashboardBase.TYPE_2_2:
			addOneDash(mTitles.get(0), mValue1, mFragmentType, 0);
			addOneDash(mTitles.get(1), mValue2, mFragmentType, 1);
			addOneDash(mTitles.get(2), mValue3, mFragmentType, 2);
			addOneDash(mTitles.get(3), mValue4, mFragmentType, 3);	
			break;
		default:
			break;
		}
	}
	
	/**
	 * The leading TYPE_GUAGE is passed through unchanged. The unit and value come from the first
	 * two entries of value.
	 */
	private void addOneDash(int title, ArrayList<String> value, int type, int index){
		Log.i("SDA", "DashboardBase.addOneDash");
		// Throws if value is null or has fewer than two entries, so every list the type uses must
		// carry both.
		OneDashFragment mDash = OneDashFragment.getInstance(OneDashFragment.TYPE_GUAGE, type, index, title, value.get(0), value.get(1)	);
		mOneDashArray.add(mDash);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("SDA", "DashboardBase.onCreateView");	
		View rootView = null;
			switch (mFragmentType) {
			case DashboardBase.TYPE_1_1:
				rootView = inflater.inflate(R.layout.panel_1x1, container, false);
				// Children are placed only when their count matches the type, so switching through
				// setType to a type with a different cell count leaves the cells empty when the
				// view is next created.
				if ( mOneDashArray.size() == 1){
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
				}
				break;
			case DashboardBase.TYPE_1_2:
				rootView = inflater.inflate(R.layout.panel_1x2, container, false);
				if ( mOneDashArray.size() == 2){
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
				}
				break;
			case DashboardBase.TYPE_2_1:
				rootView = inflater.inflate(R.layout.panel_2x1, container, false);
				if ( mOneDashArray.size() == 2){
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
				}
				break;
			case DashboardBase.TYPE_2_2:
				rootView = inflater.inflate(R.layout.panel_2x2, container, false);
				if ( mOneDashArray.size() == 4){
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell3, mOneDashArray.get(2)).commit();
					getChildFragmentManager().beginTransaction().replace(R.id.panelCell4, mOneDashArray.get(3)).commit();
				}
				break;
			default:
				break;
			}
		return rootView;
	}
	
	public OneDashFragment getOneDash(int position){
		// Null before onCreate; otherwise throws for a position past the cells the type created,
		// e.g. position 2 on a TYPE_1_2 page.
		return (mOneDashArray != null)?mOneDashArray.get(position):null;
	}
	public ArrayList<OneDashFragment> getDashArray(){
		return mOneDashArray;
	}

	public int getType(){
		return mFragmentType;
	}

	/**
	 * Only changes the stored type; the child list is not rebuilt, so getOneDash and onCreateView
	 * still see the cells made for the old type.
	 */
	public void setType(int type){
		mFragmentType = type;
	}
	
	public ArrayList<Integer> getTitle(){
		return mTitles;
	}
	
	public ArrayList<String> getValue1(){
		return mValue1;
	}
	public ArrayList<String> getValue2(){
		return mValue2;
	}
	public ArrayList<String> getValue3(){
		return mValue3;
	}
	public ArrayList<String> getValue4(){
		return mValue4;
	}
}
