/*
 * Builds launcher database records from four sources: widget provider info, legacy
 * install-shortcut intents, Sesame shortcuts and AppDetails shortcut records. It also edits the
 * user customisations stored on existing entities. The three shortcut builders look up the owning
 * app id through the app DAO via resolveAppIdOrThrow, and any builder fails with EntityException
 * when required data is missing. Each entity gets a type code: 0 from AppDetails, 1 from an
 * intent, 2 from Sesame and 3 for the default category. setIcon and setLabel keep the original
 * value next to a custom one, marked by flag bits 0x40 and 0x80. copyState moves those
 * customisations from an old type 0 entity onto a rebuilt one.
 */
package dralalio.launcher.savesystem

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.IconData
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import unnamed.AppDetails
import unnamed.LabelProvider
import unnamed.SaveItem
import unnamed.ShortcutEntity
import unnamed.WidgetItemInfo
import kotlin.math.roundToInt

object ShortcutEntityFactory {
    /**
     * Tries three lookups in order and returns the first hit, or 0 if none match. The first uses
     * the component, the second uses package plus class, and the last takes the first id of any
     * app in the package. For example, with a null component, package "p" and a null class, only
     * the package-wide lookup runs.
     */
    private fun resolveAppId(
        viewModel: MainViewModel,
        component: ComponentKey?,
        packageName: String?,
        className: String?,
        serial: Long
    ): Int {
        val appDao = viewModel.database.appDao
        if (component != null) {
            // A serial derived from the component's own user handle takes precedence over the
            // parameter, so a component from another profile is looked up under that profile.
            val serialNo = component.userHandle?.let { viewModel.userManager.getSerialNumber(it) } ?: serial
            appDao.findId(component.packageName, component.className, serialNo)?.let {
                return it.toInt()
            }
        }

        // Both remaining lookups need a package, so without one the result is 0.
        if (packageName == null) {
            return 0
        }

        if (className != null) {
            appDao.findId(packageName, className, serial)?.let {
                return it.toInt()
            }
        }

        // fall back to any app of the package
        return appDao.findIdsByPackage(packageName, serial).firstOrNull() ?: 0
    }

    /**
     * Callers get either a nonzero id or an EntityException, never 0. By default the lookup runs
     * under the current user's serial.
     */
    private fun resolveAppIdOrThrow(
        viewModel: MainViewModel,
        component: ComponentKey? = null,
        packageName: String? = null,
        className: String? = null,
        serial: Long = viewModel.userManager.currentSerial
    ): Int {
        val appId = resolveAppId(viewModel, component, packageName, className, serial)
        if (appId == 0) {
            throw EntityException("couldn't find matching app id")
        }
        return appId
    }

    private fun buildWidgetEntry(
        viewModel: MainViewModel,
        labelProvider: LabelProvider,
        info: AppWidgetProviderInfo,
        gridPosition: Int
    ): SaveItem {
        val context: Context = viewModel.context

        val validProvider = info.provider ?: throw EntityException("provider null")
        // The label is badged for the widget's profile, and the normalized form is derived from
        // this badged text.
        val label = viewModel.userManager.badgeLabel(info.loadLabel(context.packageManager), info.profile).toString()
        val packageName = validProvider.packageName
        val className = validProvider.className
        val serial = viewModel.userManager.getSerialNumber(info.profile)

        // Converts the provider's minimum height from pixels using the density, rounded to the
        // nearest integer; for example, 220 px at density 2.75 gives 80.
        val spanY = (info.minHeight / LayoutDimensions.density).roundToInt()

        return SaveItem(
            0,
            packageName,
            className,
            serial,
            System.currentTimeMillis(),
            gridPosition,
            label,
            labelProvider.normalize(label),
            100,
            spanY,
            0,
            0
        )
    }

    /**
     * The entry must be inserted before its id can be read back by widgetId. If the DAO returns no
     * id, an EntityException is thrown and the row stays inserted.
     */
    fun createWidgetItem(
        mainViewModel: MainViewModel,
        textNormalizer: LabelProvider,
        info: AppWidgetProviderInfo,
        gridPosition: Int
    ): WidgetItemInfo {
        val saveItem = buildWidgetEntry(mainViewModel, textNormalizer, info, gridPosition)
        val widgetDao = mainViewModel.database.widgetDao
        widgetDao.insert(saveItem)
        saveItem.id = widgetDao.findIdByItemId(saveItem.widgetId.toLong()) ?: throw EntityException("no id allocated")
        return WidgetItemInfo(mainViewModel, saveItem)
    }

