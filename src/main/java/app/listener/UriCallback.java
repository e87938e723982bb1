package app.listener;

import android.net.Uri;

/**
 * Reports either a chosen Uri or that the choice was cancelled.
 */
public interface UriCallback {
    void onUriSelected(Uri uri);
    void onCancelled();
}
