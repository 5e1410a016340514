package unnamed;

/**
 * Hands an event to whatever handles its target; returns whether it was handled.
 */
interface ActivityDispatcher {
	boolean dispatch(ActivityEvent event);
}
