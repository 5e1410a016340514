package unnamed;

/**
 * A lifecycle event of an activity.
 */
final class LifecycleEvent {
    /** The lifecycle steps that are reported. */
    enum Type {
        START, RESUME, PAUSE, STOP
    }

    /**
     * Not instantiable; the class only holds the Type enum.
     */
    private LifecycleEvent() {
    }
}
