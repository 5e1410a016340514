/*
 * Keeps the launcher's notification dots and previews in step with the system notification
 * listener, and tracks which media session the home screen shows. Notifications from the listener
 * come in through onNotificationEvent, while onAttached and refreshActiveNotifications re-read all
 * active notifications. Each notification becomes a LauncherNotification and goes into badgeInfos,
 * a map of per-app BadgeInfo objects. Preview changes come back through queueRefresh, which
 * batches app keys for the home screen. Media sessions from onSessionsChanged are matched against
 * media notifications in that map to choose activeNotification and the controller given to the
 * desktop. One AppKey and one Ranking object are reused for each lookup, so neither may be kept
 * past the call that filled it.
 */
package dralalio.launcher.notification;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import dralalio.launcher.R;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.util.AppKey;
import dralalio.launcher.util.ItemList;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.LauncherUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.BaseListItem;
import unnamed.DesktopPresenter;
import unnamed.ErrorReporter;
import unnamed.HomeModel;
import unnamed.IconItem;
import unnamed.SwipeItem;
import unnamed.ItemInfo;
import unnamed.ShortcutAppHsi;

public class NotificationDotsManager implements NotificationListener.NotificationCallback,
        BadgeInfo.BadgeListener, HomeModel.Listener {

    private final MainViewModel launcher;
    private final SharedPreferences prefs;
    private final NotificationMap badgeInfos;
    /**
     * The media notification that goes with the controller currently handed to the home screen, or
     * null when none is shown.
     */
    private LauncherNotification activeNotification;
    private boolean checkPending;
    /**
     * App keys waiting for the delayed batch refresh posted by queueRefresh.
     */
    private ItemList<AppKey> pendingRefreshes = new ItemList<>();
    private List<MediaController> activeSessions = Collections.emptyList();
    /**
     * Reused lookup key, refilled from each StatusBarNotification before badgeInfos.get.
     */
    private AppKey currentKey = new AppKey();
    /**
     * Shared scratch Ranking, filled in place by the listener for each notification.
     */
    private NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
    /**
     * Set by onRankingUpdate and cleared after a full re-read, so refreshActiveNotifications runs
     * only after a ranking change.
     */
    private boolean rankingUpdated = false;

    public NotificationDotsManager(MainViewModel launcher) {
        this.launcher = launcher;

        this.badgeInfos = new NotificationMap(this);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(launcher.context);
    }

    /**
     * Opens the system notification settings with fragment arguments naming the badging entry, and
     * shows an error when no activity handles the intent.
     */
    public static void openBadgeSettings(Context context) {
        Bundle pArgs = new Bundle();
        pArgs.putString(":settings:fragment_args_key", "notification_badging");
        Intent settingsIntent = new Intent("android.settings.NOTIFICATION_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                .putExtra(":settings:fragment_args_key", "notification_badging")
                .putExtra(":settings:show_fragment_args", pArgs);
        try {
            context.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.showError(context, e);
        }
    }

    /**
     * On a post, the notification replaces the current active one if it has the same key.
     * Otherwise it becomes active only if it is a media notification from a session's package and
     * that package is not the focused item's. On a removal, an active notification with the same
     * content is cleared and the first media notification of any session's app takes its place, or
     * the controller is set to null.
     */
    private void updateMediaSession(LauncherNotification notification, boolean isNotificationPost) {
        if (isNotificationPost) {
            // With no media sessions, a posted notification cannot be paired with a controller.
            if (activeSessions.isEmpty()) {
                return;
            }

            LauncherNotification oldEntry = this.activeNotification;
            if (oldEntry != null && notification.hasSameKey(oldEntry)) {
                this.activeNotification = notification;
                DesktopPresenter desktop = launcher.screenManager.getHomeScreen();
                desktop.onNotification(this.activeNotification);
                return;
            }

            if (!notification.isMediaNotification()) {
                return;
            }

            ItemInfo focused = launcher.homeModel.getFocusedItem();
            String focusedPackage = null;
            if (focused != null) {
                focusedPackage = focused.getPackageUser().getPackageName();
            }

            for (MediaController session : activeSessions) {
                if (Objects.equals(notification.getAppKey().getPackageName(), session.getPackageName())) {
                    if (!Objects.equals(focusedPackage, session.getPackageName())) {
                        this.activeNotification = notification;

                        DesktopPresenter desktop = launcher.screenManager.getHomeScreen();
                        desktop.setMediaController(session);
                        return;
                    }
                }
            }
        } else {
            LauncherNotification oldEntry = this.activeNotification;
            if (oldEntry != null && oldEntry.hasSameContent(notification)) {
                DesktopPresenter desktopPresenter = launcher.screenManager.getHomeScreen();

                activeNotification = null;

                // This fallback does not skip the focused item's package, unlike
                // refreshMediaSession.
                if (activeSessions.size() != 0) {
                    for (MediaController controller : activeSessions) {
                        BadgeInfo entry = badgeInfos.get(new AppKey(controller.getPackageName(),
                                launcher.userManager.getCurrentUser()));
                        if (entry != null) {
                            for (LauncherNotification notification2 : entry.getNotifications()) {
                                if (notification2.isMediaNotification()) {
                                    this.activeNotification = notification2;

                                    desktopPresenter.setMediaController(controller);
                                    return;
                                }
                            }
                        }
                    }
                }

                desktopPresenter.setMediaController(null);
            }
        }
    }

    /**
     * Opens the notification-access settings with this listener's flattened component name as the
     * fragment argument, then shows a toast about granting access.
     */
    public static void openListenerSettings(Context context) {
        ComponentName componentName = NotificationListener.Companion.getComponentName(context);

        Bundle pArgs = new Bundle();
        pArgs.putString(":settings:fragment_args_key", componentName.flattenToString());
        String action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        Intent settingsIntent = new Intent(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                .putExtra(":settings:fragment_args_key", componentName.flattenToString())
                .putExtra(":settings:show_fragment_args", pArgs);
        try {
            context.startActivity(settingsIntent);
            Toast.makeText(context, context.getString(R.string.notification_access_toast,
                    context.getText(R.string.app_name_untranslated)), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            ErrorReporter.showError(context, e);
        }
    }

    /**
     * Returns the preview of the app's BadgeInfo, or null for a null key or an app with no badge.
     */
    private LauncherNotification findPreview(AppKey key) {
        if (key == null) {
            return null;
        }

        BadgeInfo badgeInfo = badgeInfos.get(key);

        return badgeInfo != null ? badgeInfo.getPreview() : null;
    }

    /**
     * The sub-action popup is closed only when there were badges to clear.
     */
    private void clearBadges() {
        if (!badgeInfos.isEmpty()) {
            badgeInfos.clear();
            launcher.subActionManager.close();
        }
    }

    /**
     * The secure setting holds the enabled listener component names, so a substring check for
     * either the full or the short flattened name is enough. A null setting counts as not enabled.
     */
    private boolean isListenerEnabled() {
        Context context = launcher.context;

        String enabledAppNotifications = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        ComponentName componentName = NotificationListener.Companion.getComponentName(context);

        return enabledAppNotifications != null
                && (enabledAppNotifications.contains(componentName.flattenToString()) ||
                enabledAppNotifications.contains(componentName.flattenToShortString()));
    }

    /**
     * Picks the first session, other than the focused item's package, whose app has a media
     * notification in badgeInfos. With no such session, the active notification and the controller
     * are both cleared.
     */
    private void refreshMediaSession() {
        DesktopPresenter presenter = launcher.screenManager.getHomeScreen();
        if (!activeSessions.isEmpty()) {
            ItemInfo focusedItem = launcher.homeModel.getFocusedItem();
            String focusedPackage = focusedItem != null ? focusedItem.getPackageUser().getPackageName() : null;
            for (MediaController session : this.activeSessions) {
                if (Objects.equals(focusedPackage, session.getPackageName())) {
                    continue;
                }

                BadgeInfo entry = badgeInfos.get(new AppKey(session.getPackageName(),
                        launcher.userManager.getCurrentUser()));
                if (entry != null) {
                    for (LauncherNotification notification : entry.getNotifications()) {
                        if (notification.isMediaNotification()) {
                            this.activeNotification = notification;

                            presenter.setMediaController(session);
                            return;
                        }
                    }
                }

            }
        }

        this.activeNotification = null;
        presenter.setMediaController(null);
    }

    /**
     * The returned object is the shared ranking field, so its contents change on the next fill.
     * Returns null when the listener could not fill it.
     */
    public NotificationListenerService.Ranking getRanking(NotificationListener listener, StatusBarNotification sbn) {
        if (listener.fillRanking(sbn, ranking)) {
            return ranking;
        }

        return null;
    }

    /**
     * Returns the first hidden notification in the same group, but only if no visible notification
     * other than the given one shares that group. An app with a single notification gives null.
     */
    public LauncherNotification findSiblingNotification(LauncherNotification notification) {
        BadgeInfo badgeInfo = this.badgeInfos.get(notification.getAppKey());
        if (badgeInfo == null || badgeInfo.getNotifications().size() == 1) {
            return null;
        }

        LauncherNotification sibling = null;

        for (LauncherNotification item : badgeInfo.getNotifications()) {
            if (Objects.equals(notification.getGroupKey(), item.getGroupKey())) {
                if (item.isHidden()) {
                    if (sibling == null) {
                        sibling = item;
                    }
                } else if (!notification.equals(item)) {
                    return null;
                }
            }
        }

        return sibling;
    }

    /**
     * Grouped list items go through wrapGroupedNotification. Only SwipeItems can get a preview,
     * and any other item, or one with no previewable notification, is returned unchanged.
     */
    public IconItem wrapNotification(IconItem item) {
        if (item instanceof BaseListItem) {
            return wrapGroupedNotification((BaseListItem) item);
        }

        LauncherNotification preview = item instanceof SwipeItem ? findPreview(((SwipeItem) item).getItem().getPackageUser()) : null;
        if (preview == null || !preview.isPreviewable()) {
            return item;
        }

        return new NotificationPreviewItem(this.launcher, (SwipeItem) item, preview);
    }

    /* Wraps the item in a NotificationPreviewItem when its app has a previewable notification, and
       unwraps an existing NotificationPreviewItem when it has none. */
    public IconItem wrapGroupedNotification(BaseListItem listItem) {
        ItemInfo inner = listItem.getItem();
        // Only shortcut-app entries carry notifications, and other list items are never wrapped.
        if (!(inner instanceof ShortcutAppHsi)) {
            return listItem;
        }

        LauncherNotification preview = findPreview(inner.getPackageUser());

        // Rewrapping starts from the inner item, so a preview item never ends up wrapped inside
        // another.
        SwipeItem itemToWrap = listItem instanceof NotificationPreviewItem ?
                ((NotificationPreviewItem) listItem).getWrapped() : listItem;

        if (preview != null && preview.isPreviewable()) {
            // The cast picks the NotificationPreviewItem constructor meant for BaseListItem.
            if (itemToWrap instanceof BaseListItem) {
                return new NotificationPreviewItem(this.launcher, (BaseListItem) itemToWrap, preview);
            } else {
                return new NotificationPreviewItem(this.launcher, itemToWrap, preview);
            }
        }

        if (listItem instanceof NotificationPreviewItem) {
            return (IconItem) itemToWrap;
        }

        return listItem;
    }

    /**
     * Marks an access check as pending, asks the desktop refresher to update items 1, 2 and 3,
     * then re-reads all active notifications through onAttached.
     */
    @Override
    public void onConnected() {
        DesktopPresenter desktop = launcher.screenManager.getHomeScreen();

        checkPending = true;

        if (desktop != null && desktop.refresher != null) {
            desktop.refresher.updateItem(1);
            desktop.refresher.updateItem(2);
            desktop.refresher.updateItem(3);
        }

        onAttached();
    }

    @Override
    public void onEvent(int event, ItemInfo itemInfo) {
        if (event == 5) {
            refreshMediaSession();
        }
    }

    @Override
    public void onRankingUpdate(NotificationListenerService.RankingMap rankingMap) {
        // Ranking updates are ignored below SDK 29.
        if (!LauncherUtils2.sdkAtLeast29) {
            return;
        }

        rankingUpdated = true;

        // An open popup is refreshed at once; otherwise the update waits for the next
        // refreshActiveNotifications call.
        if (launcher.subActionManager.isSubActionActive()) {
            refreshActiveNotifications();
        }
    }

    @Override
    public void onNotificationEvent(StatusBarNotification sbn, boolean posted,
                                    NotificationListenerService.RankingMap rankingMap) {
        if (!areDotsEnabled()) {
            return;
        }

        // currentKey is refilled here and then used both for the badge lookup and for
        // updateSubAction below.
        currentKey.updateFrom(sbn);

        if (posted) {
            // A posted notification whose ranking cannot be read is dropped, and updateSubAction
            // is skipped too.
            if (!NotificationListener.Companion.getRanking(sbn, rankingMap, ranking)) {
                return;
            }

            LauncherNotification notification = new LauncherNotification(sbn, launcher, ranking);
            badgeInfos.add(notification);
            updateMediaSession(notification, true);
        } else {
            LauncherNotification existing = null;

            BadgeInfo entry = badgeInfos.get(this.currentKey);
            if (entry != null) {
                // A removed notification is found by isSameAs within its app's badge; one that was
                // never recorded is ignored.
                for (LauncherNotification item : entry.getNotifications()) {
                    if (item.isSameAs(sbn)) {
                        existing = item;
                        break;
                    }
                }
            }

            if (existing != null) {
                badgeInfos.removeNotification(existing);
                updateMediaSession(existing, false);
            }
        }

        launcher.subActionManager.updateSubAction(currentKey, !posted);
    }

    @Override
    public void queueRefresh(AppKey key) {
        // Only the key that makes the list hold exactly one entry schedules the 250 ms batch, and
        // later keys in that window join the same batch. The list is cleared after the home screen
        // gets it, and the no-argument Handler runs the batch on the calling thread's Looper.
        if (pendingRefreshes.add(key) && pendingRefreshes.size() == 1) {
            new Handler().postDelayed(() -> {
                launcher.screenManager.getHomeScreen().onPackagesUpdated(pendingRefreshes);
                pendingRefreshes.clear();
            }, 250);
        }
    }

    @Override
    public void onSessionsChanged(List<MediaController> controllers) {
        // When no sessions existed and none arrive, the media state is left as it is.
        if (controllers.isEmpty() && activeSessions.isEmpty()) {
            return;
        }

        activeSessions = controllers;

        refreshMediaSession();
    }

    /**
     * refreshDots acts only when dots are enabled; badges are cleared on the next onAttached after
     * dots are turned off.
     */
    public void setDotsEnabled(boolean enabled) {
        prefs.edit()
                .putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", enabled)
                .apply();

        refreshDots();
    }

    public BadgeInfo getBadgeInfo(AppKey key) {
        return badgeInfos.get(key);
    }

    /**
     * Returns the first notification in the same app's badge with the same key, or null.
     */
    public LauncherNotification findMatchingNotification(LauncherNotification notif) {
        BadgeInfo entry = badgeInfos.get(notif.getAppKey());
        if (entry != null) {
            for (LauncherNotification notif1 : entry.getNotifications()) {
                if (notif.hasSameKey(notif1)) {
                    return notif1;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds badgeInfos from the listener's full set of active notifications. Entries that are
     * already present and up to date get the new last-seen time. Missing or outdated ones are
     * added again with that time. Whatever still has an older time afterwards is removed. Dots
     * turned off or no listener instance clears all badges.
     */
    @Override
    public void onAttached() {
        try {
            if (!areDotsEnabled()) {
                clearBadges();
                return;
            }

            NotificationListener listener = NotificationListener.Companion.getInstance();
            if (listener == null) {
                clearBadges();
                return;
            }

            StatusBarNotification[] sbns;

            try {
                sbns = listener.getActiveNotifications();
            } catch (SecurityException ignored) {
                // A SecurityException is ignored without a report and leaves the badges as they
                // were.
                return;
            } catch (Exception e) {
                ErrorReporter.report(e);
                return;
            }

            if (sbns == null) {
                return;
            }

            // A single timestamp marks everything seen in this pass, and the removal step below
            // uses it to tell current entries from stale ones.
            long time = System.currentTimeMillis();

            int numOfBadNotifs = 0;

            for (StatusBarNotification sbn : sbns) {
                currentKey.updateFrom(sbn);

                if (!listener.fillRanking(sbn, ranking)) {
                    numOfBadNotifs++;
                    continue;
                }

                boolean addNotification = true;

                BadgeInfo entry = badgeInfos.get(this.currentKey);
                if (entry != null) {
                    for (LauncherNotification notification : entry.getNotifications()) {
                        if (notification.matches(sbn)) {
                            // if a notification already exists, don't add a new one
                            if (notification.isUpToDate(ranking)) {
                                addNotification = false;
                                notification.setLastSeenTime(time);
                            }

                            break;
                        }
                    }
                }

                if (addNotification) {
                    LauncherNotification notification2 = new LauncherNotification(sbn, launcher,
                            ranking, time);
                    badgeInfos.add(notification2);
                    updateMediaSession(notification2, true);
                }
            }

            // Compares the map's count with the notifications that got a ranking. For example, a
            // count of 5 and 4 active notifications with 1 ranking failure gives 5 - 4 + 1 = 2, so
            // the stale scan runs. A result of 0 or less skips it.
            int removedCount = badgeInfos.getCount() - sbns.length + numOfBadNotifs;
            if (removedCount > 0) {
                // Stale entries are collected first and removed afterwards, because
                // removeNotification changes the BadgeInfo lists being iterated.
                List<LauncherNotification> removedNotifications = new ArrayList<>(removedCount);

                for (Map.Entry<AppKey, BadgeInfo> entry : badgeInfos.entrySet()) {
                    BadgeInfo badgeInfo = entry.getValue();
                    if (badgeInfo == null) {
                        continue;
                    }

                    for (LauncherNotification notification : badgeInfo.getNotifications()) {
                        if (time != notification.getLastSeenTime()) {
                            removedNotifications.add(notification);
                        }
                    }
                }

                for (LauncherNotification notification : removedNotifications) {
                    badgeInfos.removeNotification(notification);
                    updateMediaSession(notification, false);
                }
            } else if (removedCount < 0) {
                ErrorReporter.report(new RuntimeException("removeCount (" + removedCount + ") < 0"));
            }

            // This full re-read covers any pending ranking change, so the flag is cleared.
            rankingUpdated = false;
            launcher.subActionManager.close();
        } catch (OutOfMemoryError ignored) {

        }
    }

    /**
     * Builds the popup rows for one app. Each row's position is the count of rows added before it,
     * so positions stay contiguous even when items are skipped. A single notification is returned
     * as one row with its badge shown.
     */
    public List<NotificationItem> buildItems(AppKey appKey) {
        BadgeInfo entry = badgeInfos.get(appKey);
        if (entry == null) {
            return Collections.emptyList();
        }

        List<LauncherNotification> notifications = entry.getNotifications();
        int size = notifications.size();
        if (size < 2) {
            return notifications.isEmpty() ?
                    Collections.<NotificationItem>emptyList() :
                    Collections.singletonList(new NotificationItem(launcher, notifications.get(0), 0, false));
        }

        List<NotificationItem> items = new ArrayList<>(Math.min(16, size));

        // Group key and bundled flag of the current run of consecutive notifications that share a
        // group key.
        String groupKey = null;
        boolean groupPreviousBundled = false;

        for (int i = 0; i < size; i++) {
            LauncherNotification item = notifications.get(i);

            String groupKey2 = item.getGroupKey();

            if (groupKey != null && groupKey.equals(groupKey2)) {
                // groupPreviousBundled is reused for the current item
            } else {
                String groupKeyNext;
                // A run counts as bundled when the item after its first one has the same non-null
                // group key. For example, keys [A, A, B] give bundled for both A items and not
                // bundled for B. A null key always starts a new run that is not bundled.
                groupPreviousBundled = size > i + 1
                        && (groupKeyNext = notifications.get(i + 1).getGroupKey()) != null
                        && groupKeyNext.equals(groupKey2);
                groupKey = groupKey2;
            }

            if (!item.isShowable()) {
                continue;
            }

            // Hidden members of a bundled group are left out.
            if (groupPreviousBundled && item.isHidden()) {
                continue;
            }

            items.add(new NotificationItem(launcher, item, items.size(), false));
        }

        // When several rows are shown, no row shows a badge.
        if (items.size() > 1) {
            for (NotificationItem item : items) {
                item.setShowBadge(false);
            }
        }

        return items;
    }

    /**
     * Dots default to on when the preference was never set.
     */
    public boolean areDotsEnabled() {
        return prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true);
    }

    /**
     * needsAccessPrompt is true when the listener is connected, dots are off, or the listener is
     * not enabled in settings. So the delayed steps run only while dots are on and the listener is
     * enabled but not connected. In that case, after 60 s the listener is rebound, and after
     * another 60 s checkPending is set and the desktop refresher updates item 3 if no prompt is
     * needed by then.
     */
    public void checkListenerAccess() {
        checkPending = needsAccessPrompt();

        if (checkPending) {
            return;
        }

        new Handler().postDelayed(() -> {
            if (needsAccessPrompt()) {
                checkPending = true;
            } else {
                LauncherUtils.INSTANCE.rebindNotificationListener(launcher.context);

                new Handler().postDelayed(() -> {
                    boolean needsPrompt = needsAccessPrompt();
                    checkPending = true;

                    if (!needsPrompt) {
                        DesktopPresenter desktopPresenter = launcher.screenManager.getHomeScreen();
                        if (desktopPresenter != null) {
                            desktopPresenter.refresher.updateItem(3);
                        }
                    }
                }, 60000);
            }
        }, 60000);
    }

    /**
     * Returns the media notification paired with the current controller, not a badge preview.
     */
    public LauncherNotification getPreview() {
        return activeNotification;
    }

    /**
     * Returns null when there is no listener instance or the active notifications cannot be read.
     * Otherwise the text holds a disclaimer, device and Android version details, the notification
     * count, and one entry per notification.
     */
    public StringBuilder buildDiagnosticLog() {
        NotificationListener listener = NotificationListener.Companion.getInstance();
        if (listener == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        StatusBarNotification[] sbns;
        try {
            sbns = listener.getActiveNotifications();
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }

        builder.append(launcher.context.getString(R.string.dialog_notif_log_disclaimer))
                .append('\n');

        builder.append("\nDevice: ").append(Build.PRODUCT)
                .append("\nManufacturer: ").append(Build.BRAND)
                .append("\nAndroid version: ").append(Build.VERSION.SDK_INT)
                .append("\nNo. of visible notifications: ").append(sbns.length)
                .append('\n')
                .append('\n');

        for (StatusBarNotification sbn : sbns) {
            NotificationUtils.appendNotificationInfo(this, sbn, builder, listener);
        }

        return builder;
    }

    /**
     * Either a live connection or an entry in the secure setting counts as access.
     */
    public boolean hasNotificationAccess() {
        return NotificationListener.Companion.isConnected() || isListenerEnabled();
    }

    public void registerMediaListener() {
        launcher.homeModel.addListener(this);
        NotificationListener.Companion.attachListener(this);
    }

    public void requestAccess() {
        launcher.homeState.postEvent(15);
    }

    public boolean isCheckPending() {
        return checkPending;
    }

    public boolean isBadgingEnabled() {
        // Below SDK 26 badging always counts as on; otherwise the system setting is read,
        // defaulting to 1, which means on.
        return !LauncherUtils2.sdkAtLeast26 || Settings.Secure.getInt(launcher.context.getContentResolver(),
                "notification_badging", 1) == 1;
    }

    public boolean needsAccessPrompt() {
        return NotificationListener.Companion.isConnected() || !areDotsEnabled() ||
                !isListenerEnabled();
    }

    public void refreshDots() {
        if (areDotsEnabled()) {
            checkListenerAccess();
        }
    }

    public void requestDotsRefresh() {
        // Runs refreshDots once after 15 seconds.
        new Handler().postDelayed(this::refreshDots, 15000);
    }

    /**
     * Only replaces notifications that already have a badge entry and whose ranking is out of
     * date; it neither adds new apps nor removes stale entries. If the active list cannot be read,
     * rankingUpdated stays set so that a later call can try again.
     */
    public void refreshActiveNotifications() {
        if (!rankingUpdated || !areDotsEnabled()) {
            return;
        }

        NotificationListener listener = NotificationListener.Companion.getInstance();
        if (listener == null) {
            return;
        }

        StatusBarNotification[] sbns = null;

        try {
            sbns = listener.getActiveNotifications();
        } catch (SecurityException | OutOfMemoryError ignored) {

        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        if (sbns == null) {
            return;
        }

        for (StatusBarNotification sbn : sbns) {
            currentKey.updateFrom(sbn);

            if (!listener.fillRanking(sbn, ranking)) {
                continue;
            }

            BadgeInfo entry = this.badgeInfos.get(currentKey);
            if (entry == null) {
                continue;
            }

            for (LauncherNotification notification : entry.getNotifications()) {
                if (notification.matches(sbn)) {
                    if (!notification.isUpToDate(ranking)) {
                        LauncherNotification notification2 =
                                new LauncherNotification(sbn, launcher, ranking);
                        badgeInfos.add(notification2);
                    }
                    break;
                }
            }
        }

        rankingUpdated = false;
        launcher.subActionManager.close();
    }
}
