/*
 * Runtime permission checks through ContextCompat for contacts and location. Both methods return
 * plain booleans and request nothing, so callers must ask for missing permissions themselves.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {
    /**
     * True only when READ_CONTACTS is granted.
     */
    public static boolean hasContactsPermission(Context context){
        boolean canRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        return canRead;
    }
    /**
     * True only when ACCESS_FINE_LOCATION is granted; coarse location alone returns false.
     */
    public static boolean hasLocationPermission(Context context){
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
