package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The hidden apps (feed 9): they stay out of all apps, search and suggestions.
 */
class Blacklist(mainViewModel: MainViewModel) : FeedData(9, 0, mainViewModel)
