// Stand-in for ASNE (com.github.gorbin.asne, not served; a sign-in service): what every request
// listener shares, the error callback.
package com.github.gorbin.asne.core.listener.base;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