    /**
     * A category is not tied to any app, so package, class and intents are empty and both app ids
     * are 0. Flag 2 is the same bit that setFlag toggles.
     */
    fun createDefaultCategory(mainViewModel: MainViewModel, textNormalizer: LabelProvider): ShortcutEntity {
        val customCategoryDefaultString =
            mainViewModel.context.getString(R.string.custom_category_default_name)

        return ShortcutEntity(
            id = 0,
            packageName = "",
            className = "",
            user = mainViewModel.userManager.currentSerial,
            shortcutId = "",
            launchIntents = "",
            categories = "",
            label = customCategoryDefaultString,
            normalizedLabel = textNormalizer.normalize(customCategoryDefaultString),
            flags = 2,
            icon = null,
            iconColor = 0,
            lastChangedTimestamp = System.currentTimeMillis(),
            type = 3,
            appId = 0,
            fallbackAppId = 0,
            originalIconResource = null
        )
    }

    fun createFromIntent(
        mainViewModel: MainViewModel,
        textNormalizer: LabelProvider,
        data: Intent,
        gridPosition: Int = 0
    ): ShortcutEntity {
        // All three extra checks must pass, otherwise the intent is rejected before any field is
        // read.
        val intentIsValid =
            LauncherUtils.isExtraOfType(data, Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java) &&
                    LauncherUtils.isExtraOfType(data, Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java) &&
                    LauncherUtils.isExtraOfType(data, Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java)
        if (!intentIsValid) {
            throw EntityException("shortcut intent invalid")
        }

        val launchIntent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT) ?: throw EntityException("launch intent null")
        // The package comes from the launch intent's component, and only when that is absent from
        // the intent's explicit package.
        val packageName = launchIntent.component?.packageName ?: launchIntent.getPackage()
        ?: throw EntityException("shortcut doesn't have a package")

        var iconResourceName: String? = null
        var drawable: Drawable? = null
        var icon: IconData? = null

