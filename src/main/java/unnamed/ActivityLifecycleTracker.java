/*
 * Relays the app's activity lifecycle callbacks to two collaborators. Start, stop, pause and
 * resume are each reported to the LifecycleEventHandler with the matching LifecycleEvent type, and
 * pause and resume are also passed on to the SessionController. The create, destroy and save-state
 * callbacks do nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleTracker
  implements Application.ActivityLifecycleCallbacks
{
  private final LifecycleEventHandler lifecycleEvents;
  private final SessionController sessionController;
  
  public ActivityLifecycleTracker(LifecycleEventHandler lifecycleEvents, SessionController sessionController)
  {
    this.lifecycleEvents = lifecycleEvents;
    this.sessionController = sessionController;
  }
  
  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {}
  
  @Override
  public void onActivityDestroyed(Activity activity) {}
  
  @Override
  public void onActivityPaused(Activity activity)
  {
    // The event is reported before the session controller is told, so the handler sees the pause
    // first; resume below keeps the same order.
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.PAUSE);
    sessionController.onPause();
  }
  
  @Override
  public void onActivityResumed(Activity activity)
  {
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.RESUME);
    sessionController.onResume();
  }
  
  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
  
  @Override
  public void onActivityStarted(Activity activity)
  {
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.START);
  }
  
  @Override
  public void onActivityStopped(Activity activity)
  {
    lifecycleEvents.onLifecycleEvent(activity, LifecycleEvent.Type.STOP);
  }
}
