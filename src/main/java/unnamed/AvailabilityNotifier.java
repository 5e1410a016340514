package unnamed;

import com.google.android.gms.location.LocationAvailability;

final class AvailabilityNotifier implements com.google.android.gms.common.api.internal.i.b {
    private final LocationAvailability availability;

    /**
     * locationHolder is not stored. Only the availability is kept.
     */
    AvailabilityNotifier(LocationHolder locationHolder, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void a() {
    }

    @Override
    public final void a(Object obj) {
        ((com.google.android.gms.location.d) obj).a(this.availability);
    }
}
