/*
 * One Robolectric test opens the invite screen from the timeline's menu and runs four Facebook
 * rounds, reading the friends from the JSON file named by the "smartdriving.facebook.file" system
 * property. Reading a missing file gives an error toast. Pressing back as soon as the friends
 * fragment appears, and later destroying the screen while a request is still running, both end
 * with the progress dialog closed or without a failure. The full round lists the sample file's
 * three friends. The property is cleared in a finally block, so it does not carry over into other
 * tests.
 */
package com.drarator.smartdrivingapp.activities;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting Facebook friends, opened from the timeline's menu. */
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
        // A new SocialManager, so no sign-in state from another test carries into this one.
        TestHost.resetSingletons(SocialManager.class);
        System.setProperty("smartdriving.facebook.file", new File("stubs/host/facebook-sample.json").getAbsolutePath());
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        TestHost.clickMenuItem(timeline, R.id.menuInviteFacebook);
        // The screen is built from the exact intent the menu item started, so it gets the same
        // extras.
        ActivityController<InvaiteFriends> screen = Robolectric.buildActivity(InvaiteFriends.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        final InvaiteFriends activity = screen.get();
        final FragmentManager fragments = activity.getSupportFragmentManager();

        activity.findViewById(R.id.ibFacebook).performClick();   // signed in, then the friends can't be read
        // The property is swapped only after the click; setProperty returns the sample file's
        // path, kept in account and restored before the next round.
        String account = System.setProperty("smartdriving.facebook.file", new File("stubs/host/missing.json").getAbsolutePath());
        TestHost.idleUntil(() -> fragments.findFragmentById(R.id.content_frame) instanceof FriendsFragment, 10000);
        // The failed read ends with a toast that begins "ERROR: " and with the progress dialog
        // closed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        activity.onBackPressed();

        System.setProperty("smartdriving.facebook.file", account);
        activity.findViewById(R.id.ibFacebook).performClick();   // left before the friends come
        // Runs main-looper tasks one at a time, so back is pressed at the first task after the
        // fragment is in place.
        untilFriendsShown(fragments);
        activity.onBackPressed();
        TestHost.idle();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.ibFacebook).performClick();
        TestHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FriendsFragment, 10000);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        TestHost.idleUntil(() -> list.getAdapter() != null, 10000);

        // The sample file has three friends: the title is the count followed by " Friends", and
        // the first row is "Boris Wheel".
        assertEquals("3 Friends", activity.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvFriendName);
        assertEquals("Boris Wheel", name.getText().toString());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        activity.onBackPressed();
        activity.findViewById(R.id.ibFacebook).performClick();   // the screen closes before the friends come
        untilFriendsShown(fragments);
        // Destroying the controller while the fragment is in place and its data is still on the
        // way; the idle afterwards delivers whatever arrives after the screen is gone.
        screen.pause().stop().destroy();
        TestHost.idle();
    }

    /**
     * Unlike TestHost.idleUntil, this loop has no time limit: it returns only once the frame holds
     * a FriendsFragment.
     */
    private static void untilFriendsShown(FragmentManager fragments) {
        while (!(fragments.findFragmentById(R.id.content_frame) instanceof FriendsFragment)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
