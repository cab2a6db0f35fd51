/*
 * Shows one dashboard panel that lays out one, two or four TableViewWidgetData child fragments in
 * a grid layout. getInstance packs the layout type and the per-cell titles, values and widget
 * types into the fragment arguments. onCreate unpacks them and builds the children into
 * mOneDashArray in cell order. onCreateView then inflates the layout for that type and places each
 * child into its panelCell container. The type must not change between those two calls, or the
 * child count and the layout no longer match.
 */
package com.drarator.smartdrivingapp.fragments.custodash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarator.smartdrivingapp.R;

import java.util.ArrayList;

public class CustomdashBase extends Fragment
{
    /**
     * Child widget fragments in cell order: index 0 goes to panelCell1, index 1 to panelCell2, and
     * so on. The list is filled in onCreate and is null before it.
     */
    private ArrayList<TableViewWidgetData> mOneDashArray;
    private ArrayList<String> mTitles;
    private String mValue1;
    private String mValue2;
    private String mValue3;
    private String mValue4;
    private String mType1;
    private String mType2;
    private String mType3;
    private String mType4;

    /**
     * Each constant picks both how many children onCreate builds and which layout onCreateView
     * inflates: TYPE_1_1 gives 1 cell, TYPE_1_2 and TYPE_2_1 give 2 cells, and TYPE_2_2 gives 4
     * cells.
     */
    public static final int TYPE_1_1 = 1;   //odin dashbord
    public static final int TYPE_1_2 = 2;   //ryad iz dvuh dashbordov
    public static final int TYPE_2_1 = 3;   //dva ryada
    public static final int TYPE_2_2 = 4;   //reshetka 2x2

    /**
     * 0 matches no layout constant, so the fragment builds no children and onCreateView returns a
     * null view.
     */
    private int mFragmentType = 0;

    /**
     * titleID must hold at least four elements, because indexes 0 to 3 are read here whatever the
     * type is. "NAME" keeps only the non-null titles, so [a, null, c, d] becomes [a, c, d] and
     * later names shift down. "title" keeps the full list, so each position still lines up with
     * valueN and typeN.
     */
    public static CustomdashBase getInstance(int type,
                                             ArrayList<String> titleID,
                                             String name1,
                                             String name2,
                                             String name3,
                                             String name4,
                                             String type1,
                                             String type2,
                                             String type3,
                                             String type4) {

        Log.i("SDA", "Создаем новый DashboardBase: DashboardBase.getInstance");
        CustomdashBase dashboardBase = new CustomdashBase();
        Bundle bundle = new Bundle();

        ArrayList<String> nameList = new ArrayList<>();

        if(titleID.get(0)!=null){
            nameList.add(titleID.get(0));
        }
        if(titleID.get(1)!=null){
            nameList.add(titleID.get(1));
        }
        if(titleID.get(2)!=null){
            nameList.add(titleID.get(2));
        }
        if(titleID.get(3)!=null){
            nameList.add(titleID.get(3));
        }

        bundle.putInt("type", type);
        bundle.putStringArrayList("NAME", nameList);
        bundle.putStringArrayList("title", titleID);
        bundle.putString("value1", name1);
        bundle.putString("value2", name2);
        bundle.putString("value3", name3);
        bundle.putString("value4", name4);
        bundle.putString("type1", type1);
        bundle.putString("type2", type2);
        bundle.putString("type3", type3);
        bundle.putString("type4", type4);

        dashboardBase.setArguments(bundle);
        return dashboardBase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOneDashArray = new ArrayList<>();
        // getInt gives 0 when "type" is absent. No case then matches, and mOneDashArray stays
        // empty.
        mFragmentType = getArguments().getInt("type");

        mTitles = getArguments().getStringArrayList("title");
        mValue1 = getArguments().getString("value1");
        mValue2 =  getArguments().getString("value2");
        mValue3 =  getArguments().getString("value3");
        mValue4 =  getArguments().getString("value4");
        mType1 =  getArguments().getString("type1");
        mType2 =  getArguments().getString("type2");
        mType3 =  getArguments().getString("type3");
        mType4 =  getArguments().getString("type4");

        // TYPE_1_2 and TYPE_2_1 build the same two children. Only the layout picked in
        // onCreateView tells them apart.
        switch (mFragmentType) {
            case TYPE_1_1:
                addOneDash(mTitles.get(0), mValue1, mType1, mFragmentType, 0);
                break;

            case TYPE_1_2:
                addOneDash(mTitles.get(0), mValue1, mType1, mFragmentType, 0);
                addOneDash(mTitles.get(1), mValue2, mType2, mFragmentType, 1);
                break;

            case TYPE_2_1:
                addOneDash(mTitles.get(0), mValue1, mType1, mFragmentType, 0);
                addOneDash(mTitles.get(1), mValue2, mType2, mFragmentType, 1);
                break;

            case TYPE_2_2:
                addOneDash(mTitles.get(0), mValue1, mType1, mFragmentType, 0);
                addOneDash(mTitles.get(1), mValue2, mType2, mFragmentType, 1);
                addOneDash(mTitles.get(2), mValue3, mType3, mFragmentType, 2);
                addOneDash(mTitles.get(3), mValue4, mType4, mFragmentType, 3);
                break;
        }
    }

