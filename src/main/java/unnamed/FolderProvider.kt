package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The desktop tiles of the music apps; source 12 ranks them after the favourites (4) and the
 * suggestions (11), the order DesktopPresenter loads its providers in.
 */
class FolderProvider(mainViewModel: MainViewModel) :
        PagerProvider(mainViewModel, mainViewModel.feedManager.mediaFeedData, 12)
