/*
 * Passes the page position to the view, with zero as second argument.
 */
package unnamed;

public class PageTransformer {

	public void transformPage(float position, float width, float height, PageView view) {
		view.applyTransform(position, 0);
	}
}
