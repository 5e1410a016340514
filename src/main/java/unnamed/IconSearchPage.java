/*
 * A launcher screen that searches custom icons across a list of icon categories and applies the
 * chosen one to a target item. search stores the query and starts an IconSearchTask with the
 * current results and page token. onSearchResult stores the returned token and icons, then load
 * copies them into the screen's items. Entering or resuming shows and activates the search bar;
 * pausing hides it and forgets the query and token.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

import dralalio.launcher.core.MainViewModel;

public class IconSearchPage extends ScreenBase implements IconScreenListener {
	private String query = null;
	private String pageToken = null;
	private final LabelProvider loader = new LabelProvider(getMainViewModelRef());
	/**
	 * Holds at most 100 icons keyed by int, because LruCache counts each entry as one unless
	 * sizeOf is overridden; the least recently used entry is evicted first.
	 */
	private LruCache<Integer, Drawable> iconCache = new LruCache<>(100);
	private List<CustomIconItem> results;
	private final List<IconCategory> sources;
	private final ItemInfo target;
	private final IconItemBase owner;

	public IconSearchPage(MainViewModel mainViewModel, IconItemBase owner, ItemInfo target, List<IconCategory> iconCategories) {
		super(mainViewModel, 12, new Integer[0]);
		setItems(new ArrayList<>());
		results = new ArrayList<>();
		this.owner = owner;
		this.target = target;
		this.sources = iconCategories;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		getMainViewModelRef().homeState.setSearchVisible(true);
		getMainViewModelRef().homeState.setSearchActive(true);
		getMainViewModelRef().analytics.logEvent("custom_icon_search");
	}

	public boolean isQueryEmpty() {
		return TextUtils.isEmpty(query);
	}

	@Override
	public void cacheIcon(int i, Drawable drawable) {
		iconCache.put(i, drawable);
	}

	@Override
	public void applyIcon(Drawable drawable) {
		getMainViewModelRef().iconPackManager.setCustomIcon(target, drawable);
		getScreenManager().switchToHomeScreen();
	}

	public void search(String query) {
		this.query = query;
		// The page token from the last accepted result is sent along, so a new search continues
		// from it until pause resets it to null.
		new IconSearchTask().execute(new IconSearchTask.Params[]{new IconSearchTask.Params(getMainViewModelRef(), this, sources,
				results, pageToken, query, loader)});
	}

	@Override
	public void onListsUpdated(List<? extends ItemInfo> added, List<? extends ItemInfo> changed, List<? extends ItemInfo> removed) {
	}

	public void onSearchResult(IconSearchTask.Result result) {
		// results of an older search are dropped once this page is no longer shown
		if (!(getScreenManager().getCurrentLauncherScreen().equals(this))) {
			return;
		}
		pageToken = result.pageToken;
		results = result.icons;
		load();
		getScreenManager().setScreenItems();
	}

	@Override
	public Drawable getCachedIcon(int i) {
		return iconCache.get(i);
	}

	@Override
	public IconItemBase getOwner() {
		return owner;
	}

	@Override
	public boolean hasHeader() {
		return true;
	}

	@Override
	public CharSequence getTitle() {
		return query == null ? "" : query;
	}

	@Override
	public void load() {
		// A fresh copy is handed over, so a later reassignment of results does not alter the items
		// already set.
		setItems(new ArrayList<>(results));
	}

	// back in the launcher after it was stopped on this page (which paused it), typing searches again
	@Override
	public void resume() {
		super.resume();
		getMainViewModelRef().homeState.setSearchVisible(true);
		getMainViewModelRef().homeState.setSearchActive(true);
	}

	@Override
	public void pause() {
		super.pause();
		getMainViewModelRef().homeState.setSearchActive(false);
		getMainViewModelRef().homeState.setSearchVisible(false);
		query = null;
		pageToken = null;
	}
}
