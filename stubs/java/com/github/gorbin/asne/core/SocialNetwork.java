// Stand-in for ASNE (com.github.gorbin.asne, Android Social Networks Extension: login to and
// posting on Facebook, Twitter, VK), which cannot be had here.
//
// What it does: no sign-in service is reachable, so every login and every post is answered with
// onError(id, request, "not available", null), posted on the main looper. Nothing is ever
// connected, and the app's share-to-extend-the-trial rule stays closed.
//
// Test hook: SocialNetwork.setTestAnswer(true) makes later logins and posts of every network
// answer success (onLoginSuccess / onPostSuccessfully); setTestAnswer(false) (the default)
// restores the error answer. Only a test may call it; no program code does.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;

/**
 * One social network: login state, login and link posting. Results arrive asynchronously on the
 * main thread, as from the real service.
 */
public abstract class SocialNetwork {

    private static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
    private static final String REQUEST_POST_LINK = "SocialNetwork.REQUEST_POST_LINK";
    private static final String NOT_AVAILABLE = "not available";

    private static volatile boolean testAnswer = false;

    protected final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnLoginCompleteListener loginListener;
    private boolean connected;

    protected SocialNetwork(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Test hook: true makes logins and posts answer success, false (default) answers onError.
     */
    public static void setTestAnswer(boolean success) {
        testAnswer = success;
    }

    public abstract int getID();

    /**
     * True only after a login answered with success.
     */
    public boolean isConnected() {
        return connected;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        this.loginListener = listener;
    }

    /**
     * Asks the service to log in; the result goes to the listener set with
     * setOnLoginCompleteListener.
     */
    public void requestLogin() {
        // Unlike ASNE, which runs the network's own sign-in, this stub contacts no network and
        // only posts a fixed answer to the main looper.
        final OnLoginCompleteListener listener = loginListener;
        final boolean success = testAnswer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    connected = true;
                    if (listener != null) {
                        listener.onLoginSuccess(getID());
                    }
                } else if (listener != null) {
                    listener.onError(getID(), REQUEST_LOGIN, NOT_AVAILABLE, null);
                }
            }
        });
    }

    /**
     * Posts a link (bundle keys "link", "name", "message") with a message; the result goes to
     * the given listener. A network that is not logged in answers with an error.
     */
    public void requestPostLink(Bundle bundle, String message, final OnPostingCompleteListener listener) {
        // Unlike ASNE, nothing is sent to any network here; the answer is an error unless the test
        // hook is on and a login succeeded.
        final boolean success = testAnswer && connected;
        final String error = connected ? NOT_AVAILABLE : "not logged in";
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onPostSuccessfully(getID());
                } else {
                    listener.onError(getID(), REQUEST_POST_LINK, error, null);
                }
            }
        });
    }
}
