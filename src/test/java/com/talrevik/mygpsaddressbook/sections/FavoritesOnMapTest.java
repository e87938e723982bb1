/*
 * Runs the favorites map screen against a GoogleMap whose delegate, and the delegates of the
 * camera and icon factories, are dynamic proxies that log every call into shared static lists.
 * openMap resets those lists, seeds two favorites and the saved zoom, then drives the activity
 * through onMapReady and a first location fix. The tests then read back the recorded marker
 * options, icon calls and camera positions to check markers, zoom clamping, the action panel, the
 * search panel and geocoder searches. Marker proxies answer getPosition from the options list, so
 * calls and options must stay index-aligned with markers.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.places.FavoritesDataSource;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;

/** Favorites on a map, with a map stand-in that records what the screen asks of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
public class FavoritesOnMapTest {
    // {method name, args} sent to the map and the factories (static: the factories keep their first delegate)
    private static final List<Object[]> calls = new ArrayList<>();
    /**
     * MarkerOptions passed to each addMarker call, in call order; index i belongs to
     * markers.get(i).
     */
    private static final List<MarkerOptions> options = new ArrayList<>();
    /**
     * Marker delegate proxies created by addMarker, with ids "m0", "m1", … matching their index in
     * options.
     */
    private static final List<Object> markers = new ArrayList<>();

    /** A recording stand-in for one of the Maps SDK's delegate interfaces. */
    private Object stub(Class<?> type, String id) {
        // Builds a JDK proxy for the given interface; id is returned for String getters and, for
        // markers, selects which recorded options the proxy answers from.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            // Identity equality and hash are answered directly and kept out of calls, so maps and
            // sets holding proxies do not flood the log.
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            // Null args (no-argument methods) are logged as an empty array so readers can always
            // cast call[1] to Object[].
            calls.add(new Object[]{name, args == null ? new Object[0] : args});
            Class<?> r = m.getReturnType();
            // Fixed zoom bounds: openMap(25f) must end at 21 and openMap(1f) at 2.
            if (name.equals("getMinZoomLevel")) return 2f;
            if (name.equals("getMaxZoomLevel")) return 21f;
            // Records the options and returns a new marker proxy whose id is its index, e.g. the
            // third marker gets "m2".
            if (name.equals("addMarker")) {
                options.add((MarkerOptions) args[0]);
                markers.add(stub(r, "m" + markers.size()));
                return markers.get(markers.size() - 1);
            }
            if (r == String.class) return id;
            // Marker ids are "m" plus an index, so "m1" parses to 1 and returns
            // options.get(1).getPosition(); this only works for proxies made by addMarker.
            if (r == LatLng.class) return options.get(Integer.parseInt(id.substring(1))).getPosition();
            // Default zero value for any primitive return (0, 0f, false), read from a fresh
            // one-element array of that type.
            if (r.isPrimitive() && r != void.class) return Array.get(Array.newInstance(r, 1), 0);
            // Interface returns get a nested proxy with the same id so chained calls keep being
            // recorded; other object types get null.
            return r.isInterface() ? stub(r, id) : null;
        });
    }

    /**
     * First argument of the most recent call with this method name, or null if it was never
     * called.
     */
    private Object arg(String method) {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i)[0].equals(method)) return ((Object[]) calls.get(i)[1])[0];
        return null;
    }

    /**
     * Wraps the latest marker with this title in a real Marker built from its delegate proxy, as
     * the map would hand it to click listeners; fails the test if none.
     */
    private Marker markerTitled(String title) throws Exception {
        for (int i = options.size() - 1; i >= 0; i--)
            if (title.equals(options.get(i).getTitle()))
                return (Marker) Marker.class.getConstructors()[0].newInstance(markers.get(i));
        throw new AssertionError("no marker " + title);
    }

    /**
     * Resets shared state and opens the map screen with exactly two favorites: Home at 45.0 with
     * phone and photo, Work at 45.01 with email only.
     */
    private FavoritesOnMap openMap(float savedZoom) throws Exception {
        TestHost.phone();
        calls.clear();
        options.clear();
        markers.clear();
        // Play services would set up these factories
        for (Class<?> c : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class})
            for (Method m : c.getMethods())
                if (m.getName().equals("zza") && m.getParameterCount() == 1)
                    m.invoke(null, stub(m.getParameterTypes()[0], "factory"));
        // Static settings on MainActivity outlive each test, so the zoom and kilometre unit are
        // set every time.
        MainActivity.mapZoomLevel = savedZoom;
        MainActivity.distanceUnit = "km";
        MainActivity.metersPerDistanceUnit = 1000f;
        FavoritesDataSource store = new FavoritesDataSource(RuntimeEnvironment.getApplication());
        // Empties the favorites table so earlier tests cannot add markers.
        FavoritesDatabaseHelper.database.delete("TBL_FAV_ADDRESSES", null, null);
        Place home = place("Home", "100 Main St", 45.0, "613-555-0100", null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 120×120 JPEG gives Home a photo, so its marker gets a bitmap icon while Work
        // falls back to the default drawable.
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        home.photo = jpeg.toByteArray();
        store.addFavorite(home, false);
        store.addFavorite(place("Work", "200 King St", 45.01, null, "work@example.com"), false);
        // The map is handed over only after setup, then a fix at 45.0, -75.0 puts the user on
        // Home, 0.01 degree south of Work.
        FavoritesOnMap activity = Robolectric.buildActivity(FavoritesOnMap.class).setup().get();
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) stub(IGoogleMapDelegate.class, "map")));
        TestHost.deliverFix(TestHost.handlerOf(activity, "locationHandler"), 45.0, -75.0);
        return activity;
    }

    /**
     * Every place shares longitude -75.0 and city Ottawa, so distances depend on latitude alone.
     */
    private static Place place(String name, String street, double lat, String phone, String email) {
        Place p = new Place();
        p.name = name;
        p.street = street;
        p.city = "Ottawa";
        p.country = "Canada";
        p.latitude = lat;
        p.longitude = -75.0;
        p.phone = phone;
        p.email = email;
        return p;
    }

    @Test
    public void favoritesOnMap_markersTapSearchAndZoom() throws Exception {
        FavoritesOnMap activity = openMap(25f);

        // a marker per favorite: title, snippet, photo icon or the default icon
        assertEquals("100 Main St - 613-555-0100", optionsOf("Home").getSnippet());
        assertEquals("200 King St", optionsOf("Work").getSnippet());
        boolean photoIcon = false, defaultIcon = false;
        // Scans every logged call for a single Bitmap argument (photo icon) or the default
        // drawable id (fallback icon).
        for (Object[] call : calls) {
            Object[] a = (Object[]) call[1];
            if (a.length == 1 && a[0] instanceof Bitmap) photoIcon = true;
            if (a.length == 1 && Integer.valueOf(R.drawable.ic_favorite_round_48dp).equals(a[0])) defaultIcon = true;
        }
        assertTrue(photoIcon && defaultIcon);
        assertEquals("Total Addresses: 2", ShadowToast.getTextOfLatestToast());
        // the saved zoom 25 is clamped to the map's maximum and kept
        assertEquals(21f, MainActivity.mapZoomLevel, 0f);

        // marker tap opens the action panel with the buttons the place can use
        View panel = activity.findViewById(R.id.infoPanel);
        assertEquals(View.GONE, panel.getVisibility());
        // Work has an email but no phone, so only the email button shows.
        activity.onMarkerClick(markerTitled("Work"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDialPhoneNumber).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnViewEmail).getVisibility());
        // the summary shows the distance from here (0.01 degree of latitude)
        activity.findViewById(R.id.btnViewAddressInfo).performClick();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // 0.01 degree of latitude is about 111.2 km × 0.01 ≈ 1.11 km.
        assertTrue(content.getText().toString(), content.getText().toString().contains("[*1.11 km]"));
        // the info window moves the camera there at the clamped zoom
        activity.onInfoWindowClick(markerTitled("Work"));
        // The camera update keeps the clamped zoom of 21 rather than the saved 25.
        assertEquals(21f, ((CameraPosition) arg("newCameraPosition")).zoom, 0f);

        // the toggle shows and hides the search panel
        View search = activity.findViewById(R.id.search_panel_inner);
        View toggle = activity.findViewById(R.id.btnToggleSearchPanel);
        toggle.performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        toggle.performClick();
        assertEquals(View.GONE, search.getVisibility());
        // A third click leaves the search panel open for the address search below.
        toggle.performClick();

        // searching an address moves the camera there
        TestHost.GeocoderShadow.results.add(TestHost.address("111 Wellington St", "Ottawa", "ON", "K1A 0A9", "Canada", 45.4236, -75.7009));
        ((EditText) activity.findViewById(R.id.editSearchAddress)).setText("111 Wellington St, Ottawa");
        activity.findViewById(R.id.btnSearch).performClick();
        TestHost.idle();
        CameraPosition moved = (CameraPosition) arg("newCameraPosition");
        assertEquals(45.4236, moved.target.latitude, 1e-6);
        assertEquals(12.5f, moved.zoom, 0f);
    }

    @Test
    public void mapRules_lowZoomOtherMarkerMissedSearch() throws Exception {
        // A saved zoom of 1 sits below the proxy's minimum of 2.
        FavoritesOnMap activity = openMap(1f);
        assertEquals(2f, MainActivity.mapZoomLevel, 0f); // raised to the map's minimum
        // the current-location marker is no favorite: no action panel
        activity.onMarkerClick(markerTitled("This is your approximate location."));
        assertEquals(View.GONE, activity.findViewById(R.id.infoPanel).getVisibility());
        // an address the geocoder cannot find is reported
        ((EditText) activity.findViewById(R.id.editSearchAddress)).setText("Nowhere");
        activity.findViewById(R.id.btnSearch).performClick();
        TestHost.idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertTrue(toast.getText().toString().startsWith("The address you entered couldn't be located"));

        // the next fix reloads the markers, which clears the map: the current-location marker is added anew
        TestHost.deliverFix(TestHost.handlerOf(activity, "locationHandler"), 45.02, -75.0);
        // Walks back from the end to the latest clear call; it throws if clear was never logged,
        // which also fails the test.
        int cleared = calls.size();
        while (!calls.get(--cleared)[0].equals("clear")) ;
        assertTrue(calls.subList(cleared, calls.size()).stream().anyMatch(c -> c[0].equals("addMarker")
                && "This is your approximate location.".equals(((MarkerOptions) ((Object[]) c[1])[0]).getTitle())));
    }

    /**
     * First recorded options with this title; fails the test if there are none.
     */
    private MarkerOptions optionsOf(String title) {
        for (MarkerOptions o : options) if (title.equals(o.getTitle())) return o;
        throw new AssertionError("no marker " + title);
    }
}
