/*
 * Sends every saved favorite to a nearby phone over NFC. onCreate registers the activity as its
 * own push-message callback, and the system then calls createNdefMessage to build the message.
 * That method flattens each favorite into one row of thirteen fields and packs all rows into a
 * single text/plain record. The receiver splits the record by position, so field order here and in
 * the reader must match.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.nfc.NfcActivity;
import app.places.FavoritesDataSource;
import app.places.Place;
import app.util.AppUtils;

/**
 * Sends the stored favorites to another phone as one text/plain NDEF record: rows joined by
 * "#ROW#", fields joined by "#COLUMN#" in the order BeamActivity.parseAddress reads them.
 */
public class NfcSendActivity extends NfcActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NfcAdapter.getDefaultAdapter(this).setNdefPushMessageCallback(this, this);
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        List<String> rows = new ArrayList<>();
        // The search result is cast unchecked to List<Place>.
        for (Place p : (List<Place>) new FavoritesDataSource(this).searchFavorites(null, null, null)) {
            // Text fields go through AppUtils.trimToEmpty. The id, latitude, longitude and
            // altitude are joined as they are.
            rows.add(TextUtils.join("#COLUMN#", new Object[]{p.id, AppUtils.trimToEmpty(p.name),
                    AppUtils.trimToEmpty(p.street), AppUtils.trimToEmpty(p.city),
                    AppUtils.trimToEmpty(p.postalCode), AppUtils.trimToEmpty(p.province),
                    AppUtils.trimToEmpty(p.country), p.latitude, p.longitude, p.altitude,
                    AppUtils.trimToEmpty(p.website), AppUtils.trimToEmpty(p.phone), AppUtils.trimToEmpty(p.email)}));
        }
        // getBytes() with no charset uses the platform default. With no favorites, the join yields
        // an empty payload.
        return new NdefMessage(NdefRecord.createMime("text/plain", TextUtils.join("#ROW#", rows).getBytes()));
    }
}
