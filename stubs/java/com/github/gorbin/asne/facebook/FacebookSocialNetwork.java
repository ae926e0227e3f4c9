// Stand-in for ASNE's Facebook module (com.github.gorbin.asne.facebook). The app's keys are taken but no
// Facebook service is reached: see com.github.gorbin.asne.core.SocialNetwork for the answers and the
// test hook.
package com.github.gorbin.asne.facebook;

import android.support.v4.app.Fragment;

import java.util.List;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * Facebook network, id 4.
 */
public class FacebookSocialNetwork extends SocialNetwork {
    public static final int ID = 4;

    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
        // Permissions go unused, unlike ASNE's Facebook login, which requests them.
        super(fragment);
    }

    @Override
    public int getID() {
        return ID;
    }
}
