package unnamed;

/**
 * An event about an item, as tested by an ItemFilter.
 */
interface ItemEvent {
}
