/*
 * Shows the device's current location as a street address and lets the user act on it. Location
 * fixes arrive through the LocationListener callbacks: onLocationChanged passes to
 * onLocationFound, which starts geocoding, and onAddressResolved fills the shared Place and the
 * detail grid. The click handlers then map, share or save that same Place. onCreate builds the
 * helpers, the drawer, push token checks and the permission request. onResume reloads settings
 * and, only when online, registers the receiver, creates notification channels and decides whether
 * to refresh the location. onPause and onStop stop updates when tracking is on.
 */
package com.talrevik.mygpsaddressbook;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.mygpsaddressbook.sections.AboutApp;
import com.talrevik.mygpsaddressbook.sections.AddEditFavoriteActivity;
import com.talrevik.mygpsaddressbook.sections.Announcements;
import com.talrevik.mygpsaddressbook.sections.FavoritesActivity;
import com.talrevik.mygpsaddressbook.sections.HelpActivity;
import com.talrevik.mygpsaddressbook.sections.MySettingsActivity;

import app.adapters.LabelTextAdapter;
import app.listener.BooleanCallback;
import app.listener.LocationListener;
import app.location.LocationHandler;
import app.model.AddressInfo;
import app.model.LabelTextItem;
import app.model.ProfileInfo;
import app.places.FavoritesDataSource;
import app.places.Place;
import app.prompts.EulaDialog;
import app.prompts.RateAppPrompt;
import app.push.TokenUtility;
import app.util.AnimationHelper;
import app.util.AppConfig;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogBox;
import app.util.IntentFactory;
import app.util.LongPrefs;
import app.util.MenuVisibility;
import app.util.MiscPrefs;
import app.util.NetworkChecker;
import app.util.NfcHelper;
import app.util.PackageUtils;
import app.util.PermissionUtils;
import app.util.ProgressHelper;
import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements LocationListener, View.OnClickListener, BooleanCallback, NavigationView.OnNavigationItemSelectedListener {
    public static boolean useCoordinates = false;
    public static boolean openInGoogleMaps = false;
    /**
     * The static fields are settings values that other classes can read and write without a
     * reference to this activity; the values here are only the starting defaults.
     */
    public static float mapZoomLevel = 14;
    public String addressText;
    public static boolean trackingEnabled;
    public static boolean isRestoreMode = false;
    public static Calendar calendar;
    public static String distanceUnit = "KM";
    /**
     * The defaults pair the unit KM with 1000 metres per unit.
     */
    public static float metersPerDistanceUnit = 1000;
    public static boolean isVibrateEnabled = true;
    public static boolean allowDuplicates = true;
    public static boolean showName = false;
    public static boolean showPhone = false;
    public static boolean showWebsite = false;
    public static boolean showEmail = false;
    public static boolean addContacts = true;
    public static String emailType = "";
    /**
     * 30 * 1000 gives 30000 ms. onResume compares the uptime elapsed since the last saved fix
     * against this value to decide whether to refresh the location.
     */
    public static long locationIntervalMillis = 30 * 1000;
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED. The result map goes through
     * handlePermissionResult to onPermissionResults.
     */
    private final androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionResult(this, result));
    private final String logTag = this.getClass().getSimpleName();
    /**
     * One Place instance is shared for the whole activity: onLocationFound writes its altitude,
     * onAddressResolved writes the rest, and onClick reads it. Only its fields change, never the
     * reference.
     */
    private final Place address = new Place();
    private TextView addressView;
    /**
     * Both this field and context are set to this at the start of onCreate and stay null before
     * then.
     */
    private MainActivity mainActivity;
    private Context context;
    private FavoritesDataSource favoritesDb;
    private AnimationHelper animator;
    private LocationHandler locationController;
    private ProgressHelper progressDialog;
    private NetworkChecker connectionChecker;
    private IntentFactory intentBuilder;
    private MiscPrefs settingsStore;
    private LongPrefs prefs;
    private DrawerLayout drawerLayout;
    private NfcHelper nfcHelper;
    private NfcAdapter nfcAdapter;
    private TokenUtility serverRegistration;
    private BroadcastReceiver registrationReceiver;
    /**
     * Holds PermissionInfo entries that requestPermissions adds and then scans.
     */
    List permissionList = new ArrayList<>();
    /**
     * Set by requestPermissions when a rationale dialog is shown. onResult launches the request
     * only when this is RATIONALE_MULTIPLE.
     */
    private RationaleType rationaleType;
    /**
     * Permission names passed to the launcher, kept in the same order as the PermissionInfo
     * entries in pendingPermissions.
     */
    private List permissionsToRequest;
    /**
     * The PermissionInfo entries behind permissionsToRequest. onPermissionResults walks this list
     * to decide which denial messages to show.
     */
    private List pendingPermissions = new ArrayList<>();
    /**
     * Forces a location refresh on the first online onResume, whatever the elapsed time. It stays
     * true through offline resumes, because it is cleared only on the online path.
     */
    private boolean firstResume = true;

    /**
     * Receives the launcher's map from permission name to granted flag and hands it to the
     * activity instance.
     */
    private static void handlePermissionResult(MainActivity activity, Map result) {
        activity.onPermissionResults(result);
    }

    /**
     * Builds two channel descriptions, a silent one and a vibrating one, and registers both as
     * high-importance channels on API 26 and above. This runs on every online resume. Creating a
     * channel whose id already exists keeps the light and vibration settings it was first created
     * with.
     */
    private void createNotificationChannels() {
        List channels = new ArrayList<>();

        ProfileInfo silentChannel = new ProfileInfo("otd_gps_notification",
                getString(R.string.notification_channel_silent),
                getString(R.string.notification_channel_silent_desc));
        silentChannel.setLightColor(Color.CYAN);
        channels.add(silentChannel);

        ProfileInfo vibrateChannel = new ProfileInfo("otd_gps_notification_vibrate",
                getString(R.string.notification_channel_vibrate),
                getString(R.string.notification_channel_vibrate_desc));
        // Only entries with vibration enabled get the vibration pattern below.
        vibrateChannel.setVibrationEnabled(true);
        channels.add(vibrateChannel);

        // NotificationChannel exists only from API 26 (O). On older devices the list is built but
        // not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (ProfileInfo info : (List<ProfileInfo>) channels) {
                NotificationChannel channel = new NotificationChannel(info.getId(),
                        info.getTitle(), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(info.getDescription());
                channel.enableLights(true);
                // A light colour of 0 means none was set, so green is used instead. The silent
                // entry keeps its CYAN.
                channel.setLightColor(info.getLightColor() != 0 ?
                        info.getLightColor() : Color.GREEN);
                if (info.isVibrationEnabled()) {
                    channel.enableVibration(true);
                    // In an Android vibration pattern the first value is a delay, and the values
                    // then alternate between on and off. This pattern waits 1000 ms, vibrates 500
                    // ms, pauses 1000 ms and vibrates 500 ms.
                    channel.setVibrationPattern(new long[]
                            {1000, 500, 1000, 500});
                }
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
        }
    }

    /**
     * Forces the token check (argument true) before storing the new version code under
     * "App_Version".
     */
    private void onAppVersionChanged(int currentVersion) {
        AppLog.logInfo(logTag, "initializeAfterUpdate", "App version changed. Hence we need to do new registration and store it on server.");
        serverRegistration.verifyTokenSavedOnServer(true);
        settingsStore.putInt("App_Version", currentVersion);
    }

    /**
     * Picks one action from the permission flag, the services flag, the updates flag and the
     * trackingEnabled setting. Services are initialized when they aren't set up yet or permission
     * is missing, and onServicesInitialized later starts updates if tracking is on. Otherwise the
     * code starts, stops or keeps updates so they match trackingEnabled, and asks for the last
     * location whenever it doesn't start updates. Example: tracking on and updates already running
     * reaches the final branch, giving a single last-location request.
     */
    private void updateLocationTracking() {
        LocationHandler tracker = locationController;
        // Once permissionDenied is set, no further initialization is tried, and the branches below
        // run even without permission.
        if (!tracker.permissionDenied && (!tracker.servicesInitialized || !PermissionUtils.hasLocationPermission(context))) {
            tracker.initializeLocationServices();
        }
        else if (trackingEnabled && !tracker.updatesRunning) {
            tracker.startLocationUpdates();
        }
        else if (!trackingEnabled && tracker.updatesRunning) {
            tracker.stopLocationUpdates();
            tracker.requestLastLocation();
        }
        else {
            tracker.requestLastLocation();
        }
    }

    /**
     * Rebuilds the request lists on each call. An entry is requested only when the device SDK is
     * at least its minSdkVersion and the permission isn't granted yet. Example: on API 31,
     * POST_NOTIFICATIONS needs TIRAMISU (33), so it is skipped and only fine location can be asked
     * for. If nothing is missing, no dialog and no launch happen.
     */
    private void requestPermissions() {
        permissionsToRequest = new ArrayList<>();
        pendingPermissions = new ArrayList<>();
        List rationaleTitles = new ArrayList<>();

        permissionList.add(new MainActivity.PermissionInfo(
                Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.app_permission_title),
                getString(R.string.app_permission_message),
                RationaleType.RATIONALE_LOCATION, Build.VERSION_CODES.N));
        permissionList.add(new MainActivity.PermissionInfo(
                Manifest.permission.POST_NOTIFICATIONS,
                getString(R.string.notification_permission_title),
                getString(R.string.notification_permission_message),
                RationaleType.RATIONALE_NOTIFICATION, Build.VERSION_CODES.TIRAMISU));

        for (MainActivity.PermissionInfo permissionInfo : (List<MainActivity.PermissionInfo>) permissionList) {
            if (
                    Build.VERSION.SDK_INT >= permissionInfo.minSdkVersion &&
                    androidx.core.content.ContextCompat.checkSelfPermission(context, permissionInfo.permission) !=
                            PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissionInfo.permission);
                pendingPermissions.add(permissionInfo);
                // This returns true after an earlier denial where the user did not choose to stop
                // being asked. Such entries get their title added to the rationale dialog.
                if (shouldShowRequestPermissionRationale(permissionInfo.permission)) {
                    rationaleTitles.add(permissionInfo.rationaleTitle);
                    rationaleType = RationaleType.RATIONALE_LOCATION;
                }
            }
        }

        // If any entry needs a rationale, the system request is not launched here. onResult
        // launches it after a Yes, because rationaleType is set to RATIONALE_MULTIPLE just above.
        if (rationaleTitles.size() > 0) {
            rationaleType = RationaleType.RATIONALE_MULTIPLE;
            DialogBox dialog = new DialogBox(context);
            dialog.showDialog(AppUtils.joinNonEmpty(rationaleTitles, "\n\n"), "Permission Requested", 0, true, "Yes", "No, Thanks");
        }
        else if (pendingPermissions.size() > 0) {
            // The raw List has to be cast to String[]. Passing a presized array makes toArray
            // return that typed array.
            permissionLauncher.launch(
                    (String[])permissionsToRequest.toArray(
                            new String[permissionsToRequest.size()]));
        }
    }

    /**
     * getOrDefault treats a permission missing from the result map as denied. Each denied entry
     * shows its rationale message as a toast.
     */
    private void onPermissionResults(Map results) {
        for (MainActivity.PermissionInfo permissionInfo :
                (List<MainActivity.PermissionInfo>) pendingPermissions) {
            if (!(Boolean) results.getOrDefault(permissionInfo.permission, false)) {
                ToastHelper.showLayoutToast(mainActivity, permissionInfo.rationaleMessage);
            }
        }
    }

    /**
     * Stores only the altitude from the fix; latitude, longitude and the address text come from
     * the geocoded result. Geocoding starts only when online, and the progress shown here is
     * dismissed in onAddressResolved. Offline, only a toast appears and the Place keeps its old
     * data.
     */
    private void onLocationFound(Location location) {
        try {
            address.altitude = location.getAltitude();
            if (connectionChecker.isConnectedToInternet()) {
                locationController.geocodeAddress("");
                progressDialog.showProgress(getString(R.string.label_address_provider));
            }
            else {
                ToastHelper.showToast(this, getString(R.string.pp_device_offline_message));
            }
        }
        catch (Exception ex) {
            AppLog.logException(logTag, "locationFound", ex);
        }
    }

    @Override
    public void showMessage(String message) {}

    /**
     * Completes the initialization branch of updateLocationTracking by starting updates only when
     * tracking is enabled.
     */
    @Override
    public void onServicesInitialized() {
        if (trackingEnabled) {
            locationController.startLocationUpdates();
        }
    }

    /**
     * Only RATIONALE_MULTIPLE starts a request. Declining, or any other type, leaves the missing
     * permissions unrequested until requestPermissions runs again.
     */
    @Override
    public void onResult(boolean confirmed) {
        if (confirmed && rationaleType != null) {
            switch (rationaleType) {
                case RATIONALE_MULTIPLE:
                    permissionLauncher.launch((String[])permissionsToRequest.toArray(new String[permissionsToRequest.size()]));
                    break;
            }
        }
    }


    @Override
    public void onUpdatesStopped() {}

    @Override
    public void onPermissionDenied() {}

    @Override
    public void onUpdatesStarted() {}

    /**
     * The fix is handled first, then the current uptime is saved under "LOCATION_LAST_ACCESSED".
     * onResume subtracts this saved value from the current uptime to measure how long ago the last
     * fix came.
     */
    @Override
    public void onLocationChanged(Location location) {
        onLocationFound(location);

        long now = SystemClock.uptimeMillis();
        prefs.saveLong("LOCATION_LAST_ACCESSED", now);
    }

    /**
     * Most items build an intent that is started at the end. The device info item shows a dialog
     * instead, leaving the intent null. The drawer closes and the method returns true for every
     * id, including ids not matched here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int menuId = menuItem.getItemId();
        if (menuId == R.id.nav_favorites) {
            intent = new Intent(context, FavoritesActivity.class);
        }
        else if (menuId == R.id.nav_help) {
            intent = new Intent(context, HelpActivity.class);
        }
        else if (menuId == R.id.nav_settings) {
            intent = new Intent(context, MySettingsActivity.class);
        }
        else if (menuId == R.id.nav_app_info) {
            String info = AppUtils.getDeviceInfo(context, "\n\n");
            new DialogBox(context).showDialog(info, "Device Info",0, true);
        }
        else if (menuId == R.id.nav_news) {
            intent = new Intent(context, Announcements.class);
        }
        else if (menuId == R.id.nav_about) {
            intent = new Intent(context, AboutApp.class);
        }
        else if (menuId == R.id.nav_privacy) {
            intent = intentBuilder.createWebIntent("http://www.appmaker.example/MyGPSAddressBook/PrivacyPolicy");
        }
        else if (menuId == R.id.nav_share) {
            intent = intentBuilder.createShareIntent(
                    "Share GPS Address Book App with your friends",
                    "Download the Free App! It is a great App to manage your " +
                            "Contacts/Addresses. " +
                            "Search GPS Address Book on Google Play store or download from the link:\n\n" +
                            "https://play.google.com/store/apps/details?id=com.example.mygpsaddressbook");
        }

        if (intent != null) {
            startActivity(intent);
        }

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Dispatches on the clicked view id, and all branches use the shared Place. Any exception is
     * logged instead of being thrown out of the click.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        try {
            int id = view.getId();
            if (id == R.id.button_map) {
                intent = intentBuilder.createMapIntent(address.address);
                mainActivity.startActivity(intent);

            } else if (id == R.id.button_share) {
                // The query is the address text with spaces turned into '+', for example "10 Main
                // St" becomes q=10+Main+St. A blank address falls back to "latitude,longitude".
                String mapUrl = "http://maps.google.com/maps?q=" + address.address.replace(" ", "+");
                if (AppUtils.isEmptyOrWhitespace(address.address)) {
                    mapUrl = "http://maps.google.com/maps?q=" + address.latitude + "," + address.longitude;
                }
                String shareText = address.address + "\n\n" + mapUrl;

                intent = intentBuilder.createShareAddressIntent("Address", "Sent by My GPS Address Book", shareText, false);
                mainActivity.startActivity(intent);

            } else if (id == R.id.button_favorite) {
                favoritesDb.addFavorite(address, true);

            } else if (id == R.id.FAB_addPlace) {
                intent = new Intent(context, AddEditFavoriteActivity.class);
                // The current Place is handed to the editor under EXTRA_FAV_MODEL_KEY, so the new
                // favorite starts from the shown location.
                intent.putExtra(AddEditFavoriteActivity.EXTRA_FAV_MODEL_KEY, address);
                this.startActivity(intent);
            }
        } catch (Exception ex) {
            AppLog.logException(logTag, "onClick", ex);
        }
    }

    /**
     * The order matters: preferences and network helpers come before the layout, views are wired
     * after setContentView, Firebase is initialized before the token helper is created, and
     * permissions are requested last, once the UI exists. The whole body sits in one try block, so
     * a failure is logged and the remaining steps are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mainActivity = this;
            context = mainActivity;
            new EulaDialog(this).showEula();

            settingsStore = new MiscPrefs(context);
            prefs = new LongPrefs(mainActivity);
            connectionChecker = new NetworkChecker(mainActivity);

            setContentView(R.layout.activity_main);

            addressView = findViewById(R.id.textAddress);
            ImageView addToFavBtn = findViewById(R.id.FAB_addPlace);
            Button mapBtn = findViewById(R.id.button_map);
            Button shareBtn = findViewById(R.id.button_share);
            Button favBtn = findViewById(R.id.button_favorite);
            mapBtn.setOnClickListener(this);
            shareBtn.setOnClickListener(this);
            favBtn.setOnClickListener(this);
            addToFavBtn.setOnClickListener(this);
            intentBuilder = new IntentFactory(context);
            animator = new AnimationHelper(context, 0);
            calendar = Calendar.getInstance();

            /*Setup Initial Settings Data*/
            if (!settingsStore.getBoolean("INITIALIZED_PREFERENCES")) {
                MySettingsActivity.keepDefaultPreferences(context);
                settingsStore.putBoolean("INITIALIZED_PREFERENCES", true);
            }

            favoritesDb = new FavoritesDataSource(context);
            nfcHelper = new NfcHelper(context);

            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TokenUtility tokenUtility = new TokenUtility(context);
                    AppLog.logInfo("OTD-Debug","onReceive", String.format("BroadcastReceiver - Server - %s",
                            tokenUtility.isSavedOnServer(), tokenUtility.getToken()));
                }
            };

            // The device info is logged once per process, because AppConfig.deviceInfoLogged is static and
            // stays true afterwards.
            if (!AppConfig.deviceInfoLogged) {
                AppLog.logInfo(logTag, "onCreate", AppUtils.getDeviceInfo(context, "\n"));
                AppConfig.deviceInfoLogged = true;
            }

            com.google.firebase.FirebaseApp.initializeApp(context);

            serverRegistration = new TokenUtility(this);
            // After a version change the token check is forced and the new version stored.
            // Otherwise a non-forced check runs.
            if (!PackageUtils.isVersionUpToDate(context)) {
                int versionCode = PackageUtils.getPackageInfo(this).versionCode;
                onAppVersionChanged(versionCode);
            }
            else{
                serverRegistration.verifyTokenSavedOnServer(false);
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = findViewById(R.id.drawer_layout);
            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            // syncState is called after the listener is added so the toolbar icon matches the
            // drawer's current open or closed state.
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            progressDialog = new ProgressHelper(context);
            // The handler gets the activity result registry for its own requests and is added as a
            // lifecycle observer, so it receives this activity's lifecycle events.
            locationController = new LocationHandler(this, getActivityResultRegistry());
            getLifecycle().addObserver(locationController);

            requestPermissions();
        } catch (Exception e) {
            AppLog.logException(logTag, "onCreate", e);
        }
    }

    /**
     * The NFC item is hidden when NFC is missing or unsupported. The adapter is fetched only
     * otherwise, so it stays null only while the item is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.MAIN, menu);
            MenuItem menuNfc = menu.findItem(R.id.action_nfc);
            if (!nfcHelper.hasNfc() || !nfcHelper.isSupported()) {
                menuNfc.setVisible(false);
            }
            else {
                nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            }
        } catch (Exception ex) {
            AppLog.logException(logTag, "onCreateOptionsMenu", ex);
        }
        return true;
    }

    /**
     * Refresh asks for the last location and opens nothing. NFC opens the send screen only when
     * both the NFC check and the beam check pass, logging which one failed otherwise. The
     * superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        try {
            int menuId = item.getItemId();
            if (menuId == R.id.action_favs) {
                intent = new Intent(context, FavoritesActivity.class);
            }
            else if (menuId == R.id.action_refresh) {
                locationController.requestLastLocation();
            }
            else if (menuId == R.id.action_add) {
                intent = new Intent(context, AddEditFavoriteActivity.class);
            }
            else if (menuId == R.id.action_nfc) {
                if (!nfcHelper.ensureNfcEnabled(nfcAdapter)) {
                    AppLog.logInfo(logTag, "onOptionsItemSelected", "NFC Disabled");
                }
                else if (!nfcHelper.ensureBeamEnabled(nfcAdapter)) {
                    AppLog.logInfo(logTag, "onOptionsItemSelected", "NDEF Push Disabled");
                }
                else {
                    intent = new Intent(context, com.talrevik.mygpsaddressbook.sections.NfcSendActivity.class);
                }
            }

            if (intent != null) {
                this.startActivity(intent);
            }
        } catch (Exception ex) {
            AppLog.logException(logTag, "onOptionsItemSelected", ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Updates are stopped only when tracking is on. In the other case
            // updateLocationTracking never starts them.
            if (locationController != null && trackingEnabled) {
                locationController.stopLocationUpdates();
            }
            progressDialog.dismissProgress();
            // onResume registers the receiver again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        } catch (Exception e) {
            AppLog.logException(logTag, "onPause", e);
        }
    }

    /**
     * Preferences are reloaded on every resume so changes made on the settings screen take effect.
     * Offline, only a toast is shown: no receiver, no channels, no location refresh, and
     * firstResume stays true.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            MySettingsActivity.loadPreferences(context);

            if (!connectionChecker.isConnectedToInternet()) {
                ToastHelper.showToast(this, getString(R.string.pp_no_internet_message));

            } else {
                // The rate prompt is skipped while the activity is finishing.
                if (!((Activity) context).isFinishing()) {
                    new RateAppPrompt(context).checkRatePrompt();
                }

                LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                        new IntentFilter("registrationComplete"));

                createNotificationChannels();

                long last = prefs.loadLong("LOCATION_LAST_ACCESSED");
                long current = SystemClock.uptimeMillis();
                long since = current - last;
                // Example: a fix saved at uptime 100000 and a resume at 145000 gives 45000, at
                // least 30000, so the location refreshes. A resume at 120000 gives 20000, so the
                // refresh is skipped unless this is the first resume or tracking is on.
                if (firstResume || since >= locationIntervalMillis || trackingEnabled) {
                    updateLocationTracking();
                }
                firstResume = false;
            }
        } catch (Exception ex) {
            AppLog.logException(logTag, "onResume", ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            // Stopping before super.onStop matches onPause, so updates stay off while the screen
            // is hidden.
            if (locationController != null && trackingEnabled) {
                locationController.stopLocationUpdates();
            }

            super.onStop();
            progressDialog.dismissProgress();
        } catch (Exception ex) {
            AppLog.logException(logTag, "onStop", ex);
        }
    }

    /**
     * Copies the geocoded fields into the shared Place, sets the headline text and rebuilds the
     * detail grid from the Place. Phone and website rows appear only when non-blank, and the
     * altitude row only when it is non-zero. On a null result the headline fades out and a toast
     * shows, while the Place keeps its previous values for the buttons. The progress is dismissed
     * in both cases.
     */
    @Override
    public void onAddressResolved(Address addr) {
        if (addr != null) {
            AddressInfo info = AppUtils.toAddressInfo(addr);
            address.street = info.street;
            address.city = info.city;
            address.postalCode = info.postalCode;
            address.province = info.province;
            address.country = info.country;
            address.latitude = info.latitude;
            address.longitude = info.longitude;
            address.address = info.address;
            addressText = address.address;

            addressView.setText(address.address);
            animator.fadeIn(addressView);

            List addressDetails = new ArrayList<>();
            addressDetails.add(new LabelTextItem("Address:", address.street));
            addressDetails.add(new LabelTextItem("City:", address.city));
            addressDetails.add(new LabelTextItem("Postal Code:", address.postalCode));
            addressDetails.add(new LabelTextItem("Province:", address.province));
            addressDetails.add(new LabelTextItem("Country:", address.country));
            if (!AppUtils.isEmptyOrWhitespace(address.phone)) {
                addressDetails.add(new LabelTextItem("Phone:", address.phone));
            }
            if (!AppUtils.isEmptyOrWhitespace(address.website)) {
                addressDetails.add(new LabelTextItem("Website:", address.website));
            }
            if (address.altitude != 0) {
                addressDetails.add(new LabelTextItem("Altitude: ", getString(R.string.value_altitude, address.altitude)));
            }
            addressDetails.add(new LabelTextItem("Latitude: ", String.valueOf(address.latitude)));
            addressDetails.add(new LabelTextItem("Longitude: ", String.valueOf(address.longitude)));
            RecyclerView detailView = findViewById(R.id.ListAddressData);
            // The grid shows one column in portrait and two in landscape.
            detailView.setLayoutManager(new GridLayoutManager(context, AppUtils.isPortrait(context) ? 1 : 2));
            detailView.setAdapter(new LabelTextAdapter(context, addressDetails));

        } else {
            animator.fadeOut(addressView);
            addressText = "Address not found";
            ToastHelper.showLayoutToast(context, addressText);
        }
        progressDialog.dismissProgress();
    }

    /**
     * Tags why permissions are being requested. Only RATIONALE_MULTIPLE changes behaviour, in
     * onResult.
     */
    private enum RationaleType {
        RATIONALE_MULTIPLE,
        RATIONALE_NOTIFICATION,
        RATIONALE_LOCATION
    }

    /**
     * Describes one runtime permission: its name, the dialog title, the toast shown on denial, and
     * the lowest SDK level at which it is requested.
     */
    private class PermissionInfo {
        public String permission;
        public String rationaleTitle;
        public String rationaleMessage;
        public RationaleType rationaleType;
        public int minSdkVersion;

        public PermissionInfo(String permission, String title, String message,
                              RationaleType type, int minSdkVersion) {
            this.permission = permission;
            this.rationaleTitle = title;
            this.rationaleMessage = message;
            this.rationaleType = type;
            this.minSdkVersion = minSdkVersion;
        }
    }
}
