// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service).
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import java.util.ArrayList;

public interface OnRequestGetFriendsCompleteListener extends SocialNetworkListener {
    void OnGetFriendsIdComplete(int socialNetworkID, String[] friendsID);

    void OnGetFriendsComplete(int socialNetworkID, ArrayList<SocialPerson> socialPersons);
}
