/*
 * Tests the inbox page, index 0 of the messaging pager, against four accounts. setUp creates three
 * conversations with the signed-in account: one received and unread, one sent, and one received
 * and then marked read through the API. It then opens MessagingActivity and waits for three rows.
 * The tests read rows through the adapter and capture the activity each tap starts, covering
 * order, status labels, deletion, reloading on newMessage broadcasts and the search filter.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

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
import com.drarator.smartdrivingapp.adapters.FragmentViewPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The inbox of MessagingActivity's first tab. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private SocialAccount mMe, mBob, mCid, mDan;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mMe = SocialAccount.register("Me");
        mBob = SocialAccount.register("Bob");
        mCid = SocialAccount.register("Cid");
        mDan = SocialAccount.register("Dan");
        mBob.send(mMe, "Ride tomorrow?");
        mMe.send(mCid, "Fuel costs");
        mDan.send(mMe, "Old news");
        // Only Dan's message is marked read, so the three rows carry three different statuses.
        mMe.call("account/message/setReadMessages/" + mDan.id);

        mMe.signIn();
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpMessaging);
        View page = ((FragmentViewPagerAdapter) pager.getAdapter()).getItem(0).getView();
        mList = (ListView) page.findViewById(R.id.lvInboxMess);
        // One row per conversation partner gives three rows.
        TestHost.idleUntil(() -> mList.getAdapter().getCount() == 3, 10000);
    }

    private View row(int i) {
        return mList.getAdapter().getView(i, null, mList);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent click(View row, int id) {
        row.findViewById(id).performClick();
        // Returns the intent of the activity the click started, as recorded by the shadow
        // application.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void inboxOpensDeletesAndReloads() throws Exception {
        // newest conversation first: Dan, Cid, Bob
        assertEquals("Ride tomorrow?", text(row(2), R.id.tvMessageText));
        Intent chat = click(row(2), R.id.llMessageBg);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mBob.id, chat.getStringExtra("user_id"));

        // Row 1 is the conversation with Cid; deleting it also removes the messages on the server,
        // as the next check shows.
        row(1).findViewById(R.id.ibMessageDelete).performClick();
        TestHost.idleUntil(() -> mList.getAdapter().getCount() == 2, 10000);
        assertEquals(0, mMe.call("account/message/getMessagesByUser/" + mCid.id).getJSONArray("result").length());

        mCid.send(mMe, "Back again");
        // Two reloads are set off back to back; the extra second of idling below lets both answer,
        // and the count must stay at three instead of doubling.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("newMessage"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("newMessage"));   // before the first load answers
        TestHost.idleUntil(() -> mList.getAdapter().getCount() == 3, 10000);
        final long bothAnswered = System.currentTimeMillis() + 1000;
        TestHost.idleUntil(() -> System.currentTimeMillis() > bothAnswered, 5000);
        assertEquals(3, mList.getAdapter().getCount());
        // The new message makes Cid's conversation the newest one, so it is at row 0.
        assertEquals("Back again", text(row(0), R.id.tvMessageText));
    }

    @Test
    public void statesFilterAndTheOtherPerson() throws Exception {
        // Row 0 is Dan's message, which setUp marked read.
        assertEquals("Read", text(row(0), R.id.tvMessageStatus));
        // created comes in seconds; the row shows it as today's date
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()),
                text(row(0), R.id.tvMessageDate).substring(0, 10));
        assertEquals(mCid.nickname, text(row(1), R.id.tvMessageNick));
        assertEquals("Not read", text(row(1), R.id.tvMessageStatus));
        assertEquals(mBob.nickname, text(row(2), R.id.tvMessageNick));
        assertEquals("New", text(row(2), R.id.tvMessageStatus));

        // a sent message opens the chat with its receiver
        Intent chat = click(row(1), R.id.llMessageBg);
        assertEquals(mCid.id, chat.getStringExtra("user_id"));
        assertEquals(mCid.nickname, chat.getStringExtra("user_name"));

        // The search field sits in the same page view that holds the list.
        EditText search = (EditText) ((View) mList.getParent()).findViewById(R.id.etMessagingSearch);
        // The search matches message text ignoring case, as well as nicknames; my own nickname
        // matches every row, and an empty query shows all three.
        String[][] cases = {{"RIDE", "1"}, {mCid.nickname.toLowerCase(), "1"}, {mDan.nickname, "1"},
                {mMe.nickname, "3"}, {"nobody", "0"}, {"", "3"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            // The query is passed as the failure message, so a failure names the case that broke.
            assertEquals(c[0], Integer.parseInt(c[1]), mList.getAdapter().getCount());
        }
    }
}
