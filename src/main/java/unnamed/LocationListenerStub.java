package unnamed;

import android.os.IBinder;

import com.google.android.gms.location.LocationListener;

/**
 * Binder that receives location updates and is its own interface.
 */
abstract class LocationListenerStub extends BinderStub implements LocationListener {
    @Override
    public IBinder asBinder() {
        // The object is its own binder, so no separate proxy is needed.
        return this;
    }
}
