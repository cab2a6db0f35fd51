/*
 * Runs a one-to-one chat with a friend identified by id and name. When the view is created it
 * loads the history over HTTP and marks messages as read. While resumed it starts
 * ProfileSocketService and listens for local "chat" broadcasts that carry new Message objects,
 * appending each one to the list behind the adapter. Sending publishes a JSON object through the
 * app's Faye client. onPause undoes what onResume set up: it clears the active chat id,
 * unregisters the receiver and disconnects Faye.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.adapters.ListItemInterfaceAdapter;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.interfaces.ListItemInterface;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.network.faye.ProfileSocketService;
import com.drarator.smartdrivingapp.pojo.BaseMessage;
import com.drarator.smartdrivingapp.pojo.ChatMessage;
import com.drarator.smartdrivingapp.pojo.ChatMessageMy;
import com.drarator.smartdrivingapp.pojo.Message;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends SuperFragment {

    private String mApiKey;
    private String mFriendId;
    private String mFriendName;
    private String mMyId;
    private String mMyName;
    private ListItemInterfaceAdapter mAdapter;
    /**
     * Backing list shared with mAdapter. It is mutated in place and followed by
     * notifyDataSetChanged, so the adapter always sees the same instance.
     */
    private ArrayList<ListItemInterface> mListMessages;
    private Intent mSocketService;
    private BroadcastReceiver mBroadcastReciever;

    ListView mListView;
    EditText mEtText;
    Button btnChatSend;
    ProgressBar mProgressBar;

    /**
     * Arguments are attached only for a non-null id; otherwise mFriendId stays null and onResume
     * skips setUserIdChat.
     */
    public static Fragment getInstance(String user_id, String name) {
        Fragment fragment = new ChatFragment();
        if (user_id != null) {
            Bundle args = new Bundle();
            args.putString("id", user_id);
            args.putString("name", name);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onCreateFragment(Bundle savedInstanceState) {

        mApiKey = UserStore.getInstance().getApiKey();
        mMyId = UserStore.getInstance().getUserID();
        mMyName = UserStore.getInstance().getUserNickname();

        if (getArguments() != null) {
            mFriendId = getArguments().getString("id");
            mFriendName = getArguments().getString("name");
        }

        mListMessages = new ArrayList<>();
        mAdapter = new ListItemInterfaceAdapter(getActivity(), mListMessages);
    }

    @Override
    public View onCreateViewFragment(View view) {

        mListView = (ListView) view.findViewById(R.id.lvChat);
        mListView.setAdapter(mAdapter);
        mEtText = (EditText) view.findViewById(R.id.etChatText);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        btnChatSend = (Button) view.findViewById(R.id.btnChatSend);

        btnChatSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The text is trimmed, so whitespace-only input sends nothing.
                String message = mEtText.getText().toString().trim();
                if (!message.isEmpty()) {

                    long created = System.currentTimeMillis();
                    // time is created plus three hours, converted to seconds, while created stays
                    // in milliseconds. Example: created 1,000,000 gives (1,000,000 + 10,800,000) /
                    // 1000 = 11,800.
                    long time = (created + 3 * DateUtils.HOUR_IN_MILLIS) / 1000;

                    // With no Faye client the tap does nothing and the typed text is kept.
                    if (SmartDrivingApp.getFayeClient() != null) {

                        // Input is disabled while the message is built and published, and
                        // re-enabled on both the success path and the JSON-error path.
                        mEtText.setEnabled(false);
                        JSONObject msg = new JSONObject();
                        try {

                            msg.put("send_user_id", mMyId);
                            msg.put("sender_nickname", mMyName);
                            msg.put("receiver_user_id", mFriendId);
                            msg.put("receiver_nickname", mFriendName);
                            msg.put("message", message);
                            msg.put("files", new JSONArray());
                            msg.put("time", time);
                            msg.put("created", created);
                            msg.put("is_mail", true);
                            // The sent message is not appended to mListMessages here.
                            SmartDrivingApp.getFayeClient().publish(msg, null);

                            mEtText.setEnabled(true);
                            //clear mEtText
                            mEtText.setText(null);
                            // Scrolls to the last item already in the list.
                            mListView.setSelection(mListMessages.size() - 1);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mEtText.setEnabled(true);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs each time the view is created; getMessages clears the list first, so reloads do not
        // duplicate rows.
        super.onViewCreated(view, savedInstanceState);
        getMessages();
        setReadMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this friend as the active chat while the screen is visible; onPause clears it.
        if (mFriendId != null) {
            SmartDrivingApp.setUserIdChat(mFriendId);
        }
        startSocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        SmartDrivingApp.setUserIdChat(null);
        // The receiver is created in startSocket during onResume, so this unregister pairs with it
        // on each pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReciever);
        if (SmartDrivingApp.getFayeClient() != null) {
            SmartDrivingApp.getFayeClient().disconnectFromServer();
        }
    }

    private void setReadMessages() {

        // Fire-and-forget request: both callbacks are empty. It is called after the view loads and
        // after each incoming broadcast.
        String url = String.format("account/message/setReadMessages/%s", mFriendId);
        RequestParams requestParams = new RequestParams();
        requestParams.add("api_key", UserStore.getInstance().getApiKey());
        NetworkClient.get(url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void getMessages() {

        // The list is cleared before the request, so the result replaces the previous contents.
        mListMessages.clear();
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.add("api_key", UserStore.getInstance().getApiKey());

        String url = String.format("account/message/getMessagesByUser/%s", mFriendId);
        NetworkClient.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                showProgressBar(false);

                ListItemInterface m;
                JSONObject jsonObject;
                JSONArray jsonArray;
                String s = new String(responseBody);
                try {
                    jsonObject = new JSONObject(s);
                    // Rows are added only when "status" is true and "result" is an array;
                    // otherwise the list stays empty but the adapter is still notified.
                    if (jsonObject.optBoolean("status")) {
                        jsonArray = jsonObject.optJSONArray("result");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // optString returns an empty string rather than null for a missing
                                // key.
                                String sendUserId = jsonArray.optJSONObject(i).optString("send_user_id");
                                if (sendUserId != null) {
                                    m = getListItem(sendUserId, jsonArray.optJSONObject(i));
                                    ((BaseMessage) m).setFriendName(mFriendName);
                                    ((BaseMessage) m).setMyName(mMyName);
                                    mListMessages.add(m);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse error, so the cleared list is shown.
                mAdapter.notifyDataSetChanged();
                scrollListView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showToast(R.string.error_server);
                showProgressBar(false);
            }
        });
    }

    private void showProgressBar(Boolean show) {
        // The bar is null before onCreateViewFragment has run.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void startSocket() {

        // Passes the friend id to the service as the "friend" extra.
        mSocketService = new Intent(getActivity().getApplicationContext(), ProfileSocketService.class);
        mSocketService.putExtra("friend", mFriendId);
        getActivity().startService(mSocketService);

        // A new receiver is built on each resume and kept in the field so onPause unregisters that
        // same instance.
        mBroadcastReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Expects a Serializable Message under the "data" extra.
                Message m = (Message) intent.getSerializableExtra("data");
                ListItemInterface lii = getListItem(m.getSendUserId(), m);
                ((BaseMessage) lii).setFriendName(mFriendName);
                ((BaseMessage) lii).setMyName(mMyName);
                mListMessages.add(lii);
                mAdapter.notifyDataSetChanged();
                scrollListView();
                // Marks messages read on the server after each incoming message.
                setReadMessages();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReciever, new IntentFilter("chat"));
    }

    private void scrollListView() {
        // Posting defers the scroll until the list has processed the adapter change, so the new
        // last row exists.
        mListView.post(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(mListMessages.size() - 1);
            }
        });
    }

    /**
     * Picks the row type by sender: the friend gives ChatMessage, the current user gives
     * ChatMessageMy, and anyone else gives null.
     */
    private ListItemInterface getListItem(String sendUserId, JSONObject jsonObject) {
        return sendUserId.equals(mFriendId) ? new ChatMessage(jsonObject) :
                sendUserId.equals(mMyId) ? new ChatMessageMy(jsonObject) : null;
    }

    /**
     * Same choice for messages that arrive as Message objects from the socket broadcast.
     */
    private ListItemInterface getListItem(String sendUserId, Message message) {
        return sendUserId.equals(mFriendId) ? new ChatMessage(message) :
                sendUserId.equals(mMyId) ? new ChatMessageMy(message) : null;
    }
}
