package com.drarator.smartdrivingapp.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.managers.SocialManager;
import com.drarator.smartdrivingapp.fragments.social.FriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 7, job 6: inviting Facebook friends, opened from the timeline's menu (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class InvaiteFriendsTest {

    @Test
    public void facebookFriendsAreListedAndCounted() {
        try {
            listsAndCounts();
        } finally {
            System.clearProperty("smartdriving.facebook.file");
        }
    }

    private void listsAndCounts() {
        TestHost.resetSingletons(SocialManager.class);
        System.setProperty("smartdriving.facebook.file", new File("stubs/host/facebook-sample.json").getAbsolutePath());
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        TestHost.clickMenuItem(timeline, R.id.menuInviteFacebook);
        final InvaiteFriends activity = (InvaiteFriends) TestHost.followStartedActivity();
        activity.findViewById(R.id.ibFacebook).performClick();
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FriendsFragment, 10000);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        TestHost.idleUntil(() -> list.getAdapter() != null, 10000);

        assertEquals("3 Friends", activity.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvFriendName);
        assertEquals("Boris Wheel", name.getText().toString());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }
}
