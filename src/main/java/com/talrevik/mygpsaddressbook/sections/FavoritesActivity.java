/*
 * Shows the saved places from a FavoritesDataSource in a RecyclerView and orders them by distance
 * from a reference position. onCreate wires the views, both spinners, the data source, the network
 * checker and a LocationHandler, which is registered as a lifecycle observer. onResume loads the
 * places, shows them at once, updates the placeholder and title, then calls refreshTracking. The
 * reference position is set by onLocationChanged, or by onAddressResolved after an address search,
 * and both then call displayFavorites to recompute distances and redraw. The static favorites list
 * is shared by that redraw, the sort spinner, the "All" search criterion and the delete handler.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.action.ItemAction;
import app.listener.BooleanCallback;
import app.listener.ActionListener;
import app.listener.LocationListener;
import app.location.LocationHandler;
import app.places.FavoritesAdapter;
import app.places.FavoritesDataSource;
import app.places.Place;
import sorting.CityComparator;
import sorting.CountryComparator;
import sorting.DistanceComparator;
import sorting.NameComparator;
import sorting.PostalCodeComparator;
import sorting.ProvinceComparator;
import sorting.SettingsPrompt;
import sorting.StreetComparator;
import app.util.AnimationHelper;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.MenuVisibility;
import app.util.NetworkChecker;
import app.util.PermissionUtils;
import app.util.ProgressHelper;
import app.util.ToastHelper;

/**
 * The sort spinner is the only AdapterView given this class as its selection listener, so the
 * criteria spinner only takes effect when the search button is pressed.
 */
