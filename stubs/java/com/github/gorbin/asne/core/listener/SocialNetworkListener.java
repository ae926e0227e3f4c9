// Stand-in for ASNE (com.github.gorbin.asne, Android Social Networks Extension): the base of its
// request listeners. See SocialNetwork for what the stand-in answers and its test hook.
package com.github.gorbin.asne.core.listener;

/**
 * Base of the request listeners: every request can end in an error.
 */
public interface SocialNetworkListener {
    /**
     * @param socialNetworkID id of the network that answered.
     * @param requestID       which request failed.
     * @param errorMessage    human-readable cause.
     * @param data            extra data of the error, or null.
     */
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
