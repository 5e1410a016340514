/*
 * A RecyclerView adapter for launcher tiles, where each IconItem supplies its own view type,
 * stable ID, binding and click handling. createViewHolder maps each view type to a layout and
 * holder class, registering some views with the theme tracker. Holders wire click and long-click
 * back through TileListener, which routes each event to the item at the holder's current adapter
 * position. Lists arrive through fillEmptyList, appendItems or submitList, which diffs against the
 * current list. Methods that reach into launcher need attach or reset to have run first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import dralalio.launcher.R;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.notification.NotificationPreviewItem;
import dralalio.launcher.util.LauncherUtils2;
import dralalio.launcher.util.SwitchCaseException;
import dralalio.launcher.widget.PrimaryWidgetViewHolder;
import dralalio.launcher.widget.WidgetViewHolder;

import com.google.android.material.chip.ChipGroup;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own TileListener, so every holder it creates reports events back here; the adapter
 * replaces items wholesale and never mutates the list in place.
 */
public class TileAdapter extends RecyclerView.Adapter<TileAdapter.TileViewHolder> implements TileInteractionListener,
		Serializable, TileListener {

	// viewType is the value returned by IconItem.getViewType()
	public static TileViewHolder createViewHolder(MainViewModel launcher, TileListener tileListener,
			ViewGroup parent, int viewType) {
		View view;
		TileViewHolder holder;
		// An unknown view type throws SwitchCaseException instead of returning null; types 9 and
		// 19 build the same layout and holder.
		switch (viewType) {
			case 9: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.actions_tile_default, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				break;
			}
			case 19: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.actions_tile_default, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				break;
			}
			case 13: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.action_tile_empty_state, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher);
				break;
			}
			case 12: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_divider_search_blacklist, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher);
				break;
			}
			case 24: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_shortcut_preview_header, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				break;
			}
			case 23: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_search_sesame, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				break;
			}
			case 17: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_widget_preview_primary, parent, false);
				holder = new PrimaryWidgetViewHolder(launcher, view, tileListener);
				break;
			}
			case 18: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_widget_home, parent, false);
				holder = new WidgetViewHolder(launcher, view, tileListener);
				break;
			}
			case 20: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.actions_tile_widget, parent, false);
				holder = new WidgetViewHolder(launcher, view, tileListener);
				break;
			}
			case 16: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_widget_preview_secondary, parent, false);
				holder = new HeaderViewHolder(launcher, view, tileListener);
				break;
			}
			case 21: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_widget_add, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher);
				break;
			}
			case 7: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_divider, parent, false);
				// Types 7, 1 and 8 pass false, so their rows get no click or long-click listeners.
				holder = new TileViewHolder(view, tileListener, launcher, false);
				break;
			}
			case 11: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_draggable, parent, false);
				holder = new MovableViewHolder(view, tileListener, launcher);
				// Only types 11, 10, 0, 4 and 25 hand iconImageView to the theme tracker; type 3
				// registers its background and icon frame instead.
				launcher.themeTracker.track(holder.iconImageView);
				break;
			}
			case 5: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.actions_tile_notification, parent, false);
				holder = new ExpandedNotificationViewHolder(view, tileListener, launcher);
				break;
			}
			case 6: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_media_notification, parent, false);
				holder = new MediaViewHolder(view, tileListener, launcher);
				break;
			}
			case 3: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_info, parent, false);
				holder = new InfoViewHolder(view, tileListener, launcher);
				// The cast holds because holder was assigned an InfoViewHolder just above.
				launcher.themeTracker.trackBackground(((InfoViewHolder) holder).backgroundView);
				launcher.themeTracker.track(((InfoViewHolder) holder).iconFrame);
				break;
			}
			case 10: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_checkable, parent, false);
				holder = new CheckableViewHolder(view, tileListener, launcher);
				launcher.themeTracker.track(holder.iconImageView);
				break;
			}
			case 0: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_default, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				launcher.themeTracker.track(holder.iconImageView);
				break;
			}
			case 15: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_custom_icon, parent, false);
				holder = new AsyncImageViewHolder(launcher, view, tileListener);
				break;
			}
			case 1: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_padding, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher, false);
				break;
			}
			case 4: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_preview_notification, parent, false);
				holder = new PreviewNotificationViewHolder(view, tileListener, launcher);
				launcher.themeTracker.track(holder.iconImageView);
				break;
			}
			case 22: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_search, parent, false);
				holder = new SearchViewHolder(launcher, view, tileListener);
				break;
			}
			case 8: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_section_header, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher, false);
				break;
			}
			case 25: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_badged, parent, false);
				holder = new IconViewHolder(launcher, view, tileListener);
				launcher.themeTracker.track(holder.iconImageView);
				break;
			}
			case 14: {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tile_text_only, parent, false);
				holder = new TileViewHolder(view, tileListener, launcher);
				break;
			}
			case 2: {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_clock, parent, false);
				holder = new ClockViewHolder(view, tileListener, launcher);
				break;
			}
			default:
				throw new SwitchCaseException(viewType);
		}
		return holder;
	}

	/**
	 * Starts as the immutable empty list, which is why appendItems copies into a new ArrayList
	 * rather than adding in place.
	 */
	private List<IconItem> items = Collections.emptyList();
	private MainViewModel launcher;

	public TileAdapter() {
		// IDs come from IconItem.getStableId, letting RecyclerView keep holders matched to items
		// across data changes.
		setHasStableIds(true);
	}

	/**
	 * An empty adapter skips diffing and reports every new item inserted. Otherwise the diff runs
	 * synchronously on the calling thread; for example old [A, B] and new [A, C, B], with A and B
	 * matched by isSameItem, yield one insert at position 1.
	 */
	private void submitList(List<IconItem> newItems) {
		if (items.isEmpty()) {
			items = newItems;
			notifyAllInserted();
		} else {
			DiffUtil.DiffResult diffResult;
			diffResult = DiffUtil.calculateDiff(new TileDiffCallback(items, newItems));
			// Assigned before dispatch so getItemCount and binding already see the new list when
			// RecyclerView reacts to the updates.
			items = newItems;
			diffResult.dispatchUpdatesTo(this);
		}
	}

	/**
	 * Linear scan that returns the first ItemProvider whose item equals the argument, or -1;
	 * non-provider rows still count, so in [header, A, B] searching for B returns 2.
	 */
	public int findPosition(ItemInfo item) {
		int position = 0;
		for (IconItem hsi : items) {
			if (hsi instanceof ItemProvider && ((ItemProvider) hsi).getItem().equals(item)) {
				return position;
			}
			position++;
		}
		return -1;
	}

	@Override
	public long getItemId(int i) {
		return items.get(i).getStableId();
	}

	@Override
	public IconItem getItem(RecyclerView.ViewHolder viewHolder) {
		// Null when the holder has no adapter position (-1) or its old position lies past the end
		// of a list that has since shrunk.
		final int position = viewHolder.getAdapterPosition();
		if (position != -1 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public void attach(MainViewModel launcher) {
		this.launcher = launcher;
	}

	/**
	 * Hands the adapter its view model and empties it, so the next fillEmptyList is accepted.
	 */
	public void reset(MainViewModel launcher) {
		attach(launcher);
		items = Collections.emptyList();
		// Drops every row at once, since no removal ranges are reported for the old items.
		notifyDataSetChanged();
	}

	/**
	 * start is the old size, so appending 3 items to 5 reports an insert at positions 5 to 7.
	 */
	public void appendItems(List<IconItem> newItems) {
		final int start = items.size();
		final List<IconItem> all = new java.util.ArrayList<>(items);
		all.addAll(newItems);
		items = all;
		notifyItemRangeInserted(start, newItems.size());
	}

	/**
	 * Loads the items into the adapter without diffing. Only allowed while the adapter is still empty.
	 *
	 * @param items The new items that were loaded
	 */
	public void fillEmptyList(List<IconItem> items) {
		// A non-empty list means items were already loaded; the call is then ignored instead of
		// replacing them without a diff.
		if (this.items.isEmpty()) {
			this.items = items;
			notifyAllInserted();
		} else {
			//report the misuse without crashing
			ErrorReporter.report(new RuntimeException("fillEmptyList: list wasn't empty."));
		}
	}

	@Override
	public void onViewAttached(TileViewHolder viewHolder) {
		// Every attach reloads the whole icon manager, whichever holder was attached.
		launcher.iconManager.reload();
	}

	@Override
	public void bindItem(TileViewHolder viewHolder, int position) {
		// Picks the item by the holder's adapter position, passes both that and the bind position
		// to bindPosition, and skips holders with no position.
		final int adapterPos = viewHolder.getAdapterPosition();
		if (adapterPos != -1) {
			final IconItem hsi = items.get(adapterPos);
			if (hsi != null) {
				hsi.bindPosition(adapterPos, position);
			}
		}
	}

	/**
	 * Boxed Integers compared with equals in onBindViewHolder, so a payload of Integer.valueOf(1)
	 * matches PAYLOAD_ICON.
	 */
	public static final Integer
			PAYLOAD_ICON = 1,
			PAYLOAD_ACTION = 2,
			PAYLOAD_NOTIFICATION = 3;

	@Override
	public void onBindViewHolder(TileViewHolder viewHolder, int position, List<Object> payloads) {
		// No payloads means a full bind; otherwise each payload runs only its partial update, and
		// a null payload or one whose item type doesn't match is skipped.
		if (payloads.isEmpty()) {
			items.get(position).bindViewHolder(viewHolder);
		} else {
			final IconItem hsi = items.get(position);
			for (Object obj : payloads) {
				if (obj == null) continue;
				if (obj.equals(PAYLOAD_ICON) && hsi instanceof IconUpdatable) {
					((IconUpdatable) hsi).onIconUpdate(viewHolder);
				} else if (obj.equals(PAYLOAD_NOTIFICATION)
						&& hsi instanceof NotificationPreviewItem) {
					((NotificationPreviewItem) hsi).handleViewHolder(viewHolder);
				} else if (obj.equals(PAYLOAD_ACTION) && hsi instanceof MediaNotificationHsi) {
					// PAYLOAD_ACTION falls back to a full bind for media notification items.
					hsi.bindViewHolder(viewHolder);
				}
			}
		}
	}

	@Override
	public void attachLongClick(TileViewHolder holder, View view) {
		// The lambda defers the position lookup to onLongClick at click time.
		view.setOnLongClickListener(v -> onLongClick(holder, view));
	}

	@Override
	public void updateStateIcon(TileViewHolder viewHolder, boolean add) {
		// reload the icon and vibrate when it was loaded
		final IconItem hsi = getItem(viewHolder);
		// Loads only when the item's flags include 4, and that path casts to ItemProvider; a
		// missing item or icon view is reported, and an item without that flag does nothing.
		if (hsi != null && viewHolder.iconImageView != null && (hsi.getFlags() & 4) != 0) {
			if (launcher.iconManager.loadInto(((ItemProvider) hsi).getItem(), viewHolder.iconImageView)) {
				LauncherUtils2.vibrate(launcher.context);
			}
		} else if (hsi == null || viewHolder.iconImageView == null) {
			ErrorReporter.report(new RuntimeException("hsi == null || viewHolder.iconImageView == null"));
		}
	}

	@Override
	public boolean canMoveItem(int from, int to) {
		// Reorder and swipe rules are decided by the screen manager; the adapter only forwards.
		return launcher.screenManager.canMoveItem(from, to);
	}

	@Override
	public boolean canSwipeItem(IconItem hsi) {
		return launcher.screenManager.canShowItem(hsi);
	}

	@Override
	public int getItemViewType(int i) {
		return items.get(i).getViewType();
	}

	@Override
	public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passes this adapter as the TileListener for the new holder.
		return createViewHolder(launcher, this, parent, viewType);
	}

	@Override
	public void onDetach(RecyclerView.ViewHolder viewHolder) {
		// Every holder detach saves the screen manager's edited items.
		launcher.screenManager.saveEditedItems();
	}

	@Override
	public void onDismissed(TileViewHolder viewHolder) {
		final int position = viewHolder.getAdapterPosition();
		// A holder already gone from the adapter (-1) is ignored.
		if (position != -1) {
			// Rebinds the swiped row in place; removing it is left to the list update.
			notifyItemChanged(position);
		}
	}

	@Override
	public void onBindViewHolder(TileViewHolder viewHolder, int position) {
		// RecyclerView calls the payload overload here, which falls back to this same
		// bindViewHolder call when payloads is empty.
		items.get(position).bindViewHolder(viewHolder);
	}

	@Override
	public void attachClickListener(TileViewHolder holder, View view) {
		view.setOnClickListener(v -> {
			// Read on each click, so a reused holder acts on its current row; clicks with no
			// position (-1) are dropped.
			final int position = holder.getAdapterPosition();
			if (position != -1) {
				items.get(position).onItemClick(holder, v);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * replaceItems and updateItems share submitList, so both diff unless the adapter is empty.
	 */
	public void replaceItems(List<IconItem> items) {
		submitList(items);
	}

	public void updateItems(List<IconItem> items) {
		submitList(items);
	}

	@Override
	public void onViewRecycled(TileViewHolder viewHolder) {
		super.onViewRecycled(viewHolder);
		// Clears a running view animation so it does not carry into the holder's next row.
		viewHolder.cancelAnimation();
	}

	public boolean onLongClick(TileViewHolder viewHolder, View v) {
		final int position = viewHolder.getAdapterPosition();
		if (position != -1) {
			// The item's return value tells Android whether the long click was consumed.
			return items.get(position).onLongClick(viewHolder, v);
		} else {
			return false;
		}
	}

	public List<IconItem> getHomeScreenItems() {
		// Returns the live list, not a copy; since updates replace rather than mutate it, a
		// caller's reference keeps the old contents.
		return items;
	}

	public void clearAll() {
		// Rebinds every row.
		notifyItemRangeChanged(0, items.size());
	}

	public void notifyAllInserted() {
		// Reports rows 0 to size-1 as inserted, used after an empty list is filled.
		notifyItemRangeInserted(0, items.size());
	}

	/**
	 * isSameItem decides identity so moves and inserts are found, then isContentSame decides
	 * whether a matched item needs rebinding; both lists must stay unchanged while the diff runs.
	 */
	private static class TileDiffCallback extends DiffUtil.Callback {
		private final List<IconItem> oldItems;
		private final List<IconItem> newItems;

		public TileDiffCallback(List<IconItem> oldItems, List<IconItem> newItems) {
			this.oldItems = oldItems;
			this.newItems = newItems;
		}

		@Override
		public int getNewListSize() {
			return newItems.size();
		}

		@Override
		public boolean areItemsTheSame(int oldPosition, int newPosition) {
			return oldItems.get(oldPosition).isSameItem(newItems.get(newPosition));
		}

		@Override
		public int getOldListSize() {
			return oldItems.size();
		}

		@Override
		public boolean areContentsTheSame(int oldPosition, int newPosition) {
			return oldItems.get(oldPosition).isContentSame(newItems.get(newPosition));
		}
	}

	/**
	 * Base holder: looks up icon and header views when hasIconViews is true and wires row
	 * listeners through TileListener when attachListeners is set.
	 */
	public static class TileViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconImageView;
		public TextView headerTextView;

		protected final MainViewModel launcher;

		public TileViewHolder(View itemView, TileListener listener, MainViewModel launcher) {
			this(itemView, listener, launcher, true);
		}

		public TileViewHolder(View itemView, TileListener tileListener, MainViewModel launcher,
				boolean attachListeners) {
			super(itemView);
			this.launcher = launcher;

			// Called from the constructor, so a subclass override runs before that subclass's own
			// fields are assigned.
			if (hasIconViews()) {
				// Both fields stay null for layouts lacking these IDs, a case updateStateIcon
				// reports.
				iconImageView = itemView.findViewById(R.id.icon_image_view);
				headerTextView = itemView.findViewById(R.id.header_text_view);
			}

			if (attachListeners) {
				tileListener.attachClickListener(this, itemView);
				tileListener.attachLongClick(this, itemView);
			}
		}

		/**
		 * Only MovableViewHolder overrides this to true.
		 */
		public boolean isReorderable() {
			return false;
		}

		protected boolean hasIconViews() {
			return true;
		}

		public void cancelAnimation() {
			itemView.clearAnimation();
		}

		@Override
		public String toString() {
			return "ViewHolder{" +
					"headerTextView=" + (headerTextView == null ? "view is null" : headerTextView.getText()) +
					", iconImageView=" + iconImageView +
					'}';
		}
	}

	public static class SwipeDismissViewHolder extends AsyncImageViewHolder {

		public final View container;

		public final View swipeContainer;

		public SwipeDismissViewHolder(View itemView, TileListener tileListener, MainViewModel launcher,
				boolean attachListeners) {
			// attachListeners is passed on to the base constructor, so callers decide whether rows
			// get listeners.
			super(launcher, itemView, tileListener, attachListeners);
			container = itemView.findViewById(R.id.container);
			swipeContainer = itemView.findViewById(R.id.swipe_container);
			if (swipeContainer != null) {
				ImageView swipeImage = swipeContainer.findViewById(R.id.swipe_image_start);
				TextView swipeText = swipeContainer.findViewById(R.id.swipe_text_start);
			}
		}

		public boolean isExpandable() {
			return true;
		}

		public boolean isDismissible() {
			return true;
		}

		@Override
		public String toString() {
			return "SwipeDismissViewHolder{" +
					super.toString() +
					'}';
		}
	}

	public static class PreviewNotificationViewHolder extends SwipeDismissViewHolder {
		public final TextView appNameText;
		public final TextView timeText;
		public final TextView timeDividerText;
		public final AppCompatTextView contentText;
		public final View headerView;
		public final View expandButton;

		public PreviewNotificationViewHolder(View itemView, TileListener tileListener, MainViewModel launcher) {
			super(itemView, tileListener, launcher, true);
			headerView = itemView.findViewById(R.id.header_view);
			// Header fields are searched inside headerView, so a layout without R.id.header_view
			// throws NullPointerException here.
			appNameText = headerView.findViewById(R.id.app_name_text);
			timeText = headerView.findViewById(R.id.time);
			timeDividerText = headerView.findViewById(R.id.time_divider);
			contentText = itemView.findViewById(R.id.content_text_view);

			// Read once and reused; ExpandedNotificationViewHolder overrides it to false, leaving
			// expandButton null and unwired.
			final boolean hasExpandButton = hasExpandButton();
			expandButton = hasExpandButton ? itemView.findViewById(R.id.expand_button) : null;
			if (hasExpandButton) {
				AppCompatImageView expandArrow = itemView.findViewById(R.id.expand_arrow);
			}

			if (hasExpandButton) {
				// Expand clicks go through the same attachClickListener as the row, so they reach
				// the item's onItemClick.
				tileListener.attachClickListener(this, expandButton);
			}
		}

		@Override
		public boolean isExpandable() {
			return false;
		}

		@Override
		public boolean isDismissible() {
			return true;
		}

		protected boolean hasExpandButton() {
			return true;
		}

		@Override
		public String toString() {
			return "PreviewNotificationViewHolder{" +
					super.toString() +
					'}';
		}
	}

	public static class ExpandedNotificationViewHolder extends PreviewNotificationViewHolder {

		public final TextView headerText;
		public final TextView dividerHeader;
		public final ImageView smallImage;
		public final ImageView bigPicture;
		public final ImageView largeImage;
		public final ChipGroup chipGroup;

		public ExpandedNotificationViewHolder(View itemView, TileListener tileListener,
				MainViewModel launcher) {
			// Extra views are looked up only after the parent constructor has wired listeners and
			// the header views.
			super(itemView, tileListener, launcher);
			smallImage = itemView.findViewById(R.id.small_image_view);
			dividerHeader = itemView.findViewById(R.id.header_text_divider);
			headerText = itemView.findViewById(R.id.header_text);
			bigPicture = itemView.findViewById(R.id.big_picture);
			largeImage = itemView.findViewById(R.id.large_image);
			chipGroup = itemView.findViewById(R.id.chip_group);
		}

		@Override
		public boolean isExpandable() {
			return true;
		}

		@Override
		protected boolean hasExpandButton() {
			return false;
		}

		@Override
		public String toString() {
			return "ExpandedNotificationViewHolder{" +
					super.toString() +
					'}';
		}
	}

	public static class CheckableViewHolder extends AsyncImageViewHolder {
		public CompoundButton compoundButton;

		public CheckableViewHolder(View itemView, TileListener tileListener, MainViewModel launcher) {
			super(launcher, itemView, tileListener);
			// Null if the layout has no R.id.compound_button.
			compoundButton = itemView.findViewById(R.id.compound_button);
		}

		@Override
		public String toString() {
			return "CheckableViewHolder{" +
					super.toString() +
					'}';
		}
	}

	public static class MovableViewHolder extends AsyncImageViewHolder {

		public View dragHandle;

		@SuppressLint("ClickableViewAccessibility")
		public MovableViewHolder(View itemView, TileListener tileListener, MainViewModel launcher) {
			super(launcher, itemView, tileListener);
			dragHandle = itemView.findViewById(R.id.drag_handle);
			// The handle also gets the row click listener, so tapping it acts like tapping the
			// row.
			tileListener.attachClickListener(this, dragHandle);

			// start dragging as soon as the handle is touched
			dragHandle.setOnTouchListener((v, e) -> {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					launcher.screenManager.getDragHelper().startDrag(this);
				}
				// Returning false leaves the touch unconsumed, so click handling still receives it
				// after the drag starts.
				return false;
			});
		}

		@Override
		public boolean isReorderable() {
			return true;
		}

		@Override
		public String toString() {
			return "MovableViewHolder{" +
					super.toString() +
					'}';
		}
	}

	public static class InfoViewHolder extends TileViewHolder {

		public final View backgroundView;
		public final View iconFrame;
		public final TextView actionText;

		public InfoViewHolder(View itemView, TileListener tileListener, MainViewModel launcher) {
			super(itemView, tileListener, launcher);
			backgroundView = itemView.findViewById(R.id.background_view);
			iconFrame = itemView.findViewById(R.id.icon_frame);
			actionText = itemView.findViewById(R.id.action_1_text);
			// ORs in the underline flag, keeping any paint flags already set.
			actionText.setPaintFlags(actionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		@Override
		public String toString() {
			return "InfoViewHolder{" + super.toString() + '}';
		}
	}

}
