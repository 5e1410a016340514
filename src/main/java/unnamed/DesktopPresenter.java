/*
 * Keeps the home screen's list of tiles: a clock, an optional widget, an optional media tile, and
 * tiles built from feed items by the pager, high-usage-app and folder providers. The list is kept
 * ordered by ItemComparator (rank, then weight), so lookups use binary search. While the screen is
 * active, each insert, replace, remove or move is also reported to the screen adapter.
 * initialize() must run before anything else. It builds the providers and refresher, loads the
 * list, and only then sets initialized, which lets feed callbacks reconcile items through
 * placeItem and ask the refresher for an update.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;

import dralalio.launcher.R;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.imported.ClockDisplay;
import dralalio.launcher.notification.LauncherNotification;
import dralalio.launcher.notification.NotificationDotsManager;
import dralalio.launcher.util.HomeHsiManager;
import dralalio.launcher.util.ItemList;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.LayoutDimensions;
import dralalio.launcher.util.SearchLauncher;
import dralalio.launcher.util.TintedDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listens to layout height, clock ticks, the home widget, preference changes and purchase state.
 * Each callback edits the single list returned by getMutableItems().
 */
public class DesktopPresenter extends ScreenBase
        implements LayoutDimensions.DimensionsListener, ClockDisplay.TimeWatcher, HomeWidget.Listener, SharedPreferences.OnSharedPreferenceChangeListener, PurchaseManager.StateListener {

    public HomeHsiManager refresher;

    public PagerProvider pagerWidget;
    public HighUsageAppList shortcutWidget;
    public FolderProvider folderWidget;

    private ClockItem clockItem;
    private MediaNotificationHsi mediaItem;
    private WidgetItem widgetItem;
    private NotificationDotsManager notificationManager;
    /**
     * Order matters: createItem returns the tile from the first provider that builds one, and load
     * adds provider tiles in this order.
     */
    private List<ItemAdapterBase> providers;

    private boolean hideDesktopLabels;
    public boolean swapClockWithWidget;

    /**
     * Stays false until initialize() has built the refresher and providers. Callbacks and
     * placeItem return early before then, because those fields are still null.
     */
    private boolean initialized = false;
    /**
     * Every list operation that searches depends on the list being sorted by this comparator. It
     * casts both items to Ranked, so every tile must implement Ranked.
     */
    private final ItemComparator comparator = new ItemComparator();
    /**
     * Captured once in the constructor; all adapter notifications go through it except moves and
     * full refreshes, which use the screen manager.
     */
    private TileAdapter adapterNotifier;

    public TintedDrawable googleButton;

    public DesktopPresenter(MainViewModel model) {
        super(model, 0, new Integer[]{4, 6, 9, 1, 7});
        // The swap flag is read before anything else so that later clock placement can use it.
        swapClockWithWidget = getMainViewModelRef().prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false);
        googleButton = createGoogleButton();
        adapterNotifier = getScreenManager().getScreenAdapter();
        // Passing false only reads the preference; there are no tiles yet to relabel.
        updateHideLabels(false);
        model.purchaseManager.addListener(this);
    }

    /**
     * Before initialize() the refresher is null, so this check is what makes early setItem calls,
     * such as the clock placed during load, safe.
     */
    private void requestRefresh() {
        if (!initialized) return;
        refresher.updateItem(4);
    }

    /**
     * Returns the index of an item with equal rank and weight, or a negative value encoding the
     * insertion point. A different object with the same rank and weight counts as a match.
     */
    private int indexOf(IconItem item, List<IconItem> items) {
        return Collections.binarySearch(items, item, comparator);
    }

    /**
     * Each tile is wrapped by the notification manager before labels are hidden, so the label
     * setting applies to the wrapped tile that goes into the list.
     */
    private BaseListItem createItem(ItemInfo info) {
        for (ItemAdapterBase adapter : providers) {
            BaseListItem tile = adapter.createTile(info);
            if (tile != null) {
                BaseListItem item = (BaseListItem) notificationManager.wrapGroupedNotification(tile);
                if (hideDesktopLabels) item.setLabelsHidden(true);
                return item;
            }
        }
        return null;
    }

    /**
     * Matches entries by rank and weight, not identity. With inserting true, an entry at the same
     * slot is replaced. With inserting false, that entry is removed. Example: ranks [1,3,5] and a
     * new item of rank 4 give a miss, which becomes insertion point 2.
     */
    private void updateItem(IconItem item, boolean inserting) {
        if (!(item instanceof Ranked)) {
            throw new RuntimeException();
        }
        // Adapter notifications are sent only while this screen is active; otherwise only the
        // backing list changes.
        boolean notify = isActive();
        List<IconItem> hsiList = getMutableItems();
        int index = indexOf(item, hsiList);
        if (index < 0) {
            // binarySearch miss: turn it into the insertion point
            int positivePosition = LauncherUtils.complementIfNegative(index);
            hsiList.add(positivePosition, item);
            if (notify) adapterNotifier.notifyItemInserted(positivePosition);
        } else {
            if (inserting) {
                hsiList.set(index, item);
                if (notify) adapterNotifier.notifyItemChanged(index);
            } else {
                hsiList.remove(index);
                if (notify) adapterNotifier.notifyItemRemoved(index);
            }
        }
    }

    /**
     * A null info removes the current widget, if any. Otherwise the new widget replaces whatever
     * entry shares its rank and weight, or is inserted in sorted order.
     */
    private void replaceWidget(ItemInfo info) {
        Log.debug("replaceWidget: %s, %s", widgetItem, info);
        if (info == null) {
            if (widgetItem != null) {
                updateItem(widgetItem, false);
                widgetItem = null;
            }
        } else {
            WidgetItem newWidget = new WidgetItem(getMainViewModelRef(), (WidgetItemInfo) info);
            updateItem(newWidget, true);
            widgetItem = newWidget;
        }
    }

    /**
     * Reconciles one ItemInfo. The old tile is found by a linear scan on its ItemInfo, because its
     * rank may differ from the new tile's. The new tile is then added, replaced in place, removed
     * or moved. The return value reports whether the list changed; placeItems ignores it.
     */
    private boolean placeItem(ItemInfo info) {
        if (!initialized) return false;
        boolean notify = isActive();
        BaseListItem item = null;
        BaseListItem newItem = createItem(info);
        List<IconItem> hsiList = getMutableItems();
        // When the scan finds no match, this ends equal to the list size and is unused, because
        // item stays null.
        int oldTileIndex = 0;
        for (IconItem icon : hsiList) {
            if (icon instanceof BaseListItem && ((BaseListItem) icon).getItem().equals(info)) {
                item = (BaseListItem) icon;
                break;
            }
            ++oldTileIndex;
        }
        // No provider builds a tile for this info any more, so an existing tile is removed.
        if (newItem == null) {
            if (item != null) {
                hsiList.remove(oldTileIndex);
                if (notify) adapterNotifier.notifyItemRemoved(oldTileIndex);
                return true;
            }
            return false;
        }
        // Computed while the old tile is still in the list. On an exact rank/weight match, the
        // match's index is used.
        int index = LauncherUtils.complementIfNegative(indexOf(newItem, hsiList));
        if (item == null) {
            hsiList.add(index, newItem);
            if (notify) adapterNotifier.notifyItemInserted(index);
            return true;
        } else {
            // Same slot means the tile can be swapped in place and reported as a change rather
            // than a move.
            if (oldTileIndex == index) {
                hsiList.set(oldTileIndex, newItem);
                if (notify) adapterNotifier.notifyItemChanged(oldTileIndex);
                return true;
            }
        }
        int move = comparator.compare(item, newItem);
        hsiList.remove(oldTileIndex);
        // the old tile sat before the insertion point, so removing it shifts the target down
        if (move < 0) index--;
        hsiList.add(index, newItem);
        // Reports a single move from the old position to the new one instead of a separate removal
        // and insertion.
        if (notify) getScreenManager().moveItem(oldTileIndex, index);
        return true;
    }

    private void placeItems(List<ItemInfo> items) {
        for (ItemInfo info : items) placeItem(info);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Pairs with pause(), which hides the time manager again.
        getMainViewModelRef().timeManager.setVisible(true);
        getMainViewModelRef().timeManager.updateFormats();
    }

    @Override
    public void onAttachedHook() {
        SearchLauncher.launchVoiceCommand(getMainViewModelRef().context);
    }

    @Override
    public void onDetachedHook() {
        SearchLauncher.launchGoogleQuickSearch(getMainViewModelRef().context);
    }

    /**
     * Always returns true after launching the assistant, so this screen always consumes back.
     */
    @Override
    public boolean isInterceptingBack() {
        SearchLauncher.launchAssistant(getMainViewModelRef().context);
        return true;
    }

    /**
     * Returns null when the preference is off or the drawable cannot be loaded; getGridSpec hands
     * this value out as is.
     */
    public TintedDrawable createGoogleButton() {
        if (!getMainViewModelRef().prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) return null;
        Drawable icon = getMainViewModelRef().context.getDrawable(R.drawable.ic_google);
        if (icon == null) return null;
        return new TintedDrawable(icon);
    }


    /**
     * The order is required: the providers and notificationManager must exist before load(), and
     * the refresher must exist before notifyLayoutChanged().
     */
    public void initialize() {
        getMainViewModelRef().feedManager.homeWidget.addListener(this);

        refresher = new HomeHsiManager(getMainViewModelRef(), this);
        pagerWidget = new PagerProvider(getMainViewModelRef());
        shortcutWidget = new HighUsageAppList(getMainViewModelRef());
        folderWidget = new FolderProvider(getMainViewModelRef());
        notificationManager = getMainViewModelRef().notificationManager;

        providers = new ArrayList<>(3);
        providers.add(pagerWidget);
        providers.add(shortcutWidget);
        providers.add(folderWidget);

        getMainViewModelRef().heightUtil.addListener(this, false);

        // Runs while initialized is still false. The widget and clock are placed through
        // updateItem, and the clock's refresh request is skipped.
        load();

        initialized = true;
        // Triggers the first refresh after loading, now that requestRefresh and the callbacks are
        // enabled.
        notifyLayoutChanged();

        getMainViewModelRef().timeManager.addTimeWatcher(this);
        getMainViewModelRef().prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void unregisterListener() {
        super.unregisterListener();
        getMainViewModelRef().feedManager.homeWidget.removeListener(this);
    }

    @Override
    public void pause() {
        super.pause(); getMainViewModelRef().timeManager.setVisible(false);
    }

    /**
     * Finds the clock by equality with a linear scan. A missing clock is reported as an error only
     * if the list is not empty.
     */
    public void scrollToClock() {
        for (int i = 0; i < getMutableItems().size(); ++i) {
            if (getMutableItems().get(i).equals(clockItem)) {
                getScreenManager().scrollTo(i);
                return;
            }
        }
        if (!getMutableItems().isEmpty()) {
            ErrorReporter.report(new RuntimeException("ClockHSI not found, hsiList: " + getMutableItems()));
        }
    }

    public void scrollToWidget() {
        if (widgetItem == null) return;
        for (int i = 0; i < getMutableItems().size(); ++i) {
            if (getMutableItems().get(i).equals(widgetItem)) {
                getScreenManager().scrollTo(i);
                return;
            }
        }
    }

    public void replaceClock() {
        // Built with the current favorites top padding, which is why a height change rebuilds the
        // clock.
        ClockItem newClock = new ClockItem(getMainViewModelRef(), getMainViewModelRef().heightUtil.getFavoritesTopPadding());
        // Replaces the clock entry with the same rank and weight, or inserts it, then requests a
        // refresh.
        setItem(newClock, true);
        clockItem = newClock;
    }

    public void notifyLayoutChanged() {
        refresher.refreshIfDue();
    }

    public void toggleClockSwap() {
        // The current clock is removed before the flag flips. If the rebuilt clock sorts to a
        // different slot, it will not replace the old entry, so the old one must go first.
        updateItem(clockItem, false);
        swapClockWithWidget = !swapClockWithWidget;
        getMainViewModelRef().prefs.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", swapClockWithWidget).apply();
        replaceClock();
    }

    @Override
    public void onItemsUpdated(int feedId, List<? extends ItemInfo> added,
                             List<? extends ItemInfo> shifted) {
        if (!initialized) return;
        super.onItemsUpdated(feedId, added, shifted);
        pagerWidget.onPageChanged(feedId);
        folderWidget.onPageChanged(feedId);

        // The size of shifted is only an initial capacity; added, and pinned items for feeds other
        // than 6, are appended as well.
        ItemList<ItemInfo> itemsToUpdate = new ItemList<>(shifted.size());
        itemsToUpdate.addAll(added);
        itemsToUpdate.addAll(shifted);
        if (feedId != 6) {
            itemsToUpdate.addAll(getMainViewModelRef().feedManager.pinnedFeedData.itemList());
        }
        placeItemsAndRefresh(itemsToUpdate);
    }

    @Override
    public void onItemChanged(int screen, ItemInfo widget) {
        // Only screen id 5 is handled; notifications for other ids are ignored.
        if (screen == 5) replaceWidget(widget);
    }

    public void setMediaController(MediaController controller) {
        // The old media tile is always unregistered first. A new controller then replaces the tile
        // at its slot, and a null controller removes it.
        if (mediaItem != null) mediaItem.unregister();
        if (controller != null) {
            mediaItem = new MediaNotificationHsi(getMainViewModelRef(), controller);
            updateItem(mediaItem, true);
        } else if (mediaItem != null) {
            updateItem(mediaItem, false);
            mediaItem = null;
        }
    }

    public void onNotification(LauncherNotification notification) {
        if (mediaItem != null) mediaItem.onMediaNotification(notification);
    }

    @Override
    public void onHeightChanged(LayoutDimensions dimens) {
        replaceClock();
    }

    /**
     * Public entry point that combines the sorted insert, replace or remove with a refresh
     * request.
     */
    public void setItem(IconItem item, boolean inserting) {
        updateItem(item, inserting);
        requestRefresh();
    }

    @Override
    public void onListsUpdated(List<? extends ItemInfo> added, List<? extends ItemInfo> shifted,
                               List<? extends ItemInfo> modified) {
        if (!initialized) return;
        // Shifted items only trigger a refresh of the visible tiles; their list entries are not
        // reconciled here.
        if (isActive()) {
            if (!shifted.isEmpty()) {
                getScreenManager().refreshCurrentItems();
            }
        }
        if (!modified.isEmpty()) {
            // Providers see the modified items before tiles are rebuilt, so createTile works from
            // updated provider state.
            for (ItemAdapterBase provider : providers)
                provider.onItemsUpdated(modified);

            ItemList<ItemInfo> itemsToUpdate = new ItemList<>();
            itemsToUpdate.addAll(modified);
            itemsToUpdate.addAll(getMainViewModelRef().feedManager.pinnedFeedData.itemList());
            placeItemsAndRefresh(itemsToUpdate);
        }
    }

    public void updateWidgetState(boolean on) {
        if (mediaItem != null) {
            // Only notifies if the media tile is found in the list. On sends the action payload
            // for a partial rebind; off rebinds the whole tile.
            int index = indexOf(mediaItem, getMutableItems());
            if (index >= 0) {
                if (on) {
                    adapterNotifier.notifyItemChanged(index, TileAdapter.PAYLOAD_ACTION);
                } else {
                    adapterNotifier.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onStateChanged() {
        if (!initialized) return;
        // A purchase state change asks the refresher to update item 10 once initialized.
        refresher.updateItem(10);
    }

    @Override
    public void onItemRemoved(int feedId, ItemInfo info) {
        if (!initialized) return;
        pagerWidget.onPageChanged(feedId);
        folderWidget.onPageChanged(feedId);

        ItemList<ItemInfo> itemsToUpdate = new ItemList<>();
        // Indexes getFeedDataList() directly, so feedId must be a valid feed id.
        itemsToUpdate.addAll(getMainViewModelRef().feedManager.getFeedDataList()[feedId].itemList());
        itemsToUpdate.add(info);
        if (feedId != 6) {
            itemsToUpdate.addAll(getMainViewModelRef().feedManager.pinnedFeedData.itemList());
        }
        placeItemsAndRefresh(itemsToUpdate);
    }

    public void updateHideLabels(boolean refresh) {
        hideDesktopLabels = getMainViewModelRef().prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false);
        if (refresh) {
            // Applied to every tile, including the clock, widget and media tiles.
            for (IconItem item : getMutableItems()) item.setLabelsHidden(hideDesktopLabels);
            if (isActive()) {
                getScreenManager().refreshCurrentItems();
            }
        }
    }

    @Override
    public void onTick() {
        // Ticks are ignored unless this is the current screen. When it is, the clock entry is
        // replaced at its slot, which sends a change notification while active.
        if (getScreenManager().getCurrentLauncherScreen().equals(this)) {
            updateItem(clockItem, true);
        }
    }

    @Override
    public void onItemAdded(int feedId, ItemInfo info) {
        if (!initialized) return;
        pagerWidget.onPageChanged(feedId);
        folderWidget.onPageChanged(feedId);

        ItemList<ItemInfo> itemsToUpdate = new ItemList<>();
        // Like onItemRemoved, this indexes the feed array directly, so feedId must be a valid
        // index.
        itemsToUpdate.addAll(getMainViewModelRef().feedManager.getFeedDataList()[feedId].itemList());
        itemsToUpdate.add(info);
        if (feedId != 6) {
            itemsToUpdate.addAll(getMainViewModelRef().feedManager.pinnedFeedData.itemList());
        }
        placeItemsAndRefresh(itemsToUpdate);
    }

    /**
     * All items are placed first, then a single refresh is requested for the batch.
     */
    public void placeItemsAndRefresh(List<ItemInfo> itemsToUpdate) {
        placeItems(itemsToUpdate);
        requestRefresh();
    }

    public void onHomeReturned() {
        scrollToClock();
    }

    @Override
    public TintedDrawable getGridSpec() {
        return googleButton;
    }

    /**
     * Only the Google button preference is handled here. Label and clock-swap changes go through
     * updateHideLabels and toggleClockSwap.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("dralalio.launcher.key.GOOGLE_BUTTON".equals(key)) {
            googleButton = createGoogleButton();
            // Rebinds the toolbar only while active, so the new button, or its absence, is shown
            // at once.
            if (isActive()) getMainViewModelRef().toolbarState.bindScreen(this);
        }
    }

    @Override
    protected ScreenBase self() {
        return getScreenManager().getHomeScreen();
    }

    @Override
    public void load() {
        // Starts from an empty list, so load() rebuilds all tiles rather than merging with the old
        // ones.
        setItems(new ArrayList<IconItem>());

        for (ItemAdapterBase provider : providers) {
            // Duplicate checks cover only tiles that were in the list before this provider's pass.
            // An info already added by an earlier provider is skipped.
            int currentHSICount = getMutableItems().size();

            for (ItemInfo info : provider.getItems()) {
                boolean exists = false;
                for (int k = 0; k < currentHSICount; ++k) {
                    IconItem item = getMutableItems().get(k);
                    if (item instanceof BaseListItem && ((BaseListItem) item).getItem().equals(info)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    BaseListItem newItem = provider.createTile(info);
                    if (newItem != null) {
                        newItem = (BaseListItem) notificationManager.wrapGroupedNotification(newItem);
                        if (hideDesktopLabels) newItem.setLabelsHidden(true);
                        // Appended in provider order; the widget and clock are then placed by
                        // binary search.
                        getMutableItems().add(newItem);
                    }
                }
            }
        }

        replaceWidget(getMainViewModelRef().feedManager.homeWidget.getItem());

        replaceClock();
    }

    /**
     * Orders tiles by rank, then weight. For example, ranks 2 and 5 give -3, so the first sorts
     * earlier. With equal rank 3 and weights 7 and 4, the result is 3, so the first sorts later.
     */
    static class ItemComparator implements Comparator<IconItem> {
        @Override
        public int compare(IconItem hsi1, IconItem hsi2) {
            Ranked target1 = (Ranked) hsi1;
            Ranked target2 = (Ranked) hsi2;
            int rankDiff = target1.rank() - target2.rank();
            if (rankDiff == 0) {
                return target1.weight() - target2.weight();
            } else {
                return rankDiff;
            }
        }
    }
}