        val iconExtra = data.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON)
        // If neither icon extra is present, or no drawable can be obtained, icon stays null and
        // the entity is stored with no icon bytes and color 0.
        if (iconExtra != null || data.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
            // A bitmap icon wins. The icon resource extra is consulted only when there is no Bitmap
            // icon extra.
            if (iconExtra is Bitmap) {
                drawable = BitmapDrawable(mainViewModel.context.resources, iconExtra)
            } else {
                val iconResourceExtra = data.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
                if (iconResourceExtra is Intent.ShortcutIconResource) {
                    iconResourceName = iconResourceExtra.resourceName
                    // The resource name is kept as originalIconResource alongside the loaded
                    // drawable.
                    drawable = mainViewModel.iconManager.loadShortcutIcon(iconResourceExtra, 0)
                }
            }

            if (drawable != null) {
                // The icon is badged for the current user, matching the current serial stored on
                // the entity below.
                icon = mainViewModel.iconManager.createBadgedIcon(drawable, mainViewModel.userManager.currentUser)
            }
        }

        val serial = mainViewModel.userManager.currentSerial
        val label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: throw EntityException("shortcut doesn't have a label")
        // Only the package is given and the class is null, so resolution falls through to the
        // package-wide lookup under the current serial.
        val appId = resolveAppIdOrThrow(mainViewModel, component = null, packageName = packageName)
        if (appId == 0) {
            throw EntityException("couldn't find matching app id")
        }

        // The flag is added before serialization so the stored URI carries it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val serializedIntent: String
        // Any failure while turning the intent into a URI string is reported as an
        // EntityException.
        try {
            serializedIntent = launchIntent.toUri(0)
        }
        catch (e: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }

        return ShortcutEntity(
            id = gridPosition,
            packageName = packageName,
            className = null,
            user = serial,
            shortcutId = "",
            launchIntents = serializedIntent,
            categories = "",
            label = label,
            normalizedLabel = textNormalizer.normalize(label),
            flags = 0,
            icon = icon?.bytes,
            iconColor = icon?.colorValue ?: 0,
            lastChangedTimestamp = System.currentTimeMillis(),
            type = 1,
            appId = appId,
            fallbackAppId = appId,
            originalIconResource = iconResourceName
        )
    }

    fun createFromSesameShortcut(
        mainViewModel: MainViewModel,
        textNormalizer: LabelProvider,
        sesameShortcut: SesameShortcut,
        localAppId: ComponentKey?,
        primaryAction: ShortcutAction,
        gridPosition: Int = 0
    ): ShortcutEntity {
        val type = sesameShortcut.type
        // Plain app entries are rejected, since only non-app Sesame items become shortcut
        // entities.
        if (type == "appComponent") {
            throw EntityException("Shortcut is an app")
        }

        val packageName = sesameShortcut.packageName
        val flatComponentName = sesameShortcut.componentName
        // The flattened component name is parsed, and className stays null when the name is absent
        // or does not parse.
        val component = flatComponentName?.let { ComponentName.unflattenFromString(it) }
        val className = component?.className
        val appId = resolveAppIdOrThrow(mainViewModel, component = localAppId, packageName = packageName, className = className)
        // Search-like types get a capitalized label and flag 256; for example, type "suggestion"
        // with label "weather" becomes "Weather".
        val searchType = type == "quickSearch" || type == "tempDeepLink" || type == "suggestion"
        var label = sesameShortcut.plainLabel
        if (searchType) label = label.capitalize()
        val intent = primaryAction.intent
        return ShortcutEntity(
            id = gridPosition,
            packageName = packageName ?: "",
            className = className,
            user = mainViewModel.userManager.currentSerial,
            shortcutId = sesameShortcut.type,
            launchIntents = intent.toUri(0),
            categories = "${sesameShortcut.type}\n${primaryAction.category}",
            label = label,
            normalizedLabel = textNormalizer.normalize(label),
            flags = if (searchType) 256 else 0,
            icon = null,
            iconColor = 0,
            lastChangedTimestamp = System.currentTimeMillis(),
            type = 2,
            appId = appId,
            fallbackAppId = appId,
            originalIconResource = sesameShortcut.iconUri?.toString()
        )
    }

    /**
     * The serial comes from getLastUpdated and is checked before it is turned into a user handle.
     * When resolveApp is false, appId and fallbackAppId are 0 and no lookup happens.
     */
    @JvmStatic
    @JvmOverloads
    fun createFromShortcut(
        mainViewModel: MainViewModel,
        textNormalizer: LabelProvider,
        shortcut: AppDetails,
        resolveApp: Boolean,
        localAppId: ComponentKey? = null,
        gridPosition: Int = 0
    ): ShortcutEntity {
        val serial = shortcut.getLastUpdated()
        LauncherUtils.checkSerialNumber(serial)
        val user = mainViewModel.userManager.getUserHandle(serial)
        val shortcutIcon = shortcut.getIcon(mainViewModel.iconManager.iconDensity)

        val icon = if (shortcutIcon != null) {
            mainViewModel.iconManager.createBadgedIcon(shortcutIcon, user)
        } else {
            null
        }

        val label = shortcut.getDescription()?.toString() ?: ""
        // The package name comes from getDataUri, or an empty string when that is null, and the
        // shortcutId below comes from getPackageName.
        val packageName = shortcut.getDataUri() ?: ""
        val className = shortcut.getComponent().className
        val appId = if (resolveApp) resolveAppIdOrThrow(mainViewModel, component = localAppId, packageName = packageName, className = className, serial = serial) else 0

        val categories = shortcut.getCategories()
        val intents = shortcut.getIntents()

        return ShortcutEntity(
            id = gridPosition,
            packageName = packageName,
            className = className,
            user = serial,
            shortcutId = shortcut.getPackageName(),
            launchIntents = if (intents.isEmpty()) "" else intents.joinToString("\n") {
                // Newline separates multiple intent URIs in one string. A URI that itself contains
                // one would make the joined value ambiguous, so it is rejected.
                it.toUri(0).also { res ->
                    if (res.contains("\n")) {
                        throw EntityException("intent contains separator")
                    }
                }
            },
            categories = if (categories.isEmpty()) "" else categories.joinToString("\n") {
                // Categories use the same newline separator, so any category containing a newline
                // is rejected as well.
                if (it.contains("\n")) {
                    throw EntityException("intent contains separator")
                }
                it
            },
            label = label,
            normalizedLabel = textNormalizer.normalize(label),
            flags = (if (shortcut.isPinned()) 4 else 0) or
                    (if (!shortcut.isEnabled()) 8 else 0) or
                    (if (shortcut.isInstalled()) 16 else 0) or
                    (if (shortcut.isSuspended()) 2 else 0) or
                    (if (shortcut.isHidden()) 32 else 0),
            icon = icon?.bytes,
            iconColor = icon?.colorValue ?: 0,
            lastChangedTimestamp = shortcut.getInstallTime(),
            type = 0,
            appId = appId,
            fallbackAppId = appId,
            originalIconResource = null,
            longLabel = shortcut.getSummary()?.toString(),
            usageRank = shortcut.getRank()
        )
    }

    /**
     * Sets or clears only bit 2 and leaves the others alone; flags 6 with false gives 4, and flags
     * 4 with true gives 6.
     */
    fun setFlag(entity: ShortcutEntity, boolean: Boolean) {
        entity.flags =
            if (boolean) {
                entity.flags or 2
            } else {
                entity.flags and 2.inv()
            }
    }

    // flag 0x40 marks a custom icon; the original one is kept to restore it later
    fun setIcon(entity: ShortcutEntity, icon: IconData?) {
        val isCustom = (entity.flags and 0x40) == 0x40
        val newIsCustom = icon != null

        if (newIsCustom) {
            // The original is saved only on the first customisation, so a second custom icon does
            // not overwrite the real original.
            if (!isCustom) {
                entity.originalIcon = entity.icon
                entity.originalIconColor = entity.iconColor
            }

            entity.icon = icon!!.bytes
            entity.iconColor = icon.colorValue
        } else {
            // Clearing an icon that was never customised changes nothing, including the flags.
            if (!isCustom) {
                return
            }

            // Restores the saved original and drops the copy, so a later customisation saves
            // afresh.
            entity.icon = entity.originalIcon
            entity.iconColor = entity.originalIconColor
            entity.originalIcon = null
            entity.originalIconColor = 0
        }

        entity.flags =
            if (newIsCustom) {
                entity.flags or 0x40
            } else {
                entity.flags and 0x40.inv()
            }
    }

    // flag 0x80 marks a custom label; the original one is kept to restore it later
    fun setLabel(entity: ShortcutEntity, textNormalizer: LabelProvider, label: String?) {
        val isCustom = (entity.flags and 0x80) == 0x80
        val newIsCustom = label != null

        if (newIsCustom) {
            // As with icons, the original label is captured only when moving from uncustomised to
            // custom.
            if (!isCustom) {
                entity.originalLabel = entity.label
            }

            entity.label = label!!
        } else {
            if (!isCustom) {
                return
            }

            // This relies on originalLabel having been set whenever bit 0x80 is set; a null here
            // throws.
            entity.label = entity.originalLabel!!
            entity.originalLabel = null
        }

        entity.flags =
            if (newIsCustom) {
                entity.flags or 0x80
            } else {
                entity.flags and 0x80.inv()
            }

        // The normalized label is recomputed after every set or restore, but not on the early
        // return above.
        entity.normalizedLabel = textNormalizer.normalize(entity.label)
    }

    fun copyState(
        oldEntity: ShortcutEntity,
        newEntity: ShortcutEntity
    ) {
        // Only AppDetails-based entities of type 0 may be merged; any other type throws
        // IllegalStateException.
        check(oldEntity.type == 0 && newEntity.type == 0)

        val entityFlags = oldEntity.flags

        // Taking over the old id lets the rebuilt entity replace the old row.
        newEntity.id = oldEntity.id

        // carry over the user-set flags of the old entity
        newEntity.flags =
            newEntity.flags or
                (entityFlags and 0x40) or
                (entityFlags and 0x80)

        if ((entityFlags and 0x40) == 0x40) {
            // Custom values are copied only when their flag is set. Otherwise the fresh icon and
            // label from the rebuilt entity are kept.
            newEntity.icon = oldEntity.icon
            newEntity.iconColor = oldEntity.iconColor
        }

        if ((entityFlags and 0x80) == 0x80) {
            newEntity.label = oldEntity.label
            newEntity.normalizedLabel = oldEntity.normalizedLabel
        }


        // The originals are copied unconditionally, and the old usage rank replaces the rank read
        // from the new shortcut.
        newEntity.originalIcon = oldEntity.originalIcon
        newEntity.originalIconColor = oldEntity.originalIconColor
        newEntity.originalLabel = oldEntity.originalLabel
        newEntity.usageRank = oldEntity.usageRank
    }
}
