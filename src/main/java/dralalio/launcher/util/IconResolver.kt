/*
 * Turns a Sesame icon Uri into a Drawable. createDrawable picks a path by scheme: content Uris
 * load as bitmaps, and android.resource Uris resolve to a resource id inside the owning package's
 * context. Any failure, null Uri or other scheme falls back to a letter icon from the label, then
 * to a stock link icon. resolveIconResId dispatches on the number of path segments.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import androidx.core.graphics.drawable.DrawableCompat
import dralalio.launcher.R
import dralalio.launcher.sesame.CircleIconDrawable
import dralalio.launcher.sesame.LetterIconDrawable
import dralalio.launcher.sesame.PaddedDrawable
import ninja.sesame.lib.bridge.v1.SesameShortcut
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import unnamed.PaddedBitmapDrawable

/**
 * A non-references-holding loader that converts Sesame Uri identifiers to drawables.
 * Requires only a context, which it will use to acquire a package's context if necessary.
 */
object IconResolver {
    /**
     * One-segment form, where the segment is a numeric resource id; a non-number is rethrown as
     * IllegalArgumentException, which createDrawable catches.
     */
    private fun parseResourceId(uri: Uri): Int {
        val segments = uri.pathSegments
        return try {
            segments[0].toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
        }
    }

    /**
     * The app's own context is reused when the authority is this package; otherwise the other
     * package's context is created with no flags.
     */
    private fun createPackageContextFor(context: Context, uri: Uri, packageId: String): Context {
        if (packageId == context.packageName) {
            return context
        }
        try {
            return context.createPackageContext(packageId, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package is not found but its name contains this app's package name, this
            // app's context is used; any other unknown package throws.
            if (packageId.contains(context.packageName)) {
                return context
            }
            throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", e)
        }
    }

    private fun resolveDrawable(context: Context, uri: Uri): Drawable? {
        // A Uri with no authority yields null, which createDrawable treats as a failure.
        val packageId = uri.authority ?: return null
        return createPackageContextFor(context, uri, packageId).let {
            AppCompatResources.getDrawable(it, resolveIconResId(it, uri))
        }
    }

    /**
     * Two-segment form: the first segment is the resource type and the second the resource name,
     * looked up in the package context.
     */
    private fun resolveResourceId(context: Context, uri: Uri): Int {
        val segments = uri.pathSegments
        val packageId = uri.authority
        val resourceType = segments[0]
        val resourceIdentifier = segments[1]
        // Fall back to the framework's resources.
        val resId = context.resources.getIdentifier(resourceIdentifier, resourceType, packageId).let {
            // getIdentifier returns 0 on no match, so 0 triggers the framework lookup, and a
            // second 0 throws.
            if (it == 0) {
                Resources.getSystem().getIdentifier(resourceIdentifier, resourceType, "android")
            } else {
                it
            }
        }
        if (resId == 0) {
            throw IllegalArgumentException("Failed to find resource id for: $uri")
        }
        return resId
    }

    private fun resolveIconResId(context: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            // Uri just contains an identifier.
            1 -> parseResourceId(uri)
            // Uri contains resource type and identifier.
            2 -> resolveResourceId(context, uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    fun createDrawable(context: Context, uri: Uri?, label: CharSequence,
            backgroundColor: Int = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color),
            computeColor: () -> Int): Drawable {
        return try {
            // A null uri goes straight to the fallbacks.
            if (uri == null) null else when (uri.scheme) {
                "content" ->
                    MediaStore.Images.Media.getBitmap(context.contentResolver, uri)?.let {
                        PaddedBitmapDrawable(it, 0.9166667f)
                    }
                "android.resource" ->
                    resolveDrawable(context, uri)?.let {
                        // With the commonIcon flag, the icon is wrapped and mutated so changes to
                        // it don't touch other drawables sharing that resource's state, then
                        // framed with the computed color; otherwise it is padded.
                        if (uri.getBooleanQueryParameter("commonIcon", false)) {
                            val coloredIcon = DrawableCompat.wrap(it).mutate()
                            CircleIconDrawable(context, coloredIcon, computeColor.invoke(), backgroundColor)
                        } else {
                            PaddedDrawable(it, 0.9166667f)
                        }
                    }
                else -> null
            }
        } catch (e: Exception) {
            // Every exception from loading or resolving is swallowed and leads into the fallbacks.
            null
        } ?: label.firstOrNull()?.let {
            LetterIconDrawable(context, it)
        } ?: context.getDrawable(R.drawable.ic_baseline_link_24px)!!.let {
            CircleIconDrawable(context, it, computeColor.invoke())
        }
    }

    fun createShortcutDrawable(context: Context, shortcut: SesameShortcut, backgroundColor: Int,
            computeForegroundColor: () -> Int): Drawable {
        return createDrawable(context, shortcut.iconUri, shortcut.plainLabel, backgroundColor = backgroundColor, computeColor = computeForegroundColor)
    }

}
