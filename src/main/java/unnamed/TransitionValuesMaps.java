package unnamed;

import android.view.View;

import java.util.HashMap;

/**
 * The values captured for the views of a scene, by view.
 */
class TransitionValuesMaps {
	/**
	 * Keyed by view, so each view has at most one set of values.
	 */
	final HashMap<View, TransitionValues> viewValues = new HashMap<>();
}
