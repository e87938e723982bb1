/*
 * Drives MainActivity under Robolectric with the geocoder shadowed by TestHost. It covers
 * first-run preferences and permission requests, the licence dialog, the address shown for a
 * delivered fix, the offline and not-found cases, and choosing between fixes by accuracy. It also
 * covers the map, share, favorite and add buttons, the drawer, the rate prompt's timing and
 * choices, DialogBox's cancel and the two notification channels. Most tests start from
 * atQueenStreet, which queues one geocoder result and pushes a matching fix into the activity's
 * location handler. Static state is shared between tests: the geocoder result list,
 * MainActivity.allowDuplicates, RateAppPrompt.promptShown and the favorites database. Tests that
 * rely on it set it first.
 */
package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
import com.talrevik.mygpsaddressbook.sections.AboutApp;
import com.talrevik.mygpsaddressbook.sections.AddEditFavoriteActivity;
import com.talrevik.mygpsaddressbook.sections.Announcements;
import com.talrevik.mygpsaddressbook.sections.FavoritesActivity;
import com.talrevik.mygpsaddressbook.sections.HelpActivity;
import com.talrevik.mygpsaddressbook.sections.MySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.listener.RateDialogListener;
import app.location.LocationHandler;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;
import app.prompts.RateAppPrompt;
import app.util.DialogBox;
import app.util.MiscPrefs;
import app.util.PackageUtils;

