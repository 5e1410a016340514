package unnamed;

import android.app.Activity;

/**
 * Receives the lifecycle events of the app's activities.
 */
interface LifecycleEventHandler {
    void onLifecycleEvent(Activity activity, LifecycleEvent.Type type);
}
