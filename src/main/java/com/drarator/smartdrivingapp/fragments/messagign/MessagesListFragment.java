/*
 * Lists the current user's inbox messages with a search box that matches message text, sender
 * nickname or receiver nickname. Each row can open the chat with the other participant or delete
 * the whole history with that person. Every resume clears the search, reloads the inbox and
 * registers a receiver for "newMessage" broadcasts that reloads again. onPause unregisters that
 * receiver, so the two calls must stay paired. As on the contacts screen, a full list holds the
 * loaded messages and a displayed list that the adapter draws from holds the filtered ones.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.activities.ChatActivity;
import com.drarator.smartdrivingapp.adapters.MessagesListAdapter;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.pojo.Message;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListFragment extends SuperFragment implements MessagesListAdapter.onMessagesListAdapterListener {

    private MessagesListAdapter mMessagesListAdapter;
    /**
     * Displayed list bound to the adapter. It is only cleared and refilled, never reassigned.
     */
    private ArrayList<Message> mListMessages;
    /**
     * Every message from the last load. filterList always reads from here.
     */
    private ArrayList<Message> mListMessagesOriginal;
    EditText mEtSearch;
    ListView mListView;
    ProgressBar mProgressBar;
    /**
     * A new receiver is created on each resume, and onPause unregisters the one from the latest
     * resume.
     */
    private BroadcastReceiver mBroadcastReciever;

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_messages_tabs;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        mListMessages = new ArrayList<>();
        mListMessagesOriginal = new ArrayList<>();
        mMessagesListAdapter = new MessagesListAdapter(getActivity(), mListMessages);
        mMessagesListAdapter.setListener(this);
    }

    @Override
    public View onCreateViewFragment(View view) {
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        mListView = (ListView) view.findViewById(R.id.lvInboxMess);
        mEtSearch = (EditText) view.findViewById(R.id.etMessagingSearch);
        mListView.setAdapter(mMessagesListAdapter);
        mEtSearch.addTextChangedListener(mTextWatcher);

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

    }

    @Override
    public void onResume() {
        super.onResume();

        if(mEtSearch != null) {
            // Clearing the box fires afterTextChanged, which filters on empty text, so the whole
            // list shows before the reload starts.
            mEtSearch.setText(null);
        }

        getInboxMessageData();
        startBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having registered mBroadcastReciever; this method and startBroadcast
        // must stay paired.
        getActivity().unregisterReceiver(mBroadcastReciever);
    }

    private void showProgressBar(Boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A message is kept if the lowercased text occurs in its body, sender nickname or receiver
     * nickname. The else-if chain adds a message at most once even when several fields match; for
     * example "bo" keeps a message from "Bob" whose body is "hello".
     */
    private void filterList(String text) {
        mListMessages.clear();

        if (text.isEmpty()) {
            mListMessages.addAll(mListMessagesOriginal);
        } else {
            for (int i = 0; i < mListMessagesOriginal.size(); i++) {
                Message message = mListMessagesOriginal.get(i);
                if(message.getMessage().toLowerCase().contains(text.toLowerCase())) {
                    mListMessages.add(message);
                } else if(message.getSenderNickName().toLowerCase().contains(text.toLowerCase())) {
                    mListMessages.add(message);
                } else if(message.getReceiverNickName().toLowerCase().contains(text.toLowerCase())) {
                    mListMessages.add(message);
                }
            }
        }

        mMessagesListAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onResume, from the broadcast receiver and after a successful delete. The lists
     * are emptied at once, so the screen shows nothing while the request runs.
     */
    private void getInboxMessageData() {
        mListMessages.clear();
        mListMessagesOriginal.clear();
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("api_key", UserStore.getInstance().getApiKey());

        NetworkClient.get("account/message/getInboxMessages/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showProgressBar(false);
                showToast(R.string.error_server);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Another load may have answered since this one started.
                mListMessages.clear();
                mListMessagesOriginal.clear();
                showProgressBar(false);
                String resultData = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    // A false status, a missing array or a body that is not JSON leaves the inbox
                    // empty; a parse error is only logged.
                    if (jsonObject.optBoolean("status")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("result");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mListMessages.add(new Message(jsonArray.optJSONObject(i)));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The full list gets the same Message objects that were parsed into the displayed
                // list.
                mListMessagesOriginal.addAll(mListMessages);
                mMessagesListAdapter.notifyDataSetChanged();
            }

        });
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            filterList(mEtSearch.getText().toString().trim());
        }
    };

    @Override
    public void onDeleteClick(final Message message) {
        showProgressDialog(R.string.delete_chat);

        // Decides which side of the message is the other person. For example, if the current user
        // id is "7" and a message goes from "3" to "7", the history deleted is the one with "3".
        boolean messageToMe = UserStore.getInstance().getUserID().equals(message.getReceiverUserId());

        String otherUserId = messageToMe ? message.getSendUserId() : message.getReceiverUserId();

        RequestParams params = new RequestParams();
        params.add("api_key", UserStore.getInstance().getApiKey());

        NetworkClient.get(String.format("account/message/deleteHistory/%s", otherUserId), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                closeProgressDialog();
                String resultData = new String(bytes);

                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    if (jsonObject.optBoolean("status")) {
                        // On success the inbox is fetched again rather than edited here, so every
                        // row tied to that conversation comes back from the server.
                        getInboxMessageData();
                    }

                    // The server's result text is shown for both outcomes; only a body that is not
                    // JSON shows the generic error.
                    showToast(jsonObject.optString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.error_server);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast(R.string.error_server);
                closeProgressDialog();
            }
        });
    }

    @Override
    public void onItemClick(Message message) {
        String name;
        // The same rule as onDeleteClick: the chat opens with the sender when the current user
        // received the message, otherwise with the receiver.
        boolean messageToMe = UserStore.getInstance().getUserID().equals(message.getReceiverUserId());
        if(messageToMe) {
            name = message.getSenderNickName();
        } else {
            name = message.getReceiverNickName();
        }

        String userId = messageToMe ? message.getSendUserId() : message.getReceiverUserId();
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("user_name", name);
        intent.putExtra("user_id", userId);
        getActivity().startActivity(intent);
    }

    /**
     * Any "newMessage" broadcast sent to the activity reloads the whole inbox. There is no
     * throttling, so each broadcast starts a separate request.
     */
    private void startBroadcast() {
        mBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getInboxMessageData();
            }
        };

        getActivity().registerReceiver(mBroadcastReciever, new IntentFilter("newMessage"));
    }
}
