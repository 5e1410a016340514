/*
 * Builds the option rows shown in a details panel for one launcher item and carries out the option
 * the user taps. The init block picks a populate method by the item's runtime kind. Those methods
 * build DetailItem rows through addItem, createDefaultItem and createMusicItem and put them into a
 * SortedList, which orders them by action number and reports each change to RecyclerView. A row's
 * category is its view type, so onCreateViewHolder picks the layout and holder, and the row's bind
 * fills them. Every holder gets the listener from setListener, which switches on the row's action
 * number, calls the view model's managers and, for most actions, closes the panel.
 */
package dralalio.launcher.details

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import androidx.appcompat.content.res.AppCompatResources
import kotlinx.coroutines.Dispatchers
import unnamed.EditActionsDetailsItem
import unnamed.ErrorReporter
import unnamed.FeedSelectionAction
import unnamed.ItemInfo
import unnamed.PrimaryWidgetPreviewScreen
import unnamed.SesameShortcutItem
import unnamed.ShortcutAppHsi
import unnamed.ShortcutItemInfo
import unnamed.WidgetItemInfo
import unnamed.WidgetResizeAction

/**
 * The adapter is also a CoroutineScope on the main dispatcher; only the media-feed actions in the
 * click listener launch from it.
 */
class DetailsAdapter(private val mainViewModel: MainViewModel, private val detailsInfo: DetailsManager.LaunchState) : RecyclerView.Adapter<DetailsAdapter.BaseHolder>(),
    CoroutineScope {
  /**
   * View types. DetailItem.category holds one of these, and getItemViewType returns it unchanged.
   */
  companion object {
    const val TYPE_SWITCH = 0
    const val TYPE_EXPAND = 1
    const val TYPE_DEFAULT = 2
    const val TYPE_DIVIDER = 3
    const val TYPE_SECONDARY = 4
    const val TYPE_TITLE = 5
    const val TYPE_PADDING = 6
    const val TYPE_HEADER_ICON = 7
  }

  /**
   * Shared base holder. Its init attaches the adapter's click listener as soon as the holder is
   * created, so taps on every view type, including plain layouts with no bound fields, go through
   * setListener.
   */
  open class BaseHolder(itemView: View, adapter: DetailsAdapter, mainViewModel: MainViewModel) : RecyclerView.ViewHolder(itemView) {
    init {
      adapter.setListener(this, itemView)
    }
  }

  class IconHeaderHolder(itemView: View, adapter: DetailsAdapter, mainViewModel: MainViewModel) : BaseHolder(itemView, adapter, mainViewModel) {
    val icon: ImageView = itemView.findViewById(R.id.icon_image_view)
    val title: TextView = itemView.findViewById(R.id.header_text_view)
  }

  /**
   * Holder for icon, header and summary rows. IconTextItem.bind uses safe calls on these views, so
   * a layout that lacks one of them is tolerated.
   */
  open class TileHolder(itemView: View, adapter: DetailsAdapter, mainViewModel: MainViewModel) : BaseHolder(
      itemView,
      adapter,
      mainViewModel) {
    val iconView = itemView.findViewById<ImageView>(R.id.icon_image_view)
    val headerView = itemView.findViewById<TextView>(R.id.header_text_view)
    val summaryView = itemView.findViewById<TextView>(R.id.summary_text_view)
  }

  /**
   * Used for TYPE_SWITCH rows. SwitchItem casts its holder to this class, so a SwitchItem must
   * carry category TYPE_SWITCH.
   */
  class SwitchHolder(itemView: View, adapter: DetailsAdapter, mainViewModel: MainViewModel) : TileHolder(
      itemView,
      adapter,
      mainViewModel) {
    val switchView: SwitchCompat = itemView.findViewById(R.id.compound_button)
  }

  /**
   * One row. type is the action number that the click listener and createDefaultItem switch on. id
   * is a unique generated value, used as the stable item id and as SortedList identity. category
   * is the view type. The base row binds nothing and reports disabled, so taps on it are ignored.
   */
  open class DetailItem(val type: Int, val id: Long, val category: Int) {
    // runs before the adapter handles the click
    open fun onClick(holder: RecyclerView.ViewHolder, view: View) {}
    open fun bind(holder: RecyclerView.ViewHolder) {}
    open fun isEnabled(): Boolean = false
    /**
     * Second sort key after type. Nothing here assigns it, so it stays 0 and rows of equal type
     * tie in the comparator.
     */
    var order = 0
    private set
  }

  /**
   * Sorts by action number, so display order follows type, not insertion order. For example,
   * populateActionItems adds 31, 30, 29, but the list shows 29, 30, 31. The values are small, so
   * subtraction cannot overflow.
   */
  class DetailItemComparator : Comparator<DetailItem> {
    override fun compare(detailItem1: DetailItem, detailItem2: DetailItem): Int {
      var ret = detailItem1.type - detailItem2.type
      if (ret == 0) {
        ret = detailItem1.order - detailItem2.order
      }

      return ret
    }
  }

  /**
   * The row that reveals held-back rows. It is enabled so that its tap reaches action 18 in the
   * click listener.
   */
  class ExpandItem(type: Int, id: Long, category: Int) : DetailItem(type, id, category) {
    override fun isEnabled(): Boolean {
      return true
    }
  }

  open class IconTextItem : DetailItem {
    private val icon: Drawable?
    private val text: CharSequence?
    private val summary: CharSequence?
    private var enabled = false

    /**
     * The full constructor makes a clickable row.
     */
    constructor(
        type: Int,
        id: Long,
        category: Int,
        icon: Drawable?,
        text: CharSequence?,
        summary: CharSequence?) : super(type, id, category) {
      this.icon = icon
      this.text = text
      this.summary = summary
      this.enabled = true
    }

    /**
     * The summary-only constructor makes text rows such as the TYPE_SECONDARY note in
     * addAppOptions. It disables the row, so the click listener returns before doing anything.
     */
    constructor(type: Int, id: Long, category: Int, summary: CharSequence) : this(
        type,
        id,
        category,
        null,
        null,
        summary) {
      setEnabled(false)
    }

    override fun bind(holder: RecyclerView.ViewHolder) {
      super.bind(holder)
      val tile = holder as TileHolder
      tile.iconView?.setImageDrawable(icon)
      tile.headerView?.text = text
      tile.summaryView?.also {
        // A null or empty summary hides the view completely. The else branch must set it back to
        // VISIBLE, because a holder hidden by one row may be reused for another.
        if (summary.isNullOrEmpty()) {
          it.visibility = View.GONE
        } else {
          it.visibility = View.VISIBLE
          it.text = summary
        }
      }
    }

    open fun setEnabled(enabled: Boolean) {
      this.enabled = enabled
    }

    override fun isEnabled(): Boolean {
      return enabled
    }
  }

  /**
   * Toggle row bound to a SwitchHolder. checked is the state when the row was built; it is not
   * updated when the user toggles.
   */
  class SwitchItem(type: Int, id: Long, category: Int, icon: Drawable, header: CharSequence, sequence: CharSequence?, private val checked: Boolean) :
      IconTextItem(type, id, category, icon, header, sequence) {
    override fun bind(holder: RecyclerView.ViewHolder) {
      super.bind(holder)
      (holder as SwitchHolder).switchView.isChecked = checked
    }

    /**
     * Toggling here, before the adapter's listener continues, means the listener reads the new
     * switch state when it updates the media feed.
     */
    override fun onClick(holder: RecyclerView.ViewHolder, view: View) {
      super.onClick(holder, view)
      (holder as SwitchHolder).switchView.toggle()
    }
  }

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main

  private val context = mainViewModel.context
  private val comparator = DetailItemComparator()
  /**
   * Rows held back from the SortedList until the expand row is tapped. addAppOptions puts the
   * music switch here, and updateItems moves it into the list.
   */
  private val items = ArrayList<DetailItem>()
  /**
   * The expand row has action number 18, which the click listener maps to updateItems, and view
   * type TYPE_EXPAND.
   */
  private val expandDetailItem: DetailItem by LauncherUtils.createLazy {
    ExpandItem(
        18,
        IdGenerator.nextId(),
        TYPE_EXPAND
    )
  }

  /**
   * Keeps rows ordered by the comparator and reports each insert, removal, change and move to
   * RecyclerView. The populate methods and updateItems therefore only add or remove rows.
   */
  private val sortedList = SortedList(DetailItem::class.java, object : SortedList.Callback<DetailItem>() {
    // Identity is the generated id. Every row gets a fresh id, so two separately built rows are
    // never treated as the same item.
    override fun areItemsTheSame(item1: DetailItem, item2: DetailItem): Boolean {
      return item1.id == item2.id
    }

    // Always false, so re-adding a row that is already present is reported as a change and rebinds
    // it.
    override fun areContentsTheSame(oldItem: DetailItem, newItem: DetailItem): Boolean {
      return false
    }

    override fun compare(o1: DetailItem, o2: DetailItem): Int {
      return comparator.compare(o1, o2)
    }

    override fun onInserted(position: Int, count: Int) {
      notifyItemRangeInserted(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
      notifyItemRangeRemoved(position, count)
    }

    override fun onChanged(position: Int, count: Int) {
      notifyItemRangeChanged(position, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
      notifyItemMoved(fromPosition, toPosition)
    }
  })

  /**
   * Read once at construction. It is used for the type switch in init and for action 29.
   */
  private val itemInfo = detailsInfo.item
  /**
   * Read again on each access. An EditActionsDetailsItem is unwrapped to the item it edits; any
   * other kind that is not an ItemInfo throws.
   */
  private val appItemInfo: ItemInfo
    get() = when (val item = detailsInfo.item) {
      is ItemInfo -> item
      is EditActionsDetailsItem -> item.item
      else -> throw SwitchCaseException(item.toString())
    }

  init {
    // Stable ids let RecyclerView match rows by getItemId. Setting this here, before any observer
    // is registered, avoids the exception RecyclerView raises if it is changed once observers
    // exist.
    this.setHasStableIds(true)
    // This block runs after the property initializers above it, and the populate methods need
    // sortedList, items and expandDetailItem. Those declarations must stay above this block. If an
    // item matches more than one case, the first match wins.
    when (itemInfo) {
      is ShortcutAppHsi -> populateAppItems(itemInfo)
      is ShortcutItemInfo -> populateShortcutItems(itemInfo)
      is WidgetItemInfo -> populateWidgetItems(itemInfo)
      is SesameShortcutItem -> populateSesameItems(itemInfo)
      is EditActionsDetailsItem -> populateActionItems(itemInfo)
      else -> throw SwitchCaseException("wrong itemInfo type")
    }
  }

  /**
   * Only action 10 has a switch row; any other number throws. Each call draws a new id.
   */
  private fun createMusicItem(type: Int, checked: Boolean): SwitchItem {
    val (icon, text, summary) = when (type) {
      10 -> Triple(
          AppCompatResources.getDrawable(context, R.drawable.ic_outline_music_note_24px)!!,
          context.getText(R.string.app_options_music),
          context.getText(R.string.app_options_music_summary)
      )
      else -> {
        throw SwitchCaseException(type)
      }
    }
    val id = IdGenerator.nextId()
    return SwitchItem(type, id, TYPE_SWITCH, icon, text, summary, checked)
  }

  private fun setListener(holder: BaseHolder, view: View) {
    // The row is looked up by the holder's current adapter position, so the lookup stays correct
    // after the SortedList moves rows. A holder with no position, for example during removal,
    // ignores the tap.
    view.setOnClickListener { v ->
      val position = holder.adapterPosition

      if (position == RecyclerView.NO_POSITION) {
        return@setOnClickListener
      }

      val item = sortedList[position]

      // Disabled rows, such as summary-only text rows, absorb the tap with no action, no logging
      // and no closing.
      if (!item.isEnabled()) {
        return@setOnClickListener
      }

      val id = item.type

      // The row's own handler runs first. For a SwitchItem it flips the switch, so the checked
      // value read below is the new state.
      item.onClick(holder, v)

      // Switch rows only add the item to or remove it from the media feed, then return. They are
      // not logged, and the panel stays open.
      if (holder is SwitchHolder) {
        val checked = holder.switchView.isChecked

        when (id) {
          10 -> {
            if (checked)
              mainViewModel.feedManager.mediaFeedData.add(appItemInfo)
            else
              mainViewModel.feedManager.mediaFeedData.remove(appItemInfo)
          }
          else -> throw SwitchCaseException(item.type)
        }

        return@setOnClickListener
      }

      // Logged before the action runs, keyed by the action number.
      mainViewModel.analytics.logMappedEvent(id)

      // The cases act on the unwrapped appItemInfo. Cases that return skip the finishTransition
      // call at the end, so the panel stays open.
      when (id) {
        1 -> {
          mainViewModel.feedManager.mostUsedBlacklist.add(appItemInfo)
          if (mainViewModel.screenManager.currentScreenId != 6 && mainViewModel.screenManager.homeScreen.isActive()) {
            mainViewModel.screenManager.refreshCurrentItems()
          }
        }
        2 -> mainViewModel.feedManager.mostUsedBlacklist.remove(appItemInfo)
        // These have no action of their own, but they are still logged and the panel still closes.
        3, 19 -> {
        }
        4 -> mainViewModel.feedManager.blacklist.remove(appItemInfo)
        5, 6 -> {
          mainViewModel.feedManager.pinnedFeedData.add(appItemInfo)
          val screenId = mainViewModel.screenManager.currentScreenId
          // The refresh is skipped on screens 6 and 2, and whenever the home screen isn't active.
          if (screenId != 6 && screenId != 2 && mainViewModel.screenManager.homeScreen.isActive()) {
            mainViewModel.screenManager.refreshCurrentItems()
          }
        }
        7 -> mainViewModel.feedManager.pinnedFeedData.remove(appItemInfo)
        11 -> {
          // Navigates inside the panel instead of closing it.
          detailsInfo.navigator.show(23)
          return@setOnClickListener
        }
        12 -> {
          detailsInfo.navigator.show(24)
          return@setOnClickListener
        }
        14, 15 -> mainViewModel.feedManager.blacklist.add(appItemInfo)
        // The cast holds because addAppOptions adds row 17 only for a ShortcutAppHsi that is not a
        // system app.
        17 -> (appItemInfo as ShortcutAppHsi).uninstall()
        18 -> {
          // Reveals the held-back rows and returns, keeping the panel open.
          updateItems()
          return@setOnClickListener
        }
        21 -> mainViewModel.dialogPresenter.dispatch(WidgetResizeAction(mainViewModel))
        22 -> PrimaryWidgetPreviewScreen.openScreen(mainViewModel)
        23 -> mainViewModel.widgetManager.resetWidgets()
        25 -> {
          // If a home widget item exists, it is opened from the tapped view; otherwise the preview
          // screen opens.
          val widgetItem = mainViewModel.feedManager.homeWidget.item
          if (widgetItem != null) {
            widgetItem.open(v)
          } else {
            PrimaryWidgetPreviewScreen.openScreen(mainViewModel)
          }
        }
        26 -> {
          val shortcutManager = mainViewModel.shortcutManager
          // Row 26 is added only by populateShortcutItems for an unpinned shortcut, and this cast
          // relies on that.
          val item = appItemInfo as ShortcutItemInfo
          shortcutManager.pinShortcut(item)
        }
        27 -> {
          val shortcutManager = mainViewModel.shortcutManager
          val item = appItemInfo as SesameShortcutItem
          shortcutManager.pinSesameShortcut(item.sesameShortcut)
        }
        28 -> {
          val shortcutManager = mainViewModel.shortcutManager
          shortcutManager.unpinShortcut(appItemInfo as ShortcutItemInfo)
        }
        29 -> {
          // Uses itemInfo rather than appItemInfo, because the intent belongs to the
          // EditActionsDetailsItem itself. The !! relies on row 29 being added only when intent is
          // non-null.
          mainViewModel.shortcutManager.handleSesameIntent(
              (itemInfo as EditActionsDetailsItem).intent!!
          )
        }
        30, 31 -> {
          // The feed is built on LauncherUtils.dispatcher, and the result is handled back on the
          // main thread. A null result shows an error instead of the selection screen.
          // finishTransition below runs right after launch, before the feed is ready.
          launch {
            val feedData = withContext(LauncherUtils.dispatcher) {
              mainViewModel.feedManager.createMediaFeed(appItemInfo)
            }
            feedData?.let { mainViewModel.screenManager.showScreen(FeedSelectionAction(mainViewModel, appItemInfo, it), false) }
                ?: ErrorReporter.showUnknownError(context)
          }
        }
        else -> throw SwitchCaseException(item.type)
      }

      // Closes the panel after every action that didn't return early.
      mainViewModel.detailsManager.finishTransition(false)
    }
  }

  /**
   * A non-null addToEnd builds a switch row with that value as its checked state. Null builds a
   * plain row from createDefaultItem.
   */
  private fun addItem(list: MutableList<DetailItem>, type: Int, addToEnd: Boolean?) {
    val item = addToEnd?.let { createMusicItem(type, it) } ?: createDefaultItem(type)
    list.add(item)
  }

  /**
   * Worked example: take a hidden, unpinned system app on screen 0 that is not hidden from recents
   * and not among the most used. It gets 11 and 12, but not 17 because it is a system app. It then
   * gets 16 as a disabled note, then 4 and 6. Once sorted, the rows show as 4, 6, 11, 12, 16.
   */
  private fun addAppOptions(item: ItemInfo, list: MutableList<DetailItem>) {
    // app options
    val feedManager = mainViewModel.feedManager
    // Screens 0 (home) and 6 (edit home). Only there are the unpin and remove-from-suggestions rows
    // offered.
    val onHomeScreen = detailsInfo.screenId == 6 || detailsInfo.screenId == 0
    val pinned = feedManager.pinnedFeedData.contains(item)
    val hidden = feedManager.blacklist.contains(item)
    val hiddenFromRecents = feedManager.mostUsedBlacklist.contains(item)
    val sysApp = item is ShortcutAppHsi && item.isSystemApp()
    val inItemPicker = detailsInfo.screenId == 9 || detailsInfo.screenId == 10

    addItem(list, 11, null)
    addItem(list, 12, null)

    // The safe cast means a non-app item gets no uninstall row, just like a system app.
    if ((item as? ShortcutAppHsi)?.isSystemApp() == false) {
      addItem(list, 17, null)
    }

    if (hiddenFromRecents) {
      addItem(list, 2, null)
    }

    if (onHomeScreen) {
      if (pinned) {
        addItem(list, 7, null)
      }

      // Removal from suggestions is offered only for an item that is unpinned, not hidden from
      // recents, and currently in the most-used feed.
      if (!pinned && !hiddenFromRecents && feedManager.mostUsedFeedData.contains(item)) {
        addItem(list, 1, null)
      }
    }

    // Screens 9 and 10 (the favorites and blacklist pickers) show no hide, unhide or pin rows.
    if (!inItemPicker) {
      if (hidden) {
        // A hidden system app gets an extra explanatory row that can't be clicked.
        if (sysApp) {
          list.add(IconTextItem(
              16,
              IdGenerator.nextId(),
              TYPE_SECONDARY,
              mainViewModel.context.getText(R.string.uninstall_system_app_text)
          ))
        }

        addItem(list, 4, null)

        if (!pinned) {
          // Row 6 pins an item from the hidden state; it shares row 5's icon and text but adds a
          // summary.
          addItem(list, 6, null)
        }
      } else {
        if (!pinned) {
          addItem(list, 5, null)
        }

        // Hide row: 15 carries a summary for system apps, and 14 has none.
        addItem(list, if (item is ShortcutAppHsi && item.isSystemApp()) 15 else 14, null)
      }
    }

    val screenManager = mainViewModel.screenManager
    val desktop = screenManager.homeScreen
    val feedItem = feedManager.mediaFeedData.contains(item)
    val category = if (item is ShortcutAppHsi) item.appCategory() else -1L
    // The music switch appears only when a home screen exists and the setting is on.
    val feedActive = desktop != null && mainViewModel.settings.isMusicNoteEnabled

    if (feedActive) {
      // Example: an item that is not in the media feed and whose category isn't 10 gets an
      // unchecked switch held back in items, and the expand row is shown in its place. An item
      // already in the feed, or with category 10, gets the switch shown directly, checked by feed
      // membership.
      if (!feedItem && category != 10L) {
        items += createMusicItem(10, false)
        list += expandDetailItem
      } else {
        list += createMusicItem(10, feedItem)
      }
    }
  }

  private fun populateActionItems(info: EditActionsDetailsItem) {
    // Rows are collected in a local list and added to the SortedList in one batch. The same
    // pattern is used by each populate method.
    val items = ArrayList<DetailItem>(8)
    addItem(items, 31, null)
    addItem(items, 30, null)

    if (info.intent != null) {
      addItem(items, 29, null)
    }

    sortedList.addAll(items)
  }

  private fun populateAppItems(info: ShortcutAppHsi) {
    val items = ArrayList<DetailItem>(8)
    addAppOptions(appItemInfo, items)
    sortedList.addAll(items)
  }

  private fun populateSesameItems(info: SesameShortcutItem) {
    val items = ArrayList<DetailItem>(8)
    addItem(items, 27, null)
    sortedList.addAll(items)
  }

  /**
   * A pinned shortcut gets the app options plus an unpin row; an unpinned one gets only the pin
   * row.
   */
  private fun populateShortcutItems(info: ShortcutItemInfo) {
    val items = ArrayList<DetailItem>(8)

    if (info.isPinned()) {
      addAppOptions(appItemInfo, items)
      addItem(items, 28, null)
    } else {
      addItem(items, 26, null)
    }
    sortedList.addAll(items)
  }

  /**
   * Rows 21, 22 and 23, which the click listener maps to the resize dialog, the preview screen and
   * resetWidgets.
   */
  private fun populateWidgetItems(info: WidgetItemInfo) {
    val items = ArrayList<DetailItem>(8)
    addItem(items, 21, null)
    addItem(items, 22, null)
    addItem(items, 23, null)
    sortedList.addAll(items)
  }

  /**
   * Maps an action number to icon, header and summary resources, where a summary of 0 means none.
   * Rows built here are TYPE_DEFAULT and enabled. Unknown numbers throw, and a missing drawable
   * fails at the !! below.
   */
  private fun createDefaultItem(id: Int): DetailItem {
    val (icon, text, summary) = when (id) {
      1 -> Triple(
          R.drawable.ic_block_white_24dp,
          R.string.app_options_suggestion_remove,
          R.string.app_options_suggestion_remove_summary
      )
      2 -> Triple(
          R.drawable.ic_done_white_24dp,
          R.string.app_options_suggestions_add,
          R.string.app_options_suggestions_add_summary
      )
      3 -> Triple(
          R.drawable.ic_outline_clock_24dp,
          R.string.app_options_default_clock,
          0
      )
      4 -> Triple(
          R.drawable.ic_outline_visibility_24px,
          R.string.app_options_blacklist_remove,
          0
      )
      5, 9 -> Triple(
          R.drawable.ic_round_star_border_24px,
          R.string.app_options_favorite,
          0
      )
      6 -> Triple(
          R.drawable.ic_round_star_border_24px,
          R.string.app_options_favorite,
          R.string.app_options_favorite_from_blacklist_summary
      )
      7 -> Triple(
          R.drawable.ic_clear_black_24dp,
          R.string.app_options_remove_from_favorites,
          0
      )
      10 -> Triple(
          R.drawable.ic_outline_music_note_24px,
          R.string.app_options_music,
          0
      )
      11 -> Triple(
          R.drawable.ic_outline_title_24px,
          R.string.app_options_rename,
          0
      )
      12 -> Triple(
          R.drawable.ic_outline_image_24px,
          R.string.app_options_edit_icon,
          0
      )
      14 -> Triple(
          R.drawable.ic_outline_eye_crossed_24dp,
          R.string.app_options_blacklist_add,
          0
      )
      15 -> Triple(
          R.drawable.ic_outline_eye_crossed_24dp,
          R.string.app_options_blacklist_add,
          R.string.uninstall_system_app_text
      )
      17 -> {
        Triple(
            R.drawable.ic_outline_delete_24dp,
            R.string.uninstall_drop_target_label,
            0
        )
      }
      21 -> Triple(
          R.drawable.ic_crop_black_24dp,
          R.string.app_options_widget_resize,
          0
      )
      22 -> Triple(
          R.drawable.ic_autorenew_black_24dp,
          R.string.app_options_widget_replace,
          0
      )
      23 -> Triple(
          R.drawable.ic_clear_black_24dp,
          R.string.app_options_widget_remove,
          0
      )
      24 -> Triple(
          R.drawable.settings_gear,
          R.string.app_options_widget_reconfigure,
          0
      )
      26, 27 -> Triple(
          R.drawable.ic_outline_alphabet_24dp,
          R.string.app_options_shortcut_add,
          0
      )
      28 -> Triple(
          R.drawable.ic_outline_delete_24dp,
          R.string.app_options_shortcut_remove,
          0
      )
      29 -> Triple(
          R.drawable.ic_outline_sesame_24dp,
          R.string.app_options_actions_add_sesame,
          0
      )
      30 -> Triple(
          R.drawable.ic_baseline_link_24px,
          R.string.app_options_actions_add_shortcut,
          0
      )
      31 -> Triple(
          R.drawable.ic_outline_squircle_24dp,
          R.string.app_options_actions_add_app,
          0
      )
      else -> throw SwitchCaseException(id)
    }
    val uid = IdGenerator.nextId()
    val iconDr: Drawable = AppCompatResources.getDrawable(context, icon)!!
    val header: CharSequence? = context.getText(text)
    // Example: row 4 has summary 0, so sequence is null and bind hides the summary view.
    val sequence: CharSequence? = if (summary != 0) context.getText(summary) else null
    return IconTextItem(id, uid, TYPE_DEFAULT, iconDr, header, sequence)
  }

  // shows the items held back behind the expand item
  private fun updateItems() {
    // The held-back rows are added before the expand row is removed, so the music switch takes its
    // place in type order. The expand row is then gone, so this cannot run twice from a tap.
    sortedList.addAll(items)
    sortedList.remove(expandDetailItem)
  }

  /**
   * Returns the generated id, which stays with the row however it moves, as stable ids require.
   */
  override fun getItemId(position: Int) = sortedList[position].id

  /**
   * The category, not the action number, selects the layout.
   */
  override fun getItemViewType(position: Int) = sortedList[position].category

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
    // Each view type inflates its own layout with attachToRoot false, because RecyclerView
    // attaches the view itself. Types without a dedicated holder class use BaseHolder, which still
    // gets the click listener.
    return when (viewType) {
      TYPE_HEADER_ICON -> {
        val favoriteIcon = LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_nsc, parent, false)

        IconHeaderHolder(favoriteIcon, this, mainViewModel)
      }
      TYPE_DEFAULT -> {
        val favoriteIcon = LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_default, parent, false)

        TileHolder(favoriteIcon, this, mainViewModel)
      }
      TYPE_SWITCH -> {
        val switchIcon = LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_switch, parent, false)

        SwitchHolder(switchIcon, this, mainViewModel)
      }
      TYPE_DIVIDER -> BaseHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_divider, parent, false), this, mainViewModel)
      TYPE_SECONDARY -> {
        val secondary = LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_secondary, parent, false)

        TileHolder(secondary, this, mainViewModel)
      }
      TYPE_TITLE -> BaseHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_title, parent, false), this, mainViewModel)
      TYPE_PADDING -> BaseHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_tile_padding, parent, false), this, mainViewModel)
      TYPE_EXPAND -> {
        BaseHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_expand, parent, false), this, mainViewModel)
      }
      else -> throw SwitchCaseException(viewType)
    }
  }

  override fun onViewRecycled(holder: BaseHolder) {
    super.onViewRecycled(holder)
    // Stops any running animation so the reused view does not carry it into another row.
    holder.itemView.clearAnimation()
  }

  override fun onBindViewHolder(holder: BaseHolder, position: Int) {
    // Binding is left to the row, which casts the holder to the class its view type produces.
    sortedList[position].bind(holder)
  }

  override fun getItemCount() = sortedList.size()
}
