/*
 * Receives addresses beamed over NFC and saves them as favorites. While the activity is resumed it
 * registers NFC foreground dispatch, so a text/plain NDEF message comes back to it through
 * onNewIntent. onResume then takes the first record of the first message, splits its payload into
 * rows and columns with parseData and parseAddress, lists the places and adds each one to the
 * favorites database. When debug data is enabled, it is parsed and listed at creation.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;

import app.places.FavoritesDataSource;
import app.places.Place;
import app.places.PlaceListAdapter;

import app.util.AppLog;
import app.util.ToastHelper;

public class BeamActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    private ListView listView;
    private Context context;
    private TextView statusText;
    private PlaceListAdapter adapter;
    private NfcAdapter nfcAdapter;
    private FavoritesDataSource favoritesDb;
    /**
     * Targets this same activity with SINGLE_TOP, so dispatched NFC intents arrive in onNewIntent
     * instead of starting a new instance.
     */
    PendingIntent pendingIntent;
    IntentFilter[] ndefFilters;
    IntentFilter[] tagFilters;
    private String rawData;
    private List addresses;

    /**
     * Disables foreground dispatch. This method should always be called when
     * the Activity is getting paused.
     */
    private void disableForegroundDispatch() {
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Enables foreground dispatch. This method should always be called when the
     * Activity is getting resumed.
     */
    private void enableForegroundDispatch() {
        // Only messages matching ndefFilters, NDEF with type text/plain, are dispatched; the tech
        // list is null.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, ndefFilters, null);

    }

    private void parseData(String rawData){
        // Empty input returns without touching addresses, so any earlier list stays.
        if (rawData == null || rawData.equals("")) {
            return;
        }

        addresses = new ArrayList();
        this.rawData = rawData;
        // Wire format: rows are split on #ROW#, columns on #COLUMN#.
        String rows[] = rawData.split("#ROW#");

        for (int i = 0; i < rows.length; i++) {
            // The -1 limit keeps trailing empty strings: a row ending in #COLUMN# with no email
            // still gives 13 columns, not 12, so the length check below does not drop it.
            String columns[] = rows[i].split("#COLUMN#", -1);
            // Rows with fewer than 13 columns are skipped; columns beyond 13 are ignored.
            if (columns.length < 13) {
                continue;
            }
            try {
                // A bad number in one row skips only that row.
                addresses.add(parseAddress(columns));
            } catch (NumberFormatException e) {
                AppLog.logException(TAG, "parseData", e);
            }
        }
    }

    public Place parseAddress(String[] values) {
        Place place = new Place();
        // values[0] is not read; the id is not taken from the sending phone.

        place.name = (values[1] == null || values[1].equals("")) ? "" : values[1];
        place.street = (values[2] == null || values[2].equals("")) ? "" : values[2];
        place.city = (values[3] == null || values[3].equals("")) ? "" : values[3];
        place.postalCode = (values[4] == null || values[4].equals("")) ? "" : values[4];
        place.province = (values[5] == null || values[5].equals("")) ? "" : values[5];
        place.country = (values[6] == null || values[6].equals("")) ? "" : values[6];
        // Empty coordinates become 0; non-numeric text throws NumberFormatException back to
        // parseData. Columns map as 1 name, 2 street, 3 city, 4 postal code, 5 province, 6
        // country, 7 to 9 latitude, longitude and altitude, 10 website, 11 phone, 12 email.
        place.latitude = (values[7] == null || values[7].equals("")) ? 0 : Double.parseDouble(values[7]);
        place.longitude = (values[8] == null || values[8].equals("")) ? 0 : Double.parseDouble(values[8]);
        place.altitude = (values[9] == null || values[9].equals("")) ? 0 : Double.parseDouble(values[9]);
        place.website = (values[10] == null || values[10].equals("")) ? "" : values[10];
        place.phone = (values[11] == null || values[11].equals("")) ? "" : values[11];
        place.email = (values[12] == null || values[12].equals("")) ? "" : values[12];
        // Called only after every field is filled.
        place.buildAddress();

        return place;
    }

    /**
     * Parses the NDEF messages from the intent.
     */
    NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        NdefMessage[] msgs = null;
        String action = intent.getAction();
        // Tag and NDEF discovery both carry messages; any other action returns null.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // Unknown tag type
                byte[] empty = new byte[]{};
                // When no messages are attached, one message with a single empty TNF_UNKNOWN
                // record is returned, so these two actions always give at least one message.
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }

            return msgs;
        }

        return null;
    }

    public void handleMessage(NdefMessage message) {
        // Only the first record's payload is read, decoded with the platform default charset.
        parseData(new String(message.getRecords()[0].getPayload()));
        if (addresses == null || addresses.size() <= 0) {
            return;
        }


        // The list is shown first, and then every parsed place is added to favorites.
        adapter = new PlaceListAdapter(this, addresses);

        listView.setAdapter(adapter);
        for (int i = 0; i < addresses.size(); i++) {
            Place place = (Place) addresses.get(i);

            favoritesDb.addFavorite(place, false);
        }

        ToastHelper.showLayoutToast(context, "Addresses have been received");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.activity_beam);
            listView = findViewById(R.id.beamListView);
            statusText = findViewById(R.id.status);

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
            IntentFilter ndef = new IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED);

            // Matches only NDEF messages whose MIME type is text/plain.
            ndef.addDataType("text/plain");

            ndefFilters = new IntentFilter[]{
                    ndef,
            };

            tagFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

            // Debug data is parsed and listed as if it had been received, but it is not saved,
            // since favoritesDb is not created yet.
            if (FavoritesActivity.debugEnabled) {
                parseData(FavoritesActivity.debugLog.toString());
            }

            // Debug data is listed only if it produced at least one place.
            if (addresses != null && addresses.size() > 0) {
                adapter = new PlaceListAdapter(this, addresses);
                listView.setAdapter(adapter);
            }

            favoritesDb = new FavoritesDataSource(context);
        } catch (Exception e) {
            AppLog.logException(TAG, "onCreate", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that the onResume Android calls next can handle it.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, while the activity is still in the
        // foreground.
        disableForegroundDispatch();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only NDEF discovery is handled here; msgs[0] exists for that action because
        // getNdefMessages returns at least one message.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
        {
            statusText.setText("Following addresses will be transferred to your phone");
            NdefMessage[] msgs = getNdefMessages(getIntent());
            handleMessage(msgs[0]);
            // Handled once: a later resume without a new message saves nothing again.
            setIntent(new Intent(this, getClass()));
        }

        // Dispatch is turned on at every resume, including the first, so beams arrive while this
        // screen is showing.
        enableForegroundDispatch();
        super.onResume();
    }
}
