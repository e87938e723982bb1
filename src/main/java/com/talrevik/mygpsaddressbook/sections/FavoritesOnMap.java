/*
 * Shows the stored favorite places as markers on a Google Map, with a fading panel of action
 * buttons for the tapped place, a search panel that geocodes typed text, and a bouncing marker for
 * the current or searched position. onCreate wires the views and a lifecycle-observing
 * LocationHandler. onResume runs updateLocationTracking; onServicesInitialized then requests the
 * map, and onMapReady runs configureMap, which draws the markers. Each location update reloads all
 * markers and recenters the camera. The markers list links each drawn marker's id to its Place, so
 * a marker tap can set selectedAddress, which the panel buttons then act on.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.action.ItemAction;
import app.listener.LocationListener;
import app.listener.MenuListener;
import app.location.LocationHandler;
import app.places.FavoritesDataSource;
import app.places.Place;
import app.util.AddressActionHandler;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.IntentFactory;
import app.util.MenuVisibility;
import app.util.PermissionUtils;
import app.util.ToastHelper;

public class FavoritesOnMap extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,
        View.OnClickListener, LocationListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, MenuListener {
    /**
     * Static, so it is shared by every instance of this activity. onMarkerClick sets it and the
     * panel buttons in onClick read it; it is null until a marker is tapped, and null when the
     * tapped marker isn't one of the favorites.
     */
    private static Place selectedAddress;
    private final String tag = getClass().getSimpleName();
    private GoogleMap map;
    /**
     * Holds the Place list from the most recent reload in addMarkersToMap.
     */
    private List addresses;
    private LinearLayout infoPanel, searchPanel;
    private ImageButton callButton, webButton, emailButton, togglePanelButton;
    private Context context;
    private FavoritesDataSource addressStore;
    /**
     * Created lazily by showCurrentLocation and reused afterwards; set back to null whenever the
     * map is cleared.
     */
    private Marker currentLocationMarker;
    /**
     * The saved zoom after configureMap clamps it to the map's range; onInfoWindowClick zooms to
     * it.
     */
    private float zoomLevel;
    private AddressActionHandler actionHandler;
    private String searchQuery;
    private EditText searchInput;
    private LocationHandler locationHandler;
    /**
     * One entry per stored place, rebuilt on every reload; markerId is filled in only after the
     * marker is drawn.
     */
    private List<FavoriteMarker> markers = new ArrayList<>();
    /**
     * Distances are measured from this point. It comes from the location handler and also from the
     * last info-window tap, until the next location update replaces it.
     */
    private LatLng currentLatLng;

    /**
     * Works in two passes. The first pass builds a FavoriteMarker for each place, with its
     * distance. The second draws each one and records the id the map assigns, so that
     * findAddressForMarker can match later taps. Any exception stops the whole reload, leaving
     * only the markers drawn so far.
     */
    private void addMarkersToMap() {
        try {
            AppLog.logInfo(tag, "addMarkersToMap", "Adding Markers to Map for Position - " + currentLatLng);
            map.clear();
            // clear() removed the current-location marker too; showCurrentLocation adds a new one.
            currentLocationMarker = null;
            Marker drawnMarker;
            addresses = addressStore.searchFavorites(null, null, null);
            markers = new ArrayList<>();
            float distance;
            for (Place address : (List<Place>) addresses) {
                // distance from the current position, in the selected unit
                if ((address.latitude != 0 && address.longitude != 0) && currentLatLng != null) {
                    // distanceBetween puts the distance in meters into results[0], and bearings
                    // into the later slots when the array has room for them.
                    float[] results = new float[3];
                    Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, address.latitude, address.longitude, results);
                    // E.g. 2500 m gives 2.5 with kilometers (1000 m per unit) or about 1.55 with
                    // miles (1609.34 m per unit). The place is skipped if it has a zero latitude
                    // or longitude, or if no current position is known yet.
                    distance = results[0] / MainActivity.metersPerDistanceUnit;
                    address.distance = distance;
                    address.buildDistance();
                }
                // The id passes through String.valueOf and Integer.parseInt, so a value
                // above 2147483647 throws and ends the whole reload. The snippet is the street,
                // plus " - phone" when a phone is set.
                FavoriteMarker marker = new FavoriteMarker(Integer.parseInt(String.valueOf(address.id)), new LatLng(address.latitude, address.longitude), address.name,
                        address.street + (AppUtils.isBlank(address.phone) ? "" : " - " + address.phone), address);
                markers.add(marker);
            }
            for (FavoriteMarker marker : markers) {
                drawnMarker = map.addMarker(new MarkerOptions().position(marker.getPosition())
                        .title(marker.getTitle())
                        .snippet(marker.getSnippet()));
                // The map's own marker id is the only link between a tapped Marker and its Place.
                marker.setMarkerId(drawnMarker.getId());
                setMarkerFavIcon(marker.getAddress(), drawnMarker);
            }
            ToastHelper.showToast(context, "Total Addresses: " + markers.size());
        } catch (Exception e) {
            AppLog.logException(tag, "addMarkersToMap", e);
        }
    }


    /**
     * Each call resets alpha to 0.9 and starts a 10-second fade toward 0.5; the end action then
     * hides the panel. A tap or button press therefore keeps the panel on screen for another ten
     * seconds.
     */
    private void showInfoPanel() {
        if (infoPanel.isShown()) infoPanel.clearAnimation();
        infoPanel.setVisibility(View.VISIBLE);
        // assure initial state
        infoPanel.setAlpha(0.9f);
        //animate
        infoPanel.animate().alpha(0.5f).setDuration(10000).withEndAction(new Runnable() {
            @Override
            public void run() {
                infoPanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Linear scan comparing marker id strings without regard to case. It returns null for any
     * marker not built by addMarkersToMap, such as the current-location marker.
     */
    private Place findAddressForMarker(Marker inputMarker) {
        for (FavoriteMarker marker : markers) {
            if (inputMarker.getId().equalsIgnoreCase(marker.markerId))
                return marker.getAddress();
        }
        return null;
    }

    /**
     * Moves the camera to the current location and reloads the markers.
     */
    private void initializeCurrentLocation() {
        try {
            // Does nothing before onCreate has created the handler.
            if (locationHandler != null) {
                currentLatLng = locationHandler.getCurrentLatLng();
                // Markers are reloaded before the location marker is placed, because the reload
                // clears the map and nulls currentLocationMarker; showCurrentLocation then creates
                // a fresh one.
                addMarkersToMap();
                // Always zoom 14 here; the saved zoomLevel is not used.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14));
                showCurrentLocation(currentLatLng, null);
            }
        } catch (Exception e) {
            AppLog.logException(tag, "initializeCurrentLocation", e);
        }
    }

    /**
     * Decision table. If permission was not denied and the services are uninitialized or
     * permission is missing, it initializes. Otherwise, with tracking on and no updates running,
     * it starts updates and returns. With tracking off and updates running, it stops them,
     * requests the last location and returns. Every other case, including tracking on with updates
     * already running or a denied permission, only requests the last location.
     */
    private void updateLocationTracking() {
        // services not initialized or no location permission: initialize the location services
        if ((!locationHandler.permissionDenied) &&
                (!locationHandler.servicesInitialized ||
                        !PermissionUtils.hasLocationPermission(context))) {
            locationHandler.initializeLocationServices();
        } else {
            if (MainActivity.trackingEnabled) {
                // START THE UPDATES
                if (!locationHandler.updatesRunning) {
                    locationHandler.startLocationUpdates();
                    return;
                }
            }
            if (!MainActivity.trackingEnabled) {
                // STOP THE UPDATES
                if (locationHandler.updatesRunning) {
                    locationHandler.stopLocationUpdates();
                    //load the last known location
                    locationHandler.requestLastLocation();
                    return;
                }
            }
            // load the last known location
            locationHandler.requestLastLocation();
        }
    }

    /**
     * Runs 5 seconds after showCurrentLocation and hides whatever marker the field holds at that
     * moment.
     */
    private void hideLocationMarker() {
        currentLocationMarker.setVisible(false);
    }

    /**
     * Without a platform Geocoder it only shows a toast. Otherwise it hands searchQuery to
     * locationHandler, and onAddressResolved handles the Address or null that comes back.
     */
    private void geocodeSearchText() {
        if (!Geocoder.isPresent()) {
            ToastHelper.showToast(context, getString(R.string.no_geocoder_available));
            return;
        }
        locationHandler.geocodeAddress(searchQuery);
    }

    @Override
    public void showMessage(String message) {

    }

    /**
     * Decodes the stored photo sampled to about 100 px, then scales it to exactly 100×100 without
     * keeping the aspect ratio. It adds a border and sets photoDecoded. The default heart icon is
     * used when there is no photo, when decoding returns null, or when any step throws.
     */
    private void setMarkerFavIcon(Place address, Marker marker) {
        try {
            if (address.photo != null && address.photo.length > 0) {
                int iconSize = 100;
                Bitmap img = BitmapUtils.decodeSampledBytes(address.photo, iconSize, iconSize);
                if (img != null) {
                    Bitmap smallMarker = Bitmap.createScaledBitmap(img, iconSize, iconSize, false);
                    Bitmap borderedIcon = BitmapUtils.createBorderedBitmap(context, smallMarker, 10, 5, R.color.textColorLight);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(borderedIcon));
                    address.photoDecoded = true;
                    return;
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_favorite_round_48dp)); // default marker icon
        } catch (Exception e) {
            AppLog.logException(tag, "setMarkerFavIcon", e);
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_favorite_round_48dp)); // default marker icon
        }
    }

    private void configureMap() {
        map.getUiSettings().setZoomControlsEnabled(true);
        // setMyLocationEnabled throws a SecurityException without location permission, so the
        // blue-dot layer is enabled only when permission is held.
        if (PermissionUtils.hasLocationPermission(context)) {
            // Enable location layer  for Map
            map.setMyLocationEnabled(true);
        }
        // Markers are drawn before the listeners are attached.
        addMarkersToMap();
        map.setOnMarkerClickListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnInfoWindowClickListener(this);

        // clamp the saved zoom level to the range the map supports
        zoomLevel = MainActivity.mapZoomLevel;
        float minZoom = map.getMinZoomLevel();
        float maxZoom = map.getMaxZoomLevel();
        zoomLevel = Math.max(zoomLevel, minZoom);
        zoomLevel = Math.min(zoomLevel, maxZoom);
        // Persist to memory and preferences if changed
        if (zoomLevel != MainActivity.mapZoomLevel) {
            MySettingsActivity.putStringPref(context, "mapZoomLevel",
                    String.valueOf(zoomLevel));
            MainActivity.mapZoomLevel = zoomLevel;
        }
    }

    /**
     * Requests the map only while none is held; the result arrives in onMapReady. It assumes the
     * R.id.map fragment is a SupportMapFragment.
     */
    private void loadMapAsync() {
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }


    /**
     * Reuses the single location marker or creates it. The title changes only for a non-blank
     * addr, and the info window opens.
     */
    private void showCurrentLocation(LatLng location, String addr) {
        if (currentLocationMarker == null)
            currentLocationMarker = map.addMarker(new MarkerOptions().position(location)
                    .title("This is your approximate location.")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_round_you_marker)));
        else
            currentLocationMarker.setPosition(location);
        if (!AppUtils.isBlank(addr)) currentLocationMarker.setTitle(addr);
        currentLocationMarker.setVisible(true);
        currentLocationMarker.showInfoWindow();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 2500;
        final Interpolator interpolator = new BounceInterpolator();

        // bounce the marker for the animation duration
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = elapsed / (float) duration;
                float v = interpolator.getInterpolation(t);
                float alpha = Math.max(1 - v, 0);
                // The runnable reposts itself every 16 ms while alpha stays above 0, with t =
                // elapsed / 2500. At t = 0 the interpolation is 0, so the anchor is y = 3 and the
                // icon sits two heights above the point. As the interpolation nears 1, the anchor
                // settles at y = 1, with the icon's bottom on the point.
                currentLocationMarker.setAnchor(0.5f, 1 + 2 * alpha);

                if (alpha > 0f) {
                    handler.postDelayed(this, 16);
                }
            }
        });
        new Handler().postDelayed(this::hideLocationMarker, 5000);
    }

    @Override
    public void onServicesInitialized() {
        try {
            loadMapAsync();
            // Requests the map first; updates start only when the tracking setting is on.
            if (MainActivity.trackingEnabled) locationHandler.startLocationUpdates();
        } catch (Exception e) {
            AppLog.logException(tag, "OTDLocationClientConnected", e);
        }
    }

    @Override
    public void onMenuAction(ItemAction action, Object... args) {

    }

    @Override
    public void onUpdatesStopped() {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Assigns the map and configures it in one step; a null map is ignored.
            if ((map = googleMap) != null) {
                configureMap();
            }
        } catch (Exception e) {
            AppLog.logException(tag, "onMapReady", e);
        }
    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * Reads the visible bounds after each camera movement and logs them.
     */
    @Override
    public void onCameraIdle() {
        long start = SystemClock.uptimeMillis();
        try {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            AppLog.logDebug(tag, "onCameraIdle", "Camera position changed: " + bounds.toString());
            for (int i = markers.size() - 1; i >= 0; i--) bounds.contains(markers.get(i).getPosition());
            long elapsed = SystemClock.uptimeMillis() - start;
        } catch (Exception e) {
            AppLog.logException(tag, "onCameraChange", e);
        }
    }

    @Override
    public void onUpdatesStarted() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            selectedAddress = findAddressForMarker(marker);
            // Each action button is hidden when the matching field of the place is blank, so the
            // panel offers only the actions that have data.
            callButton.setVisibility(AppUtils.isBlank(selectedAddress.phone)?View.GONE:View.VISIBLE);
            webButton.setVisibility(AppUtils.isBlank(selectedAddress.website)?View.GONE:View.VISIBLE);
            emailButton.setVisibility(AppUtils.isBlank(selectedAddress.email)?View.GONE:View.VISIBLE);
            showInfoPanel();
        } catch (Exception e) {
            AppLog.logException(tag, "onMarkerClick", e);
        }
        return false; // Return false for default function (show info window)
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The passed Location is not used; initializeCurrentLocation rereads the position and
            // reloads every marker on each update.
            initializeCurrentLocation();
        } catch (Exception e) {
            AppLog.logException(tag, "myOTDLocChanged", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            // Maps the clicked view id to an ItemAction first; ids without an action map to
            // UN_ASSIGNED, which the switch never passes on.
            ItemAction action = id == R.id.btnViewAddressInfo ? ItemAction.SUMMARY : id == R.id.btnPlaceMarkerOnMap ? ItemAction.OPEN_MAP : id == R.id.btnDialPhoneNumber ? ItemAction.CALL :
                    id == R.id.btnViewEmail ? ItemAction.EMAIL : id == R.id.btnWebSearch ? ItemAction.WEB : id == R.id.btnSharePlace ? ItemAction.SHARE : ItemAction.UN_ASSIGNED;
            switch (id) {
                case R.id.btnViewAddressInfo:
                case R.id.btnPlaceMarkerOnMap:
                case R.id.btnDialPhoneNumber:
                case R.id.btnViewEmail:
                case R.id.btnWebSearch:
                case R.id.btnSharePlace:
                    showInfoPanel();
                    // Passes selectedAddress even when it is null, that is, when no favorite has
                    // been tapped yet.
                    actionHandler.handleClick(selectedAddress, action);
                    break;
                case R.id.infoPanel:
                    showInfoPanel();
                    break;
                case R.id.btnSearch:
                    searchQuery = searchInput.getEditableText().toString();
                    if (!AppUtils.isBlank(searchQuery)) geocodeSearchText();
                    break;
                case R.id.btnToggleSearchPanel:
                    searchPanel.setVisibility(searchPanel.isShown() ? View.GONE : View.VISIBLE);
                    // isShown now reflects the visibility just set: an opened panel gets the up
                    // arrow, and a closed one gets the hide icon.
                    togglePanelButton.setImageResource(searchPanel.isShown() ? R.drawable.ic_arrow_drop_up_24dp : R.drawable.ic_toggle_hide_24dp);
            }
        } catch (Exception e) {
            AppLog.logException(tag, "onClick", e);
        }
    }

    /**
     * Everything runs inside one try, so a failure part way leaves the later fields unset. The map
     * is not requested here; that happens once the location services report they are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            addressStore = new FavoritesDataSource(this);
            new IntentFactory(context);
            setContentView(R.layout.activity_map_places);
            infoPanel = findViewById(R.id.infoPanel);
            callButton = infoPanel.findViewById(R.id.btnDialPhoneNumber);
            webButton = infoPanel.findViewById(R.id.btnWebSearch);
            emailButton = infoPanel.findViewById(R.id.btnViewEmail);
            ImageButton mapThatButton = infoPanel.findViewById(R.id.btnPlaceMarkerOnMap);
            ImageButton shareButton = infoPanel.findViewById(R.id.btnSharePlace);
            ImageButton summaryButton = infoPanel.findViewById(R.id.btnViewAddressInfo);
            LinearLayout searchParent = findViewById(R.id.search_panel);
            searchPanel = searchParent.findViewById(R.id.search_panel_inner);
            togglePanelButton = searchParent.findViewById(R.id.btnToggleSearchPanel);
            ImageButton searchButton = searchPanel.findViewById(R.id.btnSearch);
            searchInput = searchPanel.findViewById(R.id.editSearchAddress);
            searchPanel.setVisibility(View.GONE);
            togglePanelButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
            summaryButton.setOnClickListener(this);
            callButton.setOnClickListener(this);
            webButton.setOnClickListener(this);
            mapThatButton.setOnClickListener(this);
            emailButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            infoPanel.setOnClickListener(this);
            actionHandler = new AddressActionHandler(context, this);
            locationHandler = new LocationHandler(this, getActivityResultRegistry());
            // Registered as a lifecycle observer, the handler sees this activity's lifecycle
            // events.
            getLifecycle().addObserver(locationHandler);
            final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            // requireNonNull throws when there is no action bar; the catch logs it.
            Objects.requireNonNull(ab).setTitle(R.string.title_map_activity);
        } catch (Exception e) {
            AppLog.logException(tag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_common, menu);
            MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.FAVORITE_MAP, menu);
        } catch (Exception e) {
            AppLog.logException(tag, "onCreateOptionsMenu", e);
        }
        return true;
    }

    @Override
    protected void onPause() {
        try {
            if (locationHandler != null)
                if (MainActivity.trackingEnabled) locationHandler.stopLocationUpdates();
            super.onPause();
        } catch (Exception e) {
            AppLog.logException(tag, "onPause", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocationTracking();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            if (locationHandler != null)
                if (MainActivity.trackingEnabled) locationHandler.stopLocationUpdates();
            super.onStop();
        } catch (Exception e) {
            AppLog.logException(tag, "onStop", e);
        }
    }

    @Override
    public void onAddressResolved(Address result) {
        if (result != null) {
            LatLng pos = new LatLng(result.getLatitude(), result.getLongitude());
            // Flies to the found point at zoom 12.5 with a 50-degree tilt. The location marker is
            // reused there, titled with the resolved address text.
            CameraPosition camPosition = new CameraPosition.Builder().target(pos).zoom(12.5f).bearing(0.0f).tilt(50).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
            showCurrentLocation(pos, AppUtils.toAddressInfo(result).address);
        } else
            ToastHelper.showLayoutToast(context, "The address you entered couldn't be located. " +
                    "Try again with complete address including City. (Also see if you are connected to Internet)");
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Also moves the distance origin to this marker, so the next reload measures distances
        // from it.
        currentLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        CameraPosition camPosition = new CameraPosition.Builder().target(currentLatLng).zoom(zoomLevel).bearing(0.0f).tilt(50).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
    }

    /**
     * Pairs a Place with its marker position, title, snippet and map marker id. The id is empty
     * until setMarkerId is called after drawing.
     */
    private class FavoriteMarker {
        int addressId;
        LatLng position;
        String title;
        String snippet;
        String markerId;
        Place address;

        public FavoriteMarker(int addressId, LatLng position, String title, String snippet, Place address) {
            this.addressId = addressId;
            this.position = position;
            this.title = title;
            this.snippet = snippet;
            this.address = address;
        }

        public Place getAddress() {
            return address;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getSnippet() {
            return snippet;
        }

        public String getTitle() {
            return title;
        }

        public void setMarkerId(String markerId) {
            this.markerId = markerId;
        }
    }
}
