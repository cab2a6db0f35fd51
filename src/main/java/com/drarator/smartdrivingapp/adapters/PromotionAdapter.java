/*
 * Lets a ViewPager show the pages held by a PagerModelManager; all behaviour comes from
 * ModelPagerAdapter, with the manager passed straight to it.
 */
package com.drarator.smartdrivingapp.adapters;

import android.support.v4.app.FragmentManager;

import github.chenupt.multiplemodel.viewpager.ModelPagerAdapter;
import github.chenupt.multiplemodel.viewpager.PagerModelManager;

/**
 * PromotionAdapter view pager adapter
 */

public class PromotionAdapter extends ModelPagerAdapter {

    public PromotionAdapter(FragmentManager fm, PagerModelManager pagerModelManager) {
        super(fm, pagerModelManager);
    }
}
