package unnamed;

/**
 * Handles events whose target runs native code.
 */
interface NativeHandler {
	void handle(ActivityEvent event);
}
