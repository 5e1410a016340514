/*
 * Builds and shows MaterialDialog windows for launcher flows: icon pack choice, per-item icon
 * editing, the changelog, notification access and dots, analytics consent, feedback mail,
 * favorites limits and debug dumps. Each function builds its dialog on the given activity and
 * wires button or list callbacks into MainViewModel services (iconPackManager, prefs, the home
 * screen refresher, analytics) or into NotificationDotsManager. The notification dialogs chain
 * together: cancelling the missing-access, dots or broken dialog calls
 * showNotificationAccessCancelDialog, which shows only while dots are enabled. Two debug functions
 * build their text in a coroutine off the calling flow and show the dialog once that text is
 * ready.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AddFavoritesMode
import unnamed.EventLogger
import unnamed.ErrorReporter
import unnamed.IconItemBase
import unnamed.IconPackEntry
import unnamed.ItemInfo
import unnamed.ReinitItemInfoTask
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsSingleChoice

/**
 * Various dialogs.
 */
object DialogUtil {
    /**
     * Shows the long-press tutorial dialog.
     */
    @JvmStatic
    fun showLongPressTutorial(mainViewModel: MainViewModel, activity: Activity) {
        // A single positive button with no handler, so the dialog only closes; mainViewModel is
        // not read here.
        MaterialDialog(activity).show {
            title(R.string.tutorial_dialog_long_press_title)
            message(R.string.tutorial_dialog_long_press_text)
            positiveButton(R.string.tutorial_dialog_long_press_positive)
        }
    }

    /**
     * Shows a single-choice list with "none" first, then one row per distinct package in the order
     * first seen. For example, with packs A, A2 (same package as A) and B, and selectedPackage
     * equal to B's package, names becomes [none, A, B] and selectedIndex becomes 2.
     */
    @JvmStatic
    fun showIconPackDialog(mainViewModel: MainViewModel, activity: Activity,
                           availableIconPacks: List<IconPackEntry>, selectedPackage: String?) {
        // names is one row longer than packages and entryList because of the "none" row, so list
        // position p > 0 matches entryList[p - 1].
        val names = ArrayList<String>()
        val packages = ArrayList<String>()
        val entryList = ArrayList<IconPackEntry>()
        var selectedIndex = 0
        names.add(mainViewModel.context.getString(R.string.icon_pack_none))
        for (e in availableIconPacks) {
            val packageName = e.packageName
            // Later entries that repeat a package are dropped, so only the first label seen for a
            // package is shown.
            if (!packages.contains(packageName)) {
                packages.add(packageName)
                entryList.add(e)
                names.add(e.label)

                if (e.packageName == selectedPackage) {
                    // Set after the add, so packages.size is the pack's index in names (shifted
                    // past "none" at 0). If no pack matches selectedPackage, selectedIndex stays 0 and
                    // "none" is preselected.
                    selectedIndex = packages.size
                }
            }
        }
        MaterialDialog(activity).show {
            title(R.string.pref_icon_pack)
            // The choice is applied as soon as the callback runs: position 0 clears the pack by
            // saving null name and label, and any other position is shifted back by one to index
            // entryList.
            listItemsSingleChoice(items = names, initialSelection = selectedIndex) { _, which, _ ->
                val packageName: String?
                val packageLabel: String?
                if (which == 0) {
                    packageName = null
                    packageLabel = null
                } else {
                    // Example: which = 2 reads entryList[1], the second distinct pack, with its
                    // label taken from names[2].
                    packageName = entryList[which - 1].packageName
                    packageLabel = names[which]
                }
                // The saved choice is followed by constructing ReinitItemInfoTask with the view
                // model and the argument 2.
                mainViewModel.iconPackManager.savePackage(packageName, packageLabel)
                ReinitItemInfoTask(mainViewModel, 2)
            }
        }
    }

