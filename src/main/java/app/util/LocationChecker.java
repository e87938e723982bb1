/*
 * Checks whether the GPS provider is on. If it is not, prompts the user with a toast and an
 * action-required dialog built by DialogBox.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public class LocationChecker {
    private final LocationManager locationManager;
    private final Context context;
    public LocationChecker(Context context){
        this.context = context;
        this.locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }
    public boolean isGpsEnabled(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * context must be an Activity: the layout toast and the dialog cast both depend on it, and the
     * cast here is not caught.
     */
    public void showGpsPrompt(){
        ToastHelper.showLayoutToast(context,"Please turn on your location services.");
        final DialogBox dialogBox = new DialogBox(context);
        dialogBox.showActionRequiredDialog("Your Location Services are off. For the app to run properly, you need to turn it on. Do you want to turn it on now?",
                true, 4, (Activity)context);
    }
}
