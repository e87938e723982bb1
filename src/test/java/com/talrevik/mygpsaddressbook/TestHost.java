package com.talrevik.mygpsaddressbook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.location.LocationHandler;
import app.places.FavoritesDatabaseHelper;

/**
 * Plays the host's part where the app meets it: permissions, GPS, the geocoder (as a Robolectric
 * shadow) and the fused location fixes that Google Play services would hand to LocationHandler.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Grants the runtime permissions, turns GPS on, runs AsyncTasks on the calling thread and
     * drops the favorites database that an earlier test's application left in the static helper.
     */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        if (FavoritesDatabaseHelper.database != null) {
            FavoritesDatabaseHelper.database.close();
        }
        FavoritesDatabaseHelper.database = null;
        try {
            Field instance = FavoritesDatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GeocoderShadow.results.clear();
        return app;
    }

    /** A fix handed to the LocationCallback that the handler registered, as Play services would. */
    public static void deliverFix(LocationHandler handler, double latitude, double longitude) throws Exception {
        Field field = LocationHandler.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        ((LocationCallback) field.get(handler)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
        idle();
    }

    public static LocationHandler handlerOf(Object activity, String fieldName) throws Exception {
        Field field = activity.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return (LocationHandler) field.get(activity);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An address as the geocoder gives it. */
    public static Address address(String line, String city, String province, String postalCode,
                                  String country, double latitude, double longitude) {
        Address address = new Address(Locale.CANADA);
        address.setAddressLine(0, line + ", " + city + ", " + province + " " + postalCode + ", " + country);
        String[] street = line.split(" ", 2);
        address.setSubThoroughfare(street[0]);
        address.setThoroughfare(street.length > 1 ? street[1] : "");
        address.setLocality(city);
        address.setAdminArea(province);
        address.setPostalCode(postalCode);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The geocoder: answers each lookup with the addresses the test gave it. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        public static final List<Address> results = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(results);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>(results);
        }
    }
}
