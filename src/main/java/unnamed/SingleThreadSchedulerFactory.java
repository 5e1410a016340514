package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

final class SingleThreadSchedulerFactory implements SchedulerProvider {
  // both int arguments are ignored; the pool always has a single thread
  @Override
  public final ScheduledExecutorService newScheduledExecutor(int size, ThreadFactory threadFactory, int flags)
  {
    // The executor is wrapped so callers cannot reconfigure it, e.g. to change its pool size.
    return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, threadFactory));
  }
}
