/*
 * Settings screen that hosts preference fragments, plus static helpers over the default
 * SharedPreferences. loadPreferences copies the stored settings into static fields of MainActivity
 * and LocationConfig, where other screens read them. In the activity, onCreate adds HeaderFragment
 * on a fresh start. onPreferenceStartFragment pushes sub-screens onto the back stack, and the
 * title is saved in the instance bundle and restored from it. HeaderFragment forces numeric input
 * for the refresh interval and copies a stored device token to the clipboard on request.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import app.location.LocationConfig;
import app.util.AppLog;
import app.util.MiscPrefs;
import app.util.ToastHelper;

public class MySettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Fields are assigned in order, so a non-numeric interval throws at parseInt. By then the
     * MainActivity fields are set, but LocationConfig keeps its old values.
     */
    public static void loadPreferences(Context context) {
        try {
            final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean useLocationService = globalSettings.getBoolean("chkRefreshInterval", false);
            boolean openInGoogleMaps = globalSettings.getBoolean("chkOpenInGoogleMaps", false);
            String refreshInterval = globalSettings.getString("locServiceRefreshInterval", "30");
            boolean isMilesDistance = globalSettings.getBoolean("chkDistanceUnit", false);
            MainActivity.isVibrateEnabled = globalSettings.getBoolean("chkVibrateOnNotification", true);
            MainActivity.useCoordinates = globalSettings.getBoolean("chkIsMapCoordinate", false);
            // set the distance unit based on setting
            if (isMilesDistance) {
                MainActivity.metersPerDistanceUnit = 1609.34f; // meters per mile
                MainActivity.distanceUnit = "mi";
            } else {
                MainActivity.metersPerDistanceUnit = 1000f; // meters per kilometer
                MainActivity.distanceUnit = "km";

            }
            MainActivity.trackingEnabled = useLocationService;
            MainActivity.openInGoogleMaps = openInGoogleMaps;
            MainActivity.allowDuplicates = globalSettings.getBoolean("chkAddDuplicateAdd", true);
            MainActivity.showName = globalSettings.getBoolean("chkShareName", false);
            MainActivity.showPhone = globalSettings.getBoolean("chkSharePhone", false);
            MainActivity.showWebsite = globalSettings.getBoolean("chkShareWebsite", false);
            MainActivity.showEmail = globalSettings.getBoolean("chkShareEmail", false);
            MainActivity.addContacts = globalSettings.getBoolean("chkAddContacts", false);
            MainActivity.emailType = globalSettings.getString("email_type", "Home");
            // E.g. a stored "3" is below the minimum, so "30" is written back and 30 seconds is
            // used; "45" is used as-is. The normal and fastest intervals are always set equal.
            int refreshIntervalSeconds = Integer.parseInt(refreshInterval);
            // check for minimum required
            if (refreshIntervalSeconds < 5) { // minimum 5 seconds
                globalSettings.edit().putString("locServiceRefreshInterval", "30").apply();
                refreshIntervalSeconds = 30;
            }
            LocationConfig.intervalSeconds = refreshIntervalSeconds;
            LocationConfig.fastestIntervalSeconds = refreshIntervalSeconds;
        } catch (final Exception e) {
            AppLog.logException("MySettingsActivity", "GetPreferences", e);
        }
    }

    /**
     * Writes each key back, so an unset key is stored as true for later reads. loadPreferences
     * defaults chkAddContacts to false, so until this runs an unset key loads as false. A stored
     * false stays false.
     */
    public static void keepDefaultPreferences(Context context) {
        // persist the current values, defaulting to true when unset
        final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean addContacts = globalSettings.getBoolean("chkAddContacts", true);
        globalSettings.edit().putBoolean("chkAddContacts", addContacts).apply();
        boolean allowDuplicates = globalSettings.getBoolean("chkAddDuplicateAdd", true);
        globalSettings.edit().putBoolean("chkAddDuplicateAdd", allowDuplicates).apply();
        boolean vibrateOnNotification = globalSettings.getBoolean("chkVibrateOnNotification", true);
        globalSettings.edit().putBoolean("chkVibrateOnNotification", vibrateOnNotification).apply();
    }

    /**
     * Returns false for a missing key.
     */
    public static boolean getBooleanPref(Context context, String key) {
        final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);
        return globalSettings.getBoolean(key, false);
    }

    /**
     * apply() writes in the background; FavoritesOnMap uses this to save the clamped zoom.
     */
    public static void putStringPref(Context context, String key, String value) {
        final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);
        globalSettings.edit().putString(key, value).apply();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back-navigates out of a sub-screen first; only with an empty back stack does the default
        // up behavior run.
        if (getSupportFragmentManager().popBackStackImmediate()) return true;
        return super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_preferences);
        // On recreation the fragment manager restores the fragments, so only the title is read
        // back. Its bundle key is the text of the pref_header_general string, the same key
        // onSaveInstanceState uses.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new HeaderFragment()).commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(getString(R.string.pref_header_general)));
        }
        // restore the settings title when the back stack is empty
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        });

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // The action bar itself always shows the general header; setTitle above and in the
        // listener changes the activity title.
        if (ab != null) ab.setTitle(R.string.pref_header_general);
        // show the up button
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(this.getString(R.string.pref_header_general), getTitle());
    }

    /**
     * Creates the fragment named by the preference through the fragment factory, with the
     * preference's extras as arguments and the calling fragment as target. It adds the fragment to
     * the back stack, so back or up returns to the caller. Returning true marks the event handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        // open the fragment the preference points to
        Bundle args = preference.getExtras();
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment).addToBackStack(null).commit();
        setTitle(preference.getTitle());
        return true;
    }

    /** Shows the general preferences. */
    public static class HeaderFragment extends PreferenceFragmentCompat implements EditTextPreference.OnBindEditTextListener {

        private ClipboardManager clipboardManager;
        private MiscPrefs tokenStore;
        private Context context;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);
            try {
                ((EditTextPreference) findPreference("locServiceRefreshInterval")).setOnBindEditTextListener(this);
                findPreference("prefDebug");
                context = getContext();
                clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                tokenStore = new MiscPrefs(context);
            } catch (Exception ex) {
                AppLog.logError("MySettingsActivity", "onCreatePreferences", ex.getMessage());
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            try {
                // Only a preference whose getKey() equals "prefCopyToken", ignoring case, copies the
                // token. Every click still reaches the default handling.
                if (preference.getKey().equalsIgnoreCase("prefCopyToken")) {
                    // copy token to clipboard
                    String token = tokenStore.getString("registeredID");
                    // The token stored under "registeredID" goes to the clipboard labelled "Device
                    // Token" and is also shown in a toast.
                    ClipData clip = ClipData.newPlainText("Device Token", token);
                    clipboardManager.setPrimaryClip(clip);
                    AppLog.logInfo("MySettingsActivity", "onPreferenceTreeClick", "Device token copied to clipboard");
                    ToastHelper.showToast(context, "Copied:\n\n" + token);
                }
            } catch (Exception ex) {
                AppLog.logError("MySettingsActivity", "onPreferenceTreeClick", ex.getMessage());
            }
            return super.onPreferenceTreeClick(preference);
        }


        @Override
        public void onBindEditText(EditText editText) {
            // TYPE_CLASS_NUMBER without the signed flag offers digits only, so no minus sign can
            // be typed. Values below 5 are still corrected by loadPreferences.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

}
