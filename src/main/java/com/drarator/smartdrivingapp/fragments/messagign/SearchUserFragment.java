/*
 * Searches users on the server by the typed text and lists the results. A search starts from the
 * keyboard's search action or from the find button. Each result is marked invited if its id is in
 * the friend-id set in PreferencesStore, the set the contacts screen saves after loading. A
 * successful add updates both the row and that set. A row's message action opens a chat, while
 * tapping the row itself only shows a placeholder toast.
 */
package com.drarator.smartdrivingapp.fragments.messagign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.activities.ChatActivity;
import com.drarator.smartdrivingapp.adapters.SearchUserAdapter;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.fragments.SuperFragment;
import com.drarator.smartdrivingapp.network.NetworkClient;
import com.drarator.smartdrivingapp.pojo.User;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserFragment extends SuperFragment implements SearchUserAdapter.onSearchUserAdapterListener {

    private SearchUserAdapter mSearchUserAdapter;
    /**
     * Results shown by the adapter. The list is emptied and refilled in place on each successful
     * reply.
     */
    private ArrayList<User> mListUsers;
    EditText mEtSearch;
    ListView mListView;
    ProgressBar mProgressBar;

    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_search_users;
    }

    @Override
    public void onCreateFragment(Bundle instance) {
        mListUsers = new ArrayList<>();
        mSearchUserAdapter = new SearchUserAdapter(getActivity(), mListUsers);
        mSearchUserAdapter.setListener(this);
    }

    @Override
    public View onCreateViewFragment(View view) {

        // The button is only wired up here and is not kept as a field.
        ImageButton ibFindUser = (ImageButton) view.findViewById(R.id.ibFindUser);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        mEtSearch = (EditText) view.findViewById(R.id.etSearchUser);
        mListView = (ListView) view.findViewById(R.id.lvUsers);
        mListView.setAdapter(mSearchUserAdapter);

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returns true only for the search action, so other editor actions keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClick();
                    handled = true;
                }
                return handled;
            }
        });

        ibFindUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });

        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {

    }

    private void onSearchClick() {
        // Trimming means a box with only spaces counts as empty, shows a toast and sends no
        // request.
        String searchText = mEtSearch.getText().toString().trim();

        if (searchText.isEmpty()) {
            showToast(R.string.fields_empty);
        } else {
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("api_key", UserStore.getInstance().getApiKey());
            params.put("search", searchText);

            NetworkClient.get("user/getUsersBySearch/", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    showProgressBar(false);
                    // Emptied before parsing, so old results disappear even when the reply is
                    // empty or not JSON.
                    mListUsers.clear();
                    String resultData = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(resultData);
                        if (jsonObject.optBoolean("status")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("result");
                            if (jsonArray != null) {
                                // May be null when no set is stored; the invited flag is then left
                                // as each User sets it.
                                Set<String> friends = PreferencesStore.getInstance().getFriendsIds();
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    User contact = new User(jsonArray.optJSONObject(j));
                                    if (friends != null) {
                                        // For example, with stored ids {"4", "9"}, a user with id
                                        // "9" is marked invited and one with id "5" is not.
                                        contact.setInvited(friends.contains(contact.getId()));
                                    }
                                    mListUsers.add(contact);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(R.string.error_server);
                    }

                    // Outside the try, so the adapter is refreshed even after a parse error and
                    // shows the emptied list.
                    mSearchUserAdapter.notifyDataSetChanged();

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showToast(R.string.error_server);
                    showProgressBar(false);
                }
            });
        }

    }

    private void showProgressBar(Boolean show) {
        if (mProgressBar != null) {
            // Uses INVISIBLE rather than GONE, so hiding the bar keeps its space in the layout.
            mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * On success the tapped user is marked invited and the id is added to the stored set, so
     * later searches show the user as invited without reloading contacts.
     */
    @Override
    public void onAddClick(final User contact, final int pos) {
        showProgressDialog(R.string.adding_friend);

        RequestParams params = new RequestParams();
        params.put("api_key", UserStore.getInstance().getApiKey());

        // The user id goes in the URL path and the api key goes as a query parameter.
        NetworkClient.get(String.format("account/friend/addFriend/%s", contact.getId()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String resultData = new String(bytes);
                closeProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    if (jsonObject.optBoolean("status")) {
                        // The change is made on the same User object the adapter holds, so the
                        // refresh shows it at once.
                        contact.setInvited(true);
                        PreferencesStore.getInstance().addFriendId(contact.getId());
                        mSearchUserAdapter.notifyDataSetChanged();
                    }
                    // The server's result text is shown whether or not status was true.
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
    public void onMessageClick(User contact, int pos) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // The nickname and the id go under the same extra keys the other fragments use for
        // ChatActivity.
        intent.putExtra("user_name", contact.getNickname());
        intent.putExtra("user_id", contact.getId());
        getActivity().startActivity(intent);
    }

    @Override
    public void onItemClick(User data, int position) {
        // Only a fixed toast; no profile screen is opened from here.
        showToast("developed: show profile");
    }
}
