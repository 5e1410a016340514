package unnamed;

import android.location.Location;

final class LocationCallbackImpl extends com.google.android.gms.location.k0 {
  private com.google.android.gms.common.api.internal.i<com.google.android.gms.location.e> listenerHolder;
  
  /**
   * Synchronized so deliveries are passed to listenerHolder one at a time, in the order they
   * arrive.
   */
  @Override
  public final synchronized void a(Location location)
  {
    listenerHolder.a(new LocationNotifier(this, location));
  }
}
