// Stand-in for ASNE (com.github.gorbin.asne): posting result listener. See SocialNetwork.
package com.github.gorbin.asne.core.listener;

/**
 * Told when a post request succeeds (or, through onError, fails).
 */
public interface OnPostingCompleteListener extends SocialNetworkListener {
    void onPostSuccessfully(int socialNetworkID);
}
