/*
 * Builds a site link tagged for each share entry point and sends it as plain text through the
 * system chooser. The two public methods differ only in the utm source and medium, since term and
 * campaign are the same. Both pass the built link to share, which does the sending.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import ru.selmemex.android.R;

/**
 * Opens the system share chooser with a short text and a link to the app's site. Each entry
 * point tags the link with its own utm source and medium.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * Shares the app from the About screen.
     */
    public static void shareApp(final Activity activity) {
        String link = new UtmLinkBuilder(activity, "about")
                .withMedium("share_app")
                .withTerm("sharing")
                .withCampaign("share_app")
                .build();
        share(activity, link);
    }

    /**
     * Shares the app from the main menu or the share-with-friends invitation.
     */
    public static void shareWithFriends(final Activity activity) {
        String link = new UtmLinkBuilder(activity, "friends")
                .withMedium("share_with_friends")
                .withTerm("sharing")
                .withCampaign("share_app")
                .build();
        share(activity, link);
    }

    private static void share(final Activity activity, final String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share_app_text resource is formatted with the link as its argument, so the link
        // appears wherever that string puts it. The chooser title comes from R.string.share, and
        // the chooser is started from the given activity.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, link));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
