/*
 * Delivers a stored LocationAvailability to a listener: notifyListener casts the listener to
 * LocationCallback and passes it the value captured at construction, while a failed notification
 * does nothing.
 */
package unnamed;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

final class AvailabilityNotifier implements ListenerHolder.Notifier {
    private final LocationAvailability availability;

    AvailabilityNotifier(LocationHolder locationHolder, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback) obj).onLocationAvailability(this.availability);
    }
}
