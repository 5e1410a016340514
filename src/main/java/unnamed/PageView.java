package unnamed;

/**
 * A page that a PageTransformer moves: position is the page's offset from the centre, in pages.
 */
public interface PageView {
	void applyTransform(float position, float offset);
}
