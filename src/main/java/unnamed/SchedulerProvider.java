package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the scheduled executors that background work runs on.
 */
public interface SchedulerProvider {
    /**
     * Threads of the returned executor come from threadFactory.
     */
    ScheduledExecutorService newScheduledExecutor(int size, ThreadFactory threadFactory, int flags);
}
