package unnamed;

/**
 * Describes the entries held by a Transfer.
 */
interface Metadata {
}
