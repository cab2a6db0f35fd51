/*
 * Tests the chat screen against accounts made through SocialAccount and a Faye server from
 * TestHost.backend(). The first test plays both sides. The other account's
 * NewMessagesSocketService and a separate FayeClient on the chat channel stand for its phone,
 * while ChatActivity starts ProfileSocketService, loads the history, marks it read and sends a
 * message that both the listener and the inbox API see. The other tests drive
 * NewMessagesSocketService and the send button directly, and reset the static chat id and Faye
 * client in SmartDrivingApp when they finish. Readiness is detected by polling the log for
 * "subscribed" lines and by counting "newMessage" broadcasts.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.SocialAccount;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.activities.ChatActivity;
import com.drarator.smartdrivingapp.network.faye.NewMessagesSocketService;
import com.drarator.smartdrivingapp.network.faye.ProfileSocketService;
import com.saulpower.fayeclient.FayeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ChatFragment in ChatActivity, live delivery over Faye. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void chatLoadsMarksReadAndDeliversOverFaye() throws Exception {
        SocialAccount me = SocialAccount.register("Me");
        final SocialAccount bob = SocialAccount.register("Bob");
        // The message exists before either side connects, so it can only reach the chat through
        // the history load.
        bob.send(me, "Hi there");

        // Bob's phone: his new-messages service, and his open chat with me (a Faye client of its own)
        bob.signIn();
        // The service is created while Bob is signed in, and its "subscribed" log line marks it
        // ready.
        ServiceController<NewMessagesSocketService> bobService =
                Robolectric.buildService(NewMessagesSocketService.class).create();
        waitSubscribed("NewMessagesSocket", 1);
        final List<JSONObject> bobChat = new CopyOnWriteArrayList<>();
        // A second client on the channel named for Bob and me collects whatever the chat sends;
        // the wait below makes sure it is subscribed before anything is sent.
        FayeClient bobChatClient = new FayeClient(new Handler(Looper.getMainLooper()),
                URI.create(TestHost.backend().fayeUrl()), ProfileSocketService.getChatChannel(bob.id, me.id));
        final Collector bobChatListener = new Collector(bobChat);
        bobChatClient.setFayeListener(bobChatListener);
        bobChatClient.connectToServer(null);
        TestHost.idleUntil(() -> bobChatListener.mSubscribed, 10000);

        me.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("user_id", bob.id).putExtra("user_name", bob.nickname);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Opening the chat starts ProfileSocketService; followStartedService hands back the
        // started service, and the next line waits for its subscription.
        assertEquals(ProfileSocketService.class, TestHost.followStartedService().getClass());
        waitSubscribed("ProfileSocketService", 1);
        final ListView list = (ListView) chat.get().findViewById(R.id.lvChat);
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
        assertEquals(bob.nickname, text(list, 0, R.id.tvChatUserName));
        assertEquals("Hi there", text(list, 0, R.id.tvChatMessage));
        // After the history loads, the server reports status 1 for the received message, which
        // shows the chat marked it read.
        assertEquals("1", me.call("account/message/getMessagesByUser/" + bob.id)
                .getJSONArray("result").getJSONObject(0).getString("status"));

        ((EditText) chat.get().findViewById(R.id.etChatText)).setText("Hello Bob");
        ((Button) chat.get().findViewById(R.id.btnChatSend)).performClick();
        // All three have to hold together: the list grows to two, Bob's chat client receives the
        // message, and the app has sent exactly one newMessage broadcast.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 2 && !bobChat.isEmpty()
                && newMessageBroadcasts() == 1, 10000);
        assertEquals(me.nickname, text(list, 1, R.id.tvChatUserName));
        assertEquals("Hello Bob", text(list, 1, R.id.tvChatMessage));
        assertEquals("Hello Bob", bobChat.get(0).getString("message"));
        JSONObject inbox = bob.call("account/message/getInboxMessages/").getJSONArray("result").getJSONObject(0);
        assertEquals("Hello Bob", inbox.getString("message"));
        // On Bob's side the stored message is still unread, with status 0.
        assertEquals("0", inbox.getString("status"));

        // The activity, the service and the extra Faye client are each shut down, so none of them
        // runs on into the next test.
        chat.pause().stop().destroy();
        bobService.destroy();
        bobChatClient.disconnectFromServer();
    }

    @Test
    public void noNewMessageFromTheOpenChat() throws Exception {
        SocialAccount me = SocialAccount.register("Me").signIn();
        ServiceController<NewMessagesSocketService> service =
                Robolectric.buildService(NewMessagesSocketService.class).create();
        // Sets user 7 as the open chat; a message from sender 7 raises no broadcast, while one
        // from sender 8 raises one.
        SmartDrivingApp.setUserIdChat("7");
        service.get().messageReceived(new JSONObject().put("send_user_id", 7).put("receiver_user_id", me.id));
        assertEquals(0, newMessageBroadcasts());
        service.get().messageReceived(new JSONObject().put("send_user_id", 8).put("receiver_user_id", me.id));
        assertEquals(1, newMessageBroadcasts());
        // The chat id is static app state, so it is reset for later tests.
        SmartDrivingApp.setUserIdChat(null);
        service.destroy();
    }

    @Test
    public void sendWaitsForTheSocketAndStampsTheTimeInSeconds() throws Exception {
        SocialAccount me = SocialAccount.register("Me").signIn();
        SocialAccount bob = SocialAccount.register("Bob");
        // With no client set, clicking send does not go through, and the text field stays enabled.
        SmartDrivingApp.setFayeClient(null);   // the socket service has not run yet
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("user_id", bob.id).putExtra("user_name", bob.nickname)).setup().get();
        EditText field = (EditText) chat.findViewById(R.id.etChatText);
        field.setText("Hello Bob");
        chat.findViewById(R.id.btnChatSend).performClick();
        assertTrue(field.isEnabled());

        final List<JSONObject> sent = new ArrayList<>();
        // An anonymous subclass records each published message instead of sending it, so the
        // payload can be read straight after the click.
        SmartDrivingApp.setFayeClient(new FayeClient(new Handler(Looper.getMainLooper()),
                URI.create(TestHost.backend().fayeUrl()), ProfileSocketService.getChatChannel(me.id, bob.id)) {
            @Override
            public void publish(JSONObject message, JSONObject extension) {
                sent.add(message);
            }
        });
        chat.findViewById(R.id.btnChatSend).performClick();
        assertEquals("Hello Bob", sent.get(0).getString("message"));
        // time is created plus three hours' worth of milliseconds, divided down to seconds: a
        // created of 1,000,000 gives (1,000,000 + 10,800,000) / 1000 = 11,800.
        assertEquals((sent.get(0).getLong("created") + 3 * 3600000) / 1000, sent.get(0).getLong("time"));
        SmartDrivingApp.setFayeClient(null);
    }

    private static String text(ListView list, int i, int id) {
        // Asks the adapter for a fresh row view rather than one on screen, so a row can be read
        // whether or not the list has laid it out.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static long newMessageBroadcasts() {
        // Counts every newMessage broadcast sent so far in the test, so the numbers asserted are
        // running totals.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "newMessage".equals(i.getAction())).count();
    }

    private static void waitSubscribed(final String tag, final int count) {
        // Polls the shadow log until at least count lines under tag start with "subscribed".
        TestHost.idleUntil(() -> ShadowLog.getLogsForTag(tag).stream()
                .filter(l -> l.msg.startsWith("subscribed")).count() >= count, 10000);
    }

    /**
     * A Faye listener that records the subscribe callback and adds each received message to the
     * list it is given; the other callbacks do nothing.
     */
    private static class Collector implements FayeClient.FayeListener {
        private final List<JSONObject> mInto;
        boolean mSubscribed;

        Collector(List<JSONObject> into) {
            mInto = into;
        }

        @Override public void connectedToServer() { }
        @Override public void disconnectedFromServer() { }
        @Override public void subscribedToChannel(String subscription) { mSubscribed = true; }
        @Override public void subscriptionFailedWithError(String error) { }
        @Override public void messageReceived(JSONObject json) { mInto.add(json); }
    }
}
