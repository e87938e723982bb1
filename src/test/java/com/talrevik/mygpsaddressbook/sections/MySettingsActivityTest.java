/*
 * Drives the settings activity and its preference fragments by clicking preferences, then calls
 * the static loadPreferences to check that stored values reach the static fields on MainActivity
 * and LocationConfig. The first test walks the general screen, the refresh-interval dialog, the
 * push-token copy, the three sub-screens and their back navigation, and the advanced-options link.
 * The second writes raw values into default shared preferences to check unit selection and how the
 * refresh interval is validated and rewritten.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.location.LocationConfig;
import app.util.MiscPrefs;

/** The settings screens, their values taking effect, and the push token copy. */
@RunWith(RobolectricTestRunner.class)
public class MySettingsActivityTest {

    @Test
    public void settings_screensValuesAndTokenCopy() {
        Application app = TestHost.phone();
        // Stores the token that the copy preference reads and puts on the clipboard.
        new MiscPrefs(app).putString("registeredID", "token-123");
        MySettingsActivity activity = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) fm.findFragmentById(R.id.settings);

        // distance unit: ticked, it takes effect as miles
        general.findPreference("chkDistanceUnit").performClick();
        MySettingsActivity.loadPreferences(app);
        assertEquals("mi", MainActivity.distanceUnit);
        assertEquals(1609.34f, MainActivity.metersPerDistanceUnit, 0f);

        // refresh interval: its dialog takes digits only, the value becomes the location interval
        general.findPreference("locServiceRefreshInterval").performClick();
        TestHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText("12");
        // The positive button saves "12", which loadPreferences turns into a 12-second interval.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        MySettingsActivity.loadPreferences(app);
        assertEquals(12, LocationConfig.intervalSeconds);

        // copy the stored push token to the clipboard
        general.findPreference("prefCopyToken").performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("token-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the three sub-screens open from the general screen and come back
        String[][] screens = {{"prefMap", "Map", "chkIsMapCoordinate"},
                {"prefAddressBook", "Address Book", "chkShareName"}, {"prefAddContact", "Add Contact", "email_type"}};
        for (String[] screen : screens) {
            general.findPreference(screen[0]).performClick();
            TestHost.idle();
            PreferenceFragmentCompat sub = (PreferenceFragmentCompat) fm.findFragmentById(R.id.settings);
            assertEquals(screen[1], activity.getTitle().toString());
            sub.findPreference(screen[2]).performClick();
            // Up navigation returns to the general screen and reports that it was handled.
            assertTrue(activity.onSupportNavigateUp());
            TestHost.idle();
        }
        MySettingsActivity.loadPreferences(app);
        // The clicks on chkIsMapCoordinate and chkShareName in the sub-screens are what make these
        // true.
        assertTrue(MainActivity.useCoordinates && MainActivity.showName);
        // After the loop the general fragment is back in the settings container.
        assertEquals(general, fm.findFragmentById(R.id.settings));

        // advanced options
        general.findPreference("prefAdvanceOptions").performClick();
        assertEquals(AdvanceOptionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadPreferences_kilometresAndIntervalMinimum() {
        Application app = TestHost.phone();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so loadPreferences sees the values at once.
        prefs.edit().putBoolean("chkDistanceUnit", false).putString("locServiceRefreshInterval", "3").commit();
        MySettingsActivity.loadPreferences(app);
        assertEquals("km", MainActivity.distanceUnit);
        assertEquals(1000f, MainActivity.metersPerDistanceUnit, 0f);
        // below the 5 s minimum: 30, in memory and in storage
        assertEquals(30, LocationConfig.intervalSeconds);
        assertEquals("30", prefs.getString("locServiceRefreshInterval", null));
        // 5 is exactly the minimum and is kept.
        prefs.edit().putString("locServiceRefreshInterval", "5").commit();
        MySettingsActivity.loadPreferences(app);
        assertEquals(5, LocationConfig.intervalSeconds);
        // not a number: the interval stays, the other values are still read
        prefs.edit().putString("locServiceRefreshInterval", "x").putBoolean("chkDistanceUnit", true).commit();
        MySettingsActivity.loadPreferences(app);
        assertEquals(5, LocationConfig.intervalSeconds);
        assertEquals("mi", MainActivity.distanceUnit);
    }
}
