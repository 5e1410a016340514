/*
 * Turns launcher activity icons into fixed-size square bitmaps and sizes the views that show them.
 * attachViewModel must run first: it fills the late-initialized context, package manager and view
 * model and derives iconSize and iconDensity from the size preference. loadActivityIcon picks a
 * drawable from the supplied icon, an icon pack, the app's manifest round icon or the activity's
 * own icon. createBadgedIcon then renders it through createIconBitmap and adds a user badge for
 * other profiles. The companion converts between drawables, bitmaps and PNG bytes.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.view.View
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IconData
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class IconManager {
    private lateinit var context: Context
    private lateinit var packageManager: PackageManager
    private lateinit var mainViewModel: MainViewModel

    var iconDensity = 0

    var iconSize = 0

    /**
     * Draws the icon onto a square ARGB bitmap whose side is the app_icon_size dimension, keeping
     * its aspect ratio by centering it along the shorter axis.
     */
    private fun createIconBitmap(originalIcon: Drawable, forceThemedIcon: Boolean): Bitmap {
        var icon = originalIcon
        var scale = 1f
        val height = icon.intrinsicHeight
        // scale is width over height; a drawable with no intrinsic height keeps 1 and fills the
        // square.
        if (height > 0) scale = icon.intrinsicWidth / height.toFloat()

        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        // width and imageHeight fit the aspect ratio inside the square; only a PaintDrawable uses
        // them, as its intrinsic size.
        val width =
            (if (scale < 1f) size * scale else size.toFloat()).toInt()
        val imageHeight =
            (if (scale > 1) size / scale else size.toFloat()).toInt()

        if (icon is PaintDrawable) {
            icon.intrinsicWidth = width
            icon.intrinsicHeight = imageHeight
        } else if (icon is BitmapDrawable) {
            val bitmap = icon.bitmap
            // A bitmap with no recorded density would be drawn without density scaling, so it is
            // given the display density.
            if (bitmap?.density == Bitmap.DENSITY_NONE) {
                icon.setTargetDensity(context.resources.displayMetrics)
            }
        }

        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        var shapeScale = 1f
        // For themed icons the whole canvas is scaled about its center by the factor the shape
        // computes for this icon.
        if (forceThemedIcon) {
            IconShape.forSize(size).let { shape ->
                shapeScale = shape.scaleFor(icon)
            }
        }

        val half = (size / 2).toFloat()
        canvas.scale(shapeScale, shapeScale, half, half)
        when {
            scale == 1f -> {
                icon.setBounds(0, 0, canvas.width, canvas.height)
            }

            // Wider than tall: full width, centered vertically. For example, a 200x100 icon on a
            // 96-pixel canvas has scale 2, height 48 and offset 24, giving bounds (0, 24, 96, 72).
            scale > 1f -> {
                var adjustedHeight = canvas.height / scale
                val offset = ((canvas.height - adjustedHeight) / 2).toInt()
                icon.setBounds(
                    0,
                    offset,
                    canvas.width,
                    adjustedHeight.toInt() + offset
                )
            }

            scale < 1f -> {
                var adjustedWidth = canvas.width * scale
                val offset = ((canvas.width - adjustedWidth) / 2).toInt()
                icon.setBounds(
                    offset,
                    0,
                    adjustedWidth.toInt() + offset,
                    canvas.height
                )
            }
        }

        icon.draw(canvas)
        return result
    }

    /**
     * Finds the round icon declared in another app's compiled manifest, preferring a matching
     * activity or activity-alias over the application default; any listed failure yields null.
     */
    private fun loadRoundIcon(name: ComponentName): Drawable? {
        return try {
            val packageName = name.packageName
            // Holds one start tag's attributes by name; it is cleared before the next tag so
            // values never carry over between tags.
            val metadata = mutableMapOf<String, String?>()
            val resources = packageManager.getResourcesForApplication(packageName)
            val parser = resources.assets.openXmlResourceParser("AndroidManifest.xml")
            var roundIconRefId: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    val tag = parser.name
                    for (i in 0 until parser.attributeCount) {
                        metadata[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }

                    // Tags without an icon attribute are skipped entirely, so an activity
                    // declaring only roundIcon is never matched.
                    if (!metadata.containsKey("icon")) {
                        metadata.clear()
                        continue
                    }

                    when (tag) {
                        "application" -> {
                            // The application's roundIcon is a fallback, overwritten if a matching
                            // activity is found later.
                            roundIconRefId = metadata["roundIcon"]
                        }

                        "activity", "activity-alias" -> {
                            if (metadata.containsKey("name")) {
                                val activityClass = metadata["name"]
                                // The manifest name is compared verbatim with the full class name.
                                // A match ends the scan even without a roundIcon, which then gives
                                // null.
                                if (activityClass == name.className) {
                                    roundIconRefId = metadata["roundIcon"]
                                    break
                                }
                            }
                        }
                    }

                    metadata.clear()
                }
            }

            parser.close()

            roundIconRefId?.let {
                // The first character of the reference string is dropped and the rest parsed as a
                // decimal resource id, loaded at iconDensity.
                val resId = it.substring(1).toInt()
                resources.getDrawableForDensity(resId, iconDensity, null)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        } catch (_: Resources.NotFoundException) {
            null
        } catch (_: IOException) {
            null
        } catch (_: XmlPullParserException) {
            null
        } catch (_: NumberFormatException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Resolves the shortcut's fully qualified resource name in its package; an unknown name gives
     * id 0, whose load throws and so returns null.
     */
    fun loadShortcutIcon(iconRes: Intent.ShortcutIconResource, density: Int): Drawable? {
        return try {
            val pkg = iconRes.packageName
            val res = packageManager.getResourcesForApplication(pkg)
            if (res == null) return null
            val id = res.getIdentifier(iconRes.resourceName, null, null)
            res.getDrawableForDensity(id, density, null)
        } catch (_: Exception) {
            null
        }
    }

    fun loadActivityIcon(
        activityInfo: LauncherActivityInfo,
        iconPack: IconPackInfo?,
        itemViewModel: IconItemViewModel?,
        originalIcon: Drawable?,
        useRoundIcons: Boolean
    ): IconData? {
        var icon = originalIcon
        val componentName = activityInfo.componentName

        if (icon == null) {
            // try icon pack
            var usePackIcon = false
            // usePackIcon ends up true only when a pack exists but lacks this component; the
            // fallback icon is then passed through itemViewModel.styleIcon.
            if (iconPack != null) {
                icon = iconPack.getDrawable(componentName)
                if (icon == null) usePackIcon = true
            }

            // try round icon
            if (icon == null && useRoundIcons) {
                icon = loadRoundIcon(componentName)
            }

            // use default icon
            if (icon == null) {
                // The activity's own icon is the last fallback; a missing resource is reported and
                // leaves icon null, so null is returned.
                try {
                    icon =
                        activityInfo
                            .getIcon(mainViewModel.iconManager.iconDensity)
                } catch (e: Resources.NotFoundException) {
                    ErrorReporter.showError(context, e)
                }
            }

            if (usePackIcon && icon != null && itemViewModel != null) {
                icon = itemViewModel.styleIcon(icon)
            }
            if (icon == null) return null
        }

        val user = activityInfo.user
        return createBadgedIcon(icon, user)
    }

    /**
     * Renders the drawable and, for a user other than the current one, lets PackageManager add the
     * badge; if that cannot be converted back, the unbadged bitmap is returned.
     */
    fun createBadgedIcon(
        drawable: Drawable,
        user: UserHandle?,
        forceThemedIcon: Boolean = true
    ): IconData {
        val result = createIconBitmap(drawable, forceThemedIcon)

        // add badge if profile is not current profile
        if (user != null && !mainViewModel.userManager.isCurrentUser(user)) {
            val pi: Drawable = BitmapBackedDrawable(result)
            val badged = packageManager.getUserBadgedIcon(pi, user)
            toBitmap(badged)?.let {
                return IconData(it)
            }
        }

        return IconData(result)
    }

    fun applyIconSize(icon: View) {
        setViewSize(icon)
    }

    fun setViewSize(view: View, size: Int = iconSize) {
        val layoutParams = view.layoutParams
        layoutParams.height = size
        layoutParams.width = size
        view.layoutParams = layoutParams
    }

    /**
     * For example, an iconSize of 96 gives views of 88 pixels.
     */
    fun setViewSizeScaled(view: View) {
        // scaled by 44/48
        setViewSize(view, (iconSize * 0.9167).toInt())
    }

    /**
     * Must run before any other member. mainViewModel and context are set first because
     * iconSizeType reads the view model's preferences and getDimensionForSizeType reads context
     * resources.
     */
    fun attachViewModel(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
        context = mainViewModel.context
        iconSize = getDimensionForSizeType(iconSizeType)
        iconDensity = findDensityBucket(iconSize)
        packageManager = context.packageManager
    }

    /** Reads the icon size preference again, for views attached after it changed. */
    fun reload() {
        iconSize = getDimensionForSizeType(iconSizeType)
        iconDensity = findDensityBucket(iconSize)
    }

    /** Shows the item's loaded icon in the view; false while it has none. */
    fun loadInto(item: ItemInfo?, view: ImageView): Boolean {
        val icon = item?.image ?: return false
        view.setImageDrawable(icon)
        return true
    }

    /**
     * Stored size index, expected in 0 to 5; without a stored value it falls back to the
     * default_icon_size_type integer.
     */
    val iconSizeType: Int
        get() {
            val preferences = mainViewModel.prefs
            return preferences.getInt(
                "dralalio.launcher.key.ICON_SIZE_TYPE",
                context.resources.getInteger(R.integer.default_icon_size_type)
            )
        }

    /**
     * Returns the lowest standard density whose 48-dp icon (density/160 pixels per dp) is at least
     * desiredSize; the loop walks down from 640, overwriting on each match. For desiredSize 100:
     * 640 gives 192, 480 gives 144, 320 gives 96, so 480.
     */
    fun findDensityBucket(desiredSize: Int): Int {
        val densities =
            intArrayOf(120, 160, 213, 240, 320, 480, 640)
        var density = 640
        for (i in densities.indices.reversed()) {
            val densityItem = densities[i]
            if (densityItem * 48f / 160 >= desiredSize) density = densityItem
        }
        return density
    }

    /**
     * Maps a size index to pixels; any other index passes id -1, for which Resources throws
     * NotFoundException.
     */
    fun getDimensionForSizeType(type: Int): Int {
        val id = when (type) {
            0 -> R.dimen.app_icon_size_1
            1 -> R.dimen.app_icon_size_2
            2 -> R.dimen.app_icon_size_3
            3 -> R.dimen.app_icon_size_4
            4 -> R.dimen.app_icon_size_5
            5 -> R.dimen.app_icon_size_6
            else -> -1
        }
        return context.resources.getDimensionPixelSize(id)
    }

    fun getIconSizeName(type: Int): String {
        val strId = when (type) {
            0 -> R.string.icon_size_type_smallest
            1 -> R.string.icon_size_type_smaller
            2 -> R.string.icon_size_type_small
            3 -> R.string.icon_size_type_medium
            4 -> R.string.icon_size_type_large
            5 -> R.string.icon_size_type_larger
            else -> throw Resources.NotFoundException()
        }
        return context.getString(strId)
    }

    fun useRoundIcons(): Boolean {
        val preferences = mainViewModel.prefs
        return preferences.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)
    }

    /**
     * One selectable icon size. Equality and hashCode use only iconSizeType, so differently
     * labelled options compare equal.
     */
    class IconSizeOption internal constructor(
        private val mainViewModel: MainViewModel,
        val iconSizeType: Int
    ) {
        var showDefaultLabel: Boolean = false

        override fun equals(other: Any?): Boolean {
            return this === other
                    || other is IconSizeOption
                    && iconSizeType == other.iconSizeType
        }

        override fun hashCode(): Int {
            return iconSizeType
        }

        /**
         * Gives the size's localized name, wrapped in the default-label format string when
         * showDefaultLabel is set.
         */
        override fun toString(): String {
            return if (showDefaultLabel)
                mainViewModel.context.getString(
                    R.string.icon_size_type_default_string,
                    mainViewModel.iconManager.getIconSizeName(iconSizeType)
                )
            else
                mainViewModel.iconManager.getIconSizeName(iconSizeType)
        }
    }

    /**
     * A BitmapDrawable built with null resources scales its reported size by density; these
     * overrides report the bitmap's raw pixel size instead.
     */
    private class BitmapBackedDrawable(bitmap: Bitmap) : BitmapDrawable(null, bitmap) {
        override fun getIntrinsicWidth(): Int {
            return bitmap.width
        }

        override fun getIntrinsicHeight(): Int {
            return bitmap.height
        }
    }

    companion object {
        /**
         * Returns the drawable's own bitmap when it holds one, not a copy; otherwise rasterizes it
         * at intrinsic size, or 1x1 when either dimension is not positive.
         */
        fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null

            if (drawable is IconDrawable) return drawable.bitmap

            if (drawable is BitmapDrawable) {
                drawable.bitmap?.let {
                    return it
                }
            }

            val bitmap: Bitmap? = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            bitmap?.let {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return it
            }

            return null
        }

        /**
         * Null input, a thrown exception or undecodable data (decodeByteArray returning null) all
         * give null.
         */
        fun decodeBitmap(bytes: ByteArray?): IconDrawable? {
            if (bytes == null) return null

            val bitmap = try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (_: Exception) {
                null
            } ?: return null

            return IconDrawable(bitmap)
        }

        /**
         * The buffer starts at 4 bytes per pixel, the raw ARGB_8888 size; PNG ignores the quality
         * of 100. An IOException is reported and gives null.
         */
        fun toPngBytes(bitmap: Bitmap): ByteArray? {
            try {
                val byteStream = ByteArrayOutputStream(
                    bitmap.width *
                            bitmap.height * 4
                )
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
                byteStream.flush()
                byteStream.close()
                return byteStream.toByteArray()
            } catch (e: IOException) {
                ErrorReporter.report(e, "Could not write bitmap")
            }

            return null
        }
    }
}
