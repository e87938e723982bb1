/*
 * Receives every event from LocationHandler: service setup, new fixes, resolved addresses, update
 * start and stop, permission denial and messages.
 */
package app.listener;

import android.location.Address;
import android.location.Location;

public interface LocationListener
{
  void onServicesInitialized();
  void onLocationChanged(Location location);
  void onAddressResolved(Address address);
  void onUpdatesStarted();
  void onUpdatesStopped();
  void onPermissionDenied();
  void showMessage(String message);
}
