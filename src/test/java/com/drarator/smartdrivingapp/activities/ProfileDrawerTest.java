/*
 * Checks with Robolectric that the timeline screen's navigation drawer leads to the messaging
 * screen and to the signed-in user's profile editor. The test resets shared singletons, signs in a
 * newly registered account and opens the timeline. It then clicks two drawer entries in turn and
 * follows the activity each one starts.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.Activity;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SocialAccount;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.trips.TripLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The timeline drawer's Messaging and the user's own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDrawerTest {

    @Test
    public void drawerOpensMessagingAndTheOwnProfile() throws Exception {
        TestHost.resetSingletons(PreferencesStore.class, BluetoothManager.class, TripLog.class);
        final SocialAccount me = SocialAccount.register("Me").signIn();
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // Drains the services the timeline started so the queue is empty; the empty body is enough
        // because each call removes one intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        TestHost.openDrawer(timeline);
        timeline.findViewById(R.id.mainSectionMessaging).performClick();
        // Opening the drawer is repeated before each click, since following the first started
        // activity leaves the drawer's state behind.
        assertEquals(MessagingActivity.class, TestHost.followStartedActivity().getClass());

        TestHost.openDrawer(timeline);
        timeline.findViewById(R.id.llNavDrawerUser).performClick();
        Activity profile = TestHost.followStartedActivity();
        assertEquals(ProfileEditActivity.class, profile.getClass());
        final TextView nick = (TextView) profile.findViewById(R.id.tvNickName);
        // The nickname is not read just once: the looper is idled until the profile's text matches
        // the signed-in account's nickname, with a limit of 10000.
        TestHost.idleUntil(() -> me.nickname.equals(nick.getText().toString()), 10000);
    }
}
