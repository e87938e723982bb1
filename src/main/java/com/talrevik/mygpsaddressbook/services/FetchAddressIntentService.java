package com.talrevik.mygpsaddressbook.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.talrevik.mygpsaddressbook.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.AddressInfo;
import app.util.AppLog;
import app.util.AppUtils;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address from the passed location and
 * location string. Sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Set from each intent before any result is sent. sendResult needs it to be non-null.
     */
    private ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");

    }

    /**
     * Sends a resultCode and a result message back to the receiver.
     * @param resultCode 0 or 1
     * @param message The message to send to the receiver.
     */
    private void sendResult(int resultCode, String message, Address addressObj) {
        // The receiver reads results under these key strings, so they must match on both sides.
        // This class sends 0 when an address was found and 1 on any failure, with a null Address
        // on failure.
        Bundle bundle = new Bundle();
        bundle.putString("com.example.mygpsaddressbook.RESULT_DATA_KEY_ADDRESS_STR", message);
        bundle.putParcelable("com.example.mygpsaddressbook.RESULT_DATA_KEY_ADDRESS", addressObj);
        resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed to this service through an extra.
        resultReceiver = intent.getParcelableExtra("com.example.mygpsaddressbook.RECEIVER");
        // With no receiver there is nowhere to report to, so the intent is dropped without a
        // result.
        if (resultReceiver==null)
        {
            Log.wtf(
                    getClass().getSimpleName(),
                    "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra("com.example.mygpsaddressbook.LOCATION_DATA_EXTRA_LOC");
        String addressString = intent.getStringExtra("com.example.mygpsaddressbook.LOCATION_DATA_EXTRA_STR");

        // A null string becomes empty, so the isEmpty checks below need no null test.
        if (addressString == null) {
            addressString = "";
        }

        // Check if no location data provided.
        if (location == null && addressString.isEmpty()) {
            String errorMessage = getString(R.string.no_location_data);
            Log.wtf(getClass().getSimpleName(), errorMessage);
            sendResult(1 ,errorMessage,null);
            return;
        }
        // Errors could still arise from using the Geocoder (for example, if there is no
        // connectivity, or if the Geocoder is given illegal location data). Or, the Geocoder may
        // simply not have an address for a location. In these cases no address is sent.

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        try {
            // A non-empty address string takes precedence and is geocoded by name, and the
            // location is then ignored. Reverse geocoding from the coordinates runs only when the
            // string is empty.
            if (addressString.isEmpty()) {
                addresses = geocoder.getFromLocation(
                                 location.getLatitude()
                               , location.getLongitude()
                               // Get just a single address.
                               ,1
                );
            }
            else {
                addresses = geocoder.getFromLocationName(
                        addressString
                        // Get just a single address.
                        , 1
                );
            }
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            AppLog.logException(
                    getClass().getSimpleName()
                    , "onHandleIntent"
                    ,ioException
            );
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid location as well.
            String logMessage=". " + this.getString(
                    R.string.invalid_lat_long_used
                    , location.getLatitude()
                    , location.getLongitude()
            );
            AppLog.logError(getClass().getSimpleName(),"onHandleIntent",logMessage);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
                // This branch is also reached after a caught exception, because addresses stays
                // null. The receiver gets a failure reply in every such case.
                String message = getString(R.string.no_address_found);
                AppLog.logInfo(getClass().getSimpleName(),"onHandleIntent",message);
                sendResult(1,message,null);
        } else {
            Address addressObj = addresses.get(0);

            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine and join them.
            for(int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
                addressFragments.add(addressObj.getAddressLine(i));
            }

            // An address with no lines has a maximum index of -1, so the loop adds nothing and
            // this joins to an empty string.
            String fullAddress = TextUtils.join(
                          System.getProperty("line.separator")
                        , addressFragments
              );

            // The text sent to the receiver comes from AppUtils.toAddressInfo, and the raw Address
            // is sent alongside it.
            AddressInfo addressInfo=AppUtils.toAddressInfo(addressObj);

            AppLog.logInfo(
                    getClass().getSimpleName(),
                    "onHandleIntent",
                    getString(R.string.address_found));

            sendResult(0,addressInfo.address,addressObj);
        }
    }
}
