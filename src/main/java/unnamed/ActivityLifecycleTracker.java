package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Forwards activity callbacks to the lifecycle handler; pause and resume also drive the session
 * controller.
 */
class ActivityLifecycleTracker
  extends io.fabric.sdk.android.a.b
{
  private final LifecycleEventHandler lifecycleEvents;
  private final SessionController sessionController;
  
  public ActivityLifecycleTracker(LifecycleEventHandler lifecycleEvents, SessionController sessionController)
  {
    this.lifecycleEvents = lifecycleEvents;
    this.sessionController = sessionController;
  }
  
  @Override
  public void a(Activity activity, Bundle bundle) {}
  
  @Override
  public void a(Activity activity) {}
  
  @Override
  public void b(Activity activity)
  {
    // The lifecycle event is sent before the session is paused, so handlers see the activity state
    // ahead of the session change.
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.PAUSE);
    sessionController.onPause();
  }
  
  @Override
  public void c(Activity activity)
  {
    // Same order as on pause: event first, then the session resumes.
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.RESUME);
    sessionController.onResume();
  }
  
  @Override
  public void b(Activity activity, Bundle bundle) {}
  
  @Override
  public void d(Activity activity)
  {
    // Start and stop are only reported as events; the session controller is not told about them.
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.START);
  }
  
  @Override
  public void e(Activity activity)
  {
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.STOP);
  }
}
