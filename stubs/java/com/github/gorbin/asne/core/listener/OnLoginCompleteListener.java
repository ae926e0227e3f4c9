// Stand-in for ASNE (com.github.gorbin.asne): login result listener. See SocialNetwork.
package com.github.gorbin.asne.core.listener;

/**
 * Told when a login request succeeds (or, through onError, fails).
 */
public interface OnLoginCompleteListener extends SocialNetworkListener {
    void onLoginSuccess(int socialNetworkID);
}