    /**
     * Lists the distinct icon packs with the currently selected pack moved to the top, and puts a
     * reset row above everything when the item already has a custom icon. For example, with packs
     * A, B and C, B selected and a custom icon set, names becomes [reset, B, A, C] and
     * packageNames becomes [null, B, A, C].
     */
    @JvmStatic
    fun showEditIconDialog(mainViewModel: MainViewModel, activity: Activity,
                           availableIconPacks: List<IconPackEntry>,
                           selectedPackage: String?, itemInfo: ItemInfo) {
        val names = ArrayList<String>()
        val packageNames = ArrayList<String?>()
        for (e in availableIconPacks) {
            val packageName = e.packageName
            if (!packageNames.contains(packageName)) {
                // Duplicates are skipped first, so at most one package can match selectedPackage
                // and be moved to position 0; a null selectedPackage leaves the original order.
                if (selectedPackage != null && selectedPackage == packageName) {
                    packageNames.add(0, packageName)
                    names.add(0, e.label)
                } else {
                    packageNames.add(packageName)
                    names.add(e.label)
                }
            }
        }
        // Inserted after the loop so the reset row lands above the selected pack; its null entry
        // in packageNames is what the click handler uses to recognise it.
        if (itemInfo.hasCustomIcon()) {
            names.add(0, mainViewModel.context.getString(R.string.edit_reset_icon))
            packageNames.add(0, null)
        }
        MaterialDialog(activity).show {
            title(R.string.app_options_edit_icon)

            listItems(items = names) { _, which, _ ->
                val packageName = packageNames[which]
                // Only the reset row has a null package, so a non-null value means "apply an icon
                // from this pack"; the analytics event records whether that pack is the current
                // one.
                if (packageName != null) {
                    // Custom Icon
                    mainViewModel.analytics.logEvent(if (packageName == selectedPackage) {
                        "custom_icon_default_pack"
                    } else {
                        "custom_icon_different_pack"
                    })
                    mainViewModel.iconPackManager.setIconPack(itemInfo,
                            IconItemBase(mainViewModel.context, packageName))
                } else {
                    // Default Icon
                    mainViewModel.iconPackManager.resetCustomIcon(itemInfo)
                    mainViewModel.analytics.logEvent("reset_custom_icon")
                }
            }
        }
    }

