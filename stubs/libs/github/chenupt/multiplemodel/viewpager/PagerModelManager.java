// Stand-in for MultipleModel (github.chenupt.multiplemodel, not served): keeps the fragments added
// and their titles, in order, for ModelPagerAdapter to page through.
package github.chenupt.multiplemodel.viewpager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PagerModelManager {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public PagerModelManager addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
        return this;
    }

    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    public String getTitle(int position) {
        return mTitles.get(position);
    }

    public int getFragmentCount() {
        return mFragments.size();
    }
}
