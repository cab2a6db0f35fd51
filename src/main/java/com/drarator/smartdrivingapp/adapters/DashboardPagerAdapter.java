/*
 * Feeds a ViewPager with dashboard pages. Each PageHolder keeps a page type, a list of integer
 * titles and four string value lists. addFragment stores one holder, and getItem builds the
 * DashboardBase fragment from it when the pager needs that position. mHolder sets the page count,
 * and mList caches built fragments by index for getFragment. getItemPosition answers
 * POSITION_NONE, so notifyDataSetChanged makes the pager rebuild its pages.
 */
package com.drarator.smartdrivingapp.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarator.smartdrivingapp.fragments.dashboards.DashboardBase;

import java.util.ArrayList;

/**
 * DashboardPagerAdapter view pager adapter
 */
public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * PageHolder
     */
    public class PageHolder {
        int Type;
        private ArrayList<Integer> TitleList;
        private ArrayList<String> ValueList1, ValueList2, ValueList3, ValueList4;

        PageHolder() {
        }

        public void setType(int type) {
            this.Type = type;
        }

        public int getType() {
            return this.Type;
        }

        public void setTitleList(ArrayList<Integer> title) {
            // Stores the caller's list itself, not a copy; setTitleByIndex writes into it, and the
            // index written must already exist.
            this.TitleList = title;
        }

        public void setTitleByIndex(int index, int id) {
            this.TitleList.set(index, id);
        }

        public ArrayList<Integer> getTitleList() {
            return TitleList;
        }

        public void setValueList(ArrayList<String> valueList1, ArrayList<String> valueList2, ArrayList<String> valueList3, ArrayList<String> valueList4) {
            this.ValueList1 = valueList1;
            this.ValueList2 = valueList2;
            this.ValueList3 = valueList3;
            this.ValueList4 = valueList4;
        }

        /**
         * Indexes 0 to 3 pick ValueList1 to ValueList4; any other index changes nothing.
         */
        public void setValueByIndex(int index, ArrayList<String> value) {
            switch (index) {
                case 0:
                    this.ValueList1 = value;
                    break;

                case 1:
                    this.ValueList2 = value;
                    break;

                case 2:
                    this.ValueList3 = value;
                    break;

                case 3:
                    this.ValueList4 = value;
                    break;
            }
        }

        public ArrayList<String> getValueList1() {
            return this.ValueList1;
        }

        public ArrayList<String> getValueList2() {
            return this.ValueList2;
        }

        public ArrayList<String> getValueList3() {
            return this.ValueList3;
        }

        public ArrayList<String> getValueList4() {
            return this.ValueList4;
        }
    }

    private ArrayList<DashboardBase> mList;
    private ArrayList<PageHolder> mHolder;

    public DashboardPagerAdapter(FragmentManager fm) {
        super(fm);
        mHolder = new ArrayList<>();
        mList = new ArrayList<>();
    }

    /**
     * No fragment is built here and the pager is not notified; the page appears once
     * notifyDataSetChanged runs and the pager calls getItem for it.
     */
    public void addFragment(int type, ArrayList<Integer> title, ArrayList<String> firstList, ArrayList<String> secondList, ArrayList<String> thirdList, ArrayList<String> fourthList) {
        PageHolder holder = new PageHolder();
        holder.setType(type);
        holder.setTitleList(title);
        holder.setValueList(firstList, secondList, thirdList, fourthList);
        mHolder.add(holder);
    }

    public void removeFragment(int index) {
        if (index <= mList.size() - 1 && mList.get(index) != null) {
            mList.remove(index);
        }

        mHolder.remove(index);
        // Because of POSITION_NONE, the pager then rebuilds its pages, each at its shifted index.
        notifyDataSetChanged();
    }

    /**
     * Gives null for an index past the cache or a slot that was padded but never built.
     */
    public DashboardBase getFragment(int index) {
        if (index <= mList.size() - 1 && mList.get(index) != null) {
            return mList.get(index);
        } else {
            return null;
        }
    }

    public ArrayList<PageHolder> getAllPages() {
        return mHolder;
    }

    public PageHolder getPage(int index) {
        return mHolder.get(index);
    }

    /**
     * Builds a new fragment each call and caches it in the slot of its position; slots of pages
     * not built yet stay null.
     */
    @Override
    public DashboardBase getItem(int position) {
        PageHolder holder = mHolder.get(position);
        DashboardBase fragmen = DashboardBase.getInstance(
                holder.getType(), holder.getTitleList(), holder.getValueList1(), holder.getValueList2(), holder.getValueList3(), holder.getValueList4());

        while (mList.size() < position) mList.add(null);
        // After padding, mList holds at least position slots: when it holds exactly position, the
        // fragment is appended at that index; when it holds more, the slot is overwritten. For
        // example, cache [a, null] with position 1 overwrites the null, and with position 2 it
        // appends.
        if (mList.size() == 0) {
            mList.add(fragmen);
        } else if (position > mList.size() - 1) {
            mList.add(fragmen);
        } else if (position <= mList.size() - 1) {
            mList.set(position, fragmen);
        }

        return fragmen;
    }

    @Override
    public int getCount() {
        return mHolder.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
