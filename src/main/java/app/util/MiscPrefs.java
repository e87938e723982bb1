/*
 * Wraps one private SharedPreferences file with typed getters and putters. Every put commits
 * through a single editor created at construction.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MiscPrefs {
    Context context;
    String prefsName = "MISC_SHARED_PREFERENCES";
    SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    public MiscPrefs(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    /**
     * Missing keys return false, 0 or an empty string, so an unset key reads the same as a stored
     * default.
     */
    public boolean getBoolean(String key){
        return prefs.getBoolean(key, false);
    }
    public int getInt(String key){
        return prefs.getInt(key, 0);
    }
    public long getLong(String key){
        return prefs.getLong(key, 0);
    }
    public String getString(String key){
        return prefs.getString(key, "");
    }
    public void putBoolean(String key, boolean state){
        // commit writes to disk on the calling thread, and its success result is dropped.
        editor.putBoolean(key, state).commit();
    }
    public void putInt(String key, int value){
        editor.putInt(key, value).commit();
    }
    public void putLong(String key, long value){
        editor.putLong(key, value).commit();
    }
    public void putString(String key, String value){
        editor.putString(key, value).commit();
    }
}
