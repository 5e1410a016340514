/*
 * Routes an ActivityEvent to the Java or native handler according to its target's kind. It returns
 * true when one of them took the event and false for any other kind.
 */
package unnamed;

class ExecutionDispatcher implements ActivityDispatcher {

	private final JavaHandler javaHandler;
	private final NativeHandler nativeHandler;

	public ExecutionDispatcher(JavaHandler javaHandler, NativeHandler nativeHandler) {
		this.javaHandler = javaHandler;
		this.nativeHandler = nativeHandler;
	}

	@Override
	public boolean dispatch(ActivityEvent event) {
		switch (event.target.getKind()) {
			case JAVA: {
				javaHandler.handle(event);
				break;
			}
			case NATIVE: {
				nativeHandler.handle(event);
				break;
			}
			default: return false;
		}
		return true;
	}
}
