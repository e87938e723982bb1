package com.talrevik.mygpsaddressbook.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The geocode service answers through the ResultReceiver its intent carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
public class FetchAddressIntentServiceTest {
    private static final String KEY = "com.example.mygpsaddressbook.";
    private int code;
    private Bundle result;

    /** Starts the service as startService would and waits for its answer. */
    private void fetch(Location location, String text) throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        Intent intent = new Intent().putExtra(KEY + "RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code = resultCode;
                result = data;
                answered.countDown();
            }
        }).putExtra(KEY + "LOCATION_DATA_EXTRA_LOC", location).putExtra(KEY + "LOCATION_DATA_EXTRA_STR", text);
        Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
        assertTrue(answered.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void fetchAddress_fromLocationAndFromText() throws Exception {
        TestHost.phone();
        Address found = TestHost.address("100 Main St", "Ottawa", "ON", "K1A 0B1", "Canada", 45.42, -75.69);
        TestHost.GeocoderShadow.results.add(found);
        Location here = new Location("gps");
        here.setLatitude(45.42);
        here.setLongitude(-75.69);
        fetch(here, null);
        assertEquals(0, code);
        assertEquals("100 Main St Ottawa, ON K1A 0B1, Canada", result.getString(KEY + "RESULT_DATA_KEY_ADDRESS_STR"));
        assertEquals(found, result.getParcelable(KEY + "RESULT_DATA_KEY_ADDRESS"));
        fetch(null, "100 Main St, Ottawa");
        assertEquals(0, code);
        assertEquals("Ottawa", ((Address) result.getParcelable(KEY + "RESULT_DATA_KEY_ADDRESS")).getLocality());

        found.setPostalCode(null); // an answer without a postal code writes no "null"
        fetch(here, null);
        assertEquals("100 Main St Ottawa, ON , Canada", result.getString(KEY + "RESULT_DATA_KEY_ADDRESS_STR"));
    }

    @Test
    public void fetchAddress_noDataOrNotFoundGivesOne() throws Exception {
        TestHost.phone();
        fetch(null, "");
        assertEquals(1, code);
        assertEquals("No location data provided", result.getString(KEY + "RESULT_DATA_KEY_ADDRESS_STR"));
        fetch(null, "Nowhere");
        assertEquals(1, code);
        assertEquals("Address not found", result.getString(KEY + "RESULT_DATA_KEY_ADDRESS_STR"));
        assertNull(result.getParcelable(KEY + "RESULT_DATA_KEY_ADDRESS"));
    }
}
