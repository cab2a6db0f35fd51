/*
 * Builds a three-page ViewPager. The inbox, contacts and user-search fragments are registered with
 * FragmentViewPagerAdapter together with their tab titles from string resources. The adapter is
 * then attached to the pager from activity_messaging.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.adapters.FragmentViewPagerAdapter;
import com.drarator.smartdrivingapp.fragments.messagign.ContactsListFragment;
import com.drarator.smartdrivingapp.fragments.messagign.MessagesListFragment;
import com.drarator.smartdrivingapp.fragments.messagign.SearchUserFragment;

/**
 * Messaging: tabs over the inbox, the contacts and the user search.
 */
public class MessagingActivity extends BaseActivity {

    private FragmentViewPagerAdapter mAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_messaging;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // The adapter gets the support fragment manager, which matches the support fragments it
        // holds.
        mAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager());
        mAdapter.addFragment(new MessagesListFragment(), getString(R.string.messaging_tab_inbox));
        mAdapter.addFragment(new ContactsListFragment(), getString(R.string.messaging_tab_contacts));
        mAdapter.addFragment(new SearchUserFragment(), getString(R.string.messaging_tab_search));

        ViewPager viewPager = (ViewPager) findViewById(R.id.vpMessaging);
        // The adapter is attached only after all three fragments are added, so the pager sees
        // every page at once.
        viewPager.setAdapter(mAdapter);
    }
}
