package unnamed;

/**
 * Adds to captured values what a transition needs to delay each view's start.
 */
public abstract class TransitionPropagation {
	/**
	 * Called only for start values that already hold something.
	 */
	public abstract void captureValues(TransitionValues transitionValues);
}
