/*
 * Serves a set of fragments to a ViewPager with one title per page; addFragment appends a fragment
 * and its title to two parallel lists, so index i of each belongs to page i.
 */
package com.drarator.smartdrivingapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager adapter
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mList;
    private ArrayList<String> mListNames;

    public FragmentViewPagerAdapter(FragmentManager fm) {
        super(fm);
        mList = new ArrayList<Fragment>();
        mListNames = new ArrayList<String>();
    }

    public void addFragment(Fragment fragment, String name) {
        mList.add(fragment);
        mListNames.add(name);
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return mListNames.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the pager's fragments.
     */
    public ArrayList<Fragment> getItems() {
        return mList;
    }
}
