/*
 * Compares the version code stored in MiscPrefs under "App_Version" with the installed package's
 * version code, using the package manager to read the installed one.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageUtils{

    public  static boolean isVersionUpToDate( Context context )
    {
        int storedVersion = new MiscPrefs(context).getInt("App_Version");
        int installedVersion = PackageUtils.getVersionCode(context);
        // A lookup failure yields 0, which differs from any real stored version.
        return storedVersion == installedVersion;
    }

    public static int getVersionCode(Context context){
        PackageInfo pi = getPackageInfo(context);
        // Returns 0 when getPackageInfo fails and returns null.
        return (pi!=null)?pi.versionCode:0;
    }

    public static PackageInfo getPackageInfo(Context context ) {
        PackageInfo pi = null;
        try {
            // Any exception is logged and null is returned instead of being thrown.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        }catch (Exception e) {
            AppLog.logException("HelperFunctions", "getPackageInfo", e);
        }
        return pi;
    }

}
