/*
 * A checkbox list screen for picking items, whose rows are built off the main thread in up to five
 * parts: a toolbar-height spacer, an optional header, the initial selection, up to eight
 * recommendations, then every selectable item. Checked state lives in a mutable copy of the
 * initial selection, exposed as checkedItems, and on detach it is handed to submitItems. The
 * screen registers as a height listener at construction and removes itself in unregisterListener.
 * Height changes and refreshLayout both go through updateIfNeeded.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen(
  mainViewModel: MainViewModel,
  type: Int,
  initialSelection: List<ItemInfo>
) : ItemListWidget(mainViewModel, type, arrayOf(4, 9)),
  LayoutDimensions.DimensionsListener {
  /**
   * Stays fixed. It fills the first section and keeps those items out of the recommendations.
   */
  private val selectedItems = initialSelection
  /**
   * Starts equal to the initial selection. It is the list behind checkedItems, the title count and
   * submitItems.
   */
  private val currentItems = selectedItems.toMutableList()
  private val iconHolder = TintedDrawable(context, R.drawable.ic_done_white_24dp)

  private val initialSectionTitle =
    ScrollSection.fromString(
      12,
      mainViewModel.context.getString(R.string.section_initial_selection)
    )

  private val favoritesTitle =
    ScrollSection.fromString(
      6,
      mainViewModel.context.getString(R.string.add_favorites_suggestions_title)
    )

  init {
    mainViewModel.heightUtil.addListener(this, false)
  }

  /**
   * One id per row in the first two sections; recommendations never exceed MAX_RECOMMENDATIONS, so
   * 3 selected items need at most 11 ids, with i running 0..2 and then 3 onward.
   */
  private val recommendedIds = IdGenerator.generateIds(selectedItems.size + MAX_RECOMMENDATIONS)

  override fun onDetachedHook() {
    super.onDetachedHook()

    // Hands the checked items to the subclass when the view detaches.
    submitItems(checkedItems)
  }

  override val checkedItems get() = currentItems

  abstract fun createHeaderItem(): IconItem?

  override suspend fun updateHSIListAndScrollbarAsync() {
    // Runs on Dispatchers.Default and returns the indexer together with the size of the full
    // selectable list.
    val (indexer, count) = withContext(Dispatchers.Default) {
      val items = mainViewModelRef.saveStore.getItems(mainViewModelRef).filter { isSelectable(it) }
      // Items already in the initial selection are dropped here, but they still appear again in
      // the full list below.
      val recommendations = filterRecommendations(items)
        .filter { isSelectable(it) && it !in selectedItems }

      val indexer = SectionIndexer(mainViewModelRef, ArrayList(items.size + recommendations.size + 2)).apply {
        // Spacer row sized to the toolbar so that content starts below it.
        addHsi(BaseItem(mainViewModelRef, mainViewModelRef.heightUtil.getToolbarTotalHeight()))
        createHeaderItem()?.let(::addHsi)
        var i = 0
        selectedItems.forEach { info ->
          addHsi(
            CheckboxItem(
              mainViewModelRef, this@SelectItemInfoScreen,
              itemInfo = info, checked = info in checkedItems, id = recommendedIds[i++],
              section = initialSectionTitle,
            )
          )
        }
        recommendations.forEach { info ->
          addHsi(
            CheckboxItem(
              mainViewModelRef, this@SelectItemInfoScreen,
              itemInfo = info, checked = info in checkedItems, id = recommendedIds[i++],
              section = favoritesTitle,
            )
          )
        }
        // Rows in the full list get no explicit id.
        items.forEach { info ->
          addHsi(
            CheckboxItem(
              mainViewModelRef, this@SelectItemInfoScreen,
              itemInfo = info, checked = info in checkedItems,
            )
          )
        }
      }
      indexer to items.size
    }
    // Assigned after withContext returns, back on the caller's context.
    this.items = indexer.getHsiList().toMutableList()
    scrollbarItems = indexer.getVisibleSections()
    onItemCountChanged(count)
  }

  override fun onHeightChanged(heightUtil: LayoutDimensions) {
    updateIfNeeded()
  }

  open fun isSelectable(itemInfo: ItemInfo) = true

  /**
   * Sorts a copy, so the caller's list keeps its order, and keeps at most the first
   * MAX_RECOMMENDATIONS: 20 inputs give 8, 5 give 5.
   */
  protected open fun filterRecommendations(whitelistItemInfoList: List<ItemInfo>): List<ItemInfo> {
    val newList = ArrayList(whitelistItemInfoList)
    newList.sortWith(ItemInfoComparator)
    return if (newList.size > MAX_RECOMMENDATIONS) newList.subList(0, MAX_RECOMMENDATIONS) else newList
  }

  open fun onItemCountChanged(count: Int) { }

  abstract fun submitItems(items: List<ItemInfo>)

  override val gridSpec get() = iconHolder

  override val title: CharSequence get() = mainViewModelRef.context.resources.getQuantityString(
    R.plurals.select_apps, checkedItems.size, checkedItems.size
  )

  open fun refreshLayout() {
    updateIfNeeded()
  }

  override fun unregisterListener() {
    super.unregisterListener()

    mainViewModelRef.heightUtil.removeListener(this)
  }

  /**
   * Higher priority first, then higher sortIndex, then label ascending, then higher infoId.index;
   * priority 5 against 3 gives 3-5=-2, so the priority 5 item comes first.
   */
  private object ItemInfoComparator : Comparator<ItemInfo> {
    override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
      with(o2.priority - o1.priority) {
        if (this != 0) return this
      }
      with(o2.sortIndex - o1.sortIndex) {
        if (this != 0) return this
      }
      return o1.normalizedLabel.compareTo(o2.normalizedLabel)
        .let { if (it != 0) it else o2.infoId.index - o1.infoId.index }
    }
  }

  companion object {
    private const val MAX_RECOMMENDATIONS = 8
  }
}
