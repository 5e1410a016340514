package unnamed;

import android.animation.TimeInterpolator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.PathMotion;

import java.util.ArrayList;

/**
 * A change of the views of a scene: captures values of its target views before and after the
 * change and runs what it made of them, telling its listeners when it starts, pauses, resumes
 * and ends. Without targets it applies to every view.
 */
public abstract class Transition implements Cloneable {

	/** Receives the steps of a transition. */
	public interface TransitionListener {
		void onTransitionStart(Transition transition);

		void onTransitionEnd(Transition transition);

		void onTransitionCancel(Transition transition);

		void onTransitionPause(Transition transition);

		void onTransitionResume(Transition transition);
	}

	/** Gives the point that a transition starts from. */
	public abstract static class EpicenterCallback {
		public abstract Rect onGetEpicenter(Transition transition);
	}

	Transition parent;
	/**
	 * -1 means unset; describeWithIndent then leaves the duration out.
	 */
	long duration = -1;
	/**
	 * -1 means unset, as with duration.
	 */
	private long startDelay = -1;
	private TimeInterpolator interpolator;
	private PathMotion pathMotion;
	private TransitionPropagation propagation;
	private EpicenterCallback epicenterCallback;
	private ArrayList<View> targets = new ArrayList<>();
	private ArrayList<TransitionListener> listeners = new ArrayList<>();
	/**
	 * Counts start calls not yet matched by end; listeners hear start at 0 to 1 and end at 1 to 0.
	 */
	private int runningCount = 0;

	public abstract void captureStartValues(TransitionValues transitionValues);

	public abstract void captureEndValues(TransitionValues transitionValues);

	public Transition setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public long getDuration() {
		return duration;
	}

	public Transition setStartDelay(long startDelay) {
		this.startDelay = startDelay;
		return this;
	}

	public long getStartDelay() {
		return startDelay;
	}

	public Transition setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	public void setPathMotion(PathMotion pathMotion) {
		this.pathMotion = pathMotion;
	}

	public PathMotion getPathMotion() {
		return pathMotion;
	}

	public void setPropagation(TransitionPropagation propagation) {
		this.propagation = propagation;
	}

	public TransitionPropagation getPropagation() {
		return propagation;
	}

	public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
		this.epicenterCallback = epicenterCallback;
	}

	public EpicenterCallback getEpicenterCallback() {
		return epicenterCallback;
	}

	public Transition addTarget(View target) {
		targets.add(target);
		return this;
	}

	public Transition removeTarget(View target) {
		targets.remove(target);
		return this;
	}

	public Transition addListener(TransitionListener listener) {
		listeners.add(listener);
		return this;
	}

	public Transition removeListener(TransitionListener listener) {
		listeners.remove(listener);
		return this;
	}

	/**
	 * A view is a target when it was added as one, or when no targets were added at all.
	 */
	boolean isValidTarget(View target) {
		// For example, with no targets added, every view passes; after one addTarget, only that
		// view does.
		return targets.isEmpty() || targets.contains(target);
	}

	/**
	 * Lets the propagation add the values it needs to start values already captured.
	 */
	void capturePropagatedStartValues(TransitionValues transitionValues) {
		// A view with nothing captured gets no propagation values either.
		if (propagation != null && !transitionValues.values.isEmpty()) {
			propagation.captureValues(transitionValues);
		}
	}

	/**
	 * Makes what is run from the captured start and end values; this base makes nothing.
	 */
	protected void createAnimators(ViewGroup sceneRoot, TransitionValuesMaps startValues, TransitionValuesMaps endValues,
			ArrayList<TransitionValues> startValuesList, ArrayList<TransitionValues> endValuesList) {
	}

	/**
	 * Runs what createAnimators made; with nothing made, the transition starts and ends at once.
	 */
	protected void runAnimators() {
		// Listeners get onTransitionStart and onTransitionEnd back to back.
		start();
		end();
	}

	public void pauseTarget(View target) {
		// Listeners are iterated over a copy, so one may remove itself inside its callback.
		for (TransitionListener listener : new ArrayList<>(listeners)) {
			listener.onTransitionPause(this);
		}
	}

	public void resumeTarget(View target) {
		for (TransitionListener listener : new ArrayList<>(listeners)) {
			listener.onTransitionResume(this);
		}
	}

	/**
	 * Tells the listeners that the transition starts, once for nested start calls.
	 */
	protected void start() {
		// Nested calls only raise the count, so listeners hear one start per run.
		if (runningCount++ == 0) {
			for (TransitionListener listener : new ArrayList<>(listeners)) {
				listener.onTransitionStart(this);
			}
		}
	}

	/**
	 * Tells the listeners that the transition ended, when the last start call is matched.
	 */
	protected void end() {
		// Each end must match an earlier start for the count to come back to zero.
		if (--runningCount == 0) {
			for (TransitionListener listener : new ArrayList<>(listeners)) {
				listener.onTransitionEnd(this);
			}
		}
	}

	@Override
	public Transition clone() {
		try {
			Transition clone = (Transition) super.clone();
			// Fresh lists, so targets or listeners added to the clone leave this transition
			// unchanged. Other fields, such as the interpolator and propagation, are shared.
			clone.targets = new ArrayList<>(targets);
			clone.listeners = new ArrayList<>(listeners);
			// The clone starts idle even when this transition is running.
			clone.runningCount = 0;
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since Transition implements Cloneable.
			throw new AssertionError(e);
		}
	}

	String describeWithIndent(String indent) {
		// For example, "Fade@1a2b3c: dur(300) dly(50) " gets a trailing "tgts([...])" only when
		// targets were added.
		String result = indent + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ": ";
		if (duration != -1) {
			result += "dur(" + duration + ") ";
		}
		if (startDelay != -1) {
			result += "dly(" + startDelay + ") ";
		}
		if (interpolator != null) {
			result += "interp(" + interpolator + ") ";
		}
		if (!targets.isEmpty()) {
			result += "tgts(" + targets + ")";
		}
		return result;
	}

	@Override
	public String toString() {
		return describeWithIndent("");
	}
}
