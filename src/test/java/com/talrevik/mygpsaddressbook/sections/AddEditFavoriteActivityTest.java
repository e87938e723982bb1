/*
 * Drives AddEditFavoriteActivity through its form, Save button, menu and activity results, then
 * reads what was saved back through FavoritesDataSource. The nested Contacts provider, registered
 * in setUp under the contacts authority, answers name, phone and e-mail lookups. TestHost supplies
 * permissions, the geocoder shadow's addresses and location delivery to the screen's
 * LocationHandler fields. setUp and tearDown set MainActivity's static addContacts and emailType,
 * which persist between tests. Several tests switch the device offline so that saving keeps the
 * form as typed instead of geocoding it.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.places.FavoritesDataSource;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;
import app.util.BitmapUtils;

/** The Add / Edit favorite screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddEditFavoriteActivityTest {

    /** The contacts provider: contact 7 "Ann Lee", a mobile number, a home and a work e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Display names that count as already in Contacts; a name lookup whose first argument is
         * listed returns contact 7. The list is static, so setUp clears it.
         */
        static final List<String> names = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor;
            // Dispatches by URI: paths under /contacts are name lookups, and the exact phone and
            // e-mail URIs are data queries. Anything else, such as Phone.CONTENT_URI with an id
            // appended, is the row the picker returned.
            if (uri.getPath().startsWith("/contacts")) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                // args[0] is read without a check, so the activity's name lookup must pass
                // selection arguments.
                if (names.contains(args[0])) {
                    cursor.addRow(new Object[]{7, args[0]});
                }
            } else if (uri.equals(Phone.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[]{Phone.TYPE, Phone.NUMBER});
                // Every phone query gets the same mobile number, whatever contact it asks about.
                cursor.addRow(new Object[]{Phone.TYPE_MOBILE, "416-555-0199"});
            } else if (uri.equals(Email.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[]{Email.TYPE, Email.DATA});
                // Only contact 7 has e-mails, one Home and one Work, so MainActivity.emailType
                // picks which one is shown.
                if (args[0].equals("7")) {
                    cursor.addRow(new Object[]{Email.TYPE_HOME, "ann@home.example"});
                    cursor.addRow(new Object[]{Email.TYPE_WORK, "ann@work.example"});
                }
            } else { // the picked phone row; any contact but 7 has no e-mail
                cursor = new MatrixCursor(projection);
                // MatrixCursor needs one value per projected column, so this row fits only a
                // three-column projection, filled in the order id from the URI's last segment,
                // number, name.
                cursor.addRow(new Object[]{uri.getLastPathSegment(), "416-555-0199", "Ann Lee"});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider is usable; the write methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // phone() comes first: it closes and forgets the favorites database an earlier test left
        // behind.
        TestHost.phone();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.names.clear();
        MainActivity.addContacts = true;
        // Home e-mail by default; one test switches to Work.
        MainActivity.emailType = "Home";
    }

    @After
    public void tearDown() {
        MainActivity.emailType = "";
    }

    private static AddEditFavoriteActivity open(Place place) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditFavoriteActivity.class);
        // Without a Place the screen opens for adding; with one, passed under EXTRA_FAV_MODEL_KEY,
        // it opens to edit that favorite.
        if (place != null) {
            intent.putExtra(AddEditFavoriteActivity.EXTRA_FAV_MODEL_KEY, place);
        }
        return Robolectric.buildActivity(AddEditFavoriteActivity.class, intent).setup().get();
    }

    /** Types into the form (null keeps a field): name, Address, City, Province, Postal code, Country, Phone. */
    private static void type(Activity a, String... values) {
        int[] ids = {R.id.tv_alias, R.id.tv_address1, R.id.tv_address2, R.id.tv_address3,
                R.id.tv_address4, R.id.tv_address5, R.id.tv_address6};
        // Fewer values than ids leave the later fields untouched, so type(edit, "Old City Hall")
        // changes only the name; more than seven values would overrun ids.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((TextView) a.findViewById(ids[i])).setText(values[i]);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.btnAdd).performClick();
        // Idled after the click so the save's posted work, geocoding included, finishes before the
        // test reads the screen or the database.
        TestHost.idle();
    }

    private static List<Place> rows(Context context) {
        // All three filters are null; the tests treat the result as every saved favorite.
        return new FavoritesDataSource(context).searchFavorites(null, null, null);
    }

    private static String layoutToastText() {
        // Reads the text view of the custom toast layout; plain text toasts are read with
        // getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no active network is how these tests put the screen offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Clicks a menu item of the screen's own menu, which must show it. */
    private static void clickMenu(AddEditFavoriteActivity a, int id) {
        // The menu is built by the screen's own onCreateOptionsMenu, and the visibility assertion
        // stops the test from clicking an item the user could not see.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        a.onOptionsItemSelected(item);
    }

    private static Intent pickContact(AddEditFavoriteActivity a) {
        clickMenu(a, R.id.menu_details);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker asks for phone entries, so the result comes back as a phone row URI.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(Phone.CONTENT_TYPE, picker.getType());
        return picker;
    }

    private static void returnContact(AddEditFavoriteActivity a, Intent picker, String contactId) {
        // Phone.CONTENT_URI with the id appended reaches the fake provider's last branch, which
        // answers with that id.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, contactId)));
        TestHost.idle();
    }

    /** Online, the typed address is geocoded, the form filled and the favorite saved; edit updates it. */
    @Test
    public void addGeocodesAndSavesThenEditUpdates() {
        // Any lookup, forward or reverse, returns this one address.
        TestHost.GeocoderShadow.results.add(TestHost.address("100 Queen St W", "Toronto", "Ontario",
                "M5H 2N2", "Canada", 43.6535, -79.3839));
        AddEditFavoriteActivity a = open(null);
        // Typed in lower case with Province and Postal code blank; the geocoded address supplies
        // the saved values.
        type(a, "city hall", "100 queen st w", "toronto", "", "", "canada");
        save(a);

        assertEquals("Ontario", text(a, R.id.tv_address3));
        List<Place> saved = rows(a);
        assertEquals(1, saved.size());
        Place p = saved.get(0);
        // The name is not geocoded, yet "city hall" is saved as "City Hall".
        assertEquals("City Hall", p.name);
        assertEquals("100 Queen St W", p.street);
        assertEquals("Toronto", p.city);
        assertEquals("Ontario", p.province);
        assertEquals("M5H 2N2", p.postalCode);
        assertEquals("Canada", p.country);
        assertEquals(43.6535, p.latitude, 1e-9);
        // Once saved, the same screen is titled for editing.
        assertEquals("Edit Favorite", a.getSupportActionBar().getTitle().toString());

        // The saved favorite passed back in is shown, then updated rather than added again.
        AddEditFavoriteActivity edit = open(p);
        assertEquals("Edit Favorite", edit.getSupportActionBar().getTitle().toString());
        assertEquals("M5H 2N2", text(edit, R.id.tv_address4));
        type(edit, "Old City Hall");
        save(edit);
        saved = rows(edit);
        // Still one row: the edit updated the favorite instead of inserting another.
        assertEquals(1, saved.size());
        assertEquals("Old City Hall", saved.get(0).name);
        assertEquals("Ontario", saved.get(0).province);
    }

    /** Rules: Address, City and Country are needed; offline the form is saved as typed; a refused duplicate keeps the form. */
    @Test
    public void incompleteFormIsRefusedAndOfflineSavesAsTyped() {
        // Country is blank, so the save is refused and no row is written.
        AddEditFavoriteActivity a = open(null);
        type(a, "", "12 main st", "springfield", "", "", "");
        save(a);
        assertEquals("You need to have at least Address, City and Country to save", layoutToastText());
        assertEquals(0, rows(a).size());

        offline();
        // Offline, the typed words are only recased: "12 main st" becomes "12 Main St", "ny"
        // becomes "NY" and "us" becomes "Us". Latitude stays 0.0 since nothing was geocoded.
        type(a, "", "12 main st", "springfield", "ny", "10001", "us");
        save(a);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.nointernet_add_message)));
        List<Place> saved = rows(a);
        assertEquals(1, saved.size());
        assertEquals("12 Main St", saved.get(0).street);
        assertEquals("NY", saved.get(0).province);
        assertEquals("10001", saved.get(0).postalCode);
        assertEquals("Us", saved.get(0).country);
        assertEquals(0.0, saved.get(0).latitude, 0);

        // Offline: refresh only tells why.
        clickMenu(a, R.id.menu_refresh);
        assertEquals(a.getString(R.string.noLocationOrInternet), ShadowToast.getTextOfLatestToast());

        // Duplicates refused: the form is kept, and saves once the street is corrected.
        MainActivity.allowDuplicates = false;
        AddEditFavoriteActivity again = open(null);
        type(again, "", "12 main st", "springfield", "ny", "10001", "us");
        save(again);
        // The refusal names the street as it would be saved, not as it was typed.
        assertEquals("12 Main St already exists in your Favorites", layoutToastText());
        // null keeps the name; only the street changes, to one not yet saved.
        type(again, null, "14 main st");
        save(again);
        MainActivity.allowDuplicates = true;
        // Two rows: the earlier offline save and the corrected one.
        assertEquals(2, rows(again).size());
    }

    /** A picked image is kept as a JPEG thumbnail with the favorite and shown in the list; clear drops it. */
    @Test
    public void pickedPhotoIsSavedAndListedThenCleared() throws Exception {
        AddEditFavoriteActivity a = open(null);
        a.findViewById(R.id.pp_image).performClick();
        // Tapping the photo asks for any image through ACTION_GET_CONTENT.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A 300 by 200 red PNG, registered below as the content the resolver returns for the
        // picked URI.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        TestHost.idle();

        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.pp_image)).getDrawable()).getBitmap();
        // The width of 200 equals the picked image's height, so the 300 by 200 picture is shown
        // 200 wide.
        assertEquals(200, shown.getWidth()); // a landscape image is turned upright
        // Offline, so saving does not depend on a geocoder answer.
        offline();
        type(a, "", "12 main st", "springfield", "", "", "us");
        save(a);
        Place p = rows(a).get(0);
        // The first two bytes are the JPEG start-of-image marker, though a PNG was picked.
        assertEquals((byte) 0xFF, p.photo[0]);
        assertEquals((byte) 0xD8, p.photo[1]);

        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The list is handed a location, the same point used elsewhere in these tests, before its
        // first row is read.
        TestHost.deliverFix(TestHost.handlerOf(list, "mapController"), 43.6535, -79.3839);
        RecyclerView recycler = list.findViewById(R.id.listFeatures);
        ImageView photo = recycler.getChildAt(0).findViewById(R.id.photoZone);
        assertTrue(photo.getDrawable() instanceof RoundedBitmapDrawable);

        AddEditFavoriteActivity edit = open(p);
        edit.findViewById(R.id.btn_clear_profile).performClick();
        save(edit);
        assertNull(rows(edit).get(0).photo);
    }

    /** A picked image from a stream that reports nothing available, with 10 KB of metadata before the image. */
    @Test
    public void photoFromAStreamOfUnknownLengthIsDecodedAndClosed() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] body = jpeg.toByteArray();
        // Rebuilds the JPEG with a comment segment after its first two bytes: marker FF FE, then a
        // big-endian length of 0x2800 that counts its own two bytes. So 0x2800 - 2 = 10238 zero
        // bytes follow before the rest of the original.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(body, 0, 2);
        file.write(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x28, 0x00}); // a comment of 0x2800 bytes
        file.write(new byte[0x2800 - 2]);
        file.write(body, 2, body.length - 2);
        boolean[] closed = {false};
        // available() returning 0 gives no length hint, and close() records that the decoder
        // closed the stream.
        InputStream stream = new ByteArrayInputStream(file.toByteArray()) {
            @Override public synchronized int available() { return 0; }
            @Override public void close() { closed[0] = true; }
        };
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/external/images/media/43");
        shadowOf(app.getContentResolver()).registerInputStream(uri, stream);
        // Decoded within 256 by 256, the 300 by 200 image comes back 200 wide, as the picked PNG
        // did in the test above.
        assertEquals(200, BitmapUtils.decodeSampledUri(app, uri, 256, 256).getWidth());
        assertTrue(closed[0]);
    }

    /** A picked contact fills name, phone and the Home e-mail; saving offers it to Contacts. */
    @Test
    public void pickedContactFillsFormAndSaveOffersNewContact() {
        AddEditFavoriteActivity a = open(null);
        // Contact 7's name, mobile number and Home e-mail fill tv_alias, tv_address6 and tv_email.
        returnContact(a, pickContact(a), "7");
        assertEquals("Ann Lee", text(a, R.id.tv_alias));
        assertEquals("416-555-0199", text(a, R.id.tv_address6));
        assertEquals("ann@home.example", text(a, R.id.tv_email));

        offline();
        // null keeps the contact's name in the name field.
        type(a, null, "12 main st", "springfield", "", "", "us");
        save(a);
        assertEquals(1, rows(a).size());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        TextView content = offer.findViewById(R.id.content);
        assertEquals("Do you want to save \"Ann Lee\" to Contacts?", content.getText().toString());
        // Accepting the offer starts the Contacts insert screen rather than writing to the
        // provider.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        // The data rows are ordered: the phone number first, then the e-mail.
        assertEquals("416-555-0199", data.get(0).getAsString(Phone.NUMBER));
        assertEquals("ann@home.example", data.get(1).getAsString(Email.DATA));
    }

    /** Rules: contacts permission comes first; Work e-mail per setting; a known name is not offered; none kept from an earlier contact. */
    @Test
    public void contactPermissionFirstWorkEmailAndKnownNameNotOffered() {
        // READ_CONTACTS is denied, Work e-mail is chosen, and the contact's name is listed as
        // already known to the fake provider.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity.emailType = "Work";
        Contacts.names.add("Ann Lee");
        AddEditFavoriteActivity a = open(null);
        ShadowActivity shadow = shadowOf(a);

        clickMenu(a, R.id.menu_details);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The request shows up as a started permission activity, which must be taken off the queue
        // before the picker can be read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You need to allow App to access your device Contacts.", layoutToastText());
        // After a denial, no picker is started.
        assertNull(shadow.getNextStartedActivityForResult());

        clickMenu(a, R.id.menu_details);
        request = shadow.getLastRequestedPermission();
        // Discards the permission activity started by this second click, so the next started
        // intent is the picker.
        shadow.getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting and then reporting the result is what opens the picker.
        returnContact(a, shadow.getNextStartedActivityForResult().intent, "7");
        assertEquals("ann@work.example", text(a, R.id.tv_email));

        offline();
        type(a, null, "12 main st", "springfield", "", "", "us");
        int dialogs = ShadowDialog.getShownDialogs().size();
        save(a);
        assertEquals(1, rows(a).size());
        // No new dialog: the name was found in Contacts, so saving offers nothing.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        returnContact(a, pickContact(a), "8"); // no e-mail: none is kept from the contact before
        // The e-mail field is emptied, not left holding contact 7's Work address.
        assertEquals("", text(a, R.id.tv_email));
    }

    /** Refresh asks for a fix, reverse-geocodes it and fills the form without saving. */
    @Test
    public void refreshFillsFormFromLocationFix() throws Exception {
        TestHost.GeocoderShadow.results.add(TestHost.address("100 Queen St W", "Toronto", "Ontario",
                "M5H 2N2", "Canada", 43.6535, -79.3839));
        AddEditFavoriteActivity a = open(null);
        // Refresh asks the screen's locationTracker for a position; deliverFix then hands it one,
        // which the geocoder shadow reverse-geocodes.
        clickMenu(a, R.id.menu_refresh);
        TestHost.deliverFix(TestHost.handlerOf(a, "locationTracker"), 43.6535, -79.3839);

        // Each address field gets the matching part of the geocoded address: street, city,
        // province, postal code, country.
        assertEquals("100 Queen St W", text(a, R.id.tv_address1));
        assertEquals("Toronto", text(a, R.id.tv_address2));
        assertEquals("Ontario", text(a, R.id.tv_address3));
        assertEquals("M5H 2N2", text(a, R.id.tv_address4));
        assertEquals("Canada", text(a, R.id.tv_address5));
        assertEquals(0, rows(a).size());
    }
}