public class FavoritesActivity extends AppCompatActivity implements LocationListener,
    AdapterView.OnItemSelectedListener,
    BooleanCallback,
    View.OnClickListener,
    ActionListener {

    /**
     * Tag under which every caught exception in this class is logged.
     */
    private final String tag = getClass().getSimpleName();
    private final float[] lastOrientation = new float[3];
    private LinearLayout emptyLayout;
    private LinearLayout searchLayout;
    private LinearLayout toggleLayout;

    private Context context;
    private FavoritesActivity activity;

    /**
     * Static, so all instances of this activity share it and it outlives each one. loadFavorites
     * replaces it (with null if the query fails) and displayFavorites replaces it with a new
     * sorted ArrayList.
     */
    private static List favorites;
    /**
     * Result of the last criteria search; for criterion 0 it is the same list object as favorites.
     */
    private List searchResults;

    private Spinner sortSpinner;
    /**
     * While true, onResume skips reloading and onItemSelected ignores sort selections, so the
     * current order stays on screen.
     */
    public boolean sortingPaused;
    private Spinner criteriaSpinner;

    private TextView addressView;
    private TextView countView;
    private MenuItem searchMenuItem;

    public static StringBuilder debugLog;
    public static boolean debugEnabled;

    /**
     * Reference position for distances; both are 0 until a location fix or a geocoded search
     * address sets them.
     */
    private double latitude;
    private double longitude;

    private FavoritesDataSource favoritesDb;
    public FavoritesAdapter favoritesAdapter;

    private EditText searchText;
    private ImageButton searchButton;

    private ProgressHelper progressDialog;
    private AnimationHelper animator;
    private NetworkChecker networkChecker;

    /**
     * Set by criterion 7 so that onAddressResolved will recentre distances on the searched
     * address; displayFavorites clears it.
     */
    public boolean fromSearch;
    /**
     * Text handed to geocodeAddress; displayFavorites resets it to an empty string.
     */
    private String searchQuery;
    public NfcAdapter nfcAdapter;
    private LocationHandler mapController;
    private final boolean initialized;

    public FavoritesActivity() {
        initialized = true;
    }

    // Load favorites from database
    private List loadFavorites() {
        // Stays null if the query throws; setListView ignores a null list, and updateViews then
        // shows the placeholder.
        List list = null;
        try {
            // Creates the data source if it is still null, which happens when onCreate threw
            // before assigning it.
            if (favoritesDb == null) {
                favoritesDb = new FavoritesDataSource(context);
            }
            // With no selection, arguments or ordering, the data source is queried for every saved
            // place.
            list = favoritesDb.searchFavorites(null, null, null);
        } catch (Exception e) {
            AppLog.logException(tag, " getFavorites", e);
        }
        return list;
    }

    private void refreshTracking() {
        // Initialize location services unless they are ready; otherwise start, stop or
        // refresh location updates to match the tracking setting
        if (mapController.permissionDenied || (mapController.servicesInitialized && PermissionUtils.hasLocationPermission(context))) {
            // Once services are usable: tracking on and not running starts updates; tracking off
            // but running stops them and asks for the last location; when the setting already
            // matches the running state, only the last location is requested.
            if (MainActivity.trackingEnabled && !mapController.updatesRunning) {
                mapController.startLocationUpdates();
            } else if (!MainActivity.trackingEnabled && mapController.updatesRunning) {
                mapController.stopLocationUpdates();
                mapController.requestLastLocation();
            } else {
                mapController.requestLastLocation();
            }
        } else {
            mapController.initializeLocationServices();
        }
    }

    // Start location updates when tracking is enabled
    @Override
    public void onServicesInitialized() {
        // With tracking off, nothing here asks for a position, so distances wait for
        // refreshTracking or a refresh.
        if (MainActivity.trackingEnabled) {
            mapController.startLocationUpdates();
        }
    }

    @Override
    public void onResult(boolean isBusy) {
    }

    @Override
    public void onUpdatesStopped() {
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onUpdatesStarted() {
    }

    // Compute distances from the current position and display favorites sorted by distance
    private void displayFavorites(List favorites) {
        // The parameter shadows the static field, so the loop reads the list passed in while the
        // field is pointed at a new list, even when both started as the same object.
        FavoritesActivity.favorites = new ArrayList<>();
        for (Object pobj : favorites) {
            Place pPlace = (Place) pobj;
            // A place with a latitude or longitude of exactly 0 is treated as having no position.
            // It keeps its previous distance and still goes into the list.
            if (pPlace.latitude != 0 && pPlace.longitude != 0) {
                float[] results = new float[3];
                // Location.distanceBetween writes the distance in meters to results[0]; the other
                // two slots receive the bearings.
                Location.distanceBetween(latitude, longitude, pPlace.latitude, pPlace.longitude, results);
                // results[0] is the distance in meters. distance is that figure divided by
                // MainActivity.metersPerDistanceUnit.
                pPlace.distance = results[0] / MainActivity.metersPerDistanceUnit;
                pPlace.buildDistance();
            }
            FavoritesActivity.favorites.add(pPlace);
        }
        // Sort locations by distance by default
        DistanceComparator distanceComparator = new DistanceComparator();
        // Places without coordinates are sorted by whatever distance they already carried.
        Collections.sort(FavoritesActivity.favorites, distanceComparator);
        int pCount = FavoritesActivity.favorites.size();
        searchQuery = "";
        if (!fromSearch) {
            if (networkChecker.isConnectedToInternet()) {
                mapController.geocodeAddress(searchQuery);
            }
        }
        // Cleared so that address results arriving later do not move the reference position again.
        fromSearch = false;
        // An empty list leaves the previous adapter and its rows in place.
        if (pCount > 0) {
            setListView(FavoritesActivity.favorites);
        }
        // Sorting is enabled only when at least two places exist.
        sortSpinner.setEnabled(pCount > 1);
        ToastHelper.showLayoutToast(this, getString(R.string.app_sort));
    }

    // Search favorites by the text in the EditText box and the selected Spinner criterion
    // 0=All, 1=Title, 2=Street, 3=City, 4=PostalCode, 5=Province, 6=Country, 7=Geocode the text as an address
    private void searchByCriteria(int spinnerSelection) {
        try {
            fromSearch = false;
            // The trimmed text is wrapped in % for a substring LIKE match, e.g. "ber" becomes
            // "%ber%"; empty text gives "%%", which matches any non-null column value.
            String[] selectionArgs = {"%" + searchText.getEditableText().toString().trim() + "%"};
            switch (spinnerSelection) {
                case 0:
                    // Criterion 0 reuses the in-memory list rather than querying, keeping its
                    // current order and distances.
                    searchResults = favorites;
                    break;
                case 1:
                    searchResults = favoritesDb.searchFavorites("Title LIKE ?",
                        selectionArgs, null);
                    break;
                case 2:
                    searchResults = favoritesDb.searchFavorites("Street LIKE ?",
                        selectionArgs, null);
                    break;
                case 3:
                    searchResults = favoritesDb.searchFavorites("City LIKE ?",
                        selectionArgs, null);
                    break;
                case 4:
                    searchResults = favoritesDb.searchFavorites("PostalCode LIKE ?",
                        selectionArgs, null);
                    break;
                case 5:
                    searchResults = favoritesDb.searchFavorites("Province LIKE ?",
                        selectionArgs, null);
                    break;
                case 6:
                    searchResults = favoritesDb.searchFavorites("Country LIKE ?",
                        selectionArgs, null);
                    break;
                case 7:
                    // Criterion 7 loads every row, but that list is not shown; the text is
                    // geocoded instead and the redraw happens in onAddressResolved.
                    searchResults = favoritesDb.searchFavorites(null, null, null);
                    fromSearch = true;
                    break;
            }
            // Criteria 0 to 6 show their results and count right away; a position outside 0 to 7
            // redisplays the previous searchResults.
            if (!fromSearch) {
                setListView(searchResults);
                countView.setText(getString(R.string.app_feature_count, searchResults.size()));
            } else {
                // Unlike the LIKE argument, the address is not trimmed; an empty address or no
                // connection both end in the same empty-query toast.
                String address = searchText.getText().toString();
                searchQuery = address;
                if (!address.equals("") && networkChecker.isConnectedToInternet()) {
                    mapController.geocodeAddress(searchQuery);
                } else {
                    ToastHelper.showLayoutToast(this, getString(R.string.place_empty_query_error));
                }
            }
        } catch (Exception e) {
            // A null result list, for example "All" while favorites is null, fails at size() and
            // is only logged here.
            AppLog.logException(tag, "searchByCriteria", e);
        }
    }

    // Display Place list in RecyclerView
    private void setListView(List mPlaces) {
        try {
            // Display place mPlaces in RecyclerView
            if (mPlaces != null) {
                RecyclerView listPlaces = findViewById(R.id.listFeatures);
                // One column in portrait and two otherwise, re-evaluated on every call.
                listPlaces.setLayoutManager(new GridLayoutManager(context,
                    (AppUtils.isPortrait(context)) ? 1 : 2));
                // A new adapter is built on every call, and the public favoritesAdapter field
                // always refers to the latest one.
                favoritesAdapter = new FavoritesAdapter(context, mPlaces);
                listPlaces.setAdapter(favoritesAdapter);
            }
        } catch (Exception e) {
            AppLog.logException(tag, "setListView", e);
        }
    }

    // Decide display of placeholder view and action bar title
    private void updateViews() {
        // The placeholder shows for both a failed load (null) and an empty list.
        if (favorites == null || favorites.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        boolean pHasMultiple = false;
        // Sorting and searching controls are usable only with more than one place.
        if (favorites != null && favorites.size() > 1) {
            pHasMultiple = true;
        }
        int pVisibility = (pHasMultiple) ? View.VISIBLE : View.GONE;
        sortSpinner.setVisibility(pVisibility);
        criteriaSpinner.setEnabled(pHasMultiple);
        searchButton.setEnabled(pHasMultiple);
        if (getSupportActionBar() != null) {
            // The title count here comes from the in-memory list, while onAction takes it from the
            // database.
            getSupportActionBar().setTitle(getString(R.string.app_title_favorites, favorites.size()));
        }
    }

    // Show the given text on screen, or hide the view when the text is blank
    @Override
    public void showMessage(String text) {
        // Blank text fades the view out instead of showing an empty message.
        if (!AppUtils.isBlank(text)) {
            addressView.setText(text);
            animator.fadeIn(addressView);
        } else {
            animator.fadeOut(addressView);
        }
    }

    // Update the favorites count in the title after a favorite is deleted
    @Override
    public void onAction(ItemAction itemAction, Object... objects) {
        try {
            if (itemAction == ItemAction.DEL_FAVORITE) {
                ActionBar pActionBar = getSupportActionBar();
                Objects.requireNonNull(pActionBar);
                // The count comes from the database. A place removed from search results is still
                // in favorites, which then holds more than the database, so it is removed here too.
                int count = favoritesDb.getFavoritesCount();
                pActionBar.setTitle(getString(R.string.app_title_favorites, count));
                if (favorites != null && favorites.size() > count) {
                    // Matches by id against objects[0], which must be the deleted Place; a missing
                    // or differently typed argument throws and is only logged.
                    favorites.removeIf(p -> ((Place) p).id == ((Place) objects[0]).id);
                }
            }
        } catch (Exception e) {
            AppLog.logException(tag, "itemClicked", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Update coordinates based on new location received
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Distances are recomputed for the whole shared list on every fix.
        displayFavorites(favorites);
    }

    @Override
    public void onClick(View v) {
        int pViewId = v.getId();
        if (pViewId == R.id.searchButton) {
            // The search criterion is the criteria spinner's position, read only at click time.
            searchByCriteria(criteriaSpinner.getSelectedItemPosition());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            activity = this;
            context = this;
            animator = new AnimationHelper(this, 0);
            setContentView(R.layout.activity_favorites);
            addressView = findViewById(R.id.address);
            countView = findViewById(R.id.fav_count);
            searchText = findViewById(R.id.searchText);
            searchButton = findViewById(R.id.searchButton);
            searchButton.setOnClickListener(this);
            emptyLayout = findViewById(R.id.emptyLayout);
            searchLayout = findViewById(R.id.searchLayout);
            toggleLayout = findViewById(R.id.toggleLayout);
            sortSpinner = findViewById(R.id.sortSpinner);
            criteriaSpinner = findViewById(R.id.searchSpinner);
            getResources().getInteger(android.R.integer.config_shortAnimTime);
            // getDefaultAdapter returns null on devices without NFC, so this field may be null.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // The order of R.array.sort must match the positions handled in onItemSelected.
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(context,
                R.array.sort, R.layout.spinner_item);
            sortAdapter.setDropDownViewResource(R.layout.spinner_item);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<CharSequence> criteriaAdapter = ArrayAdapter.createFromResource(context,
                R.array.search, R.layout.spinner_item);
            criteriaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            criteriaSpinner.setAdapter(criteriaAdapter);
            favoritesDb = new FavoritesDataSource(context);
            networkChecker = new NetworkChecker(activity);
            progressDialog = new ProgressHelper(context);
            // The handler gets this activity and its result registry; as a lifecycle observer it
            // follows the activity's lifecycle events.
            mapController = new LocationHandler(this, getActivityResultRegistry());
            getLifecycle().addObserver(mapController);
        } catch (Exception e) {
            AppLog.logException(tag, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_favorites, menu);
        MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.FAV, menu);
        // Kept so onOptionsItemSelected can swap between the search and close icons.
        searchMenuItem = menu.findItem(R.id.action_search_bar);
        return true;
    }

    // Sort Favorites based on user selection
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        try {
            if (sortingPaused) {
                return;
            }
            switch (position) {
                // Each case sorts the shared list in place and then rebuilds the adapter; position
                // 0 leaves the current order untouched.
                case 0:
                    break;
                case 1:
                    NameComparator nameComparator = new NameComparator();
                    Collections.sort(favorites, nameComparator);
                    setListView(favorites);
                    break;
                case 2:
                    // SettingsPrompt is used here as the comparator for position 2.
                    SettingsPrompt pAddressComparator = new SettingsPrompt();
                    Collections.sort(favorites, pAddressComparator);
                    setListView(favorites);
                    break;
                case 3:
                    DistanceComparator distanceComparator = new DistanceComparator();
                    Collections.sort(favorites, distanceComparator);
                    setListView(favorites);
                    break;
                case 4:
                    CountryComparator countryComparator = new CountryComparator();
                    Collections.sort(favorites, countryComparator);
                    setListView(favorites);
                    break;
                case 5:
                    StreetComparator streetComparator = new StreetComparator();
                    Collections.sort(favorites, streetComparator);
                    setListView(favorites);
                    break;
                case 6:
                    PostalCodeComparator postalCodeComparator = new PostalCodeComparator();
                    Collections.sort(favorites, postalCodeComparator);
                    setListView(favorites);
                    break;
                case 7:
                    ProvinceComparator provinceComparator = new ProvinceComparator();
                    Collections.sort(favorites, provinceComparator);
                    setListView(favorites);
                    break;
                case 8:
                    CityComparator cityComparator = new CityComparator();
                    Collections.sort(favorites, cityComparator);
                    setListView(favorites);
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(tag, "onItemSelected", e);
        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_search_bar:
                    // The search bar and the toggle layout replace each other, and the menu icon
                    // shows which action the next tap performs.
                    if (searchLayout.isShown()) {
                        searchLayout.setVisibility(View.GONE);
                        toggleLayout.setVisibility(View.VISIBLE);
                        searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                    } else {
                        searchLayout.setVisibility(View.VISIBLE);
                        toggleLayout.setVisibility(View.GONE);
                        searchMenuItem.setIcon(R.drawable.ic_close_white_24dp);
                    }
                    break;
                case R.id.action_favorites_map:
                    startActivity(new Intent(context, FavoritesOnMap.class));
                    break;
                case R.id.action_settings:
                    startActivity(new Intent(context, MySettingsActivity.class));
                    break;
                case R.id.action_refresh:
                    // The reloaded list is not redrawn here; displayFavorites only runs when a
                    // location or a searched address arrives.
                    favorites = loadFavorites();
                    mapController.requestLastLocation();
                    break;
                case R.id.action_add_favorite:
                    startActivity(new Intent(context, AddEditFavoriteActivity.class));
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(tag, "onOptionsItemSelected", e);
        }
        // Every item, handled or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            // Updates are stopped only when tracking is on, the only case in which refreshTracking
            // leaves them running.
            if (mapController != null && MainActivity.trackingEnabled) {
                mapController.stopLocationUpdates();
            }
            progressDialog.dismissProgress();
            super.onPause();
        } catch (Exception e) {
            AppLog.logException(tag, "onPause", e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // When sorting is paused, resuming keeps the list and order already on screen.
            if (sortingPaused) {
                return;
            }
            // Reloaded on each resume, so places added or edited in other screens appear on
            // return.
            favorites = loadFavorites();
            // Shown at once; a location fix redraws them with distances.
            setListView(favorites);
            updateViews();
            refreshTracking();
        } catch (Exception e) {
            AppLog.logException(tag, "onResume", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            if (mapController != null && MainActivity.trackingEnabled) {
                mapController.stopLocationUpdates();
            }
            super.onStop();
            progressDialog.dismissProgress();
        } catch (Exception e) {
            AppLog.logException(tag, "onStop", e);
        }
    }

    @Override
    public void onAddressResolved(Address address) {
        // A null address is ignored, and an address is only used as the reference position after a
        // criterion 7 search.
        if (address != null) {
            if (fromSearch) {
                latitude = address.getLatitude();
                longitude = address.getLongitude();
                displayFavorites(favorites);
            }
        }
    }
}
