package unnamed;

/**
 * A transition listener that does nothing; subclasses override the steps they need.
 */
public abstract class TransitionListenerAdapter implements Transition.TransitionListener {
	@Override
	public void onTransitionStart(Transition transition) {
	}

	@Override
	public void onTransitionEnd(Transition transition) {
	}

	/**
	 * The base Transition class never calls this; only subclasses may.
	 */
	@Override
	public void onTransitionCancel(Transition transition) {
	}

	@Override
	public void onTransitionPause(Transition transition) {
	}

	@Override
	public void onTransitionResume(Transition transition) {
	}
}
