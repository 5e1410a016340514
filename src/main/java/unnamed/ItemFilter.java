/*
 * A single-method test of whether an ItemEvent matches.
 */
package unnamed;

interface ItemFilter {
	boolean matches(ItemEvent event);
}
