package unnamed

/**
 * Combines the three supertypes and declares no members of its own.
 */
interface DataSource<T> : DataSourceBase, DataSourceMarker, DataSourceTrait
