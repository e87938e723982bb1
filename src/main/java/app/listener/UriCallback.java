package app.listener;

import android.net.Uri;

/**
 * Reports either a chosen Uri or that contacts permission is granted.
 */
public interface UriCallback {
    void onUriSelected(Uri uri);
    void onContactsPermissionGranted();
}
