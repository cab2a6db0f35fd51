/*
 * Tests the contacts page, index 1 of the messaging pager, for one account that has two friends
 * added through the API. The test loads the list, checks the search filter, and opens the chat and
 * profile screens from a row. It then deletes the second friend and checks that the list, the
 * server and the local friend ids all drop that friend.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SocialAccount;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.activities.ChatActivity;
import com.drarator.smartdrivingapp.activities.MessagingActivity;
import com.drarator.smartdrivingapp.activities.ProfileEditActivity;
import com.drarator.smartdrivingapp.adapters.FragmentViewPagerAdapter;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab of MessagingActivity and a contact's profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void friendsFilterMessageProfileAndDelete() throws Exception {
        // Clears the PreferencesStore singleton, so friend ids left by another test are not
        // present.
        TestHost.resetSingletons(PreferencesStore.class);
        SocialAccount me = SocialAccount.register("Me");
        SocialAccount bob = SocialAccount.register("Bob");
        SocialAccount cid = SocialAccount.register("Cid");
        me.call("account/friend/addFriend/" + bob.id);
        me.call("account/friend/addFriend/" + cid.id);

        me.signIn();
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpMessaging);
        View page = ((FragmentViewPagerAdapter) pager.getAdapter()).getItem(1).getView();
        final ListView list = (ListView) page.findViewById(R.id.lvInboxMess);
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);

        EditText search = (EditText) page.findViewById(R.id.etMessagingSearch);
        // The filter ignores surrounding spaces and case: four upper-cased letters of one
        // nickname, padded with spaces, leave a single contact.
        search.setText(" " + bob.nickname.substring(0, 4).toUpperCase() + " ");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());

        Application app = RuntimeEnvironment.getApplication();
        // Row 0 is Bob's contact; its message button starts ChatActivity with his id and nickname
        // as extras.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactMessage).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.id, chat.getStringExtra("user_id"));
        assertEquals(bob.nickname, chat.getStringExtra("user_name"));

        // Tapping the row itself opens ProfileEditActivity, which fills in the nickname only after
        // a load, so the test waits for it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.llContact).performClick();
        final Activity profile = TestHost.followStartedActivity();
        assertEquals(ProfileEditActivity.class, profile.getClass());
        final TextView nick = (TextView) profile.findViewById(R.id.tvNickName);
        TestHost.idleUntil(() -> bob.nickname.equals(nick.getText().toString()), 10000);

        // Deletes the second contact; the wait below is on the local friend ids, which drop that
        // id once the delete has gone through.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ibContactDelete).performClick();
        search.setText(bob.nickname);   // typed before the answer comes
        TestHost.idleUntil(() -> !PreferencesStore.getInstance().getFriendsIds().contains(cid.id), 10000);
        // With the search cleared after the delete only one contact shows, so the filter works on
        // the list without the deleted friend.
        search.setText("");
        assertEquals(1, list.getAdapter().getCount());
        JSONArray friends = me.call("account/friend/getFriendList/").getJSONArray("result");
        assertEquals(1, friends.length());
        assertEquals(bob.id, friends.getJSONObject(0).getString("friend_id"));
        assertFalse(PreferencesStore.getInstance().getFriendsIds().contains(cid.id));
    }
}
