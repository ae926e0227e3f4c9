// Stand-in for ASNE (com.github.gorbin.asne): the fragment that holds the social networks. See
// SocialNetwork for what the stand-in answers and its test hook.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Headless fragment holding the added networks by id. Once it is created it counts as
 * initialized and tells its OnInitializationCompleteListener.
 */
public class SocialNetworkManager extends Fragment {

    /**
     * Told once the manager's networks are ready for use.
     */
    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final Map<Integer, SocialNetwork> networks = new LinkedHashMap<Integer, SocialNetwork>();
    private OnInitializationCompleteListener initializationListener;
    private boolean initialized;

    public SocialNetworkManager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = true;
        if (initializationListener != null) {
            initializationListener.onSocialNetworkManagerInitialized();
        }
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        if (networks.containsKey(socialNetwork.getID())) {
            throw new SocialNetworkException("Social network with id = " + socialNetwork.getID() + " already exists");
        }
        networks.put(socialNetwork.getID(), socialNetwork);
    }

    /**
     * @throws SocialNetworkException when no network with this id was added.
     */
    public SocialNetwork getSocialNetwork(int id) throws SocialNetworkException {
        SocialNetwork network = networks.get(id);
        if (network == null) {
            throw new SocialNetworkException("Social network with id = " + id + " not found");
        }
        return network;
    }

    /**
     * The added networks once the manager is initialized; empty before.
     */
    public List<SocialNetwork> getInitializedSocialNetworks() {
        return initialized ? new ArrayList<SocialNetwork>(networks.values()) : new ArrayList<SocialNetwork>();
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        this.initializationListener = listener;
    }
}
