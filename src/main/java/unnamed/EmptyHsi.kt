package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The empty-state row (view type 13) shown when a list has nothing else.
 */
class EmptyHsi(mainViewModel: MainViewModel) : IconItem(mainViewModel, 13, 262786L), Ranked {
    /**
     * Rank and weight are both zero, and the stable id stays fixed at 262786 across rebuilds.
     */
    override fun rank() = 0

    override fun weight() = 0
}
