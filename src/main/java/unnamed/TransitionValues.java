package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The values captured for one view, and the transitions that captured them.
 */
public class TransitionValues {
	public final Map<String, Object> values = new HashMap<>();
	public View view;
	final ArrayList<Transition> targetedTransitions = new ArrayList<>();
}
