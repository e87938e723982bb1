/*
 * Reports whether the device has an active network that is connected or connecting, using
 * ConnectivityManager's active network info.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private Context context;
    private String tag = getClass().getSimpleName();
    private String connectionType = "";
    public NetworkChecker(Context context){
        this.context = context;
    }
    public boolean isConnectedToInternet(){
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo =
                        connectivityManager.getActiveNetworkInfo();
                // A connecting network counts as connected; connectionType then keeps its type
                // name, such as WIFI or MOBILE.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    connectionType = networkInfo.getTypeName();
                    connected = true;
                }
            }
        } catch (Exception e) {
            AppLog.logException(tag, "isConnectedToInternet", e);
        }
        return connected;
    }
}
