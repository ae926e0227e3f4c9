/*
 * Lets the user extend the trial voices by posting a tracked link to Facebook, Twitter or VK. A
 * click on a network button goes to postToNetwork. If that network is not connected, it requests a
 * login, and onLoginSuccess then calls postToNetwork again. A successful post extends the trial,
 * shows the new finish date, records the network ID in the shared-networks preference and disables
 * that network's button; onResume also disables the buttons of networks stored earlier. The
 * SocialNetworkManager is kept in a static field and as a tagged fragment, so a recreated fragment
 * reuses it instead of building the networks again.
 */
package ru.selmemex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkException;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.github.gorbin.asne.vk.VkSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.SocialActivity;
import ru.selmemex.android.dialogs.SocialNetworkProgressDialog;

import unnamed.NotificationRegistry;
import unnamed.SettingsPreferences;
import unnamed.TrialVoicesManager;
import unnamed.UtmLinkBuilder;

/**
 * Fragment that extends the trial voices by sharing a link on social networks.
 */
public class SocialNetworksFragment extends RoboFragment implements SocialNetworkManager.OnInitializationCompleteListener,
        OnLoginCompleteListener, OnPostingCompleteListener {

    private static final String TAG = "SocialNetworksFragment";
    /**
     * Fragment-manager tag under which the progress dialog is shown and later looked up to dismiss
     * it.
     */
    private static final String PROGRESS_TAG = "social_network_action_progress";

    /**
     * Static, so it is shared by all instances of this fragment; onViewCreated reassigns it from
     * the fragment manager each time the view is built.
     */
    private static SocialNetworkManager socialNetworkManager;

    private SettingsPreferences preferenceStore;

    @InjectView(R.id.twitterButton)
    private ImageButton twitterButton;

    @InjectView(R.id.googlePlusButton)
    private ImageButton googlePlusButton;

    @InjectView(R.id.facebookButton)
    private ImageButton facebookButton;

    @InjectView(R.id.vkontakteButton)
    private ImageButton vkButton;

    @InjectView(R.id.odnoklassnikiButton)
    private ImageButton odnoklassnikiButton;

    @InjectView(R.id.instagramButton)
    private ImageButton instagramButton;

    @InjectView(R.id.socialMessageText)
    private TextView messageText;

    /**
     * Set only after the dialog was actually shown, so hideProgressDialog does not search for a
     * dialog that never appeared.
     */
    private boolean progressShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_networks_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceStore = new SettingsPreferences(getActivity().getApplicationContext());

        String twitterConsumerKey = getActivity().getString(R.string.twitter_consumer_key);
        String twitterConsumerSecret = getActivity().getString(R.string.twitter_consumer_secret);
        String vkAppId = getActivity().getString(R.string.vk_app_id);

	    // Looks up a manager added by an earlier instance; a new one is built and its networks
	    // registered only when none is found.
	    socialNetworkManager = (SocialNetworkManager) getFragmentManager().findFragmentByTag(SocialActivity.socialFragmentTag);
        if (socialNetworkManager == null) {
            socialNetworkManager = new SocialNetworkManager();
	        ArrayList<String> fbScope = new ArrayList<String>();
	        fbScope.addAll(Arrays.asList("public_profile, email, user_friends"));
	        FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(this, fbScope);
	        socialNetworkManager.addSocialNetwork(fbNetwork);

	        TwitterSocialNetwork twNetwork = new TwitterSocialNetwork(this, twitterConsumerKey, twitterConsumerSecret, "http://www.sampleapp.example/");
	        socialNetworkManager.addSocialNetwork(twNetwork);

	        VkSocialNetwork vkNetwork = new VkSocialNetwork(this, vkAppId, new String[]{
                    "wall"});
	        socialNetworkManager.addSocialNetwork(vkNetwork);

            // Committing with state loss allowed means adding the manager does not throw if the
            // activity state was already saved.
            getFragmentManager().beginTransaction().add(socialNetworkManager, SocialActivity.socialFragmentTag).commitAllowingStateLoss();
            // Initialization finishes later through onSocialNetworkManagerInitialized, which wires
            // the login listeners and the buttons; until then the buttons have no click listeners.
            socialNetworkManager.setOnInitializationCompleteListener(this);
        } else {
            // An existing manager keeps its networks, so only the login listeners are pointed at
            // this new instance; if none are initialized yet, no click listeners are set here.
            if (!socialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
                List<SocialNetwork> socialNetworks = socialNetworkManager.getInitializedSocialNetworks();
                for (SocialNetwork socialNetwork : socialNetworks) {
                    socialNetwork.setOnLoginCompleteListener(this);
                }
	            setupClickListeners();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference holds the IDs of networks already shared to, and each such button stays
        // disabled so it cannot be used again from this screen.
        Set<Integer> sharedNetworks = preferenceStore.getIntSetSetting("pref_trialVoicesSharedSocialNetworks");
        // 4 - Facebook, 1 - Twitter, 5 - VK
        if (sharedNetworks.contains(FacebookSocialNetwork.ID)) {
            facebookButton.setBackgroundResource(R.drawable.fb_disabled);
            facebookButton.setEnabled(false);
        }
        if (sharedNetworks.contains(TwitterSocialNetwork.ID)) {
            twitterButton.setBackgroundResource(R.drawable.twitter_disabled);
            twitterButton.setEnabled(false);
        }
        if (sharedNetworks.contains(VkSocialNetwork.ID)) {
            vkButton.setBackgroundResource(R.drawable.vk_disabled);
            vkButton.setEnabled(false);
        }
    }

    /**
     * Each button looks its network up by ID at click time and hands it to postToNetwork; only
     * Facebook, Twitter and VK get listeners.
     */
    private void setupClickListeners() {
	    facebookButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    SocialNetwork socialNetwork = socialNetworkManager.getSocialNetwork(FacebookSocialNetwork.ID);
			    postToNetwork(socialNetwork);
		    }
	    });

	    twitterButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    SocialNetwork twitter = socialNetworkManager.getSocialNetwork(TwitterSocialNetwork.ID);
			    postToNetwork(twitter);
		    }
	    });

	    vkButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    SocialNetwork vk = socialNetworkManager.getSocialNetwork(VkSocialNetwork.ID);
			    postToNetwork(vk);
		    }
	    });
    }

    private void showProgressDialog() {
        // Skipped when the fragment is detached, because getString and getFragmentManager need an
        // attached activity.
        if (isAdded()) {
            try {
                SocialNetworkProgressDialog dialog = new SocialNetworkProgressDialog();
                dialog.setMessage(getString(R.string.socialNetworkPostText));
                dialog.show(getFragmentManager(), PROGRESS_TAG);
                progressShowing = true;
            } catch (IllegalStateException e) {
                // Showing the dialog commits a fragment transaction, which fails once the state is saved.
                e.printStackTrace();
            }
        }
    }

    private void hideProgressDialog() {
        if (progressShowing) {
            // Cleared before the lookup, so repeated calls do nothing even when the dismiss below
            // fails.
            progressShowing = false;
            try {
                Fragment dialogFragment = getFragmentManager().findFragmentByTag(PROGRESS_TAG);
                if (dialogFragment != null) {
                    SocialNetworkProgressDialog dialog = (SocialNetworkProgressDialog) dialogFragment;
                    dialog.dismiss();
                }
            } catch (IllegalStateException e) {
                // Dismissing the dialog commits a fragment transaction, which fails once the state is saved.
                e.printStackTrace();
            }
        }
    }

    private void loginToNetwork(SocialNetwork socialNetwork) {
        // With an ID of 0 no login is requested; the user only sees the communication error.
        if (socialNetwork.getID() != 0) {
            try {
                socialNetwork.requestLogin();
            } catch (SocialNetworkException e) {
                // Login failures are reported to Crashlytics and shown to the user as the same
                // error toast.
                Crashlytics.logException(e);
                Toast.makeText(getActivity(), R.string.socialNetworkCommunicationError, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.socialNetworkCommunicationError, Toast.LENGTH_SHORT).show();
        }
    }

    private void postToNetwork(SocialNetwork socialNetwork) {
        // Connected networks post at once; the others log in first, and onLoginSuccess calls this
        // method again so that the post follows the login.
        if (socialNetwork.isConnected()) {
            // The dialog appears before the request and is hidden by onPostSuccessfully or
            // onError.
            showProgressDialog();

            // Stays empty for an ID that no case matches, and the link is still built with that
            // empty source.
            String utmSource = "";
            switch (socialNetwork.getID()) {
                case FacebookSocialNetwork.ID:
                    utmSource = "facebook";
                    break;

                case TwitterSocialNetwork.ID:
                    utmSource = "twitter";
                    break;

                case VkSocialNetwork.ID:
                    utmSource = "vkontakte";
                    break;

                case 6:
                    utmSource = "odnoklassniki";
                    break;

                case 7:
                    utmSource = "instagram";
                    break;
            }

            // For Twitter this builds a link with source twitter, medium social_network, term
            // trial and campaign trial_voices.
            String linkToShare = new UtmLinkBuilder(getActivity().getApplicationContext(),
                    utmSource).withMedium("social_network").withTerm("trial").withCampaign("trial_voices").build();
            String message = messageText.getText().toString();

            Bundle params = new Bundle();
            params.putString("link", linkToShare);
            params.putString("name", "SampleApp");
            params.putString("message", message);
            // The text typed in messageText goes both into the bundle and in as the separate
            // message argument; this fragment receives the result as the posting listener.
            socialNetwork.requestPostLink(params, message, this);
        } else {
            loginToNetwork(socialNetwork);
        }
    }


	@Override
	public void onSocialNetworkManagerInitialized() {
		// Runs once the manager has initialized its networks; only then are the buttons made
		// clickable.
		List<SocialNetwork> socialNetworkList = socialNetworkManager.getInitializedSocialNetworks();
		for (SocialNetwork socialNetwork : socialNetworkList) {
			socialNetwork.setOnLoginCompleteListener(this);
		}
		setupClickListeners();
	}

	@Override
	public void onLoginSuccess(int networkId) {
        // The manager is static and the network may be missing, so both are checked before
        // posting; a successful login continues straight into the post.
        if (socialNetworkManager != null) {
		    SocialNetwork socialNetwork = socialNetworkManager.getSocialNetwork(networkId);
		    if (socialNetwork != null) {
			    postToNetwork(socialNetwork);
		    }
        }
	}

	@Override
    public void onError(int networkId, String requestId, String errorMessage, Object data) {
        // Login and post failures both arrive here, so the dialog is hidden even when it was never
        // shown, which the progressShowing flag makes harmless.
        hideProgressDialog();
        Log.e(TAG, errorMessage);

        // A cancelled login is reported as an error; no message is shown for it.
        boolean cancelled = false;
        // Cancellation is recognized only by exact message text from Twitter and VK; any other
        // wording, and every Facebook error, shows the toast.
        switch (networkId) {
            case TwitterSocialNetwork.ID:
                if (errorMessage.equals("incorrect URI returned: null")) {
                    cancelled = true;
                }
                break;

            case VkSocialNetwork.ID:
                if (errorMessage.equals("VKError (Canceled)")) {
                    cancelled = true;
                }
                break;
        }

        if (!cancelled) {
            Toast.makeText(getActivity(), R.string.socialNetworkCommunicationError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostSuccessfully(int networkId) {
        hideProgressDialog();

        // When no TrialVoicesManager is found, the trial is not extended and no date is shown, but
        // the network is still recorded and its button disabled below.
        NotificationRegistry registry = new NotificationRegistry(getActivity().getApplicationContext());
        TrialVoicesManager trialVoicesManager = registry.findProvider(TrialVoicesManager.class);
        if (trialVoicesManager != null) {
            trialVoicesManager.extendTrial();

            // The new finish date is formatted with the device's date format and inserted into the
            // trialVoiceExpanded string.
            String expandedTrialMessage = String.format(getString(R.string.trialVoiceExpanded),
                    DateFormat.getDateFormat(getActivity()).format(trialVoicesManager.getTrialFinishDate()));
            Toast.makeText(getActivity(), expandedTrialMessage, Toast.LENGTH_LONG).show();
        }
        // The ID is added to the stored set and written back, so onResume keeps this button
        // disabled later; adding an ID twice leaves the set unchanged.
        Set<Integer> sharedNetworks = preferenceStore.getIntSetSetting("pref_trialVoicesSharedSocialNetworks");
        sharedNetworks.add(networkId);
        preferenceStore.setIntegerList("pref_trialVoicesSharedSocialNetworks", sharedNetworks);
        // IDs 3, 6 and 7 disable their own buttons here too, although setupClickListeners gives
        // those buttons no listeners.
        switch (networkId) {
            case FacebookSocialNetwork.ID:
                facebookButton.setBackgroundResource(R.drawable.fb_disabled);
                facebookButton.setEnabled(false);
                break;

            case TwitterSocialNetwork.ID:
                twitterButton.setBackgroundResource(R.drawable.twitter_disabled);
                twitterButton.setEnabled(false);
                break;

            case VkSocialNetwork.ID:
                vkButton.setBackgroundResource(R.drawable.vk_disabled);
                vkButton.setEnabled(false);
                break;

            case 3:
                googlePlusButton.setBackgroundResource(R.drawable.gplus_disabled);
                googlePlusButton.setEnabled(false);
                break;

            case 6:
                odnoklassnikiButton.setBackgroundResource(R.drawable.ok_disabled);
                odnoklassnikiButton.setEnabled(false);
                break;

            case 7:
                instagramButton.setBackgroundResource(R.drawable.instagram_disabled);
                instagramButton.setEnabled(false);
                break;
        }

    }
}
