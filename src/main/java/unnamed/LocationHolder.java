package unnamed;

/**
 * Holds the location client's listener for an AvailabilityNotifier.
 */
final class LocationHolder {
}
