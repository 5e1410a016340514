package unnamed;

/**
 * An event addressed to a target that runs either Java or native code.
 */
final class ActivityEvent {
	/** The kinds of code a target runs. */
	enum Kind {
		JAVA, NATIVE
	}

	/** What an event is addressed to. */
	interface Target {
		Kind getKind();
	}

	/**
	 * Set once at construction; the constructor accepts null without a check.
	 */
	final Target target;

	ActivityEvent(Target target) {
		this.target = target;
	}
}
