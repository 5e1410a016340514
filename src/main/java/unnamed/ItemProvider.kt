package unnamed

/**
 * ItemInfo resolution.
 */
interface ItemProvider {
    /**
     * Returns the resolved ItemInfo, or null when there is none.
     */
    val item: ItemInfo?
}
