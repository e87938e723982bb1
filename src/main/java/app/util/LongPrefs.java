package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores and loads long values in the activity's private preferences.
 */
public class LongPrefs {
    Activity activity;
    SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    /**
     * Long prefs.
     *
     * @param activity activity
     */
    public LongPrefs(Activity activity) {
        this.activity = activity;
        // getPreferences uses a file tied to this activity's class, so values saved here are not
        // seen from other activities.
        this.prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // One editor is reused for every save.
        editor = prefs.edit();
    }

    /**
     * Load long.
     *
     * @param key ID/tag key
     * @return stored value, or 0 when missing
     */
    public long loadLong(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return prefs.getLong(key, 0L);
    }

    /**
     * Save long.
     *
     * @param key   ID/tag key
     * @param value value
     */
    public void saveLong(String key, long value) {
        // commit writes to disk synchronously on the calling thread.
        editor.putLong(key, value).commit();
    }
}
