/*
 * Feeds a ViewPager with custom dashboard pages, each described by a PageHolder that stores a page
 * type, an id list, four widget names and four widget types. addFragment only records a holder.
 * The fragment itself is made later in getItem, when the pager asks for that position, from the
 * holder's values through CustomdashBase.getInstance. mHolder decides the page count, while mList
 * caches built fragments by index so getFragment can reach a live page. Because getItemPosition
 * answers POSITION_NONE, each notifyDataSetChanged makes the pager drop and rebuild its pages,
 * which is how the shifted indexes after removeFragment take effect.
 */
package com.drarator.smartdrivingapp.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarator.smartdrivingapp.fragments.custodash.CustomdashBase;

import java.util.ArrayList;

/**
 * Customdash view pager adapter
 */
public class CustomdashPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * PageHolder
     */
    public class PageHolder {
        /**
         * Page type, passed unchanged to CustomdashBase.getInstance when the page is built.
         */
        int Type;
        private ArrayList<String> idList;
        /**
         * Four widget slots addressed by index 0 to 3 through the ByIndex methods; slot k is held
         * in Name(k+1) and Type(k+1).
         */
        private String Name1, Name2, Name3, Name4;
        private String Type1, Type2, Type3, Type4;

        PageHolder() {
        }

        public void setType(int type) {
            this.Type = type;
        }

        public int getType() {
            return this.Type;
        }

        public void setWidgetsType(String type1, String type2, String type3, String type4) {
            this.Type1 = type1;
            this.Type2 = type2;
            this.Type3 = type3;
            this.Type4 = type4;
        }

        /**
         * An index outside 0 to 3 matches no case and leaves every type unchanged.
         */
        public void setWidgetsTypeByIndex(int index, String type) {
            switch (index) {
                case 0:
                    this.Type1 = type;
                    break;

                case 1:
                    this.Type2 = type;
                    break;

                case 2:
                    this.Type3 = type;
                    break;

                case 3:
                    this.Type4 = type;
                    break;
            }
        }

        public String getWidgetType1() {
            return Type1;
        }

        public String getWidgetType2() {
            return Type2;
        }

        public String getWidgetType3() {
            return Type3;
        }

        public String getWidgetType4() {
            return Type4;
        }

        /**
         * An index outside 0 to 3 falls back to the first widget's type, so
         * getWidgetsTypeByIndex(7) returns Type1 rather than failing.
         */
        public String getWidgetsTypeByIndex(int index) {
            String type;

            switch (index) {
                case 0:
                    type = Type1;
                    break;

                case 1:
                    type = Type2;
                    break;

                case 2:
                    type = Type3;
                    break;

                case 3:
                    type = Type4;
                    break;

                default:
                    type = Type1;
                    break;
            }

            return type;
        }

        public void setIDList(ArrayList<String> id) {
            this.idList = id;
        }

        public ArrayList<String> getIDList() {
            return this.idList;
        }

        /**
         * Writes into the list stored by setIDList, which is the caller's own list rather than a
         * copy, so the caller sees the change; the index must already exist, since ArrayList.set
         * cannot grow the list.
         */
        public void setTitleByIndex(int index, String id) {
            this.idList.set(index, id);
        }

        public void setNameList(String name1, String name2, String name3, String name4) {
            this.Name1 = name1;
            this.Name2 = name2;
            this.Name3 = name3;
            this.Name4 = name4;
        }

        /**
         * As with the types, an index outside 0 to 3 is ignored.
         */
        public void setNameByIndex(int index, String name) {
            switch (index) {
                case 0:
                    this.Name1 = name;
                    break;

                case 1:
                    this.Name2 = name;
                    break;

                case 2:
                    this.Name3 = name;
                    break;

                case 3:
                    this.Name4 = name;
                    break;
            }
        }

        public String getName1() {
            return this.Name1;
        }

        public String getName2() {
            return this.Name2;
        }

        public String getName3() {
            return this.Name3;
        }

        public String getName4() {
            return this.Name4;
        }

        /**
         * Out-of-range indexes return Name1, mirroring getWidgetsTypeByIndex.
         */
        public String getNameByIndex(int index) {
            String name;

            switch (index) {
                case 0:
                    name = Name1;
                    break;

                case 1:
                    name = Name2;
                    break;

                case 2:
                    name = Name3;
                    break;

                case 3:
                    name = Name4;
                    break;

                default:
                    name = Name1;
                    break;
            }

            return name;
        }
    }

    /**
     * Fragments built by getItem, each at its page's index; a page not built yet holds null. It
     * can be shorter than mHolder, because pages are only built when the pager asks for them.
     */
    private ArrayList<CustomdashBase> mList;
    private ArrayList<PageHolder> mHolder;

    public CustomdashPagerAdapter(FragmentManager fm) {
        super(fm);
        mHolder = new ArrayList<>();
        mList = new ArrayList<CustomdashBase>();
    }

    /**
     * Only records the page as the last one; no fragment is made until the pager calls getItem for
     * its index, and the pager learns of the page only after notifyDataSetChanged, which this
     * method does not call.
     */
    public void addFragment(int type, ArrayList<String> title, String name1, String name2, String name3, String name4,
                            String type1, String type2, String type3, String type4) {

        PageHolder holder = new PageHolder();
        holder.setType(type);
        holder.setIDList(title);
        holder.setNameList(name1, name2, name3, name4);
        holder.setWidgetsType(type1, type2, type3, type4);
        mHolder.add(holder);
    }

    /**
     * Drops the cached slot at this index, built or not. The index must exist in mHolder, or
     * remove throws IndexOutOfBoundsException. Later pages shift down by one.
     */
    public void removeFragment(int index) {
        // Only pages that were ever reached by getItem, or padded before one, have a slot in
        // mList. For example, with mList of size 2, removing page 4 skips this and only shrinks
        // mHolder.
        if (index <= mList.size() - 1) {
            mList.remove(index);
        }

        mHolder.remove(index);
        // With POSITION_NONE from getItemPosition, the pager rebuilds its pages, so each remaining
        // fragment is recreated for its new index.
        notifyDataSetChanged();
    }

    /**
     * Returns null both for an index past the cache and for a slot that was padded but never
     * built.
     */
    public CustomdashBase getFragment(int index) {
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
     * Builds a new fragment on every call and caches it at its position; the pages before it that
     * were not built yet hold null.
     */
    @Override
    public CustomdashBase getItem(int position) {
        PageHolder holder = mHolder.get(position);
        CustomdashBase fragmen = CustomdashBase.getInstance(
                holder.getType(), holder.getIDList(), holder.getName1(), holder.getName2(), holder.getName3(), holder.getName4(),
                holder.getWidgetType1(), holder.getWidgetType2(), holder.getWidgetType3(), holder.getWidgetType4());

        // Pads with null up to position so the fragment lands in its own slot; for example, an
        // empty cache asked for position 2 becomes [null, null] and the next branch appends at
        // index 2.
        while (mList.size() < position) {
            mList.add(null);
        }
        if (mList.size() == 0) {
            mList.add(fragmen);
        } else if (position > mList.size() - 1) {
            mList.add(fragmen);
        } else if (position <= mList.size() - 1) {
            // A page built again replaces the earlier fragment in its slot.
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

    /**
     * Empties both lists without notifying the pager; getCount returns 0 from the next call on.
     */
    public void clearAll() {
        mList.clear();
        mHolder.clear();
    }
}