/** The main screen: start, current address, main buttons, drawer, rate prompt, channels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
public class MainActivityTest {

    /**
     * The street doubles as the geocoder's street line, the expected screen text and the key
     * favoritesAt queries on.
     */
    private static final String STREET = "100 Queen St W";

    /** A phone with its permissions, at an address the geocoder knows. */
    private MainActivity atQueenStreet() throws Exception {
        // Must come before buildActivity, since onCreate runs inside setup().
        TestHost.phone();
        // Queued before the fix, because the fix is what sets off the lookup. Its coordinates
        // equal the fix's, so the latitude and longitude rows show 43.65 and -79.38.
        TestHost.GeocoderShadow.results.add(TestHost.address(STREET, "Toronto", "ON", "M5H 2N2", "Canada", 43.65, -79.38));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // handlerOf reads the activity's field named "locationController".
        TestHost.deliverFix(TestHost.handlerOf(activity, "locationController"), 43.65, -79.38);
        return activity;
    }

    /** A dialog button's listener runs from the main looper, as on a phone. */
    private static void click(AlertDialog dialog, int button) {
        // Without the idle, a listener posted to the main looper would not have run when the
        // caller checks its effect.
        dialog.getButton(button).performClick();
        TestHost.idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** ToastHelper.showLayoutToast showed this text. */
    private static boolean layoutToast(String text) {
        // Scans every toast shown, not only the latest, because one action can raise several.
        // Toasts without a custom view are skipped.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null && text.contentEquals(((TextView) toast.getView().findViewById(R.id.toast_text)).getText())) {
                return true;
            }
        }
        return false;
    }

    private static int favoritesAt(String street) {
        // Counts rows whose Street column equals the text exactly, read straight from the helper's
        // static database. try-with-resources closes the cursor.
        try (Cursor cursor = FavoritesDatabaseHelper.database.rawQuery("SELECT _id FROM TBL_FAV_ADDRESSES WHERE Street = ?", new String[]{street})) {
            return cursor.getCount();
        }
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored before the first start, so the defaults written later must leave this user value
        // false.
        settings.edit().putBoolean("chkAddDuplicateAdd", false).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // First run: the defaults are stored, a value the user already has is kept.
        assertTrue(settings.getBoolean("chkAddContacts", false));
        assertTrue(settings.getBoolean("chkVibrateOnNotification", false));
        assertFalse(settings.getBoolean("chkAddDuplicateAdd", true));
        // The INITIALIZED_PREFERENCES flag in MiscPrefs records that the defaults were written.
        assertTrue(new MiscPrefs(app).getBoolean("INITIALIZED_PREFERENCES"));

        // The system asks for location and notifications; a refused one is explained in a toast.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The shadow records the permission request as an activity started for result, with the
        // names in this extra. The reply denies location and grants notifications.
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}));
        // Only the refused permission's explanation appears as a toast.
        assertTrue(layoutToast(activity.getString(R.string.app_permission_message)));
        assertFalse(layoutToast(activity.getString(R.string.notification_permission_message)));

        // With the permission result handled, the licence dialog is the latest dialog.
        AlertDialog eula = latestDialog();
        assertEquals("I Agree", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(eula, AlertDialog.BUTTON_POSITIVE);
        assertFalse(eula.isShowing());
        // Agreed once: the next start asks no more.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start shows no new dialog: the latest is still the agreed one.
        assertEquals(eula, latestDialog());
    }

    @Test
    public void eulaDisagreeCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Disagreeing finishes the activity. The agreement key, built from "OTD_EULA_" and the
        // version code, stays unset.
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("OTD_EULA_" + PackageUtils.getVersionCode(activity), false));
    }

    @Test
    public void currentAddress() throws Exception {
        MainActivity activity = atQueenStreet();

        // The address line is the street, city, then ", " province and postal code, then ", "
        // country.
        assertEquals(STREET + " Toronto, ON M5H 2N2, Canada", ((TextView) activity.findViewById(R.id.textAddress)).getText().toString());
        RecyclerView details = activity.findViewById(R.id.ListAddressData);
        // Measured and laid out at an exact size so the adapter binds its rows as children.
        details.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        details.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            // Labels are trimmed before joining, so spacing around the label text does not matter.
            rows.add(((TextView) row.findViewById(R.id.info_label)).getText().toString().trim() + " "
                    + ((TextView) row.findViewById(R.id.info_text)).getText());
        }
        // Exactly these seven rows, in this order; note that Province comes after Postal Code.
        assertEquals(Arrays.asList("Address: " + STREET, "City: Toronto", "Postal Code: M5H 2N2", "Province: ON",
                "Country: Canada", "Latitude: 43.65", "Longitude: -79.38"), rows);
    }

    @Test
    public void addressOfflineAndNotFound() throws Exception {
        MainActivity activity = atQueenStreet();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline step.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Emptied so every lookup after this finds no address.
        TestHost.GeocoderShadow.results.clear();

        // Offline: a toast, and the address found before stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A fix at a new place while offline raises the offline toast and leaves the Queen Street
        // address in place.
        TestHost.deliverFix(TestHost.handlerOf(activity, "locationController"), 45.5, -73.6);
        assertEquals(activity.getString(R.string.pp_device_offline_message), ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) activity.findViewById(R.id.textAddress)).getText().toString().startsWith(STREET));

        // Online again, and the geocoder knows no address here.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        TestHost.deliverFix(TestHost.handlerOf(activity, "locationController"), 45.5, -73.6);
        // With the network back and no geocoder result, both the addressText field and a layout
        // toast read "Address not found".
        assertEquals("Address not found", activity.addressText);
        assertTrue(layoutToast("Address not found"));
    }

    private static Location fix(double latitude, float accuracy, long time) {
        // Only latitude, accuracy and time are set; longitude stays at its default of 0.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void aWorseFixKeepsTheBetterOne() throws Exception {
        LocationHandler handler = TestHost.handlerOf(atQueenStreet(), "locationController");
        // Reflection reaches the handler's private location callback and its onNewLocation method.
        Field callback = LocationHandler.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Method lastKnown = LocationHandler.class.getDeclaredMethod("onNewLocation", Location.class);
        lastKnown.setAccessible(true);
        // The first fix is stamped 600000 ms, ten minutes, past the current clock. The worse fixes
        // come 1000 ms after it.
        long time = System.currentTimeMillis() + 600000;
        ((LocationCallback) callback.get(handler)).onLocationResult(LocationResult.create(List.of(fix(44.0, 5f, time))));
        // A second later and 900 m worse: neither a periodic update nor the last known location wins.
        ((LocationCallback) callback.get(handler)).onLocationResult(LocationResult.create(List.of(fix(46.0, 900f, time + 1000))));
        // The 900 m fix a second later is refused, so the latitude stays at 44.0.
        assertEquals(44.0, handler.getCurrentLatLng().latitude, 0);
        // The same worse fix passed in through onNewLocation is refused too.
        lastKnown.invoke(handler, fix(47.0, 900f, time + 1000));
        assertEquals(44.0, handler.getCurrentLatLng().latitude, 0);
        // The static lastAccuracy still holds the kept fix's 5 m.
        assertEquals(5f, LocationHandler.lastAccuracy, 0);
    }

    @Test
    public void mainButtons() throws Exception {
        MainActivity activity = atQueenStreet();
        ResolveInfo chooserApp = new ResolveInfo();
        chooserApp.activityInfo = new android.content.pm.ActivityInfo();
        // A ResolveInfo for ACTION_CHOOSER makes the chooser resolvable on the shadow package
        // manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserApp);

        activity.findViewById(R.id.button_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is the address line form-encoded, with spaces as "+" and commas as %2C,
        // after the 0,0 origin.
        assertEquals("geo:0,0?q=100+Queen+St+W+Toronto%2C+ON+M5H+2N2%2C+Canada", map.getDataString());

        activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the address line, a blank line, then a maps link whose query has
        // spaces as "+" and keeps its commas.
        assertEquals(STREET + " Toronto, ON M5H 2N2, Canada\n\nhttp://maps.google.com/maps?q=100+Queen+St+W+Toronto,+ON+M5H+2N2,+Canada", shared);

        // Counted against the rows already present, so saves left by other tests do not matter.
        int before = favoritesAt(STREET);
        activity.findViewById(R.id.button_favorite).performClick();
        assertEquals(before + 1, favoritesAt(STREET));

        // The add button opens the editor and passes the current place as a serializable extra
        // whose street is STREET.
        activity.findViewById(R.id.FAB_addPlace).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditFavoriteActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(STREET, ((Place) add.getSerializableExtra(AddEditFavoriteActivity.EXTRA_FAV_MODEL_KEY)).street);
    }

    @Test
    public void duplicateStreetRefusedUnlessAllowed() throws Exception {
        MainActivity activity = atQueenStreet();
        View favorite = activity.findViewById(R.id.button_favorite);
        // The first click makes sure a row at this street exists before the duplicate rule is
        // tested.
        favorite.performClick();
        int saved = favoritesAt(STREET);

        // allowDuplicates is static and is set directly. When refused, no row is added and a
        // layout toast names the street.
        MainActivity.allowDuplicates = false;
        favorite.performClick();
        assertEquals(saved, favoritesAt(STREET));
        assertTrue(layoutToast(STREET + " already exists in your Favorites"));

        MainActivity.allowDuplicates = true;
        favorite.performClick();
        assertEquals(saved + 1, favoritesAt(STREET));
    }

    @Test
    public void drawer() {
        TestHost.phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each pair is a drawer item id and the activity class it must start.
        Object[][] items = {
                {R.id.nav_favorites, FavoritesActivity.class}, {R.id.nav_help, HelpActivity.class},
                {R.id.nav_settings, MySettingsActivity.class}, {R.id.nav_news, Announcements.class},
                {R.id.nav_about, AboutApp.class}};
        for (Object[] item : items) {
            drawer.performIdentifierAction((Integer) item[0], 0);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // App info opens a dialog titled "Device Info" rather than starting an activity.
        drawer.performIdentifierAction(R.id.nav_app_info, 0);
        assertEquals("Device Info", ((TextView) latestDialog().findViewById(R.id.title)).getText().toString());
        // The privacy item starts an activity whose data is the privacy-policy page.
        drawer.performIdentifierAction(R.id.nav_privacy, 0);
        assertEquals("http://www.appmaker.example/MyGPSAddressBook/PrivacyPolicy", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details"));
    }

    @Test
    public void ratePrompt() {
        TestHost.phone();
        // promptShown is static, so it is cleared in case another test left it set.
        RateAppPrompt.promptShown = false;
        Application app = RuntimeEnvironment.getApplication();
        // The last-access time is five days and one minute ago, just past the five-day limit that
        // ratePromptRules exercises.
        new MiscPrefs(app).putLong("App_Main_Activity_Accessed_Millis", System.currentTimeMillis() - Duration.ofDays(5).toMillis() - 60000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog eula = latestDialog();

        // At 9 s the latest dialog is still the licence dialog. One more second brings the rate
        // dialog, so the prompt is posted with a delay between 9 and 10 seconds.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(eula, latestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog rate = latestDialog();
        assertEquals(activity.getString(R.string.rate_now), rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // "Rate Now" opens the store's details page for the package and sets App_Rated.
        click(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talrevik.mygpsaddressbook", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(new MiscPrefs(app).getBoolean("App_Rated"));
    }

    @Test
    public void ratePromptRules() {
        TestHost.phone();
        Application app = RuntimeEnvironment.getApplication();
        MiscPrefs prefs = new MiscPrefs(app);
        // Under 5 days: none; "Later": asked again on a later run; "No, Thanks": not asked again.
        int[] days = {4, 6, 6, 6};
        int[] buttons = {0, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, 0};
        boolean[] asked = {false, true, true, false};
        for (int run = 0; run < days.length; run++) {
            RateAppPrompt.promptShown = false;
            // The age is set per run, because a start can change the stored access time.
            prefs.putLong("App_Main_Activity_Accessed_Millis", System.currentTimeMillis() - Duration.ofDays(days[run]).toMillis());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            AlertDialog latest = latestDialog();
            // The "Rate Now" label tells the rate dialog apart from the licence dialog, which
            // stays the latest one when no prompt appears.
            assertEquals("run " + run, asked[run], "Rate Now".contentEquals(latest.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
            if (buttons[run] != 0) {
                click(latest, buttons[run]);
                // Neither "Later" nor "No, Thanks" starts an activity.
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
            latest.dismiss();
        }
        // After the four runs, both choices are stored and App_Rated is still unset.
        assertTrue(prefs.getBoolean("App_Rate_Later"));
        assertTrue(prefs.getBoolean("App_Rate_No"));
        assertFalse(prefs.getBoolean("App_Rated"));
    }

    /** The "No" of a two-label dialog reports a cancel to its action listener, not a confirm. */
    @Test
    public void dialogNoIsACancel() {
        TestHost.phone();
        // DialogBox is built on a fully started MainActivity.
        DialogBox box = new DialogBox(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<String> heard = new ArrayList<>();
        box.setCallbacks(new RateDialogListener() {
            public void onConfirm() { heard.add("confirm"); }
            public void onCancel() { heard.add("cancel"); }
            public void onNeutral() { heard.add("neutral"); }
        });
        // Two button labels are given: "Yes" for the positive button and "No" for the negative
        // one.
        box.showDialog("Go on?", "Question", 0, true, "Yes", "No");
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Exactly one callback arrives, and it is onCancel.
        assertEquals(Arrays.asList("cancel"), heard);
    }

    @Test
    public void notificationChannels() {
        TestHost.phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Of the two channels, only the one whose id ends in "_vibrate" vibrates.
        assertFalse(manager.getNotificationChannel("otd_gps_notification").shouldVibrate());
        assertTrue(manager.getNotificationChannel("otd_gps_notification_vibrate").shouldVibrate());
    }
}
