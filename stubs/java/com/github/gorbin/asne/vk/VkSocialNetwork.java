// Stand-in for ASNE's VK module (com.github.gorbin.asne.vk). The app's keys are taken but no
// VK service is reached: see com.github.gorbin.asne.core.SocialNetwork for the answers and the
// test hook.
package com.github.gorbin.asne.vk;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * VK network, id 5.
 */
public class VkSocialNetwork extends SocialNetwork {
    public static final int ID = 5;

    public VkSocialNetwork(Fragment fragment, String key, String[] permissions) {
        // Key and permissions go unused, unlike ASNE's VK login.
        super(fragment);
    }

    @Override
    public int getID() {
        return ID;
    }
}
