/*
 * Tests NFC transfer of favorites in both directions under Robolectric's NFC shadows. setUp
 * declares NFC hardware present and enabled; NfcSendActivity registers itself as the push-message
 * callback, and its message is fed into BeamActivity through an ACTION_NDEF_DISCOVERED intent
 * built by receive. The tests check the main menu's NFC action, a full round trip of two
 * favorites, the handling of a row with too few columns, and the menu's behaviour when NFC is off.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;

import app.places.FavoritesDataSource;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;

/** Receive by NFC (BeamActivity) and send by NFC (main menu action_nfc, NfcSendActivity). */
@RunWith(RobolectricTestRunner.class)
public class NfcBeamTest {

    /**
     * Application from TestHost.phone, reset for each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Both the package feature and the shadow adapter must report NFC, and the adapter must be
        // enabled, or the menu shows its turn-on dialog instead.
        app = TestHost.phone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /**
     * Fills every field but email, which stays null, to check which values survive transfer.
     */
    private static Place place(String name, String street, double lat, double lon) {
        Place p = new Place();
        p.name = name;
        p.street = street;
        p.city = "Ottawa";
        p.postalCode = "K1A 0A6";
        p.province = "Ontario";
        p.country = "Canada";
        p.latitude = lat;
        p.longitude = lon;
        p.altitude = 70.5;
        p.phone = "613-555-0100";
        return p;
    }

    /**
     * Delivers one NDEF message in the intent and runs the receiver through create, start and
     * resume.
     */
    private ActivityController<BeamActivity> receive(NdefMessage message) {
        Intent intent = new Intent(app, BeamActivity.class).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        return Robolectric.buildActivity(BeamActivity.class, intent).setup();
    }

    @Test
    public void mainMenuNfcStartsTheSenderWhenNfcIsOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_nfc);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NfcSendActivity.class.getName(), started.getComponent().getClassName());

        NfcSendActivity sender = Robolectric.buildActivity(NfcSendActivity.class, started).setup().get();
        // The sender must be the adapter's push callback, or no message would be built on contact.
        assertSame(sender, shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback());
    }

    @Test
    public void favoritesSentArriveWholeInAnotherInstance() {
        FavoritesDataSource favorites = new FavoritesDataSource(app);
        favorites.addFavorite(place("Hill", "111 Wellington St", 45.4236, -75.7009), false);
        favorites.addFavorite(place("Museum", "240 McLeod St", 45.4128, -75.6883), false);

        NfcSendActivity sender = Robolectric.buildActivity(NfcSendActivity.class).setup().get();
        NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(sender))
                .getNdefPushMessageCallback().createNdefMessage(null);
        assertEquals("text/plain", new String(message.getRecords()[0].getType()));

        // Another app instance: its favorites start empty.
        for (Place p : (List<Place>) favorites.searchFavorites(null, null, null)) {
            favorites.removeFavorite(String.valueOf(p.id));
        }
        assertEquals(0, favorites.getFavoritesCount());

        BeamActivity beam = receive(message).get();
        ListView list = beam.findViewById(R.id.beamListView);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textAddressLabel);
        // Row 0 shows Museum; the label joins street, city and province, then postal code after a
        // comma, then country.
        assertEquals("240 McLeod St Ottawa Ontario, K1A 0A6 Canada", row.getText().toString());
        assertEquals("Following addresses will be transferred to your phone",
                ((TextView) beam.findViewById(R.id.status)).getText().toString());

        List<Place> saved = favorites.searchFavorites(null, null, null);
        assertEquals(2, saved.size());
        Place hill = saved.get(0);
        assertEquals("Hill", hill.name);
        assertEquals("111 Wellington St", hill.street);
        assertEquals("Canada", hill.country);
        assertEquals(45.4236, hill.latitude, 1e-9);
        assertEquals(-75.7009, hill.longitude, 1e-9);
        assertEquals(70.5, hill.altitude, 1e-9);
        assertEquals("613-555-0100", hill.phone);
        // The null email arrives as an empty string after the round trip.
        assertEquals("", hill.email);
    }

    @Test
    public void shortRowsAreSkippedAndNfcOffStartsNothing() {
        // Rows are joined by "#ROW#" and fields by "#COLUMN#", id first; shortRow has one column
        // fewer than whole.
        String whole = "7#COLUMN#Home#COLUMN#12 Main St#COLUMN#Ottawa#COLUMN#K1A#COLUMN#Ontario#COLUMN#Canada"
                + "#COLUMN#45.1#COLUMN#-75.2#COLUMN#0#COLUMN##COLUMN##COLUMN#";
        String shortRow = "8#COLUMN#Work#COLUMN#9 Bank St#COLUMN#Ottawa#COLUMN#K1A#COLUMN#Ontario#COLUMN#Canada"
                + "#COLUMN#45.3#COLUMN#-75.4#COLUMN#0#COLUMN##COLUMN#";
        // Pausing and resuming with the same intent must not import the message again.
        receive(new NdefMessage(NdefRecord.createMime("text/plain", (whole + "#ROW#" + shortRow).getBytes())))
                .pause().resume(); // resumed again with no new message: nothing is added twice
        List<Place> saved = new FavoritesDataSource(app).searchFavorites(null, null, null);
        // Only the complete row was saved; the short one was skipped without failing the import.
        assertEquals(1, saved.size());
        assertEquals("12 Main St", saved.get(0).street);
        assertEquals(-75.2, saved.get(0).longitude, 1e-9);

        // NFC off: the menu asks to turn it on and starts no sender.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_nfc);
        // With NFC disabled no activity starts; a dialog asking to enable it is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
