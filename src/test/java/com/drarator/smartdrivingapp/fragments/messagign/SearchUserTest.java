/*
 * Drives the user-search page of MessagingActivity against registered accounts: it opens the third
 * pager page, searches, adds a found user as a friend and opens a chat with them. Rows are read
 * back through the list adapter's getView, so each check sees what the adapter would draw at that
 * moment. TestHost.idleUntil waits up to 10 s for answers that arrive asynchronously. The last
 * part races an add against a newer search, to check that the add's answer is tied to its own user
 * and not to whatever row sits at position 0.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SocialAccount;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.activities.MessagingActivity;
import com.drarator.smartdrivingapp.adapters.FragmentViewPagerAdapter;
import com.drarator.smartdrivingapp.pojo.User;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Finding users in the third tab of MessagingActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserTest {

    @Test
    public void searchAddRememberAndMessage() throws Exception {
        // Clears the PreferencesStore singleton so friend ids from an earlier test cannot mark
        // rows as already added.
        TestHost.resetSingletons(PreferencesStore.class);
        SocialAccount me = SocialAccount.register("Me");
        final SocialAccount zoe = SocialAccount.register("Zoe");

        me.signIn();
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpMessaging);
        // Index 2 is the third page; idling lets the pager attach that fragment before its view is
        // fetched through the adapter.
        pager.setCurrentItem(2);
        TestHost.idle();
        View page = ((FragmentViewPagerAdapter) pager.getAdapter()).getItem(2).getView();
        final ListView list = (ListView) page.findViewById(R.id.lvUsers);
        EditText search = (EditText) page.findViewById(R.id.etSearchUser);
        View find = page.findViewById(R.id.ibFindUser);

        // Whitespace alone counts as empty input, and the toast must be the fields_empty string.
        search.setText("  ");
        find.performClick();
        assertEquals(activity.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());

        // The nickname is lowercased, so the single result shows that the search matches whatever
        // the case.
        search.setText(zoe.nickname.toLowerCase());
        find.performClick();
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
        View add = list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactAdd);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // An added row draws its add button INVISIBLE; the friend list read back from the server
        // confirms that the add was stored there too.
        TestHost.idleUntil(() -> list.getAdapter().getView(0, null, list)
                .findViewById(R.id.ibContactAdd).getVisibility() == View.INVISIBLE, 10000);
        assertEquals(zoe.id, me.call("account/friend/getFriendList/").getJSONArray("result")
                .getJSONObject(0).getString("friend_id"));

        // a new search gets new rows, still shown as invited
        final Object before = list.getAdapter().getItem(0);
        // The search text still holds Zoe's name, so only a row object that differs by identity
        // from the old one proves a fresh result arrived.
        find.performClick();
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != before, 10000);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactAdd).getVisibility());

        // The message button starts an activity that carries the row's user id and nickname as
        // extras.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactMessage).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(zoe.id, chat.getStringExtra("user_id"));
        assertEquals(zoe.nickname, chat.getStringExtra("user_name"));

        // an add answered after the rows of a new search marks its own user
        final SocialAccount ann = SocialAccount.register("Ann");
        SocialAccount bea = SocialAccount.register("Bea");
        search.setText(ann.nickname);
        find.performClick();
        TestHost.idleUntil(() -> ann.id.equals(((User) list.getAdapter().getItem(0)).getId()), 10000);
        View addAnn = list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactAdd);
        search.setText(bea.nickname);
        find.performClick();
        Thread.sleep(500);   // Bea's row is in before the add is answered
        // addAnn was taken from Ann's row before the new search, so this click sends Ann's add
        // while Bea's row is already at position 0.
        addAnn.performClick();
        TestHost.idleUntil(() -> (ann.nickname + " is added to your friends").equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Bea's row keeps a visible add button, and the stored friend ids hold only Zoe and Ann,
        // so the late answer was applied by user id and not by row position.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ibContactAdd).getVisibility());
        assertEquals(new HashSet<>(Arrays.asList(zoe.id, ann.id)), PreferencesStore.getInstance().getFriendsIds());
    }
}
