// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service).
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

public interface OnRequestDetailedSocialPersonCompleteListener extends SocialNetworkListener {
    void onRequestDetailedSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
