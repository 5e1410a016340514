/*
 * Builds and updates saved launcher entries for installed activities: createEntity turns a
 * LauncherActivityInfo into a SavedItemInfo with flags, version, timestamps, a slot index and an
 * importance score, then fills in its label and icon. Flag bits 5 and 6 record a user-set label
 * and icon, and applyLabel and ensureIcon skip refilling while those bits are set, so custom
 * values survive refreshes. ShortcutSlotResolver asks the package manager, once per factory, which
 * activities match each of 19 slot intents. computeImportance ranks an entry by its position in a
 * given list of existing keys, or else by slot, package and system status.
 */
package dralalio.launcher.savesystem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.LauncherComponents
import dralalio.launcher.util.LauncherUtils
import com.google.android.gms.common.util.ArrayUtils
import unnamed.LabelProvider
import unnamed.SavedItemInfo

/**
 * The icon pack, round-icon setting and slot lookups are captured when the factory is built, so a
 * factory made before those settings change keeps using the old ones. With the default cutoffTime
 * of -1, applyLoadTime stamps any entry whose lastUpdateTime is at least -1.
 */
class AppEntityFactory @JvmOverloads constructor(
    private val mainViewModel: MainViewModel,
    private val existingEntries: List<ComponentKey>? = null,
    private val cutoffTime: Long = -1L,
    private val textNormalizer: LabelProvider = LabelProvider(mainViewModel)
) {
    private val packageManager = mainViewModel.context.packageManager
    /**
     * getIconPack may return null, and the session is then null too; both are passed on as they
     * are to loadActivityIcon.
     */
    private val iconPackProvider = mainViewModel.iconPackManager.getIconPack()
    private val iconPackSession = iconPackProvider?.createItemInfo(mainViewModel)
    /**
     * Built once per factory, so the slot queries run at construction rather than once for each
     * entity.
     */
    private val slotResolver = ShortcutSlotResolver(mainViewModel.context, packageManager)
    private val useRoundIcons = mainViewModel.iconManager.useRoundIcons()
    /**
     * One timestamp for the whole factory: each entity created or stamped through it gets this
     * same value.
     */
    private val loadTime = System.currentTimeMillis()

    fun createEntity(
        activityInfo: LauncherActivityInfo,
        id: Int
    ): SavedItemInfo? {
        val applicationInfo = activityInfo.applicationInfo
        val componentName = activityInfo.componentName
        val componentKey = ComponentKey(activityInfo)
        val systemApp = isSystemApp(applicationInfo)

        // The launcher's own home activity never becomes an entry, and null tells the caller to
        // skip it.
        if (LauncherComponents.homeComponentName == componentName) return null

        // Games go to slot 8, which the resolver leaves empty. Other apps get the first slot whose
        // intent resolves to this component, or -1 when none does.
        val slotIndex = if (isGame(applicationInfo)) 8
                        else slotResolver.indexOfSlot(componentName)

        // Bit 8 marks system apps and bit 2 marks apps on external storage. Bits 5 and 6 start
        // clear, so the label and icon are filled below. Example: an updated system app on
        // internal storage gets 8.
        val flags = (if (systemApp) 8 else 0) or (if (isOnExternalStorage(applicationInfo)) 2 else 0)
        return SavedItemInfo(
            id,
            componentName.packageName,
            componentName.className,
            mainViewModel.userManager.getSerialNumber(activityInfo.user),
            flags,
            versionCode = LauncherUtils.getVersionCode(packageManager, componentName.packageName),
            firstInstallTime = activityInfo.firstInstallTime,
            createdTime = loadTime,
            lastUpdateTime = loadTime,
            importance = computeImportance(componentKey, slotIndex, systemApp, existingEntries),
            slot = slotIndex
        ).apply {
            // A failure here throws EntityException instead of returning an entity without a label
            // or icon bytes.
            if (!applyLabel(activityInfo, this)) throw EntityException("no label")
            if (!ensureIcon(activityInfo, this)) throw EntityException("no icon")
        }
    }

    fun refreshEntity(
        activityInfo: LauncherActivityInfo,
        appEntity: SavedItemInfo
    ) {
        // The update time moves only when ensureIcon reports an icon, whether loaded now or set by
        // the user. A failed load leaves the timestamp unchanged.
        if (ensureIcon(activityInfo, appEntity)) {
            applyLoadTime(appEntity)
        }
    }

    /**
     * Passing null clears the user-label bit first, so applyLabel can restore the activity's own
     * label. A non-null label sets the bit, so later applyLabel calls leave it in place.
     */
    fun setCustomLabel(
        activityInfo: LauncherActivityInfo,
        appEntity: SavedItemInfo,
        label: CharSequence?
    ) {
        // Bit 5 marks a label set by the user
        if (label == null) {
            appEntity.flags = appEntity.flags and (1 shl 5).inv()
            applyLabel(activityInfo, appEntity)
        } else {
            appEntity.flags = appEntity.flags or (1 shl 5)
            appEntity.label = label.toString()
            appEntity.normalizedLabel = textNormalizer.normalize(label)
        }
    }

    /**
     * The user-icon bit is changed before loading, so it is changed even when the load then fails
     * and false is returned. ensureIcon passes null here, which clears bit 6.
     */
    fun applyIcon(
        activityInfo: LauncherActivityInfo,
        appEntity: SavedItemInfo,
        drawable: Drawable?
    ): Boolean {
        // Bit 6 marks an icon set by the user
        appEntity.flags = if (drawable != null) appEntity.flags or (1 shl 6) else appEntity.flags and (1 shl 6).inv()

        val icon = mainViewModel.iconManager.loadActivityIcon(activityInfo, iconPackProvider, iconPackSession, drawable, useRoundIcons)
                ?: return false

        // When the loaded icon has no bytes, this returns false and leaves icon and iconColor as
        // they were.
        appEntity.icon = icon.bytes ?: return false
        appEntity.iconColor = icon.colorValue
        return true
    }

    fun updateEntity(
        activityInfo: LauncherActivityInfo,
        appEntity: SavedItemInfo
    ) {
        // Refreshes the label unless the user set it, then stamps the update time. Unlike
        // refreshEntity, it does not reload the icon.
        applyLabel(activityInfo, appEntity)
        applyLoadTime(appEntity)
    }

    private fun applyLoadTime(item: SavedItemInfo) {
        // Only entries updated at or after cutoffTime get the new time. Example: with a cutoff of
        // 1000, a lastUpdateTime of 900 stays 900.
        if (item.lastUpdateTime >= cutoffTime) {
            item.lastUpdateTime = loadTime
        }
    }

    private fun applyLabel(activityInfo: LauncherActivityInfo, item: SavedItemInfo): Boolean {
        // The return value tells whether the label was written. It is false while the user-set bit
        // is on, which keeps the custom label. A null activity label becomes an empty string.
        return if (item.flags and (1 shl 5) != 0) {
            false
        } else {
            val label = activityInfo.label?.toString() ?: ""
            val normalizedLabel = textNormalizer.normalize(label)
            item.label = label
            item.normalizedLabel = normalizedLabel
            true
        }
    }

    private fun ensureIcon(activityInfo: LauncherActivityInfo, item: SavedItemInfo): Boolean {
        // A user-set icon counts as present and is not reloaded. Otherwise the icon is loaded with
        // no drawable.
        return if (item.flags and (1 shl 6) != 0) {
            true
        } else {
            applyIcon(activityInfo, item, null)
        }
    }

    class ShortcutSlotResolver(context: Context, private val packageManager: PackageManager) {
        /**
         * The position in this list is the slot number. A query that throws gives an empty list
         * for that slot only, so construction still completes.
         */
        private val slotComponents: List<List<ComponentName>> = List(19) {
            try {
                resolveSlot(context, it)
            } catch (e: Exception) {
                emptyList<ComponentName>()
            }
        }

        fun indexOfSlot(componentName: ComponentName): Int {
            // Takes the first matching slot, so an app that matches several intents gets the
            // lowest slot number. It returns -1 when no slot matches.
            return slotComponents.indexOfFirst { it.contains(componentName) }.takeIf { it >= 0 } ?: -1
        }

        private fun resolveSlot(context: Context, slot: Int): List<ComponentName> {
            // Slot 8 is kept for games and resolves to an empty list. Each other slot is described
            // by the intent whose matching activities fill it.
            return when (slot) {
                -1, 8 -> emptyList()
                0 -> queryActivities( // BROWSER
                    buildCategoryIntent(Intent.CATEGORY_APP_BROWSER)
                )
                1 -> queryActivities( // GALLERY
                    buildCategoryIntent(Intent.CATEGORY_APP_GALLERY)
                )
                2 -> queryActivities( // CAMERA
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                )
                3 -> queryActivities( // TEXT
                    buildCategoryIntent(Intent.CATEGORY_APP_MESSAGING)
                )
                4 -> queryActivities( // CLOCK
                    Intent(AlarmClock.ACTION_SHOW_ALARMS)
                )
                5 -> queryActivities( // MAIL
                    buildCategoryIntent(Intent.CATEGORY_APP_EMAIL)
                )
                6 -> queryActivities( // HOME
                    buildCategoryIntent(Intent.CATEGORY_HOME)
                )
                7 -> queryActivities( // CALENDAR
                    buildCategoryIntent(Intent.CATEGORY_APP_CALENDAR)
                )
                9 -> queryActivities( // PHONE
                    Intent(Intent.ACTION_DIAL)
                )
                10 -> queryActivities( // MUSIC
                    buildCategoryIntent(Intent.CATEGORY_APP_MUSIC)
                )
                11 -> queryActivities( // PLAY STORE
                    buildCategoryIntent(Intent.CATEGORY_APP_MARKET)
                )
                12 -> queryActivities( // MAPS
                    buildCategoryIntent(Intent.CATEGORY_APP_MAPS)
                )
                13 -> queryActivities( // CALC
                    buildCategoryIntent(Intent.CATEGORY_APP_CALCULATOR)
                )
                14 -> queryActivities( // PEOPLE
                    buildCategoryIntent(Intent.CATEGORY_APP_CONTACTS)
                )
                15 -> queryActivities( // NOTE
                    Intent("com.google.android.gms.actions.CREATE_NOTE")
                )
                16 -> queryActivities( // SETTINGS
                    Intent(Settings.ACTION_SETTINGS)
                )
                17 -> queryActivities( // WALLPAPER
                    Intent(Intent.ACTION_SET_WALLPAPER)
                )
                // Slot 18 combines the results of one intent per action string in the
                // icon_pack_launchers array. Components found under several actions appear more
                // than once.
                18 -> queryAllActivities(context.resources.getStringArray(R.array.icon_pack_launchers)
                    .asList().map { Intent(it) }) // ICON PACK LAUNCHERS
                else -> emptyList()
            }
        }

        private fun queryActivities(intent: Intent): List<ComponentName> {
            // Only default-category matches count. Results without an activityInfo are dropped,
            // and a null query result gives an empty list.
            return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)?.map {
                it?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            }?.filterNotNull() ?: emptyList()
        }

        private fun queryAllActivities(intents: List<Intent>): List<ComponentName> = ArrayList<ComponentName>().apply {
            intents.forEach { addAll(queryActivities(it)) }
        }
    }

    companion object {
        /**
         * High slots are browser, gallery, camera, text, phone, play store, people and settings.
         * Low slots are home, wallpaper and icon pack launchers.
         */
        private val highImportanceAppTypes by lazy { arrayOf(0, 1, 2, 3, 9, 11, 14, 16) }
        /**
         * A package named here scores high whatever its slot.
         */
        private val highImportancePackageNames by lazy { arrayOf(
            "com.google.android.apps.photos",
            "com.google.android.apps.maps",
            "com.google.android.gm",
            "com.google.android.deskclock",
            "com.whatsapp",
            "com.facebook.orca",
            "com.google.android.youtube",
            "com.spotify.music",
            "com.instagram.android",
            "com.snapchat.android",
            "com.viber.voip",
            "com.twitter.android",
            "com.google.android.music",
            "com.google.android.calendar",
            "com.netflix.mediaclient",
            "bbc.iplayer.android"
        ) }
        private val lowImportanceAppTypes by lazy { arrayOf(6, 17, 18) }

        private fun isGame(info: ApplicationInfo) = info.flags and ApplicationInfo.FLAG_IS_GAME != 0

        private fun isOnExternalStorage(info: ApplicationInfo) = info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

        /**
         * Either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is enough, so a system app that has never
         * been updated counts too.
         */
        private fun isSystemApp(info: ApplicationInfo) =
            info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

        /**
         * Without a listed position, the score is 2 for a high package or slot, 0 for a low slot,
         * 1 for other system apps and 0 otherwise. High wins when both apply. Example: a
         * non-system app in slot 17 scores 0, and a key at index 4 of existing scores 7.
         */
        private fun computeImportance(
            componentKey: ComponentKey,
            slot: Int,
            systemApp: Boolean,
            existing: List<ComponentKey>?
        ): Int {
            if (existing != null) {
                val score = existing.indexOf(componentKey)
                if (score >= 0) return score + 3 // Existing entries rank above the computed scores (0..2)
            }

            val isHighImportanceApp = ArrayUtils.contains(highImportancePackageNames, componentKey.packageName)
                                   || slot != -1 && ArrayUtils.contains(highImportanceAppTypes, slot)
            val isLowImportanceApp = slot != -1 && ArrayUtils.contains(lowImportanceAppTypes, slot)

            return when {
                isHighImportanceApp -> 2
                isLowImportanceApp -> 0
                systemApp -> 1
                else -> 0
            }
        }

        /**
         * Builds an ACTION_MAIN intent carrying the given category, which most slots use for their
         * queries.
         */
        fun buildCategoryIntent(category: String): Intent =
            Intent(Intent.ACTION_MAIN).addCategory(category)
    }
}
