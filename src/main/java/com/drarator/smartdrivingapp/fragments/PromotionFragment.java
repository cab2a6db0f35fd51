/*
 * Shows a six-page swipeable intro with a spring-style indicator. When the last page is selected,
 * it starts the car service and moves the app on to the timeline. The pages are
 * StartWizardFragment instances registered in a PagerModelManager and served by PromotionAdapter
 * through the child fragment manager, so they belong to this fragment.
 */
package com.drarator.smartdrivingapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.activities.TimelineActivity;
import com.drarator.smartdrivingapp.adapters.PromotionAdapter;
import com.drarator.smartdrivingapp.services.CarService;

import github.chenupt.multiplemodel.viewpager.PagerModelManager;
import github.chenupt.springindicator.SpringIndicator;
import github.chenupt.springindicator.viewpager.ScrollerViewPager;

public class PromotionFragment extends Fragment {

    ScrollerViewPager viewPager;
    PromotionAdapter promotionAdapter;
    StartWizardFragment fragment;

    /**
     * Number of pages. The page index checked in onPageSelected is this value minus one.
     */
    int WizardPageCount = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.promotion_slider, container, false);
        viewPager = (ScrollerViewPager) rootView.findViewById(R.id.promotion_pager);
        SpringIndicator indicator = (SpringIndicator) rootView.findViewById(R.id.indicator);
        PagerModelManager manager = new PagerModelManager();

        for(int i = 0; i < WizardPageCount; i++){
            // Each page receives its zero-based index, and its title is one-based, so page 0 is
            // labelled "1". The field is overwritten on each pass and ends up holding the last
            // page.
            fragment = StartWizardFragment.newInstance(i);
            manager.addFragment(fragment, String.valueOf(i + 1));
        }
        promotionAdapter = new PromotionAdapter(getChildFragmentManager(), manager);
        viewPager.setAdapter(promotionAdapter);
        viewPager.fixScrollSpeed();

        indicator.setViewPager(viewPager);
        // The page listener is registered on the indicator, which is bound to the pager above.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 5 is the last index only while WizardPageCount is 6, so the two must change
                // together. The hand-off runs each time this page is selected.
                if(position == 5){
                    getActivity().startService(new Intent(getActivity(), CarService.class));
                    SmartDrivingApp.setAvtivityIndex(3);
                    SmartDrivingApp.getActivity().startActivity(TimelineActivity.class);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }
    
}
