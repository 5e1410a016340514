/*
 * Holds the launcher's vertical layout metrics: window insets, the activity height and values
 * derived from it such as the action bar size, content padding and favorites top padding.
 * onActivityHeightChanged recomputes these in dependency order from resources, the theme and a
 * saved preference, then tells registered DimensionsListener objects, which read the results
 * through the getters. Insets are updated separately by updateWindowInsets, which only reports
 * whether they changed. The favorites padding is saved as a ratio of its computed default so it
 * scales with later height changes.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.WindowInsets;

import dralalio.launcher.R;
import dralalio.launcher.core.MainViewModel;

import java.util.ArrayList;
import java.util.List;

import unnamed.Log;

public class LayoutDimensions {
    private int contentPadding;
    private int insetTop;
    private int insetBottom;
    private int sidePadding;
    private int bottomPadding;
    private int favoritesTopPadding;
    /**
     * Static, so the most recently constructed instance sets the density every reader of this
     * field sees.
     */
    public static float density;

    private int activityHeight;
    private int actionBarSize;
    private List<DimensionsListener> listeners;
    private final MainViewModel launcher;
    private final Context context;
    /**
     * Subtracted from the bottom edge in clampPopupPosition; the constructor sets it to zero.
     */
    private int extraBottom;
    private int toolbarMarginVertical;

    public LayoutDimensions(final MainViewModel launcher) {
        this.launcher = launcher;
        this.context = launcher.context;
        this.density = getDensity(context);
        getScaledDensity(context);
        this.listeners = new ArrayList<>();
        this.extraBottom = 0;
        toolbarMarginVertical = this.context.getResources().getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScaledDensity(final Context context) {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int readActionBarSize(final Context context) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int size = (int) ta.getDimension(0, 0f);
        ta.recycle();
        return size;
    }

    private int getBottomPadding() {
        return context.getResources().getDimensionPixelSize(R.dimen.bottom_padding);
    }

    private int computeContentPadding() {
        // Half of the height left after reserving 500 dp plus a fifth of the height, never less
        // than the action bar. At density 2 and height 2000 px: ((2000 - 1000) + 400) / 2 = 700
        // px; at 800 px the formula gives -20, so the action bar size wins.
        return Math.max(actionBarSize, Math.round(((activityHeight - 500 * density) + (activityHeight * 0.2f)) / 2));
    }

    private int getContentHeight() {
        return activityHeight - actionBarSize;
    }

    //notifies a copy of the listeners after the activity height changed
    private void notifyHeightListeners() {
        Log.debug("notifyHeightChanges");
        if (listeners.isEmpty()) {
            return;
        }
        // Iterating a copy lets a listener add or remove listeners inside onHeightChanged without
        // a ConcurrentModificationException.
        final List<DimensionsListener> listenersCopy = new ArrayList<>(listeners);
        for (DimensionsListener listener : listenersCopy) listener.onHeightChanged(this);
    }

    public int getClampedHeight() {
        // Content height kept between 80 dp and 500 dp; at density 2 a 1200 px content height
        // becomes 1000 px and a 100 px one becomes 160 px.
        return Math.max((int) (80 * density), Math.min((int) (500 * density), getContentHeight()));
    }

    public int getScrollbarSectionOffset(int sections) {
        // At least half the activity height, or the total section size if larger, then capped at
        // the content height.
        int offset = (int) Math.max(sections * context.getResources().getDimension(R.dimen.scrollbar_section_size), activityHeight / (float) 2);
        return Math.min(offset, getContentHeight());
    }

    public int clampPopupPosition(int position, int height) {
        // Centers the popup on position, moves it down to the content top if it starts higher,
        // then pulls it up if it passes the bottom edge, never above the action bar bottom. With
        // insetTop 50, action bar 100, height 1000, contentPadding 200: position 300 and height
        // 200 first give 200, below contentTop 250 is required so it becomes 250, and 250 + 200
        // fits under 1050.
        int actionBarBottom = insetTop + actionBarSize;
        int bottomEdge = insetTop + activityHeight - extraBottom;
        int contentTop = Math.max(actionBarBottom, insetTop + contentPadding);
        int offset = position - (int) ((float) height / 2);
        if (offset < contentTop) offset = Math.max(actionBarBottom, Math.min(position, contentTop));
        if (offset + height > bottomEdge) offset = Math.max(actionBarBottom, bottomEdge - height);
        return offset;
    }

    public int getCenteredOffset(int minOffset, int maxOffset, int contentHeight) {
        // Centers the content in the height left after bottomPadding, shifted down by half of 1.1
        // times the content padding and never above minOffset; if it would end past maxOffset it
        // is pulled up, but minOffset still wins.
        int heightSpace = Math.max(minOffset, (activityHeight - bottomPadding - contentHeight + getPaddedContentPadding()) / 2);
        if (heightSpace + contentHeight > maxOffset) heightSpace = Math.max(minOffset, maxOffset - contentHeight);
        return heightSpace;
    }

    public void addListener(DimensionsListener dimensionsListener, boolean notifyNow) {
        listeners.add(dimensionsListener);
        // notifyNow gives the new listener the current values at once; adding the same listener
        // twice makes it be notified twice per change.
        if(notifyNow) dimensionsListener.onHeightChanged(this);
    }

    public void removeListener(DimensionsListener dimensionsListener) {
        listeners.remove(dimensionsListener);
    }

    public boolean updateWindowInsets(WindowInsets insets) {
        boolean changed = false;
        // Only top and bottom system window insets are tracked; listeners are not notified here,
        // so callers react to the returned flag.
        int top = insets.getSystemWindowInsetTop();
        int bottom = insets.getSystemWindowInsetBottom();
        if ( top != insetTop) {
            insetTop = top;
            changed = true;
        }
        if (insetBottom != bottom) {
            insetBottom = bottom;
            changed = true;
        }
        return changed;
    }

    public interface DimensionsListener {
        public void onHeightChanged(final LayoutDimensions dimensions);
    }

    public int getActivityHeight() {
        return activityHeight;
    }

    public int clampCustomTopPadding(int paddingPx) {
        return Math.max(Math.min(paddingPx, context.getResources().getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max)), context.getResources().getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min));
    }

    public int getActionBarSize() {
        return actionBarSize;
    }

    public int getWidgetMinHeight(int allottedHeight) {
        int height = 0;
        // Heights above one virtual widget cell are raised to at least two cells, smaller ones
        // only to the minimum initial height; with a 100 px cell, 150 becomes 200.
        if (allottedHeight > context.getResources().getDimensionPixelSize(R.dimen.widget_virtual_cell_height)) {
            height = Math.max(allottedHeight, context.getResources().getDimensionPixelSize(R.dimen.widget_virtual_cell_height) * 2);
        } else {
            height = Math.max(allottedHeight, context.getResources().getDimensionPixelSize(R.dimen.widget_min_initial_height));
        }
        return height;
    }

    public int getToolbarTotalHeight() {
        // Reads the theme each call rather than the cached actionBarSize, so it also works before
        // the first height change.
        return readActionBarSize(context) + (int) context.getResources().getDimension(R.dimen.toolbar_padding_size);

    }

    public void onActivityHeightChanged(int height) {
        Log.debug("onActivityHeightChanged: old: %s, new:  %s", activityHeight, height);
        activityHeight = height;
        // Order matters: computeContentPadding needs the new height and action bar size, and
        // computeFavoritesTopPadding needs the new contentPadding; the saved ratio, 1.0 by
        // default, scales that default before the custom min and max clamp it.
        actionBarSize = readActionBarSize(context);
        contentPadding = computeContentPadding();
        bottomPadding = getBottomPadding();
        favoritesTopPadding = clampCustomTopPadding(Math.round(computeFavoritesTopPadding() * launcher.prefs.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1.0f)));
        // Listeners run only after every derived field is updated, so they see consistent values.
        notifyHeightListeners();
    }

    public int getWidgetPadding() {
        return context.getResources().getDimensionPixelSize(R.dimen.widget_padding) * 2;
    }

    public void onActivityWidthChanged(int width) {
        Log.debug("onActivityWidthChanged: old: %s, new:  %s", activityHeight, width);
    }

    public int getWindowHeight() {
        return activityHeight;
    }

    public void setSidePadding(int side) {
        sidePadding = side;
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    public void setFavoritesTopPadding(int padding) {
        favoritesTopPadding = padding;
    }

    public int getSidePadding() {
        return sidePadding;
    }

    public int getFavoritesTopPadding() {
        return favoritesTopPadding;
    }

    public int computeFavoritesTopPadding() {
        // contentPadding clamped between the favorites min and max dimensions; this is the base
        // the saved ratio multiplies.
        return Math.max(Math.min(contentPadding, context.getResources().getDimensionPixelSize(R.dimen.favorites_top_padding_max)), context.getResources().getDimensionPixelSize(R.dimen.favorites_top_padding_min));
    }

    public int getPaddedContentPadding() {
        return (int) (contentPadding * 1.1f);
    }

    public int getActionBarHeight() {
        return actionBarSize;
    }

    public int getToolbarMarginVertical() {
        return toolbarMarginVertical;
    }

    public int getInsetTop() {
        return insetTop;
    }

    public int getContentPadding() {
        return contentPadding;
    }

    public void saveFavoritesTopPadding() {
        // A padding of 150 px over a default of 100 px saves 1.5, which onActivityHeightChanged
        // multiplies back in so the custom padding follows later height changes.
        launcher.prefs.edit().putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", favoritesTopPadding / (float) computeFavoritesTopPadding()).apply();
    }
}
