/*
 * Shows the current user's contacts in a list with a search box that filters them by nickname.
 * Each row can open a chat, open a profile screen, or remove the contact. Every resume fetches the
 * list from the server. A successful load fills a full list and a displayed list that the adapter
 * draws from, and saves the contact ids to PreferencesStore. Typing rebuilds the displayed list
 * from the full one, and a delete first calls the server and then drops the contact from both
 * lists and from the stored ids.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.app.Activity;
import android.content.Intent;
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
import com.drarator.smartdrivingapp.activities.ProfileEditActivity;
import com.drarator.smartdrivingapp.adapters.ContactsListAdapter;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.pojo.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListFragment extends SuperFragment implements ContactsListAdapter.onContactsListAdapterListener {

    /**
     * Built over mListContacts in onCreateFragment, so any change to that list appears once
     * notifyDataSetChanged is called.
     */
    private ContactsListAdapter mContactsListAdapter;
    /**
     * The displayed, possibly filtered, list. The adapter holds this same object, so it is only
     * cleared and refilled, never reassigned.
     */
    private ArrayList<Contact> mListContacts;
    /**
     * Full result of the last successful load. filterList always rebuilds the displayed list from
     * this one.
     */
    private ArrayList<Contact> mListContactsOriginal;
    EditText mEtSearch;
    ListView mListView;
    ProgressBar mProgressBar;

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_messages_tabs;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        mListContacts = new ArrayList<>();
        mListContactsOriginal = new ArrayList<>();
        // onCreateViewFragment sets this adapter on the ListView, so it has to exist before the
        // view is built.
        mContactsListAdapter = new ContactsListAdapter(getActivity(), mListContacts);
        mContactsListAdapter.setListener(this);
    }

    @Override
    public View onCreateViewFragment(View view) {

        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        mListView = (ListView) view.findViewById(R.id.lvInboxMess);
        mEtSearch = (EditText) view.findViewById(R.id.etMessagingSearch);
        mListView.setAdapter(mContactsListAdapter);
        // mTextWatcher is a field initializer, so it is already set when the view is created.
        mEtSearch.addTextChangedListener(mTextWatcher);

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets contacts added or removed on other screens show up when
        // the user returns.
        getFriendListData();
    }

    private void showProgressBar(Boolean show) {
        // Skips the change while the view has not been looked up yet and the field is still null.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Matching is a case-insensitive substring test on the nickname; for example "an" keeps "Dana"
     * and "ANNA" but drops "Bob". Empty text restores the whole list, and callers pass trimmed
     * text, so a box holding only spaces also shows everything.
     */
    private void filterList(String text) {
        mListContacts.clear();

        if (text.isEmpty()) {
            mListContacts.addAll(mListContactsOriginal);
        } else {
            for (int i = 0; i < mListContactsOriginal.size(); i++) {
                String origName = mListContactsOriginal.get(i).getFriendNickname().toLowerCase();
                if (origName.contains(text.toLowerCase())) {
                    mListContacts.add(mListContactsOriginal.get(i));
                }
            }
        }

        mContactsListAdapter.notifyDataSetChanged();
    }

    private void getFriendListData() {
        // The bar is hidden again in both callbacks, on failure and on success alike.
        showProgressBar(true);

        RequestParams params = new RequestParams();
        params.put("api_key", UserStore.getInstance().getApiKey());

        NetworkClient.get("account/friend/getFriendList/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showProgressBar(false);
                showToast(R.string.error_server);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Both lists are emptied before parsing, so repeated loads replace the contacts
                // instead of appending duplicates.
                mListContacts.clear();
                mListContactsOriginal.clear();
                showProgressBar(false);
                String resultData = new String(responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    // A false status, a missing result array or a body that is not JSON leaves the
                    // lists empty; a parse error is only logged, with no toast.
                    if (jsonObject.optBoolean("status")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("result");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mListContacts.add(new Contact(jsonArray.optJSONObject(i)));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The full list gets the very same Contact objects as the displayed list, which
                // lets onDeleteClick remove one object from both lists.
                mListContactsOriginal.addAll(mListContacts);
                mContactsListAdapter.notifyDataSetChanged();

                // A set collapses repeated ids. SearchUserFragment reads this stored set to mark
                // search results as already invited.
                Set<String> friends = new HashSet<>();

                for(int i = 0; i < mListContactsOriginal.size(); i++) {
                    friends.add(mListContactsOriginal.get(i).getFriendId());
                }

                PreferencesStore.getInstance().setFriendsIds(friends);

                // Reapplies whatever is typed, so a reload does not undo an active search;
                // mEtSearch is null until the view exists.
                if(mEtSearch != null) {
                    filterList(mEtSearch.getText().toString().trim());
                }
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
            // Runs after every edit, so the list narrows or widens with each typed or deleted
            // character.
            filterList(mEtSearch.getText().toString().trim());
        }
    };

    /**
     * The contact is taken out of the displayed, possibly filtered, list and of the full list by
     * object, since both lists hold the same instances and pos may no longer match by then.
     */
    @Override
    public void onDeleteClick(final Contact contact, final int pos) {
        showProgressDialog(R.string.deleting_friend);

        RequestParams params = new RequestParams();
        params.put("api_key", UserStore.getInstance().getApiKey());

        // The friend id goes in the URL path and the api key goes as a query parameter.
        NetworkClient.get(String.format("account/friend/deleteFriend/%s", contact.getFriendId()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                closeProgressDialog();
                String resultData = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    if (jsonObject.optBoolean("status")) {
                        mListContacts.remove(contact);
                        mListContactsOriginal.remove(contact);
                        PreferencesStore.getInstance().deleteFriendId(contact.getFriendId());
                        mContactsListAdapter.notifyDataSetChanged();
                    }

                    // The server's result text is shown whether or not status was true, so a
                    // refusal is reported in the server's own words.
                    showToast(jsonObject.optString("result"));

                } catch (JSONException e) {
                    e.printStackTrace();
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
    public void onMessageClick(Contact contact, int pos) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // ChatActivity is given the nickname and the id under the same extra keys used by the
        // other two fragments.
        intent.putExtra("user_name", contact.getFriendNickname());
        intent.putExtra("user_id", contact.getFriendId());
        getActivity().startActivity(intent);
    }

    @Override
    public void onItemClick(Contact data, int position) {
        Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
        // Only the id is passed; ProfileEditActivity gets no nickname from this screen.
        intent.putExtra("user_id", data.getFriendId());
        getActivity().startActivity(intent);
    }
}
