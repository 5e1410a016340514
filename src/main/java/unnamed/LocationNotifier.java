/*
 * Wraps one location so a ListenerHolder can deliver it to its LocationListener on the holder's
 * own terms.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

/**
 * Hands one location to the listener of a ListenerHolder.
 */
final class LocationNotifier implements ListenerHolder.Notifier<LocationListener> {
    private final LocationCallbackImpl callback;
    private final Location location;

    LocationNotifier(LocationCallbackImpl callback, Location location) {
        this.callback = callback;
        this.location = location;
    }

    @Override
    public void notifyListener(LocationListener listener) {
        // The same Location object goes to whichever listener the holder passes in.
        listener.onLocationChanged(location);
    }

    /**
     * Does nothing when the holder cannot deliver.
     */
    @Override
    public void onNotifyListenerFailed() {
    }
}
