/*
 * Opens a chat by reading the other user's id and name from the launching intent and placing
 * ChatFragment for them into activity_main's container.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Bundle;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.fragments.messagign.ChatFragment;

/**
 * Chat with one user: the "user_id" and "user_name" extras name the other person.
 */
public class ChatActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // An absent extra reads as null and is passed on to ChatFragment as is.
        String userId = getIntent().getStringExtra("user_id");
        String userName = getIntent().getStringExtra("user_name");
        addFragment(R.id.container, ChatFragment.getInstance(userId, userName));
    }
}
