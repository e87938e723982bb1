/*
 * Wraps the fused location provider for one activity, which must also implement LocationListener
 * and receives every result. The expected order is: register as a lifecycle observer so onCreate
 * sets up the permission launcher, then call initializeLocationServices, then startLocationUpdates
 * and later stopLocationUpdates. initializeLocationServices asks for permission if needed and
 * otherwise builds the client, callback, request and settings request. Fixes from periodic updates
 * and from the last known location both pass through chooseBetterLocation into lastLocation.
 * getCurrentLatLng and the background geocoding task read that shared fix.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.R;
import app.listener.LocationListener;
import app.model.AddressInfo;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.LocationChecker;
import app.util.PermissionUtils;
import app.util.ToastHelper;

public class LocationHandler implements androidx.lifecycle.DefaultLifecycleObserver
{
  /**
   * Set true after the update callback is registered, and false once its removal completes.
   */
  public boolean updatesRunning;
  /**
   * Set only when the permission result lacks fine location; nothing in this class resets it.
   */
  public boolean permissionDenied;
  /**
   * Set once initializeLocationServices has created the clients and requests.
   */
  public boolean servicesInitialized;
  private LatLng currentLatLng;
  /**
   * Best fix so far; it stays null until a location arrives, and getCurrentLatLng and reverse
   * geocoding depend on it.
   */
  private Location lastLocation = null;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private SettingsClient settingsClient;
  private LocationChecker locationChecker;
  private LocationSettingsRequest settingsRequest;
  private Activity activity;
  private FusedLocationProviderClient locationClient;

  private androidx.activity.result.ActivityResultRegistry resultRegistry;
  private androidx.activity.result.ActivityResultLauncher permissionLauncher;

  /**
   * Static, so the accuracy in meters of the latest best fix is shared by all instances.
   */
  public static float lastAccuracy;
  private final String tag = "LocationHandler";
  /**
   * The same object as activity, cast in the constructor; it stays null if the cast failed.
   */
  LocationListener listener;

  /**
   * If the activity is not a LocationListener, the cast throws and is only logged. locationChecker
   * and resultRegistry are then left null.
   */
  public LocationHandler(Activity activity, androidx.activity.result.ActivityResultRegistry registry)
  {
    try
    {
      this.activity = activity;
      listener = (LocationListener) activity;
      locationChecker = new LocationChecker(activity);
      // The registry is used only in onCreate, so that callback must come after construction.
      resultRegistry = registry;
    }
    catch (Exception ex)
    {
      AppLog.logException(tag, "Constructor", ex);
    }
  }

  /**
   * Must run after createLocationRequest, since the settings check is built from locationRequest.
   */
  private void buildSettingsRequest()
  {
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(locationRequest);
    settingsRequest = builder.build();
  }

  @Override
  public void onCreate(LifecycleOwner owner)
  {
    // Registers the launcher under a fixed key tied to the owner's lifecycle;
    // initializeLocationServices launches it, so onCreate must have run before any permission
    // request.
    permissionLauncher = resultRegistry.register("KEY_LOCATION_PERMISSION",
      owner,
      new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
      result -> onPermissionResult(result)
    );
  }

  private void createLocationCallback()
  {
    // Each batch of updates is merged into lastLocation through chooseBetterLocation before the
    // listener is told.
    locationCallback = new LocationCallback()
    {
      @Override
      public void onLocationResult(LocationResult result)
      {
        super.onLocationResult(result);

        if (null != listener)
        {
          AppLog.logDebug(tag, "createLocationCallback", "Location Updated...");
          lastLocation = chooseBetterLocation(result.getLastLocation(), lastLocation);
          LocationHandler.lastAccuracy = lastLocation.getAccuracy();
          listener.onLocationChanged(lastLocation);
        }
      }
    };
  }

  private void createLocationRequest()
  {
    locationRequest = new LocationRequest();
    // With the default 30 seconds this asks for 30000 ms between updates; the fastest interval
    // below, 20000 ms by default, caps how often updates may arrive.
    locationRequest.setInterval(LocationConfig.intervalSeconds * 1000);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setFastestInterval(LocationConfig.fastestIntervalSeconds * 1000);
  }

  /**
   * Null-safe equality: two nulls count as equal, and a single null counts as unequal.
   */
  private boolean stringsEqual(String string1, String string2)
  {
    return string1 == null ? string2 == null : string1.equals(string2);
  }

  /**
   * Handles the getLastLocation result, which is null when no fix is cached; null results are
   * ignored.
   */
  private void onNewLocation(Location location)
  {
    if (null != this.listener && null != location)
    {
      lastLocation = chooseBetterLocation(location, lastLocation);
      LocationHandler.lastAccuracy = lastLocation.getAccuracy();
      listener.onLocationChanged(lastLocation);
    }
  }

  private void onPermissionResult(Map<String, Boolean> result)
  {
    // Only fine location decides the outcome, so a grant of coarse location alone is handled as a
    // denial.
    Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
    Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

    if (fineLocationGranted != null && fineLocationGranted)
    {
      // Re-enters initialization, which now finds the permission and builds the clients.
      initializeLocationServices();
    }
    else
    {
      ToastHelper.showLayoutToast(activity, activity.getString(R.string.location_denied));
      permissionDenied = true;
      listener.onPermissionDenied();
    }
  }

  private void removeLocationUpdates()
  {
    try
    {
      // If services were never initialized, locationClient is null and the exception is only
      // logged. On completion the flag and listener are updated whether or not removal succeeded.
      locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(activity, task ->
      {
        updatesRunning = false;
        if (null != listener)
        {
          listener.onUpdatesStopped();
        }
      });
    }
    catch (Exception ex)
    {
      AppLog.logException(tag, "stopPeriodicUpdates", ex);
    }
  }

  private void requestLocationUpdates()
  {
    try
    {
      // Checks the device settings against settingsRequest first; updates are requested only after
      // that check succeeds.
      settingsClient.checkLocationSettings(settingsRequest)
        .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>()

        {
          @Override
          public void onSuccess(LocationSettingsResponse locationSettingsResponse)
          {
            AppLog.logInfo(tag, "startLocationUpdates", "All location settings are satisfied.");

            // Permission is rechecked at the moment of registering, so nothing is registered
            // without it.
            if (PermissionUtils.hasLocationPermission(activity))
            {
              // A null Looper delivers callbacks on the calling thread's looper, here the main
              // thread where this success listener runs.
              locationClient.requestLocationUpdates(locationRequest,
                locationCallback, null);
              updatesRunning = true;
              if (null != listener)
              {
                listener.onUpdatesStarted();
              }
            }
          }
        })
        .addOnFailureListener(activity, new OnFailureListener()
        {
          @Override
          public void onFailure(Exception ex)
          {
            // Settings failures arrive as ApiException, and its status code picks the handling.
            int statusCode = ((ApiException) ex)
              .getStatusCode();
            switch (statusCode)
            {
              case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                AppLog.logInfo(tag, "startLocationUpdates",
                  "Location settings are not satisfied. Attempting to upgrade "
                    + "location settings ");
                try
                {
                  // Show the resolution dialog by calling
                  // startResolutionForResult().
                  ResolvableApiException rae =
                    (ResolvableApiException) ex;
                  // Shows the system dialog for changing settings. Its outcome goes to the
                  // activity's result handling with request code 1, and no updates are requested
                  // here.
                  rae.startResolutionForResult(activity, 1);
                }
                catch (IntentSender.SendIntentException sie)
                {
                  AppLog.logInfo(tag, "startLocationUpdates", "PendingIntent unable to execute request.");
                }
                break;
              // Settings cannot be changed from a dialog, so the user only gets a toast. Any other
              // status code is ignored.
              case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                String errorMessage = "Location settings are inadequate, and cannot be " +
                  " fixed here. Fix in Settings.";
                AppLog.logInfo(tag, "startLocationUpdates", errorMessage);
                ToastHelper.showCustomToast(activity, errorMessage);
            }
          }
        });
    }
    catch (Exception ex)
    {
      AppLog.logException(tag, "startPeriodicUpdates", ex);
    }
  }

  public void startLocationUpdates()
  {
    requestLocationUpdates();
  }

  public void stopLocationUpdates()
  {
    removeLocationUpdates();
  }

  /**
   * An empty address triggers reverse geocoding of lastLocation, while any other text is looked up
   * by name. A null address throws here before any task starts.
   */
  public void geocodeAddress(String address)
  {
    // Without a platform geocoder the user gets a toast, and no listener callback follows.
    if (!Geocoder.isPresent())
    {
      ToastHelper.showToast(activity, activity.getString(R.string.no_geocoder));
    }
    else
    {
      new GeocodeTask(address.isEmpty()).execute(address);
    }
  }

  /**
   * Picks the better of a new Location reading and the current Location fix
   *
   * @param location            The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  protected Location chooseBetterLocation(Location location, Location currentBestLocation)
  {
    if (currentBestLocation == null)
    {
      // A new location is always better than no location
      return location;
    }

    if (location == null)
    {
      return currentBestLocation;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    // With the default 30-second interval the window is 30000 ms. A new fix at t=100000 against
    // one at t=60000 has a delta of 40000, so it is taken outright.
    boolean isSignificantlyNewer = timeDelta > LocationConfig.intervalSeconds * 1000;
    // Symmetrically, a delta of -40000 keeps the current fix whatever its accuracy.
    boolean isSignificantlyOlder = timeDelta < -(LocationConfig.intervalSeconds * 1000);
    boolean isNewer = timeDelta > 0;

    // If more than one update interval has passed since the current location, use the new location
    if (isSignificantlyNewer)
    {
      return location;
      // If the new location is more than one update interval older, keep the current one
    }
    else if (isSignificantlyOlder)
    {
      return currentBestLocation;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // A newer fix up to 200 meters worse can still win if it comes from the same provider; one 250
    // meters worse cannot.
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = stringsEqual(location.getProvider(),
      currentBestLocation.getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate)
    {
      return location;
    }
    else if (isNewer && !isLessAccurate)
    {
      return location;
    }
    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    {
      return location;
    }

    // Reached when the new fix is older or worse and no case above applies. It returns the
    // lastLocation field, which both callers pass in as currentBestLocation.
    return lastLocation;
  }

  public LatLng getCurrentLatLng()
  {
    try
    {
      // If no fix has arrived, reading lastLocation throws. The exception is logged and the
      // previous currentLatLng is returned, which is null before any success.
      currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    }
    catch (Exception ex)
    {
      AppLog.logException(tag, "getMyCurrentPosition", ex);
    }
    return currentLatLng;
  }

  @SuppressLint("MissingPermission")
  public void requestLastLocation()
  {
    // Does nothing at all when the location permission is missing.
    if (PermissionUtils.hasLocationPermission(activity))
    {
      // Without a client, initialization runs instead. After creating the client it calls back
      // into this method, so the second pass takes the else branch, unless GPS is off and only the
      // prompt is shown.
      if (locationClient == null)
      {
        initializeLocationServices();
      }
      else
      {
        locationClient.getLastLocation().addOnSuccessListener(activity, this::onNewLocation);
      }
    }
  }

  @SuppressLint("MissingPermission")
  public void initializeLocationServices()
  {
    if (!PermissionUtils.hasLocationPermission(activity))
    {
      // Asks for both permissions. The answer arrives in onPermissionResult, which calls this
      // method again when fine location is granted.
      permissionLauncher.launch(new String[]
        {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
        });
    }
    else
    {
      // GPS must be enabled as well; otherwise only the LocationChecker prompt appears and nothing
      // is created.
      if (locationChecker.isGpsEnabled() && PermissionUtils.hasLocationPermission(activity))
      {
        AppLog.logDebug(tag, "initializeLocationServices", "Initializing Location Services");
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);
        // The callback and request are built before the settings request, which reads
        // locationRequest.
        createLocationCallback();
        createLocationRequest();
        buildSettingsRequest();
        servicesInitialized = true;
        listener.onServicesInitialized();
        // Fetches the cached fix so a location can be reported before periodic updates start.
        requestLastLocation();
      }
      else
      {
        locationChecker.showGpsPrompt();
      }
    }
  }

  /**
   * Runs geocoding off the main thread and reports the result on it. The flag from geocodeAddress
   * chooses between reverse lookup of lastLocation and lookup of the passed text.
   */
  private class GeocodeTask extends AsyncTask<String, Void, Address>
  {
    boolean useCurrentLocation;

    public GeocodeTask(boolean useCurrent)
    {
      useCurrentLocation = useCurrent;
    }

    @Override
    protected Address doInBackground(String... params)
    {
      Address address = null;
      List<Address> addresses = null;
      try
      {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

        if (useCurrentLocation)
        {
          // Asks for at most one result. If lastLocation is still null, the exception is caught
          // below and null is returned.
          addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
        }
        else
        {
          addresses = geocoder.getFromLocationName(params[0], 1);
        }

        // Only the first match is used; an empty or null list leaves address null.
        if (addresses != null && addresses.size() > 0)
        {
          address = addresses.get(0);
        }
      }
      catch (Exception e)
      {
        AppLog.logException(tag,"GetAddressTask - doInBackground", e);
      }
      return address;
    }

    @Override
    protected void onPostExecute(Address address)
    {
      try
      {
        if (null == address)
        {
          listener.showMessage("Unable to find your address.");
        }
        else
        {
          AddressInfo addressInfo = AppUtils.toAddressInfo(address);
          listener.showMessage(addressInfo.address);
        }
        // Called even when the address is null, after the message, so the listener also hears of a
        // failed lookup.
        listener.onAddressResolved(address);
      }
      catch (Exception e)
      {
        AppLog.logException(tag,"GetAddressTask - onPostExecute", e);
      }
    }
  }
}
