/*
 * Drives the favorites list screen with favorites written straight to the database and a location
 * fix delivered by hand, then reads the rows after an explicit measure and layout. Every place
 * sits at longitude -75.0 and the fix is at 45.0, -75.0, so distance depends only on latitude:
 * 0.01 degree is about 1.11 km. TestHost.GeocoderShadow replaces the geocoder, and its queued
 * results answer the Address Lookup search. Orders are checked as strings of name initials, and
 * counts through the action bar title and the "found" label.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.places.FavoritesDataSource;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;
import app.util.AppUtils;

/** The favorites list, its sort spinner, its search bar and the row buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
public class FavoritesActivityTest {

    /**
     * The application returned by TestHost.phone(), used by setUp, the helpers and direct
     * data-source calls.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        setMiles(false);
    }

    private void setMiles(boolean miles) {
        // commit writes synchronously, so loadPreferences reads the new unit at once; setUp leaves
        // every test in kilometres.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkDistanceUnit", miles).commit();
        MySettingsActivity.loadPreferences(app);
    }

    private void add(String name, String street, String city, String postal, String province, String country, double lat) {
        Place p = new Place();
        p.name = name; p.street = street; p.city = city; p.postalCode = postal;
        // Only latitude varies between places. A latitude of 0 is how
        // distanceUnitsEmptyListAndLookupErrors makes a place without a position.
        p.province = province; p.country = country; p.latitude = lat; p.longitude = -75.0;
        new FavoritesDataSource(app).addFavorite(p, false);
    }

    // Each field orders the four differently: name ABCD, address CDBA, distance BADC, country CADB,
    // street DCBA, postal code ACBD, province BDAC, city DBCA.
    private void addFour() {
        // Latitudes 45.01 to 45.10 put the four at about 1.11 (Bravo), 2.22 (Alpha), 5.56 (Delta)
        // and 11.1 km (Charlie), hence BADC by distance.
        add("Alpha", "3 Pine St", "Windsor", "10001", "Ontario", "Canada", 45.02);
        add("Bravo", "2 Oak St", "Toronto", "30003", "Alberta", "Germany", 45.01);
        add("Charlie", "1 Elm Rd", "Vancouver", "20002", "Quebec", "Australia", 45.10);
        add("Delta", "1 Elm", "Sudbury", "40004", "Manitoba", "France", 45.05);
    }

    private FavoritesActivity openWithFix() throws Exception {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Feeds the fix to the Handler held in the activity's "mapController" field, so distances
        // are measured from 45.0, -75.0.
        TestHost.deliverFix(TestHost.handlerOf(activity, "mapController"), 45.0, -75.0);
        return activity;
    }

    private static List<View> rows(FavoritesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listFeatures);
        // An exact height of 10000 pixels lays out every row of these small lists, so the child
        // count equals the number of favorites shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String names(FavoritesActivity activity) {
        StringBuilder names = new StringBuilder();
        // Takes only the first character of each name, so "BADC" means Bravo, Alpha, Delta,
        // Charlie in row order.
        for (View row : rows(activity)) names.append(((TextView) row.findViewById(R.id.textNameLabel)).getText().charAt(0));
        return names.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsFavoritesByDistanceWithCountInTitle() throws Exception {
        addFour();
        // Before any fix (location off), every favorite is already listed.
        assertEquals(4, rows(Robolectric.buildActivity(FavoritesActivity.class).setup().get()).size());
        FavoritesActivity activity = openWithFix();

        assertEquals("Favorites (4)", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyLayout).getVisibility());
        // Nearest first: Bravo at 1.11 km leads.
        assertEquals("BADC", names(activity));
        // The label is street, city, province, a comma, postal code, country, then the distance in
        // brackets after an asterisk.
        assertEquals("2 Oak St Toronto Alberta, 30003 Germany [*1.11 km]", text(rows(activity).get(0), R.id.textAddressLabel));
    }

    @Test
    public void sortSpinnerOrdersByEachField() throws Exception {
        addFour();
        FavoritesActivity activity = openWithFix();
        Spinner sort = activity.findViewById(R.id.sortSpinner);
        assertTrue(sort.isEnabled());

        // Index 0 is the starting order from openWithFix, and the loop begins at 1. For the
        // address sort, "1 Elm Rd Vancouver" and "1 Elm Sudbury" first differ at 'R' versus 'S',
        // so Charlie precedes Delta.
        String[] expected = {"BADC", "ABCD", "CDBA", "BADC", "CADB", "DCBA", "ACBD", "BDAC", "DBCA"};
        for (int position = 1; position < expected.length; position++) {
            sort.setSelection(position);
            // Idling lets the spinner's selection callback re-sort the list before the rows are
            // read.
            TestHost.idle();
            assertEquals(sort.getSelectedItem().toString(), expected[position], names(activity));
        }

        // Saved by the main screen's Favorite button: no name, and no city, postal code or province
        // from the geocoder. Sorted as empty text, it comes first.
        add(null, "5 Ash St", null, null, null, "Canada", 45.2);
        FavoritesActivity unnamed = openWithFix();
        sort = unnamed.findViewById(R.id.sortSpinner);
        // Positions 1, 6, 7 and 8 are the name, postal code, province and city sorts, the fields
        // this favorite leaves null.
        for (int position : new int[]{1, 6, 7, 8}) {
            sort.setSelection(position);
            TestHost.idle();
            assertTrue(text(rows(unnamed).get(0), R.id.textAddressLabel).startsWith("5 Ash St"));
        }
    }

    @Test
    public void searchFiltersByEachCriterionOrMeasuresFromGeocodedText() throws Exception {
        addFour();
        FavoritesActivity activity = openWithFix();
        // The menu item reveals the search layout with its criteria spinner, query field and
        // button.
        shadowOf(activity).clickMenuItem(R.id.action_search_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
        Spinner criteria = activity.findViewById(R.id.searchSpinner);
        EditText query = activity.findViewById(R.id.searchText);
        View button = activity.findViewById(R.id.searchButton);

        // All, Title, Street, City, Postal Code, Province, Country: substrings of one column each.
        String[][] cases = {{"zzz", "BADC"}, {"rav", "B"}, {"elm", "DC"}, {"couv", "C"},
                {"4000", "D"}, {"tari", "A"}, {"ance", "D"}};
        for (int position = 0; position < cases.length; position++) {
            criteria.setSelection(position);
            query.setText(cases[position][0]);
            button.performClick();
            assertEquals(criteria.getSelectedItem().toString(), cases[position][1], names(activity));
            assertEquals(cases[position][1].length() + " found", text(activity.getWindow().getDecorView(), R.id.fav_count));
        }
        // The criteria spinner still holds Country, and no country contains "nobody", so the list
        // empties.
        query.setText("nobody");
        button.performClick();
        assertEquals("", names(activity));

        // Address Lookup: the text is geocoded and distances are measured from there.
        TestHost.GeocoderShadow.results.add(TestHost.address("9 Far Rd", "Kanata", "Ontario", "K2K", "Canada", 45.11, -75.0));
        criteria.setSelection(7);
        query.setText("9 Far Rd Kanata");
        button.performClick();
        TestHost.idle();
        // Measured from 45.11: Charlie is 0.01 degree away (1.11 km), then Delta 0.06, Alpha 0.09
        // and Bravo 0.10, hence CDAB.
        assertEquals("CDAB", names(activity));
        assertTrue(text(rows(activity).get(0), R.id.textAddressLabel).endsWith("[*1.11 km]"));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.address).contains("9 Far Rd"));

        // A favorite deleted from the search results stays out of the full list.
        criteria.setSelection(1);
        query.setText("rav");
        button.performClick();
        // The title search for "rav" leaves Bravo as the only row, so this deletes Bravo.
        rows(activity).get(0).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        ((Spinner) activity.findViewById(R.id.sortSpinner)).setSelection(1);
        TestHost.idle();
        // Back on the full list sorted by name, Bravo stays gone.
        assertEquals("ACD", names(activity));
    }

    @Test
    public void rowButtonsActOnTheirFavoriteAndDeleteAfterConfirmation() throws Exception {
        add("Bravo", "2 Oak St", "Toronto", "30003", "Alberta", "Germany", 45.01);
        Place alpha = new Place();
        alpha.name = "Alpha"; alpha.street = "3 Pine St"; alpha.city = "Windsor"; alpha.postalCode = "N9A";
        alpha.province = "Ontario"; alpha.country = "Canada"; alpha.latitude = 45.005; alpha.longitude = -75.0;
        alpha.phone = "555-0100"; alpha.email = "a@example.com"; alpha.website = "example.com";
        // At 45.005 Alpha is about 0.56 km away, closer than Bravo, so it takes the first row.
        new FavoritesDataSource(app).addFavorite(alpha, false);
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Mail";
        // Makes the package manager resolve a mailto: ACTION_SENDTO intent, so the email button
        // finds an app to hand off to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        FavoritesActivity activity = openWithFix();
        View row = rows(activity).get(0);
        assertEquals("Alpha", text(row, R.id.textNameLabel));

        View details = row.findViewById(R.id.defaultDetailsLayout);
        assertEquals(View.GONE, details.getVisibility());
        row.findViewById(R.id.buttonCaret).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());

        row.findViewById(R.id.buttonSummary).performClick();
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(summary.getWindow().getDecorView(), R.id.content).contains("Phone: 555-0100"));

        row.findViewById(R.id.buttonMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is built from the address with spaces encoded as '+', so "3 Pine St"
        // becomes "3+Pine+St".
        assertTrue(map.getDataString().startsWith("geo:0,0?q=3+Pine+St"));
        row.findViewById(R.id.buttonCall).performClick();
        assertEquals(Uri.parse("tel:555-0100"), shadowOf(activity).getNextStartedActivity().getData());
        row.findViewById(R.id.buttonEmail).performClick();
        assertEquals("a@example.com", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row.findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // A chooser wrapper is unwrapped to reach the SEND intent inside it.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://maps.google.com/?q=3+Pine+St"));
        // a place whose address was never built, or whose fields changed since, shares its fields as they are
        alpha.street = "4 Pine St";
        // alpha is the local object, not the stored row, so toShareText must rebuild the address
        // and link from the changed street.
        assertTrue(alpha.toShareText().contains("Address: 4 Pine St Windsor Ontario, N9A Canada"));
        assertTrue(alpha.toShareText().contains("?q=4+Pine+St+Windsor+Ontario"));
        row.findViewById(R.id.buttonWeb).performClick();
        assertEquals(Uri.parse("http://example.com"), shadowOf(activity).getNextStartedActivity().getData());
        row.findViewById(R.id.buttonEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditFavoriteActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives the whole Place as a Serializable extra.
        assertEquals("Alpha", ((Place) edit.getSerializableExtra(AddEditFavoriteActivity.EXTRA_FAV_MODEL_KEY)).name);

        row.findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted before the dialog is confirmed, so the title still counts two.
        assertEquals("Favorites (2)", activity.getSupportActionBar().getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(1, new FavoritesDataSource(app).getFavoritesCount());
        assertEquals("Favorites (1)", activity.getSupportActionBar().getTitle().toString());
        assertEquals("B", names(activity));

        View left = rows(activity).get(0);
        left.findViewById(R.id.buttonCaret).performClick();
        left.findViewById(R.id.buttonCaret).performClick();
        // The two clicks open and close the details again. One second of main-looper time lets any
        // hide animation end before visibility is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, left.findViewById(R.id.defaultDetailsLayout).getVisibility());
    }

    @Test
    public void aRecycledRowShowsNoPhotoOfAnotherPlace() throws Exception {
        add("Bravo", "2 Oak St", "Toronto", "30003", "Alberta", "Germany", 45.02);
        Place alpha = new Place();
        alpha.name = "Alpha"; alpha.street = "3 Pine St"; alpha.latitude = 45.01; alpha.longitude = -75.0;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 120 by 120 JPEG, so the row has photo bytes it can decode and show.
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        alpha.photo = jpeg.toByteArray();
        new FavoritesDataSource(app).addFavorite(alpha, false);

        FavoritesActivity activity = openWithFix();
        View row = rows(activity).get(0);
        ImageView photo = row.findViewById(R.id.photoZone);
        assertTrue(photo.getDrawable() instanceof RoundedBitmapDrawable);
        // Alpha's row is recycled for Bravo, who has no photo
        RecyclerView list = activity.findViewById(R.id.listFeatures);
        // Binding Bravo (position 1) into the holder that showed Alpha reproduces recycling
        // without scrolling.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(row), 1);
        assertEquals("Bravo", text(row, R.id.textNameLabel));
        // The photo view must be cleared, or Bravo, who has no photo, would show Alpha's image.
        assertFalse(photo.getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void distanceUnitsEmptyListAndLookupErrors() throws Exception {
        FavoritesActivity empty = openWithFix();
        assertEquals("Favorites (0)", empty.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyLayout).getVisibility());
        // With no favorites, the empty layout shows and the sort spinner is hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.sortSpinner).getVisibility());

        // Miles per the setting; a place without a position gets no distance.
        setMiles(true);
        add("Alpha", "3 Pine St", "Windsor", "10001", "Ontario", "Canada", 45.02);
        add("Nowhere", "0 Null Rd", "Zero", "00000", "None", "Nil", 0);
        FavoritesActivity activity = openWithFix();
        List<View> rows = rows(activity);
        // Latitude 0 counts as no position: there is no bracketed distance, only the trailing
        // space after the country, and the row is listed first.
        assertEquals("0 Null Rd Zero None, 00000 Nil ", text(rows.get(0), R.id.textAddressLabel));
        // 0.02 degree of latitude is about 2.22 km, which is 1.38 miles.
        assertEquals("3 Pine St Windsor Ontario, 10001 Canada [*1.38 mi]", text(rows.get(1), R.id.textAddressLabel));

        // Address Lookup with no text, then with text the geocoder cannot find.
        shadowOf(activity).clickMenuItem(R.id.action_search_bar);
        ((Spinner) activity.findViewById(R.id.searchSpinner)).setSelection(7);
        // An empty query is refused with a toast before any geocoding.
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(app.getString(R.string.place_empty_query_error),
                text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
        ((EditText) activity.findViewById(R.id.searchText)).setText("Atlantis");
        activity.findViewById(R.id.searchButton).performClick();
        TestHost.idle();
        // The geocoder finds nothing for "Atlantis", so the address view reports the failure. The
        // list keeps both places, Nowhere first.
        assertEquals("Unable to find your address.", text(activity.getWindow().getDecorView(), R.id.address));
        assertEquals("NA", names(activity));
    }

    /** What a deleted favorite's log line describes: a private constant is left out, not a failure. */
    public static class Described {
        /**
         * Present only to be skipped: describeFields must pass over this private static final
         * field without failing.
         */
        private static final int KIND = 1;
        public String name = "Alpha";
    }

    @Test
    public void describingLeavesOutPrivateConstants() throws Exception {
        // Each reported field comes out as "name - value", and KIND does not appear at all.
        assertEquals(Arrays.asList("name - Alpha"), AppUtils.describeFields(new Described()));
    }
}
