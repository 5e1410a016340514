package unnamed

/** An installed icon pack as the chooser lists it. */
class IconPackEntry(val packageName: String, val label: String)
