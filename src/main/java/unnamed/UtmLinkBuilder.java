/*
 * Builds the site link for sharing, adding utm parameters in a fixed order: source, medium, term,
 * then campaign. Each setter stores one value and returns the builder, so the calls chain and
 * build comes last. Null or empty values are skipped when the link is built.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a link to the app's site (BuildConfig.SITE_URL) tagged with utm_source, utm_medium,
 * utm_term and utm_campaign query parameters, so visits can be traced to where the link was
 * shared. Parameters that were not set are left out; values are URL-encoded.
 */
public class UtmLinkBuilder {

    private final String source;
    private String medium;
    private String term;
    private String campaign;

    /**
     * @param context   caller's context (the link needs no resources from it).
     * @param utmSource where the link is published, e.g. "facebook" or "youtube".
     */
    public UtmLinkBuilder(final Context context, final String utmSource) {
        // The context is not stored or used, and only the source is kept.
        this.source = utmSource;
    }

    public UtmLinkBuilder withMedium(final String utmMedium) {
        this.medium = utmMedium;
        return this;
    }

    public UtmLinkBuilder withTerm(final String utmTerm) {
        this.term = utmTerm;
        return this;
    }

    public UtmLinkBuilder withCampaign(final String utmCampaign) {
        this.campaign = utmCampaign;
        return this;
    }

    public String build() {
        final StringBuilder link = new StringBuilder(BuildConfig.SITE_URL);
        // A site URL with no query gets a slash, if it lacks one, and then '?'. One that already
        // has a query gets '&' instead, so the utm parameters are added to it.
        if (link.indexOf("?") < 0) {
            if (link.charAt(link.length() - 1) != '/') {
                link.append('/');
            }
            link.append('?');
        } else {
            link.append('&');
        }
        // start marks where the first parameter begins, so append puts an '&' only in front of the
        // second and later ones. For example, ShareHelper.shareApp ends with
        // ?utm_source=about&utm_medium=share_app&utm_term=sharing&utm_campaign=share_app.
        final int start = link.length();
        append(link, start, "utm_source", source);
        append(link, start, "utm_medium", medium);
        append(link, start, "utm_term", term);
        append(link, start, "utm_campaign", campaign);
        return link.toString();
    }

    private static void append(final StringBuilder link, final int start, final String name, final String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (link.length() > start) {
            link.append('&');
        }
        link.append(name).append('=').append(encode(value));
    }

    private static String encode(final String value) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' and characters such as '&' or
            // '=' are percent-encoded, which keeps them from splitting the query.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