    /**
     * The title entry is passed as the widget ID and the value string as the widget name. index is
     * the cell position, and it matches the child's place in mOneDashArray.
     */
    private void addOneDash(String widgetID, String widgetName, String widgetType, int mainType, int index) {
        Log.i("SDA", "DashboardBase.addOneDash");
        TableViewWidgetData fragment = TableViewWidgetData.getInstance(mainType, index, widgetID, widgetName, widgetType);
        mOneDashArray.add(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        Log.i("SDA", "DashboardBase.onCreateView");
        switch (mFragmentType) {
            case TYPE_1_1:
                rootView = inflater.inflate(R.layout.panel_1x1, container, false);
                // Each case only places children when the list size equals the cell count of the
                // layout. For example, if setType switches TYPE_1_2 to TYPE_2_2 after onCreate,
                // the 2 children fail the size check of 4 and the grid stays empty.
                if (mOneDashArray.size() == 1) {
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
                }
                break;

            case TYPE_1_2:
                rootView = inflater.inflate(R.layout.panel_1x2, container, false);
                if (mOneDashArray.size() == 2) { //обязательно должно быть 2
                    // Each cell is committed in its own transaction on the child fragment manager,
                    // so every child is attached inside this panel's view.
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
                }
                break;

            case TYPE_2_1:
                rootView = inflater.inflate(R.layout.panel_2x1, container, false);
                if (mOneDashArray.size() == 2) { //обязательно должно быть 2
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
                }
                break;

            case TYPE_2_2:
                rootView = inflater.inflate(R.layout.panel_2x2, container, false);
                if (mOneDashArray.size() == 4) { //обязательно должно быть 4
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell1, mOneDashArray.get(0)).commit();
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell2, mOneDashArray.get(1)).commit();
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell3, mOneDashArray.get(2)).commit();
                    getChildFragmentManager().beginTransaction().replace(R.id.panelCell4, mOneDashArray.get(3)).commit();
                }
                break;
        }
        return rootView;

    }

    /**
     * Returns null only before onCreate has built the list. An index past the number of cells for
     * the type throws IndexOutOfBoundsException.
     */
    public TableViewWidgetData getOneDash(int index) {

        if(mOneDashArray!=null) {
            return mOneDashArray.get(index);
        } else {
            return null;
        }

    }


    /**
     * Returns the live list, so changes made by a caller affect what onCreateView places.
     */
    public ArrayList<TableViewWidgetData> getDashArray() {
        return mOneDashArray;
    }

    public int getType() {return mFragmentType;}
    /**
     * Changing the type after onCreate only changes the layout that onCreateView picks. The
     * children already built stay as they are.
     */
    public void setType(int type) {mFragmentType = type;}
    public ArrayList<String> getTitle() {return mTitles;}

    public String getValue1(){
        return mValue1;
    }
    public String getValue2(){
        return mValue2;
    }
    public String getValue3(){
        return mValue3;
    }
    public String getValue4(){
        return mValue4;
    }
}
