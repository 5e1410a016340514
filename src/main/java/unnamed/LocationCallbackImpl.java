/*
 * Forwards each location update to the listener kept in a ListenerHolder, wrapping this callback
 * and the location in a LocationNotifier.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationCallbackImpl extends LocationListenerStub {
  private ListenerHolder<LocationListener> listenerHolder;
  
  LocationCallbackImpl(ListenerHolder<LocationListener> listenerHolder) {
    this.listenerHolder = listenerHolder;
  }

  /**
   * Synchronized on this callback, so concurrent updates are handed over one at a time.
   */
  @Override
  public final synchronized void onLocationChanged(Location location)
  {
    listenerHolder.notifyListener(new LocationNotifier(this, location));
  }
}
