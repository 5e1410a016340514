/*
 * Groups child Transitions into one that plays them all at once or one after another. Settings
 * made on the set, such as duration, interpolator, path motion, propagation, epicenter callback
 * and targets, are pushed to the children it already has. A non-negative duration and the bits in
 * flags tell addTransition what to copy to children added later. runAnimators either starts every
 * child or chains each child to the end of the previous one. A shared TransitionSetListener calls
 * start on the first child start and calls end once startedChildCount falls to zero.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.PathMotion;

import java.util.ArrayList;

public class TransitionSet extends Transition {

	private ArrayList<Transition> children = new ArrayList<Transition>();
	private boolean playTogether = true;
	/**
	 * True from the first child start until the last child end, so the set's start fires once per
	 * run.
	 */
	boolean started = false;
	
	public TransitionSet() {}

	private void addChild(Transition child) {
		children.add(child);
		// The child's parent is set to this set whenever it is added, including in clone.
		child.parent = this;
	}



	private void addListenersToChildren() {
		TransitionSetListener listener = new TransitionSetListener(this);
		for(Transition child : children) {
			child.addListener(listener);
		}
		// Counts every child, so end fires only after each one has ended; it is reset at the start
		// of each run.
		startedChildCount = children.size();
	}

	@Override
	String describeWithIndent(String indent) {
		String result = super.describeWithIndent(indent);
		for(int i=0; i<children.size(); i++) {
			result += "\n" + children.get(i).describeWithIndent(
					indent + "  ");
		}
		return result;
	}

	public Transition getTransitionAt(int index) {
		if(index < 0 || index >= children.size())
			return null;
		return children.get(index);
	}

	@Override
	public Transition setDuration(long duration)  {
		return setDurationToChildren(duration);
	}

	public TransitionSet setDurationToChildren(long duration) {

		super.setDuration(duration);
		// The duration goes to children only when the set's own duration is non-negative after
		// super.setDuration.
		if(this.duration >= 0 && children != null) {
			int numChildren = children.size();
			for(int i=0; i<numChildren; i++) {
				Transition child = children.get(i);
				child.setDuration(duration);
			}
		}
		return this;
	}

	// bits: 1 interpolator, 2 path motion, 4 propagation, 8 epicenter callback
	private int flags = 0;

	@Override
	public TransitionSet setInterpolator(TimeInterpolator interpolator) {
		// Bit 1 makes addTransition give later children this interpolator too.
		flags |= 1;
		if(children != null) {
			int numChildren = children.size();
			for(int i=0; i<numChildren; i++) {
				Transition child = children.get(i);
				child.setInterpolator(interpolator);
			}
		}
		return (TransitionSet) super.setInterpolator(interpolator);
	}

	@Override
	public TransitionSet addTarget(View target) {
		for(int i=0; i<children.size(); i++) {
			children.get(i).addTarget(target);
		}
		return (TransitionSet) super.addTarget(target);
	}

	
	@Override
	public TransitionSet addListener(TransitionListener listener) {
		return (TransitionSet) super.addListener(listener);
	}

	
	public TransitionSet addTransition(Transition transition) {
		addChild(transition);
		// For example, after setDuration(300) and setInterpolator(x), flags is 1, so a child added
		// next gets duration 300 and interpolator x but keeps its own path motion.
		if(duration >= 0) {
			transition.setDuration(duration);
		}
		if((flags & 1) != 0) {
			transition.setInterpolator(getInterpolator());
		}
		if((flags & 2) != 0) {
			transition.setPathMotion(getPathMotion());
		}
		if((flags & 4) != 0) {
			transition.setPropagation(getPropagation());
		}
		if((flags & 8) != 0) {
			transition.setEpicenterCallback(getEpicenterCallback());
		}
		return this;
	}

	@Override
	protected void createAnimators(ViewGroup sceneRoot,
			TransitionValuesMaps startValues,
			TransitionValuesMaps endValues,
			ArrayList<TransitionValues> startValuesList,
			ArrayList<TransitionValues> endValuesList) {
		long startDelay = getStartDelay();
		int numChildren = children.size();
		for(int i=0; i<numChildren; i++) {
			Transition child = children.get(i);
	
			// The set's delay is added to every child when playing together, but only to the first
			// when sequential, since later ones start when their predecessor ends. For example,
			// set delay 100 with child delay 50 gives 150, and with child delay 0 gives 100.
			if(startDelay > 0 &&
					(playTogether || i == 0)) {
				long childStartDelay = child.getStartDelay();
				if(childStartDelay > 0) {
					child.setStartDelay(childStartDelay + startDelay);
				} else {
					child.setStartDelay(startDelay);
				}
			}
			child.createAnimators(sceneRoot, startValues, endValues,
					startValuesList, endValuesList);
		}
	}



	@Override
	public void setPropagation(TransitionPropagation propagation) {
		super.setPropagation(propagation);
		flags |= 4;
		if(children != null) {
			for(int i=0; i<children.size(); i++) {
				children.get(i).setPropagation(propagation);
			}
		}
	}

	@Override
	public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
		super.setEpicenterCallback(epicenterCallback);
		flags |= 8;
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			children.get(i).setEpicenterCallback(epicenterCallback);
		}
	}

	@Override
	public void setPathMotion(PathMotion pathMotion) {
		super.setPathMotion(pathMotion);
		flags |= 2;
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			children.get(i).setPathMotion(pathMotion);
		}
	}




	@Override
	public void captureStartValues(TransitionValues transitionValues) {
		if(isValidTarget(transitionValues.view)) {
			for(Transition child : children) {
				if(child.isValidTarget(transitionValues.view)) {
					child.captureStartValues(transitionValues);
					// Records which children captured this view, and only those that accept it.
					transitionValues.targetedTransitions.add(child);
				}
			}
		}
	}

	/**
	 * 0 plays children together and 1 in sequence; any other value throws AndroidRuntimeException.
	 */
	public TransitionSet setOrdering(int ordering) {
		switch (ordering) {
		// together
		case 0:
			playTogether = true;
			break;
		// sequential
		case 1:
			playTogether = false;
			break;
		default:
			throw new AndroidRuntimeException("Invalid parameter for TransitionSet "+"ordering: "+ordering);
		}
		return this;
	}

	
	@Override
	public TransitionSet setStartDelay(long startDelay) {
		return (TransitionSet) super.setStartDelay(startDelay);
	}




	@Override
	public TransitionSet removeListener(TransitionListener listener) {
		return (TransitionSet) super.removeListener(listener);
	}



	
	
	@Override
	void capturePropagatedStartValues(TransitionValues transitionValues) {
		super.capturePropagatedStartValues(transitionValues);
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			children.get(i).capturePropagatedStartValues(transitionValues);
		}
	}



	
	@Override
	public void pauseTarget(View target) {
		super.pauseTarget(target);
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			children.get(i).pauseTarget(target);
		}
	}





	@Override
	public void captureEndValues(TransitionValues transitionValues) {
		if(isValidTarget(transitionValues.view)) {
			for(Transition child : children) {
				if(child.isValidTarget(transitionValues.view)) {
					child.captureEndValues(transitionValues);
					transitionValues.targetedTransitions.add(child);
				}
			}
		}
	}


	
	@Override
	public Transition clone() {
		TransitionSet clone = (TransitionSet) super.clone();
		// A fresh list so the clone holds cloned children whose parent is the clone, instead of
		// sharing this set's list.
		clone.children = new ArrayList<Transition>();
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			clone.addChild(children.get(i).clone());
		}
		return clone;
	}

	



	@Override
	public TransitionSet removeTarget(View target) {
		for(int i=0; i<children.size(); i++) {
			children.get(i).removeTarget(target);
		}
		return (TransitionSet) super.removeTarget(target);
	}

	
	

	
	@Override
	public void resumeTarget(View target) {
		super.resumeTarget(target);
		int numChildren = children.size();
		for(int i = 0; i < numChildren; i++) {
			children.get(i).resumeTarget(target);
		}
	}


	@Override
	protected void runAnimators() {
		
		// With no children the set starts and ends at once, so its listeners still get both
		// callbacks.
		if(children.isEmpty()) {
			start();
			end();
			return;
		}
		addListenersToChildren();
		if(!playTogether) {
			
			// Each child except the last gets a one-shot listener that runs the next child when it
			// ends and then removes itself; only the first child is run here.
			for(int i=1; i<children.size(); ++i) {
				final Transition previousTransition = children.get(i-1);
				final Transition nextTransition = children.get(i);
				previousTransition.addListener(new TransitionListenerAdapter() {
					@Override
					public void onTransitionEnd(Transition transition) {
						nextTransition.runAnimators();
						transition.removeListener(this);
					}
				});
			}
			Transition firstTransition = children.get(0);
			if(firstTransition != null) {
				firstTransition.runAnimators();
			}
		} else {
			for(Transition child : children) {
				child.runAnimators();
			}
		}

	}

	static class TransitionSetListener extends TransitionListenerAdapter {
		TransitionSet transitionSet;
		TransitionSetListener(TransitionSet transitionSet) {
			this.transitionSet = transitionSet;
		}
		@Override
		public void onTransitionStart(Transition transition) {
			if(!transitionSet.started) {
				transitionSet.start();
				transitionSet.started = true;
			}
		}
		@Override
		public void onTransitionEnd(Transition transition) {
			// The set ends only when this count, set in addListenersToChildren, reaches zero.
			--transitionSet.startedChildCount;
			if(transitionSet.startedChildCount == 0) {
				transitionSet.started = false;
				transitionSet.end();
			}
			// Removed after each child ends, so the next run's addListenersToChildren attaches a
			// new listener without duplicates.
			transition.removeListener(this);
		}
	}
	
	/**
	 * Number of children not yet ended in the current run.
	 */
	int startedChildCount;


	public int getTransitionCount() {
		return children.size();
	}

}
