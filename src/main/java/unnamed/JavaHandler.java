package unnamed;

/**
 * Handles events whose target runs Java code.
 */
interface JavaHandler {
	void handle(ActivityEvent event);
}
