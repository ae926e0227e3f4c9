// Stand-in for ASNE's Twitter module (com.github.gorbin.asne.twitter). The app's keys are taken but no
// Twitter service is reached: see com.github.gorbin.asne.core.SocialNetwork for the answers and the
// test hook.
package com.github.gorbin.asne.twitter;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * Twitter network, id 1.
 */
public class TwitterSocialNetwork extends SocialNetwork {
    public static final int ID = 1;

    public TwitterSocialNetwork(Fragment fragment, String consumerKey, String consumerSecret, String redirectURL) {
        // Keys and redirect URL go unused, unlike ASNE's Twitter login.
        super(fragment);
    }

    @Override
    public int getID() {
        return ID;
    }
}