    /**
     * The message appends a settings path built from preference titles joined by " > ". Both
     * buttons store 138 under the changelog version key and ask the home screen refresher to
     * update item 9; only the positive button also opens settings.
     */
    @JvmStatic
    fun showChangelogDialog(mainViewModel: MainViewModel, homeActivity: HomeActivity) {
        MaterialDialog(homeActivity).show {
            title(R.string.changelog_widgets_title)
            message(text = homeActivity.getString(R.string.changelog_widgets_text) + "\n\n" +
                          homeActivity.getString(R.string.pref_title) + " > " +
                          homeActivity.getString(R.string.pref_category_features) + " > " +
                          homeActivity.getString(R.string.pref_favorites_widget))
            positiveButton(R.string.changelog_button_open_settings) {
                homeActivity.openSettings()
                mainViewModel.prefs.edit()
                        .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 138)
                        .apply()
                mainViewModel.screenManager.homeScreen.refresher
                        .updateItem(9)
            }
            negativeButton(android.R.string.cancel) {
                mainViewModel.prefs.edit()
                        .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 138)
                        .apply()
                mainViewModel.screenManager.homeScreen.refresher
                        .updateItem(9)
            }
            // Turning off cancel means a back press or a touch outside can't close the dialog, so
            // the user has to go through one of the two handlers that store the version code.
            cancelable(false)
        }
    }

    /**
     * Shows nothing when dots are already disabled. The positive button only logs a neutral
     * result. The negative button turns dots off, asks the home screen refresher to update items
     * 1, 2 and 3, and logs a result of false.
     */
    @JvmStatic
    fun showNotificationAccessCancelDialog(notificationManager: NotificationDotsManager,
                                           mainViewModel: MainViewModel, activity: Activity) {
        if (notificationManager.areDotsEnabled()) {
            MaterialDialog(activity).show {
                title(R.string.notification_access_cancellation_title)
                message(R.string.notification_access_cancellation_text)
                positiveButton(R.string.notification_access_cancellation_negative) {
                    mainViewModel.analytics.logNotifDialogNeutral()
                }
                negativeButton(R.string.notification_access_cancellation_positive) {
                    // Dots are switched off before the refresh calls, so the refresher runs after
                    // the setting has changed.
                    notificationManager.setDotsEnabled(false)
                    val homeHsi = mainViewModel.screenManager.homeScreen.refresher
                    homeHsi.updateItem(1)
                    homeHsi.updateItem(2)
                    homeHsi.updateItem(3)
                    // analytics
                    mainViewModel.analytics.logNotifDialogResult(false)
                }
            }
        }
    }

    /**
     * enabled chooses only the button labels. Whatever its value, the positive button grants
     * consent and the negative button withdraws it.
     */
    @JvmStatic
    fun showAnalyticsDialog(eventLogger: EventLogger, activity: Activity, enabled: Boolean) {
        MaterialDialog(activity).show {
            title(R.string.pref_analytics)
            // The outer string is a format resource that receives the beta note and the main text
            // as its two arguments.
            message(text = activity.getString(R.string.dialog_analytics_concatenation,
                    activity.getString(R.string.dialog_analytics_beta_info),
                    activity.getString(R.string.dialog_analytics_text)))
            positiveButton(if (enabled) {
                R.string.dialog_analytics_enabled_positive
            } else {
                R.string.dialog_analytics_disabled_positive
            }) {
                eventLogger.updateAnalyticsConsent(true)
            }
            negativeButton(if (enabled) {
                R.string.dialog_analytics_enabled_negative
            } else {
                R.string.dialog_analytics_disabled_negative
            }) {
                eventLogger.updateAnalyticsConsent(false)
            }
        }
    }

    /**
     * Sends feedback mail through the dialog's own context, then logs "pref_feedback".
     */
    @JvmStatic
    fun showMailDialog(mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.pref_mail)
            message(R.string.dialog_mail_text)
            positiveButton(R.string.dialog_mail_positive) {
                IntentLauncher.sendMail(context)
                mainViewModel.analytics.logEvent("pref_feedback")
            }
            negativeButton(android.R.string.cancel)
        }
    }

    /**
     * The positive button enables dots before opening the listener settings and logs a result of
     * true. Cancel chains to showNotificationAccessCancelDialog, which shows only if dots are
     * enabled at that point.
     */
    @JvmStatic
    fun showMissingNotificationAccessDialog(notificationManager: NotificationDotsManager,
                                            mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.title_missing_notification_access)
            icon(R.mipmap.ic_launcher)
            // Nested formatting: the explanation is first formatted with the untranslated app
            // name, then placed together with the note into the outer text.
            message(text = activity.getString(R.string.notification_access_text,
                    activity.getString(R.string.notification_access_explanation,
                            activity.getText(R.string.app_name_untranslated)),
                    activity.getString(R.string.notification_access_note)))
            positiveButton(R.string.title_change_settings) {
                notificationManager.setDotsEnabled(true)
                NotificationDotsManager.openListenerSettings(activity)
                mainViewModel.analytics.logNotifDialogResult(true)
            }
            negativeButton(android.R.string.cancel) {
                showNotificationAccessCancelDialog(notificationManager, mainViewModel, activity)
            }
        }
    }

    /**
     * The positive button only closes the dialog. The negative button adds the current selection
     * to favorites when the current screen is an AddFavoritesMode; on any other screen the safe
     * cast gives null and nothing happens.
     */
    @JvmStatic
    fun showNoFavoritesDialog(mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.dialog_no_favorites_title)
            message(R.string.add_to_favorites_explanation)
            positiveButton(R.string.dialog_no_favorites_positive)
            negativeButton(R.string.dialog_no_favorites_negative) {
                (mainViewModel.screenManager.currentLauncherScreen as? AddFavoritesMode)?.addSelectedToFavorites()
            }
        }
    }

    /**
     * The positive button opens the badge settings and logs the event; cancel leads into the
     * access-cancel dialog, which shows only while dots are enabled.
     */
    @JvmStatic
    fun showNotificationDotsDialog(notificationManager: NotificationDotsManager,
                                   mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.notification_dots_enable_title_short)
            message(R.string.notification_dots_enable_text)
            positiveButton(R.string.title_change_settings) {
                NotificationDotsManager.openBadgeSettings(activity)
                mainViewModel.analytics.logEvent("notif_badging_dialog_positive")
            }
            negativeButton(android.R.string.cancel) {
                showNotificationAccessCancelDialog(notificationManager, mainViewModel, activity)
            }
        }
    }

    /**
     * The search term is the localized icon-pack preference title. It first tries a market: URI,
     * then falls back to the web store search URL, and reports a missing activity only if both
     * launches throw ActivityNotFoundException.
     */
    @JvmStatic
    fun showNoIconPackDialog(mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.pref_icon_pack)
            message(R.string.dialog_no_icon_pack_text)
            positiveButton(R.string.dialog_no_icon_pack_positive) {
                val term = mainViewModel.context.getString(R.string.pref_icon_pack)
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=$term&c=apps")))
                } catch (e: ActivityNotFoundException) {
                    // Play store not installed
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/search?q=$term&c=apps")))
                    } catch (e: ActivityNotFoundException) {
                        ErrorReporter.showActivityNotFound(mainViewModel.context)
                    }
                }
            }
            negativeButton(android.R.string.cancel)
        }
    }

    /**
     * waitForPositiveButton = false makes a tap act at once. Row 0 opens the missing-access dialog
     * and closes this one, row 1 restarts the launcher, and Cancel goes to the access-cancel
     * dialog.
     */
    @JvmStatic
    fun showNotificationsBrokenDialog(notificationManager: NotificationDotsManager,
                                      mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.dialog_notifications_broken_title)
            message(R.string.dialog_notifications_broken_text)

            listItemsSingleChoice(
                    items = listOf(activity.getString(R.string.dialog_notifications_broken_button_toggle_access),
                            activity.getString(R.string.pref_restart_launcher)),
                    waitForPositiveButton = false) { dialogView, which, _ ->
                if (which == 0) {
                    // Reset Notification Access
                    showMissingNotificationAccessDialog(notificationManager, mainViewModel, activity)
                    // Only the access branch dismisses this dialog; the restart branch leaves it
                    // to the restart.
                    dialogView.dismiss()
                } else {
                    // Restart app
                    LauncherUtils.restartApp(activity)
                }
            }

            negativeButton(android.R.string.cancel) {
                showNotificationAccessCancelDialog(notificationManager, mainViewModel, activity)
            }
        }
    }

    /**
     * A null diagnostic builder shows a toast instead of a dialog.
     */
    @JvmStatic
    fun showNotificationLogDialog(mainViewModel: MainViewModel, activity: Activity) {
        val builder = mainViewModel.notificationManager.buildDiagnosticLog()
        if (builder != null) {
            // The text is turned into a string once, so the shared text is exactly the text shown.
            val log = builder.toString()
            MaterialDialog(activity).show {
                title(R.string.dialog_notif_log_title)
                message(text = log)
                positiveButton(R.string.dialog_notif_log_button_positive) {
                    IntentLauncher.shareText(activity, log)
                }
                negativeButton(android.R.string.cancel)
            }
        } else {
            ErrorReporter.showToast(mainViewModel.context, R.string.dialog_notif_log_empty)
        }
    }

    /**
     * Launches on the view model and resolves the title first, then loads the section order ids on
     * LauncherUtils.dispatcher and joins them one per line. The dialog is built only after
     * withContext returns.
     */
    @JvmStatic
    fun showOrderIdDialog(mainViewModel: MainViewModel, activity: Activity) {
        mainViewModel.launch {
            val title = activity.getString(R.string.dialog_debug_order_id)
            val content = withContext(LauncherUtils.dispatcher) {
                mainViewModel.database.sectionDao.getOrderIds()
                        .joinToString("\n")
            }
            MaterialDialog(activity).show {
                title(text = title)
                message(text = content)
                positiveButton(R.string.dialog_debug_button_share) {
                    // The share call receives the title and the joined ids.
                    IntentLauncher.share(context, title, content)
                }
                negativeButton(android.R.string.cancel)
            }
        }
    }

    /**
     * Passes 8 both as the plural quantity and as the format argument. As in the no-favorites
     * dialog, the negative button still adds the selection when an AddFavoritesMode screen is
     * current.
     */
    @JvmStatic
    fun showTooManyFavoritesDialog(mainViewModel: MainViewModel, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.dialog_too_many_favorites_title)
            message(text = activity.resources.getQuantityString(R.plurals.add_favorites_recommendation_count,
                    8,
                    8))
            positiveButton(R.string.dialog_too_many_favorites_positive)
            negativeButton(R.string.dialog_too_many_favorites_negative) {
                (mainViewModel.screenManager.currentLauncherScreen as? AddFavoritesMode)?.addSelectedToFavorites()
            }
        }
    }

    /**
     * Runs on GlobalScope on the main dispatcher and builds the report on Dispatchers.Default.
     * Apps with priority 0 count as "rarely"; the others are sorted by priority from high to low,
     * and those above the widget's high-usage count are "often". For example, priorities 12, 5, 0
     * and 0 with a limit of 10 give often 1, occasionally 1 and rarely 2, followed by lines "label
     * (12)" and "label (5)".
     */
    @JvmStatic
    fun showUsageDump(mainViewModel: MainViewModel, activity: Activity) {
        GlobalScope.launch(Dispatchers.Main) {
            val content = withContext(Dispatchers.Default) {
                val apps = mainViewModel.saveStore.getAppItems().filterNotNull()
                val sorted = apps
                        .filter { it.priority != 0 }
                        .sortedWith(Comparator { o1, o2 -> compareValues(o2.priority, o1.priority) })
                val usageLimit = mainViewModel.screenManager.homeScreen.shortcutWidget.getHighUsageCount()
                val often = sorted.count { it.priority > usageLimit }
                sorted.joinToString(separator = "\n",
                        prefix = "Number of ... used apps: \n" +
                                "often: $often \noccasionally: " + (sorted.size - often) +
                                "\nrarely: " + (apps.size - sorted.size) +
                                "\n" +
                                "\nAt least occasionally used (usage > $usageLimit means often used):\n",
                        transform = { "${it.label} (${it.priority})" })
            }
            // This line runs after withContext returns, so the title is resolved and the dialog
            // shown in the main-dispatcher coroutine.
            val title = activity.getString(R.string.dialog_debug_dump_usage)
            MaterialDialog(activity).show {
                title(text = title)
                message(text = content)
                positiveButton(R.string.dialog_debug_button_share) {
                    IntentLauncher.share(activity, content, title, title)
                }
                negativeButton(android.R.string.cancel)
            }
        }
    }
}
