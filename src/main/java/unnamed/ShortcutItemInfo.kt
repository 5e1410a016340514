/*
 * Turns a stored ShortcutEntity into a launchable item. The constructor calls bindShortcut, which
 * copies type, flags, label and icon into the base ItemInfo and parses newline-separated intent
 * URIs. open then dispatches on type: it starts a system shortcut, fires the parsed intents,
 * passes an intent to the shortcut manager, or opens sub-actions. getIcon picks a drawable through
 * a fallback chain, and loadIcon reruns that chain on the database row. Flag bits decide hiding
 * (8), custom icon (64), search icon (256), and the pinned and dynamic states.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.sesame.LetterIconDrawable
import dralalio.launcher.sesame.CircleIconDrawable
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.IconResolver
import java.net.URISyntaxException

class ShortcutItemInfo(
    mainViewModel: MainViewModel,
    shortcutEntity: ShortcutEntity
) : ItemInfo(
    mainViewModel,
    AppKey(mainViewModel, shortcutEntity.packageName, shortcutEntity.user),
    PageKey(shortcutEntity.id, 2)
) {
    /**
     * Selects the branch in open. Only 0 to 3 are handled, and any other value throws
     * SwitchCaseException.
     */
    var type = 0
        private set
    var flags = 0
        private set
    val shortcutId: String = shortcutEntity.shortcutId
    /**
     * False when flag bit 8 is set. open then shows an error instead of launching.
     */
    private var visible = true
    /**
     * Stays empty until bindShortcut parses at least one intent.
     */
    private var intents: Array<Intent> = arrayOf()

    init {
        bindShortcut(shortcutEntity)
    }

    /**
     * Fallback order: while bit 64 is clear, the URI icon is tried first, then a folder icon for
     * type 3, then a search icon for bit 256. After that come the stored icon bytes, a letter icon
     * from the label's first character, and finally a link icon. Example: with bit 64 clear, type
     * 3 and a URI that fails, the folder icon is returned even if icon bytes exist.
     */
    fun getIcon(shortcutEntity: ShortcutEntity): Drawable? {
        if (shortcutEntity.flags and 64 != 64) {
            val directLoaderUri = shortcutEntity.originalIconResource
            if (directLoaderUri != null) {
                val icon: Drawable? = IconResolver.createDrawable(context,
                        Uri.parse(directLoaderUri),
                        shortcutEntity.label) { Color.BLACK }
                if (icon != null) {
                    return icon
                }
            }
            // folder shortcut
            if (shortcutEntity.type == 3) {
                val wallpaperColors = mainViewModel.wallpaper.colorScheme
                val overlayIcon = context.getDrawable(R.drawable.ic_outline_folder_24dp)
                return overlayIcon?.let {
                    CircleIconDrawable(context,
                            it,
                            wallpaperColors.primaryBodyTextColor,
                            wallpaperColors.primaryColor)
                }
            }
            // This return also comes before the stored bytes, so the search overlay wins over a
            // saved bitmap.
            if (shortcutEntity.flags and 256 == 256) {
                val overlayIcon = context.getDrawable(R.drawable.ic_outline_search_24dp)
                return overlayIcon?.let {
                    CircleIconDrawable(context, it, Color.BLACK)
                }
            }
        }
        val iconBytes = shortcutEntity.icon
        if (iconBytes != null) {
            val decodedIcon = IconManager.decodeBitmap(iconBytes)
            if (decodedIcon != null) {
                return decodedIcon
            }
        }
        val label = shortcutEntity.label
        if (label != null && label.isNotEmpty()) {
            return LetterIconDrawable(mainViewModel.context, label[0])
        }
        val linkIcon = context.getDrawable(R.drawable.ic_baseline_link_24px)
        return linkIcon?.let {
            CircleIconDrawable(context,
                    it,
                    Color.BLACK)
        }
    }

    /**
     * A hidden shortcut only shows the error message and never reaches the type dispatch.
     */
    override fun open(view: View?, hsi: IconItem?, bundle: Bundle?) {
        if (!visible) {
            mainViewModel.shortcutManager.showShortcutErrorMessage(this)
            return
        }
        var bounds: Rect? = null
        when (type) {
            // On SDKs below 25, type 0 does nothing. bounds is never assigned, so a null view
            // passes null bounds. The user handle falls back to the current user, and launchWith
            // runs only when startShortcut reports success.
            0 -> if (LauncherUtils2.sdkAtLeast25) {
                val shortcutManager = mainViewModel.shortcutManager
                if (shortcutManager.startShortcut(packageUser.packageName,
                                shortcutId,
                                if (view != null) LauncherUtils2.getScreenBounds(view) else bounds,
                                LauncherUtils2.getScaleUpOptions(view),
                                packageUser.userHandle ?: mainViewModel.userManager.currentUser)) {
                    launchWith(hsi)
                }
            }
            1 -> {
                try {
                    // A single intent uses startActivity. Several intents are started together as
                    // one stack through startActivities.
                    if (intents.size == 1) {
                        context.startActivity(
                                intents.first(), bundle)
                    } else {
                        context.startActivities(intents, bundle)
                    }
                    launchWith(hsi)
                } catch (activityNotFound: ActivityNotFoundException) {
                    activityNotFound.printStackTrace()
                    ErrorReporter.showUnknownError(context)
                } catch (securityException: SecurityException) {
                    securityException.printStackTrace()
                    ErrorReporter.showUnknownError(context)
                }
            }
            2 -> {
                // An empty list is reported and nothing is started.
                if (intents.isEmpty()) {
                    ErrorReporter.showError(context, RuntimeException("no intent found"))
                    return
                }
                // Only the first parsed intent is handed over, and any others are ignored.
                mainViewModel.shortcutManager.handleSesameIntent(intents.first())
                launchWith(hsi)
            }
            // Type 3 requires a non-null view.
            3 -> mainViewModel.subActionManager.open(this, view!!)
            else -> throw SwitchCaseException(type)
        }
    }

    /**
     * Rebinding is allowed only for the same shortcutId, since that id is fixed at construction.
     * getIcon reads the entity passed in, not the fields set below it.
     */
    fun bindShortcut(shortcutEntity: ShortcutEntity) {
        if (shortcutId != shortcutEntity.shortcutId) {
            throw IllegalArgumentException("Shortcut id doesn't match")
        }
        val icon: Drawable? = getIcon(shortcutEntity)
        type = shortcutEntity.type
        flags = shortcutEntity.flags
        bind(shortcutEntity.id,
                shortcutEntity.label,
                shortcutEntity.normalizedLabel,
                icon,
                0,
                ScrollSection.fromChar(shortcutEntity.normalizedLabel),
                shortcutEntity.usageRank,
                0)
        visible = (shortcutEntity.flags and 8) != 8

        // When launchIntents is empty, intents keeps whatever array it held before.
        if (shortcutEntity.launchIntents.isNotEmpty()) {
            val stringIntents = shortcutEntity.launchIntents.split("\n").toTypedArray()
            val streamIntents: MutableList<Intent> = ArrayList(stringIntents.size)
            for (i in stringIntents.indices) {
                val stringIntent = stringIntents[i]
                var intent: Intent? = null
                try {
                    intent = Intent.parseUri(stringIntent, 0)
                    // Only the first intent gets FLAG_ACTIVITY_NEW_TASK, and the rest follow it
                    // when started as a stack.
                    if (i == 0) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                } catch (e: URISyntaxException) {
                }
                // Lines that fail to parse are dropped, so the array can be shorter than the line
                // count, or even empty.
                if (intent != null) {
                    streamIntents.add(intent)
                }
            }
            intents = streamIntents.toTypedArray()
        }
    }

    /**
     * The row is looked up by infoId.index. A missing row or any exception gives null.
     */
    override fun loadIcon(): Drawable? {
        return try {
            val shortcutEntity = mainViewModel.database
                    .shortcutDao.findById(infoId.index)
            if (shortcutEntity != null) {
                getIcon(shortcutEntity)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    override val canLaunch: Boolean
        // A hidden (disabled) shortcut cannot launch; open() then shows why.
        get() = visible

    // Flag 64 marks a custom icon, the same flag that makes getIcon skip the URI, folder and search icons.
    override fun hasCustomIcon() = flags and 64 == 64

    /** System shortcuts (type 0) carry LauncherApps' pinned bit 4; the launcher's own rows bit 2. */
    fun isPinned(): Boolean = if (type == 0) flags and 4 == 4 else flags and 2 == 2

    /**
     * Tests bit 2 for every type, whereas isPinned switches to bit 4 for type 0.
     */
    val isDynamic: Boolean
        get() = flags and 2 == 2

    /**
     * Adds shortcutId to the base class's text.
     */
    override fun toString(): String {
        return ("ShortcutInfo(" + super.toString() + " shortcutId='" + shortcutId
                + '\''.toString() + ')')
    }
}
