package app.util;

import static app.util.AppLog.logException;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import java.util.List;

/**
 * <p>
 * Builds intents for sharing, dialing, opening maps, web pages and email.
 * </p>
 */
public class IntentFactory {
    /**
     * The tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String logTag = this.getClass().getSimpleName();
    private final Context context;
    /**
     * Set only by createEmailIntent. It is true when an activity resolved the mail intent there.
     */
    private boolean mailAppAvailable;

    /**
     * Construct for the IntentFactory.
     *
     * @param context application context
     */
    public IntentFactory(Context context) {
        this.context = context;
    }

    /**
     * <p>Creates an intent for sharing Android app to others via apps such as facebook, twitter, gmail and so on.
     * <br/>By way of sharing, this does not guarantee that it will be shared.
     * <br/>If an activity can handle it, a chooser is returned so the user
     * chooses one of the apps; otherwise the plain send intent is returned.</p>
     *
     * @param title text to be shown to user
     * @param text  text to be shared
     * @return Choose intent for sharing Android app
     */
    public Intent createShareIntent(String title, String text) {
        // Stays null only if building the intent throws. Otherwise the caller gets either the
        // chooser or the bare send intent.
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            final Intent chooser = Intent.createChooser(intent, "Share GPS Address Book App with your friends");
            // The chooser replaces the send intent only when the package manager resolves it.
            // Otherwise the plain ACTION_SEND intent is returned, so callers check it before
            // starting it.
            if (isActivityAvailable(chooser)) {
                intent = chooser;
            }
        } catch (Exception ex) {
            logException(logTag, "METHOD", ex);
        }
        return intent;
    }

    /**
     * Creates intent for calling a phone number
     *
     * @param phoneNumber phone number
     * @return dial intent with phone number
     */
    public Intent createDialIntent(final String phoneNumber) {
        Intent intent = null;
        try {
            // The number is escaped, so a '#' stays part of it instead of starting a fragment.
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            final Uri uri = Uri.fromParts("tel", phoneNumber, null);
            intent = new Intent(android.content.Intent.ACTION_DIAL, uri);
        } catch (Exception ex) {
            logException(logTag, "METHOD", ex);
        }
        return intent;
    }

    @SuppressLint("QueryPermissionsNeeded")
    public boolean isActivityAvailable(Intent intent) {
        boolean safe = false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Only the API 33 and later branch filters to default-category activities; the older
            // call passes no flags.
            List<ResolveInfo> activities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY))
                    : packageManager.queryIntentActivities(intent, 0);
            if (activities.size() > 0) {
                safe = true;
            }
        } catch (Exception ex) {
            logException(logTag, "isIntentSafe", ex);
        }
        return safe;
    }

    /**
     * <p>Opens Google Maps with the address as the query. Before the address is URL Encoded,
     * <br/>any spaces in it are replaced by '+'. </p>
     *
     * @param addressString string representation of the a location or destination
     * @return Intent
     */
    public Intent createMapIntent(final String addressString) {
        Intent intent = null;
        try {
            // Spaces become '+' before encoding, and Uri.encode leaves '+' as it is, so "1 Main St"
            // ends up as "1+Main+St" in the query. An empty address stays empty and gives
            // "geo:0,0?q=".
            final String address = addressString != null && !addressString.equals("") ? addressString.replace(" ", "+") : addressString;
            final Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address, "+"));
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricted to the Google Maps package, so the intent resolves only when that app is
            // installed.
            intent.setPackage("com.google.android.apps.maps");
            // Needed when the intent is started from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception ex) {
            logException(logTag, "openAddressInMap", ex);
        }
        return intent;
    }

    /**
     * <p>Created a google maps intent pointing to coordinates with the given latitude,longitude
     * </p>
     *
     * @param latitude  latitude.
     * @param longitude longitude.
     * @param venueName venue to be shown in map.
     * @return Google Maps Intent that contains the coordinates that were passed in.
     */
    public Intent createCoordinatesMapIntent(double latitude, double longitude, String venueName) {
        Intent intent = null;
        try {
            // Doubles formatted with %s go through Double.toString, which always writes '.'
            // whatever the locale. For example, 43.5, -79.25 and "Town Hall" give
            // "geo:0,0?q=43.5,-79.25(Town%20Hall)". No package is set, so any map app can handle
            // it.
            final Uri uri = Uri.parse(String.format("geo:0,0?q=%s,%s(%s)", latitude, longitude, Uri.encode(venueName)));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } catch (Exception ex) {
            logException(logTag, "openCoordinatesInMap", ex);
        }
        return intent;
    }

    /**
     * Creates an intent for web url.
     *
     * @param url web url
     * @return web intent with url embedded
     */
    public Intent createWebIntent(String url) {
        Intent webIntent = null;
        try {
            // A null url makes withHttpScheme throw; the exception is logged and null is returned.
            url = withHttpScheme(url);
            final Uri uri = Uri.parse(url);
            webIntent = new Intent(Intent.ACTION_VIEW, uri);
        } catch (Exception iDontCare) {
            logException(logTag, "METHOD", iDontCare);
        }
        return webIntent;
    }

    /**
     * Prefixes "http://" to the url unless it already starts with "https://" or "http://".
     *
     * @param url web page url
     * @return url with a scheme
     */
    public String withHttpScheme(final String url) {
        String workingUrl = url;
        if (workingUrl.indexOf("https://") != 0) {
            if (workingUrl.indexOf("http://") != 0) {
                workingUrl = "http://" + workingUrl;
            }
        }
        return workingUrl;
    }

    /**
     * Creates email intent by calling ACTION_SENDTO and "mailto:" scheme.
     * Returns null when no activity can handle it.
     *
     * @param to                recipients
     * @param subject           subject
     * @param body              body text
     * @param imageResourcePath path of an attachment, appended to "content://"
     * @return email intent
     */
    public Intent createEmailIntent(String[] to, String subject, String body, String imageResourcePath) {
        Intent mailIntent = null;
        try {
            // SENDTO with a bare "mailto:" resolves only to email apps, and the recipients travel
            // in EXTRA_EMAIL.
            mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailIntent.putExtra(Intent.EXTRA_TEXT, body);
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            if (imageResourcePath != null && !imageResourcePath.equals("")) {
                mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + imageResourcePath));
            }
            // Resolution is checked on the mail intent itself, not on a chooser, and null is
            // returned when nothing can handle it.
            mailAppAvailable = isActivityAvailable(mailIntent);
            if (!mailAppAvailable) {
                mailIntent = null;
            }
        } catch (Exception iDontCare) {
            logException(logTag, "METHOD", iDontCare);
        }
        return mailIntent;
    }

    /**
     * Share address.
     * @param title share address
     * @param subject share address subject
     * @param text share address text
     * @param simple true to send an email with the text as HTML
     * @return chooser intent when an activity can handle it, otherwise the share intent
     */
    public Intent createShareAddressIntent(String title, String subject, String text, boolean simple) {
        Intent intent = null;
        // The simple branch mails the text parsed as HTML and ignores title. The other branch
        // shares plain text through any ACTION_SEND app.
        if (simple) {
            try {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // Tags in text become styled spans, so this extra is a Spanned rather than a
                // String.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
            } catch (Exception iDontCare) {
                logException(logTag, "METHOD", iDontCare);
                // Returns early without a chooser, and the intent may be only partly filled.
                return intent;
            }
        } else {
            try {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
            } catch (Exception iDontCare) {
                logException(logTag, "METHOD", iDontCare);
                return intent;
            }
        }
        try {
            // The intent from either branch is wrapped in a chooser only when one resolves.
            final Intent chooser = Intent.createChooser(intent, "Share Address with your friends");
            if (isActivityAvailable(chooser)) {
                intent = chooser;
            }
        } catch (Exception iDontCare) {
            logException(logTag, "METHOD", iDontCare);
        }
        return intent;
    }

    /**
     * Sends the same content as plain text and as HTML. EXTRA_TEXT remains the fallback for
     * receivers that ignore EXTRA_HTML_TEXT.
     */
    public Intent createAnnouncementShareIntent(String title, String subject, String text, String htmlText) {
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
            final Intent chooser = Intent.createChooser(intent, "Share Announcement with your friends");
            if (isActivityAvailable(chooser)) {
                intent = chooser;
            }
        } catch (Exception ex) {
            logException(logTag, "shareAnnouncement", ex);
        }
        return intent;
    }
}
