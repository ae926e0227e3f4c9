// Stand-in for ASNE (com.github.gorbin.asne): its unchecked error type. See SocialNetwork.
package com.github.gorbin.asne.core;

/**
 * Thrown for a misuse of the social network API, e.g. asking for a network that was never added.
 */
public class SocialNetworkException extends RuntimeException {
    public SocialNetworkException(String message) {
        super(message);
    }
}
