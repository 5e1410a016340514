/*
 * Holds one shared SchedulerProvider, a SingleThreadSchedulerFactory created at class load.
 */
package unnamed;

public final class Registry {

    private static volatile SchedulerProvider instance = new SingleThreadSchedulerFactory();

    public static SchedulerProvider getInstance() {
        return instance;
    }
}
